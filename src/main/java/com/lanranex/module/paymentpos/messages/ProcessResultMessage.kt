/*
 * Decodes a body whose first three bytes hold a result code, keeping both the raw text and its
 * ProcessResult match; this class reads no bytes after those three.
 */
package com.lanranex.module.paymentpos.messages

class ProcessResultMessage(data: ByteArray) : PosMessage(MESSAGE_CODE, data) {
    val statusCode: String
    val status: ProcessResult

    init {
        var currentOffset = 0

        statusCode = data.decodeToString(currentOffset, currentOffset + 3); currentOffset += 3
        status = ProcessResult.fromValue(statusCode)
    }

    enum class ProcessResult(val value: String) {
        PROCESS_OK("000"),
        BOX_ERROR("190"),
        MAC2_ERROR("320"),
        CTC_VCC_ERROR("330"),
        CPIN_VCC_ERROR("340"),
        MAC2_CPIN_ERROR("420"),
        CPIN_VCC_ERROR2("440"),
        UNKNOWN("");

        companion object {
            /**
             * Codes not in the table fall back to UNKNOWN rather than throwing.
             */
            fun fromValue(value: String) = values().associateBy { it.value }[value] ?: UNKNOWN
        }
    }

    companion object {
        const val MESSAGE_CODE = "2013"
    }
}
