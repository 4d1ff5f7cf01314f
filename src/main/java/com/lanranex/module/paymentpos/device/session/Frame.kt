package com.lanranex.module.paymentpos.device.session

import com.lanranex.module.paymentpos.library.device.session.control.FrameMarker
import com.lanranex.module.paymentpos.library.util.bytesToInt

/**
 * A DISPEXT frame: start marker, 4-byte big-endian payload length, payload, end marker and a
 * 2-byte checksum over the start marker through the end marker.
 */
class Frame(val payload: ByteArray, val requiresLine: Boolean = false) {

    fun toBytes(): ByteArray {
        val length = payload.size
        val body = byteArrayOf(FrameMarker.FRAME_START.value) +
                byteArrayOf((length shr 24).toByte(), (length shr 16).toByte(), (length shr 8).toByte(), length.toByte()) +
                payload + FrameMarker.FRAME_END.value
        return body + Checksum.compute(body, 0, body.size)
    }

    companion object {
        /**
         * Reads one whole frame from the first [size] bytes, or null when they are not one frame.
         */
        fun parse(bytes: ByteArray, size: Int): Frame? {
            if (size < 8 || bytes[0] != FrameMarker.FRAME_START.value) return null
            val length = bytesToInt(bytes.copyOfRange(1, 5))
            if (length < 0 || size != length + 8 || bytes[5 + length] != FrameMarker.FRAME_END.value) return null
            return Frame(bytes.copyOfRange(5, 5 + length))
        }
    }
}
