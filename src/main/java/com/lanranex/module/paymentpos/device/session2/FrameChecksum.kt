package com.lanranex.module.paymentpos.device.session2

/**
 * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF), written as 2 bytes, high byte
 * first.
 */
object FrameChecksum {

    /**
     * Checksum of bytes [from] up to, but not including, [to].
     */
    fun compute(bytes: ByteArray, from: Int, to: Int): ByteArray {
        var crc = 0xFFFF
        for (i in from until to) {
            crc = crc xor ((bytes[i].toInt() and 0xFF) shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
            }
            crc = crc and 0xFFFF
        }
        return byteArrayOf((crc shr 8).toByte(), crc.toByte())
    }

    fun verify(bytes: ByteArray, from: Int, to: Int, expected: ByteArray): Boolean =
        compute(bytes, from, to).contentEquals(expected)
}
