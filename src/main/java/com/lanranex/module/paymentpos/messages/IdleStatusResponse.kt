package com.lanranex.module.paymentpos.messages

/**
 * Idle status response (2011)
 */
class IdleStatusResponse(data: ByteArray) : PosMessage(MESSAGE_TYPE, data) {

    companion object {
        const val MESSAGE_TYPE = "2011"
    }

    /**
     * The whole payload is the 4-character status code.
     */
    val statusCode = data.decodeToString(0, 4)  // 4
    val status = IdleStatus.fromValue(statusCode)

    // Helper to check if device is in idle state
    fun isIdle(): Boolean = status == IdleStatus.IDLE_STATUS_NO_MAC_KEY || status == IdleStatus.IDLE_STATUS_WITH_MAC_KEY

    // Status values
    enum class IdleStatus(val value: String) {
        /**
         * Both this code and "0006" count as idle for isIdle(). NOT_OPERATIVE and UNKNOWN do not.
         */
        IDLE_STATUS_NO_MAC_KEY("0001"),   // Idle status, MAC key does not exist
        IDLE_STATUS_WITH_MAC_KEY("0006"), // Idle status present, MAC key exists
        NOT_OPERATIVE("0009"),            // Not operative
        UNKNOWN("");

        companion object {
            /**
             * Codes not listed fall back to UNKNOWN rather than throwing.
             */
            fun fromValue(value: String) = values().associateBy(IdleStatus::value)[value] ?: UNKNOWN
        }
    }
}
