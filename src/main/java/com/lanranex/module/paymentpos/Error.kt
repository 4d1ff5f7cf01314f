package com.lanranex.module.paymentpos

/**
 * An error code and a brief description.
 */
class Error(val code: Int, val message: String)
