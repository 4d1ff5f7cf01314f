/*
 * An exception with no message and no cause; it carries nothing beyond its type.
 */
package com.lanranex.module.paymentpos.library.webapi.exceptions

class NotAuthorizedException : Exception()
