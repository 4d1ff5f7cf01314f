/*
 * Encodes the outcome of a signature capture as one four-digit status code under CODE 0111,
 * without expecting a response.
 */
package com.lanranex.module.paymentpos.message

/**
 * SignatureStatusMessage - Reports the result of capture signature.
 */
class SignatureStatusMessage :
    OutgoingMessage(CODE, REQUIRES_RESPONSE) {
    enum class Status(val value: String) {
        ERROR("0000"),
        MESSAGE_RECEIVED_WITHOUT_SIGNATURE("0001"),
        SIGNATURE_RECEIVED("0002")
    }

    /**
     * Defaults to ERROR, so a message sent without setting status reports 0000.
     */
    var status: Status = Status.ERROR

    override fun encode(): ByteArray =
        buildString {
            append(status.value)
        }.encodeToByteArray()

    companion object {
        const val CODE = "0111"
        const val REQUIRES_RESPONSE = false
    }
}
