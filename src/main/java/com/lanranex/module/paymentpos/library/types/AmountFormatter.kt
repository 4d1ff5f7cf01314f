package com.lanranex.module.paymentpos.library.types

import java.math.BigDecimal

/**
 * Currencies by ISO 4217 code. Amounts are whole minor units (cents for EUR).
 */
enum class AmountFormatter(
    val alpha: String,
    val code: Int,
    val symbol: String,
    val fractionDigits: Int,
    val description: String
) {
    EUR("EUR", 978, "€", 2, "Euro"),
    USD("USD", 840, "$", 2, "US Dollar"),
    GBP("GBP", 826, "£", 2, "Pound Sterling");

    /** For example 1250 in EUR gives "12.50 €". */
    fun getFormattedAmount(amount: Long): String =
        "${BigDecimal.valueOf(amount, fractionDigits).toPlainString()} $symbol"

    companion object {
        /** Throws IllegalArgumentException for a code not in the table. */
        fun fromCode(code: Int): AmountFormatter =
            entries.firstOrNull { it.code == code } ?: throw IllegalArgumentException("Unknown currency code $code")

        fun parseAmount(value: Int): Long? = value.toLong()
    }
}
