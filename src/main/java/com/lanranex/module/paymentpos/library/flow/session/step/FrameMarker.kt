package com.lanranex.module.paymentpos.library.flow.session.step

/**
 * PUP frame markers: DLE followed by STX, ETX, ETB, ACK or NAK.
 */
enum class FrameMarker(val value: ByteArray) {
    FRAME_START(byteArrayOf(0x10, 0x02)),
    FRAME_END(byteArrayOf(0x10, 0x03)),
    PARTIAL_FRAME_END(byteArrayOf(0x10, 0x17)),
    POSITIVE_ACK(byteArrayOf(0x10, 0x06)),
    NEGATIVE_ACK(byteArrayOf(0x10, 0x15)),
}
