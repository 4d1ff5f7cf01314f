/*
 * Encodes a payment amount as a zero-padded ten-digit field, then the filler, then an optional
 * counter. CODE 1000 is flagged as expecting a response.
 */
package com.lanranex.module.paymentpos.message

/**
 * AmountMessage - Payment amount, a filler and an optional
 * two-digit counter.
 */
class AmountMessage :
    OutgoingMessage(CODE, REQUIRES_RESPONSE) {
    var amount: Long = 0
    var filler: String = "  "
    /**
     * A count of -1 or less omits the counter. Any value from 0 up is written as at least two
     * digits.
     */
    var count: Int = -1

    override fun encode(): ByteArray =
        buildString {
            // padStart only pads and never cuts, so 1250 becomes 0000001250 while an eleven-digit
            // amount stays eleven characters. With count 3 the full body is 0000001250, two
            // spaces, then 03.
            append(amount.toString().padStart(10, '0'))
            append(filler)
            if (count > -1) append(count.toString().padStart(2, '0'))
        }.encodeToByteArray()

    companion object {
        const val CODE = "1000"
        const val REQUIRES_RESPONSE = true
    }
}
