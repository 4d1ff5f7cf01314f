package com.lanranex.module.paymentpos.message

import com.lanranex.module.paymentpos.device.session2.Frame
import com.lanranex.module.paymentpos.library.flow.session.step.LengthMode

/**
 * Message sent to the terminal: its code, a zero-padded length field as wide as [lengthMode]
 * gives, then the body from [encode].
 */
abstract class OutgoingMessage(
    private val code: String,
    private val requiresResponse: Boolean,
    private val lengthMode: LengthMode = LengthMode.STANDARD_LENGTH
) {

    abstract fun encode(): ByteArray

    /**
     * True when the terminal answers this message.
     */
    fun expectsConfirmation(): Boolean = requiresResponse

    /**
     * Cuts the message into frames of at most [bufferSize] bytes, in sending order. Each frame
     * adds 6 bytes (start, end and checksum); all but the last end with PARTIAL_FRAME_END.
     */
    fun split(bufferSize: Int): List<Frame> {
        val body = encode()
        val payload = (code + body.size.toString().padStart(lengthMode.width, '0')).encodeToByteArray() + body
        val chunk = bufferSize - 6
        return (payload.indices step chunk).map { from ->
            val to = minOf(from + chunk, payload.size)
            val wire = Frame.wrap(payload.copyOfRange(from, to), to == payload.size)
            Frame.Parser.parse(wire, wire.size, from > 0)
        }
    }
}
