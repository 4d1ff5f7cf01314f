package com.lanranex.module.paymentpos.library.flow.session.step

/**
 * Width in digits of the length field written after an outgoing message code.
 */
enum class LengthMode(val width: Int) {
    STANDARD_LENGTH(4),
    EXTRA_LENGTH(6),
    DOUBLE_LENGTH(8),
}
