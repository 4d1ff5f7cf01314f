/*
 * Parses a message body that holds only a one-character status code, taken as text from the first
 * byte.
 */
package com.lanranex.module.paymentpos.messages

class FileStatusMessage(data: ByteArray) : PosMessage(MESSAGE_CODE, data) {
    val statusCode: String

    init {
        var currentOffset = 0

        statusCode = data.decodeToString(currentOffset, currentOffset + 1); currentOffset += 1
    }

    companion object {
        const val MESSAGE_CODE = "4013"
    }
}
