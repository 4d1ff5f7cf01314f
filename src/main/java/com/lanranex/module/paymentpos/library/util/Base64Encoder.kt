package com.lanranex.module.paymentpos.library.util

import java.util.Base64

object Base64Encoder {

    /** Standard Base64 with padding. */
    fun encode(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /** Upper-case hex, two characters per byte. */
    fun bytesToString(bytes: ByteArray): String = bytes.joinToString("") { "%02X".format(it.toInt() and 0xFF) }

    /** Reads the bytes big-endian and unsigned. */
    fun bytesToShort(bytes: ByteArray): Short = bytesToInt(bytes).toShort()

    /** Reads the characters of the text as ISO-8859-1 bytes. */
    fun toShort(value: String): Short = bytesToShort(value.toByteArray(Charsets.ISO_8859_1))

    /** Index of the first occurrence of the pattern, or -1. */
    fun indexOf(buffer: ByteArray, pattern: ByteArray): Int =
        (0..buffer.size - pattern.size).firstOrNull { i ->
            pattern.indices.all { buffer[i + it] == pattern[it] }
        } ?: -1
}
