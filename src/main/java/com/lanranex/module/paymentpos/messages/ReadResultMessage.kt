/*
 * Reads a four-character status from the start of the body and maps it to a ReadStatus, keeping
 * the raw text as well for codes the enum does not name.
 */
package com.lanranex.module.paymentpos.messages

class ReadResultMessage(data: ByteArray) : PosMessage(MESSAGE_CODE, data) {
    val statusCode: String
    val status: ReadStatus

    init {
        var currentOffset = 0

        // A body shorter than four bytes makes decodeToString throw.
        statusCode = data.decodeToString(currentOffset, currentOffset + 4); currentOffset += 4
        status = ReadStatus.fromValue(statusCode)
    }

    enum class ReadStatus(val value: String) {
        WAITING_READ("0000"),
        WRONG_MESSAGE("0001"),
        NOT_INITIALIZED("0003"),
        NOT_OPERATING("0009"),
        UNKNOWN("");

        companion object {
            fun fromValue(value: String) = values().associateBy { it.value }[value] ?: UNKNOWN
        }
    }

    companion object {
        const val MESSAGE_CODE = "1011"
    }
}
