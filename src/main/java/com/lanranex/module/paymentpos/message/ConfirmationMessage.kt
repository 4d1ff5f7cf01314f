/*
 * Encodes a reply whose body is one four-digit status code, and passes CODE 0310 with a
 * no-response flag to OutgoingMessage.
 */
package com.lanranex.module.paymentpos.message

/**
 * ConfirmationMessage - Confirmation result.
 */
class ConfirmationMessage :
    OutgoingMessage(CODE, REQUIRES_RESPONSE) {
    enum class Status(val value: String) {
        ACCEPTED("0001"),
        INCORRECT("0002"),
        ACCEPTED_SHOW_WAIT_MESSAGE("0003")
    }

    var status: Status = Status.ACCEPTED

    /**
     * The body is just status.value, so INCORRECT encodes as 0002.
     */
    override fun encode(): ByteArray =
        buildString {
            append(status.value)
        }.encodeToByteArray()

    companion object {
        const val CODE = "0310"
        const val REQUIRES_RESPONSE = false
    }
}
