/*
 * Encodes a refund or reading flag, a ten-digit zero-padded amount and a reference, with no
 * separators between fields.
 */
package com.lanranex.module.paymentpos.message

/**
 * ReadingRefundMessage - Transaction amount and refund/reading flag.
 */
class ReadingRefundMessage :
    OutgoingMessage(CODE, REQUIRES_RESPONSE) {
    enum class Kind(val value: String) {
        REFUND("0001"),
        READING("0002")
    }

    var kind: Kind = Kind.REFUND
    var amount: Long = 0
    /**
     * Appended as given. The default of two spaces keeps the body at sixteen characters when the
     * amount fits in ten digits.
     */
    var reference: String = "  "

    override fun encode(): ByteArray =
        buildString {
            append(kind.value)
            // REFUND with amount 500 gives 0001, then 0000000500, then the reference.
            append(amount.toString().padStart(10, '0'))
            append(reference)
        }.encodeToByteArray()

    companion object {
        const val CODE = "1001"
        const val REQUIRES_RESPONSE = true
    }
}
