package com.lanranex.module.paymentpos.library.device.session.control

/**
 * One-byte markers around a DISPEXT frame.
 */
enum class FrameMarker(val value: Byte) {
    FRAME_START(0x02),
    FRAME_END(0x03)
}
