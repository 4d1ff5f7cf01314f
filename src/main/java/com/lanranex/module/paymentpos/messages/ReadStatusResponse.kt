package com.lanranex.module.paymentpos.messages

/**
 * Read status response (1010)
 */
class ReadStatusResponse(data: ByteArray) : PosMessage(MESSAGE_TYPE, data) {

    companion object {
        const val MESSAGE_TYPE = "1010"
    }

    /**
     * The whole payload is the 4-character response code.
     */
    val responseCode = data.decodeToString(0, 4)  // 4
    val status = ReadStatus.fromValue(responseCode)

    // Status values
    enum class ReadStatus(val value: String) {
        // Codes not listed, including a blank one, resolve to UNKNOWN through fromValue().
        WAITING_READ("0000"),        // Waiting to Read
        WRONG_MESSAGE("0001"),       // Wrong Message
        WRONG_AMOUNT("0002"),        // Wrong Amount
        NOT_INITIALIZED("0003"),     // Not Initialized
        NOT_OPERATING("0009"),       // Not Operating
        UNKNOWN("");                 // Unknown status

        companion object {
            fun fromValue(value: String) = values().associateBy(ReadStatus::value)[value] ?: UNKNOWN
        }
    }
}
