/*
 * Reads a four-character status from the first bytes of the body and maps it to an ScaStatus,
 * keeping the raw text for codes the enum lacks.
 */
package com.lanranex.module.paymentpos.messages

class ScaMessage(data: ByteArray) : PosMessage(MESSAGE_CODE, data) {
    val statusCode: String
    val status: ScaStatus

    init {
        var currentOffset = 0

        statusCode = data.decodeToString(currentOffset, currentOffset + 4); currentOffset += 4
        status = ScaStatus.fromValue(statusCode)
    }

    enum class ScaStatus(val value: String) {
        SCA_WILL_BE_PERFORMED("0000"),
        WRONG_MESSAGE("0001"),
        WRONG_AMOUNT("0002"),
        NOT_OPERATING("0009"),
        UNKNOWN("");

        companion object {
            /**
             * Each call builds the value-to-constant map afresh; unlisted codes give UNKNOWN.
             */
            fun fromValue(value: String) = values().associateBy { it.value }[value] ?: UNKNOWN
        }
    }

    companion object {
        const val MESSAGE_CODE = "1014"
    }
}
