/*
 * Encodes a refund or reading flag, an optional amount and an optional counter, with percent signs
 * separating the three fields.
 */
package com.lanranex.module.paymentpos.message

/**
 * RefundReadingMessage - Transaction amount and refund/reading flag.
 */
class RefundReadingMessage :
    OutgoingMessage(CODE, REQUIRES_RESPONSE) {
    enum class Kind(val value: String) {
        REFUND("0001"),
        READING("0002")
    }

    var kind: Kind = Kind.REFUND
    var amount: Long = 0
    var count: Int = -1

    override fun encode(): ByteArray =
        buildString {
            append(kind.value)
            append("%")
            // An amount of 0 or less leaves this field empty, giving for example 0001%% followed
            // by two spaces.
            if (amount > 0) append(amount.toString().padStart(10, '0'))
            append("%")
            // When count is -1 or less, two spaces hold the counter's place. REFUND with amount
            // 500 and count 3 gives 0001%0000000500%03.
            if (count > -1) {
                append(count.toString().padStart(2, '0'))
            } else {
                append("  ")
            }
        }.encodeToByteArray()

    companion object {
        const val CODE = "1003"
        const val REQUIRES_RESPONSE = true
    }
}
