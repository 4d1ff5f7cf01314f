/*
 * Builds the one-character body of message 4003 from the status field set before encode is called,
 * which chooses between ending the whole software update and ending a single file.
 */
package com.lanranex.module.paymentpos.message

/**
 * Message 4003 — software update end.
 *
 * Wire format: 1 char — "0" = SOFTWARE_UPDATE_END, "1" = SOFTWARE_UPDATE_FILE_END.
 */
internal class SoftwareUpdateEndMessage : OutgoingMessage(MESSAGE_CODE, REQUIRES_RESPONSE) {

    var status: SoftwareUpdateStatus = SoftwareUpdateStatus.SOFTWARE_UPDATE_END

    /**
     * The body is the status value alone, with no length field.
     */
    override fun encode(): ByteArray {
        val body = buildString {
            append(status.value)  // 1 char
        }
        return body.encodeToByteArray()
    }

    enum class SoftwareUpdateStatus(val value: String) {
        SOFTWARE_UPDATE_END("0"),
        SOFTWARE_UPDATE_FILE_END("1"),
    }

    companion object {
        const val MESSAGE_CODE = "4003"
        const val REQUIRES_RESPONSE = true
    }
}
