package com.lanranex.module.paymentpos.library.flow.session.step

/**
 * Single control bytes of the terminal link.
 */
enum class ControlChar(val value: Byte) {
    ENQ(0x05),
    ACK(0x06),
    NAK(0x15),
    DLE(0x10),
}
