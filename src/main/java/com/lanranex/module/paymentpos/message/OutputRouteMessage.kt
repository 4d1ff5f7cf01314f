package com.lanranex.module.paymentpos.message

import com.lanranex.module.paymentpos.library.flow.session.step.LengthMode

/**
 * Message 4900 — text and binary data to be sent to the printer or the screen.
 *
 * Wire format:
 *   2 chars    destination ("01" = printer, "02" = screen)
 *   2 chars    text length (zero-padded)
 *   N chars    text
 *   8 chars    payload length (zero-padded)
 *   N bytes    raw payload
 */
internal class OutputRouteMessage(
) : OutgoingMessage(MESSAGE_CODE, REQUIRES_RESPONSE, defaultLengthMode) {

    /** 01 = printer, 02 = screen. */
    var destination: Destination = Destination.SCREEN

    /** Text to output. Its length is encoded in 2 chars. */
    var text: String = ""

    /** Raw byte array to output. Its length is encoded in 8 chars. */
    var payload: ByteArray = ByteArray(0)

    /**
     * Example: SCREEN, text "HELLO" and a 3-byte payload give "0205HELLO00000003" followed by the
     * 3 raw bytes.
     */
    override fun encode(): ByteArray {
        val body = buildString {
            append(destination.value)             // 2 chars
            // padStart never truncates, so text must stay under 100 chars to keep this field at 2
            // chars. It counts chars rather than UTF-8 bytes, so the two only agree for ASCII
            // text.
            append(text.length.toString().padStart(2, '0'))  // 2 chars
            append(text)
            append(payload.size.toString().padStart(8, '0')) // 8 chars
        }
        // The payload is appended as raw bytes after the encoded header and is never turned into
        // text.
        return body.encodeToByteArray() + payload
    }

    enum class Destination(val value: String) {
        PRINTER("01"),
        SCREEN("02"),
    }

    companion object {
        const val MESSAGE_CODE = "4900"
        const val REQUIRES_RESPONSE = true
        val defaultLengthMode = LengthMode.DOUBLE_LENGTH
    }
}
