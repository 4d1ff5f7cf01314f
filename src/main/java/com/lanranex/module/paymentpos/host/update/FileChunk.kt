package com.lanranex.module.paymentpos.host.update

import java.io.ByteArrayOutputStream

/**
 * One file as the update host sends it. No checksum algorithm is named, so a file is valid when
 * the bytes received match its announced size.
 */
class FileChunk(val name: String, val size: Int, val checksum: String) {
    private val buffer = ByteArrayOutputStream(size)

    val data: ByteArray
        get() = buffer.toByteArray()

    fun append(bytes: ByteArray, length: Int) {
        buffer.write(bytes, 0, length)
    }

    fun isValid(): Boolean = buffer.size() == size
}
