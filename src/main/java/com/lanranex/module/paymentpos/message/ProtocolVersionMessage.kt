package com.lanranex.module.paymentpos.message

class ProtocolVersionMessage :
    OutgoingMessage(CODE, HAS_BODY) {
    var version: String = "0001"

    override fun encode(): ByteArray =
        buildString {
            // Sent verbatim with no padding, so the width is whatever the caller sets.
            append(version)
        }.encodeToByteArray()

    companion object {
        const val CODE = "0030"
        const val HAS_BODY = false
    }
}
