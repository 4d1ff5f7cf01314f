package com.lanranex.module.paymentpos.library.util

/** Reads the bytes big-endian and unsigned. */
fun bytesToInt(bytes: ByteArray): Int = bytes.fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) }

/** Index of the first marker byte at or after fromIndex, or -1. */
fun findIndex(buffer: ByteArray, marker: Byte, fromIndex: Int = 0): Int =
    (fromIndex until buffer.size).firstOrNull { buffer[it] == marker } ?: -1

/** Two bytes, big-endian. */
fun Short.toByteArray(): ByteArray = byteArrayOf((toInt() shr 8).toByte(), toByte())
