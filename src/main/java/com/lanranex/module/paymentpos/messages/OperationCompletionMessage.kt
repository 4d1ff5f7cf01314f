/*
 * Reads an operation-completion payload of type "0080". Its first four characters are kept as
 * resultCode and mapped to an OperationCompletionStatus.
 */
package com.lanranex.module.paymentpos.messages

class OperationCompletionMessage(data: ByteArray) :
    PosMessage(MESSAGE_TYPE, data) {
    val resultCode: String
    val result: OperationCompletionStatus

    companion object {
        const val MESSAGE_TYPE = "0080"
    }

    init {
        var position = 0

        // decodeToString throws if the payload is shorter than four bytes. A code that is not
        // listed, such as "0002", maps to UNKNOWN.
        resultCode = data.decodeToString(position, position + 4)
        result = OperationCompletionStatus.fromValue(resultCode)
        position += 4
    }

    enum class OperationCompletionStatus(val value: String) {
        OPERATION_COMPLETED_SUCCESSFULLY("0000"),
        OPERATION_COMPLETED_INCORRECTLY("0001"),
        UNKNOWN("");

        companion object {
            infix fun fromValue(value: String): OperationCompletionStatus {
                return values().associateBy(OperationCompletionStatus::value)[value] ?: UNKNOWN
            }
        }
    }
}
