/*
 * Encodes a protocol version string as the whole body under CODE 0030, without expecting a
 * response.
 */
package com.lanranex.module.paymentpos.message

class ProtocolVersionMessage :
    OutgoingMessage(CODE, REQUIRES_RESPONSE) {
    /**
     * Written verbatim, with no padding or length check.
     */
    var version: String = "0001"

    override fun encode(): ByteArray =
        buildString {
            append(version)
        }.encodeToByteArray()

    companion object {
        const val CODE = "0030"
        const val REQUIRES_RESPONSE = false
    }
}
