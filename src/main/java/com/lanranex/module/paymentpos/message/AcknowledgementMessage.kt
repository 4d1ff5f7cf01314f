/*
 * Encodes a reply whose body is one four-digit status code, and passes CODE 0330 with a
 * no-response flag to OutgoingMessage.
 */
package com.lanranex.module.paymentpos.message

/**
 * AcknowledgementMessage - Confirmation result.
 */
class AcknowledgementMessage :
    OutgoingMessage(CODE, REQUIRES_RESPONSE) {
    enum class Status(val value: String) {
        ACCEPTED("0001"),
        INCORRECT("0002"),
        ACCEPTED_SHOW_WAIT_MESSAGE("0003")
    }

    var status: Status = Status.ACCEPTED

    /**
     * The body is only the status code, so the default ACCEPTED encodes as 0001.
     */
    override fun encode(): ByteArray =
        buildString {
            append(status.value)
        }.encodeToByteArray()

    companion object {
        const val CODE = "0330"
        const val REQUIRES_RESPONSE = false
    }
}
