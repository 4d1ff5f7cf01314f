/*
 * Reads a currency-selection payload of type "1012". Its first two characters are kept as
 * selectionCode and mapped to a CurrencySelection, and any code that is not listed falls back to
 * UNKNOWN.
 */
package com.lanranex.module.paymentpos.messages

class CurrencySelectionMessage(data: ByteArray) :
    PosMessage(MESSAGE_TYPE, data) {

    val selectionCode: String
    val currencySelection: CurrencySelection

    companion object {
        const val MESSAGE_TYPE = "1012"
    }

    init {
        var position = 0

        selectionCode = data.decodeToString(position, position + 2)
        currencySelection = CurrencySelection.fromValue(selectionCode)
        position += 2
    }

    enum class CurrencySelection(val value: String) {
        ORIGINAL_CURRENCY_SELECTED("00"),
        CARDHOLDER_CURRENCY_SELECTED("01"),
        CANCELLED("03"),
        UNKNOWN("");

        companion object {
            /**
             * Builds a map from code to constant on each call. For example, "01" gives
             * CARDHOLDER_CURRENCY_SELECTED, while "02" has no entry and yields UNKNOWN.
             */
            infix fun fromValue(value: String): CurrencySelection {
                return values().associateBy(CurrencySelection::value)[value] ?: UNKNOWN
            }
        }
    }
}
