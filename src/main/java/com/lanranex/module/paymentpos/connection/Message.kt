package com.lanranex.module.paymentpos.connection

import com.lanranex.module.paymentpos.library.types.TransactionField

/**
 * Base of the request objects, reading their fields from the parameters given by the caller.
 */
open class Message(private val parameters: Map<String, String?>?) {
    protected fun getValue(field: TransactionField): String? = parameters?.get(field.name)

    protected fun getValue(field: TransactionField, default: String): String = getValue(field) ?: default
}
