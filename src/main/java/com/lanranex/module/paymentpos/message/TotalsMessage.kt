package com.lanranex.module.paymentpos.message

import com.lanranex.module.paymentpos.library.format.pad

/**
 * Message 4002.
 *
 * Wire format:
 *   3 chars    count (padded)
 *   3 chars    amount (padded)
 *   8 chars    payload length (padded)
 *   N bytes    raw payload
 */
internal class TotalsMessage(
) : OutgoingMessage(MESSAGE_CODE, REQUIRES_RESPONSE) {

    /** Encoded in 3 chars. */
    var count: Int = 0

    /** Encoded in 3 chars. */
    var amount: Int = 0

    /** Binary payload. Its length is encoded in 8 chars. */
    var payload: ByteArray = ByteArray(0)

    /**
     * The header is always 3 + 3 + 8 chars, and the raw payload follows it.
     */
    override fun encode(): ByteArray {
        val body = buildString {
            append(count.pad(3))
            append(amount.pad(3))
            append(payload.size.pad(8))
        }
        // The payload count covers only the bytes appended here, not the header.
        return body.encodeToByteArray() + payload
    }

    companion object {
        const val MESSAGE_CODE = "4002"
        const val REQUIRES_RESPONSE = true
    }
}
