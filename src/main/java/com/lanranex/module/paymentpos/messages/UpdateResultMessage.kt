/*
 * Reads a four-character status from the start of the body and maps it to an UpdateResult, keeping
 * the raw text for codes the table does not list.
 */
package com.lanranex.module.paymentpos.messages

class UpdateResultMessage(data: ByteArray) : PosMessage(MESSAGE_CODE, data) {
    val statusCode: String
    val status: UpdateResult

    init {
        var currentOffset = 0

        statusCode = data.decodeToString(currentOffset, currentOffset + 4); currentOffset += 4
        status = UpdateResult.fromValue(statusCode)
    }

    enum class UpdateResult(val value: String) {
        /**
         * Success here is "0001", not "0000" as in ReadStatus and ScaStatus.
         */
        UPDATE_OK("0001"),
        ERROR_UPDATING_PARAMETERS("0002"),
        ERROR_UPDATING_PUBLIC_KEYS("0003"),
        UNKNOWN("");

        companion object {
            fun fromValue(value: String) = values().associateBy { it.value }[value] ?: UNKNOWN
        }
    }

    companion object {
        const val MESSAGE_CODE = "3010"
    }
}
