/*
 * Decodes a fixed 40-byte body: a three-character status mapped to a KeyAction, then a reference,
 * sequence, counter, date, time and transaction id, each cut as text from a running offset.
 */
package com.lanranex.module.paymentpos.messages

class KeyMessage(data: ByteArray) : PosMessage(MESSAGE_CODE, data) {
    val statusCode: String
    val status: KeyAction
    val reference: String
    val sequence: String
    val counter: String
    val date: String
    val time: String
    val transactionId: String

    init {
        var currentOffset = 0

        statusCode = data.decodeToString(currentOffset, currentOffset + 3); currentOffset += 3
        status = KeyAction.fromValue(statusCode)
        // The reference spans bytes 3 to 13, so the sequence starts at 14, the counter at 16, the
        // date at 18, the time at 26 and the transaction id at 32.
        reference = data.decodeToString(currentOffset, currentOffset + 11); currentOffset += 11
        sequence = data.decodeToString(currentOffset, currentOffset + 2); currentOffset += 2
        counter = data.decodeToString(currentOffset, currentOffset + 2); currentOffset += 2
        date = data.decodeToString(currentOffset, currentOffset + 8); currentOffset += 8
        time = data.decodeToString(currentOffset, currentOffset + 6); currentOffset += 6
        transactionId = data.decodeToString(currentOffset, currentOffset + 8); currentOffset += 8
    }

    enum class KeyAction(val value: String) {
        BOX_ERROR("190"),
        INITIALIZE_KEYS("200"),
        RENEW_KEYS("500"),
        UNKNOWN("");

        companion object {
            /**
             * Builds a lookup map on each call; any code not listed yields UNKNOWN.
             */
            fun fromValue(value: String) = values().associateBy { it.value }[value] ?: UNKNOWN
        }
    }

    companion object {
        const val MESSAGE_CODE = "2012"
    }
}
