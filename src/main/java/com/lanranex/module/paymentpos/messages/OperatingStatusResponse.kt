package com.lanranex.module.paymentpos.messages

/**
 * Operating status response (1013)
 */
class OperatingStatusResponse(data: ByteArray) : PosMessage(MESSAGE_TYPE, data) {

    companion object {
        const val MESSAGE_TYPE = "1013"
    }

    val responseCode = data.decodeToString(0, 4)  // 4
    val status = OperatingStatus.fromValue(responseCode)

    // Operating status values
    enum class OperatingStatus(val value: String) {
        // Unlike ReadStatus, "0002" is not listed here, so that code maps to UNKNOWN.
        WAITING_READ("0000"),        // Waiting to Read
        WRONG_MESSAGE("0001"),       // Wrong Message
        NOT_INITIALIZED("0003"),     // Not initialized
        NOT_OPERATING("0009"),       // Not Operating
        UNKNOWN("");                 // Unknown status

        companion object {
            fun fromValue(value: String) = values().associateBy(OperatingStatus::value)[value] ?: UNKNOWN
        }
    }
}
