package com.lanranex.module.paymentpos.library.util

object FieldPadder {

    /** Zero-pads on the left; a longer value is never truncated. */
    fun pad(value: Int, width: Int): String = value.toString().padStart(width, '0')

    /** Eight digits, zero-padded. */
    fun formatNumber(value: Int): String = pad(value, 8)
}
