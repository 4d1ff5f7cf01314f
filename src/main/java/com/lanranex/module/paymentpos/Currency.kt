package com.lanranex.module.paymentpos

/**
 * A currency; [code] is the ISO 4217 numeric code.
 */
class Currency(
    val alpha: String,
    val code: Int,
    val symbol: String,
    val fractionDigits: Int,
    val description: String
)
