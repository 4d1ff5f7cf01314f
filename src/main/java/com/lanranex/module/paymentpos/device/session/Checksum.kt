package com.lanranex.module.paymentpos.device.session

import com.lanranex.module.paymentpos.device.session2.FrameChecksum

/**
 * 2-byte frame checksum, the same CRC-16 as the PUP frames; here the range is given as offset and
 * length.
 */
object Checksum {
    fun compute(bytes: ByteArray, offset: Int, length: Int): ByteArray =
        FrameChecksum.compute(bytes, offset, offset + length)

    fun verifyChecksum(bytes: ByteArray, offset: Int, length: Int, expected: ByteArray): Boolean =
        FrameChecksum.verify(bytes, offset, offset + length, expected)
}
