/*
 * Encodes a constant body of 0001 under CODE 2001, flagged as expecting a response.
 */
package com.lanranex.module.paymentpos.message

/**
 * SimpleAckMessage - Always answers with the fixed result 0001.
 */
class SimpleAckMessage :
    OutgoingMessage(CODE, REQUIRES_RESPONSE) {
    /**
     * There are no fields, so every encode returns the same four bytes.
     */
    override fun encode(): ByteArray =
        buildString {
            append("0001")
        }.encodeToByteArray()

    companion object {
        const val CODE = "2001"
        const val REQUIRES_RESPONSE = true
    }
}
