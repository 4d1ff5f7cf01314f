/*
 * Builds the body of message 2002 by joining the terminal, merchant and batch identifiers as text.
 */
package com.lanranex.module.paymentpos.message

/**
 * Message 2002 — terminal identity.
 *
 * Wire format: terminalId + merchantId + batchNumber, concatenated as text.
 */
internal class TerminalIdentityMessage : OutgoingMessage(MESSAGE_CODE, REQUIRES_RESPONSE) {

    var terminalId: String = ""
    var merchantId: String = ""
    var batchNumber: String = ""

    /**
     * No lengths or separators are written and no value is padded here, so the receiver can split
     * the fields only if each has a known width.
     */
    override fun encode(): ByteArray {
        val body = buildString {
            append(terminalId)
            append(merchantId)
            append(batchNumber)
        }
        return body.encodeToByteArray()
    }

    companion object {
        const val MESSAGE_CODE = "2002"
        const val REQUIRES_RESPONSE = true
    }
}
