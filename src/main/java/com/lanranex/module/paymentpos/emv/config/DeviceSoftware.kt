/*
 * Declares a class with no constructor parameters, fields or methods.
 */
package com.lanranex.module.paymentpos.emv.config

class DeviceSoftware
