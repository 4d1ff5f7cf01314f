/*
 * Decodes a fixed 17-byte body into four parts, each cut as UTF-8 text at a running offset: a
 * two-character status, an eight-character date, a four-character code and a three-character
 * count.
 */
package com.lanranex.module.paymentpos.messages

class FileTransferMessage(data: ByteArray) : PosMessage(MESSAGE_CODE, data) {
    val statusCode: String
    val status: TransferStatus
    val date: String

    val code: String

    val count: Int

    init {
        var currentOffset = 0

        statusCode = data.decodeToString(currentOffset, currentOffset + 2); currentOffset += 2
        // A code that is not in the TransferStatus table maps to UNKNOWN instead of failing.
        status = TransferStatus.fromValue(statusCode)
        date = data.decodeToString(currentOffset, currentOffset + 8); currentOffset += 8
        code = data.decodeToString(currentOffset, currentOffset + 4); currentOffset += 4
        // The three characters must parse as an integer. For example, "007" gives 7; anything else
        // makes toInt throw, and construction fails.
        count = data.decodeToString(currentOffset, currentOffset + 3).toInt(); currentOffset += 3
    }

    enum class TransferStatus(val value: String) {
        FILE_RECEIVED("00"),
        BLOCK_RECEIVED("01"),
        ERROR_SIGNATURE("10"),
        ERROR_DATA("20"),
        ERROR_CONNECTION("21"),
        UNKNOWN("");

        companion object {
            fun fromValue(value: String) = values().associateBy { it.value }[value] ?: UNKNOWN
        }
    }

    companion object {
        const val MESSAGE_CODE = "4012"
    }
}
