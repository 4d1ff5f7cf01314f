/*
 * Encodes receipt data as length-prefixed cardholder name and account number, followed by a
 * delimiter and a free-form footer.
 */
package com.lanranex.module.paymentpos.message

/**
 * ReceiptDataMessage - Responds with receipt information.
 */
class ReceiptDataMessage :
    OutgoingMessage(CODE, REQUIRES_RESPONSE) {
    var cardholderName = ""
    var accountNumber = ""
    var delimiter = "%"
    var footer = ""

    override fun encode(): ByteArray =
        buildString {
            // The prefix is the string's character count, so a cardholder name ANA gives 03ANA. A
            // name of 100 or more characters yields a three-digit prefix.
            append(cardholderName.length.toString().padStart(2, '0'))
            append(cardholderName)
            // The account number gets a three-digit prefix, so 16 characters are written as 016.
            append(accountNumber.length.toString().padStart(3, '0'))
            append(accountNumber)
            append(delimiter)
            append(footer)
        }.encodeToByteArray()

    companion object {
        const val CODE = "1002"
        const val REQUIRES_RESPONSE = false
    }
}
