package com.lanranex.module.paymentpos.library.util

object BitmapUtil {

    /** Bit 1 is the most significant bit of the 16-bit bitmap. */
    fun isBitSet(value: Short, bit: Int): Boolean = (((value.toInt() and 0xFFFF) shr (16 - bit)) and 1) == 1

    fun toBytes(value: Short): ByteArray = value.toByteArray()
}
