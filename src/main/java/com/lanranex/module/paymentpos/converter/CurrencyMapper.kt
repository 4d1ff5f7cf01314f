/*
 * Converts currencies between the public Currency and the internal AmountFormatter.
 */
package com.lanranex.module.paymentpos.converter

import com.lanranex.module.paymentpos.Currency
import com.lanranex.module.paymentpos.library.types.AmountFormatter

object CurrencyMapper {
    fun toPublic(internalCurrency: AmountFormatter): Currency =
        Currency(internalCurrency.alpha, internalCurrency.code, internalCurrency.symbol,
            internalCurrency.fractionDigits, internalCurrency.description)

    /**
     * Only code is read; alpha, symbol, fractionDigits and description are ignored by the lookup.
     */
    fun toInternal(publicCurrency: Currency): AmountFormatter =
        AmountFormatter.fromCode(publicCurrency.code)
}
