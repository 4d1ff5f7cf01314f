package com.lanranex.module.paymentpos.device.session

/**
 * 2-byte frame checksum: CRC-16/CCITT (polynomial 0x1021, start 0xFFFF), high byte first.
 */
object Checksum {
    fun compute(bytes: ByteArray, offset: Int, length: Int): ByteArray {
        var crc = 0xFFFF
        for (i in offset until offset + length) {
            crc = crc xor ((bytes[i].toInt() and 0xFF) shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
            }
            crc = crc and 0xFFFF
        }
        return byteArrayOf((crc shr 8).toByte(), crc.toByte())
    }

    fun verifyChecksum(bytes: ByteArray, offset: Int, length: Int, expected: ByteArray): Boolean =
        compute(bytes, offset, length).contentEquals(expected)
}
