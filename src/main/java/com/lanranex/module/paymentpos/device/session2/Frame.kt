package com.lanranex.module.paymentpos.device.session2

import com.lanranex.module.paymentpos.library.flow.session.step.FrameMarker

/**
 * One PUP frame: [FRAME_START 2][payload][FRAME_END or PARTIAL_FRAME_END 2][checksum 2]. The
 * first frame of a message starts its payload with the 4-character type and the length field.
 */
class Frame(val messageType: String, val data: ByteArray, private val last: Boolean, private val wire: ByteArray) {

    fun bytes(): ByteArray = wire

    fun isLast(): Boolean = last

    companion object {
        /**
         * Adds the markers and the checksum, which covers the payload and the end marker.
         */
        fun wrap(payload: ByteArray, last: Boolean): ByteArray {
            val end = if (last) FrameMarker.FRAME_END else FrameMarker.PARTIAL_FRAME_END
            val frame = FrameMarker.FRAME_START.value + payload + end.value
            return frame + FrameChecksum.compute(frame, 2, frame.size)
        }
    }

    object Parser {
        /**
         * Reads the first [size] bytes of [bytes] as one frame. Without a previous frame the
         * payload starts with the 4-character type and a 4-digit length, and the data follows
         * them; later frames hold data only.
         */
        fun parse(bytes: ByteArray, size: Int, hasPrevious: Boolean): Frame {
            val wire = bytes.copyOf(size)
            val payload = wire.copyOfRange(2, size - 4)
            val last = wire.copyOfRange(size - 4, size - 2).contentEquals(FrameMarker.FRAME_END.value)
            if (hasPrevious) return Frame("", payload, last, wire)
            return Frame(payload.decodeToString(0, 4), payload.copyOfRange(8, payload.size), last, wire)
        }
    }
}
