/*
 * The two error kinds an update-host exchange can end with, carried by ErrorResult.
 */
package com.lanranex.module.paymentpos.host.update

enum class ErrorType { UNABLE_TO_CONNECT, PERFORMING_PROTOCOL }
