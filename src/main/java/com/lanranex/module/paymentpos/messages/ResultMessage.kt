/*
 * Reads a two-character status from the start of the body and pairs the raw text with its Result
 * value.
 */
package com.lanranex.module.paymentpos.messages

class ResultMessage(data: ByteArray): PosMessage(MESSAGE_CODE, data) {
    val statusCode: String
    val status: Result

    init {
        var currentOffset = 0

        statusCode = data.decodeToString(currentOffset, currentOffset + 2); currentOffset += 2
        status = Result.fromValue(statusCode)
    }

    enum class Result(val value: String) {
        OK("00"),
        ERROR("01"),
        UNKNOWN("");

        companion object {
            /**
             * Any code other than "00" or "01" maps to UNKNOWN.
             */
            fun fromValue(value: String) = values().associateBy { it.value }[value] ?: UNKNOWN
        }
    }

    companion object {
        const val MESSAGE_CODE = "4910"
    }
}
