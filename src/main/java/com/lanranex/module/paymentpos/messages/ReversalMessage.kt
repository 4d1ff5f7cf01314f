/*
 * Parses the ASCII body of a message of type "0400" into typed fields in one sequential pass in
 * init. An offset advances past each field in a fixed order. The name, track data and additional
 * data use decimal length prefixes that checkedLength bounds against the array size. The read mode
 * and the four-character response code are mapped to the nested enums, with UNKNOWN for unmatched
 * values.
 */
package com.lanranex.module.paymentpos.messages

class ReversalMessage(
    data: ByteArray,
) : PosMessage(MESSAGE_TYPE, data), PosMessage.FrameHeader {

    enum class ReversalReadMode(
        val value: Int,
    ) {
        MAGSTRIPE(0x00),
        CONTACTLESS_MAGSTRIPE(0x01),
        NFC_MAGSTRIPE(0x04),
        UNKNOWN(-1),
        ;

        companion object {
            /**
             * Looks up the parsed digit in a freshly built map, so codes such as 2 or 3 return
             * UNKNOWN instead of throwing.
             */
            fun fromValue(code: Int): ReversalReadMode = ReversalReadMode.values().associateBy { it.value }[code] ?: UNKNOWN
        }
    }

    enum class ReversalReason(
        val value: String,
    ) {
        REQUEST_MADE("0000"),
        CARD_NOT_VALID("0001"),
        OPERATION_CANCELLED("0002"),
        UNKNOWN(""),
        ;

        companion object {
            fun fromValue(value: String): ReversalReason = ReversalReason.values().associateBy { it.value }[value] ?: UNKNOWN
        }
    }

    override val length: Int

    override val name: String

    val readModeCode: Int
    val readMode: ReversalReadMode
    val serviceCode: String
    val chipFlag: Boolean
    val terminalType: Int
    val trackDataLength: Int
    val trackData: String
    val additionalDataLength: Int
    val additionalData: String
    var responseCode: String?
    var reason: ReversalReason?
    val traceNumber: String
    var processingFlags: String
    var extraFlags: String

    init {
        // Fixed-width ASCII fields; variable-length fields are preceded by their length.
        var offset = 0

        readModeCode = data.decodeToString(offset, offset + 1).toInt()
        offset += 1
        readMode = ReversalReadMode.fromValue(readModeCode)
        // The record opens with a single read-mode digit, so the name's prefix sits at bytes 1-2.
        // For a prefix of "08", the name covers bytes 3-10 and the service code starts at byte 11.
        length = checkedLength(data.decodeToString(offset, offset + 2).toInt(), offset + 2, data.size)
        offset += 2
        name = data.decodeToString(offset, offset + length)
        offset += length
        serviceCode = data.decodeToString(offset, offset + 3)
        offset += 3
        chipFlag = data.decodeToString(offset, offset + 1) == "1"
        offset += 1
        // toInt() throws NumberFormatException if this character is not a digit.
        terminalType = data.decodeToString(offset, offset + 1).toInt()
        offset += 1
        trackDataLength = checkedLength(data.decodeToString(offset, offset + 4).toInt(), offset + 4, data.size)
        offset += 4
        trackData = data.decodeToString(offset, offset + trackDataLength)
        offset += trackDataLength
        additionalDataLength = checkedLength(data.decodeToString(offset, offset + 4).toInt(), offset + 4, data.size)
        offset += 4
        additionalData = data.decodeToString(offset, offset + additionalDataLength)
        offset += additionalDataLength
        responseCode = data.decodeToString(offset, offset + 4)
        // The response code is stored as read, and reason is derived from it by an exact
        // four-character match.
        reason = ReversalReason.fromValue(responseCode!!)
        offset += 4
        traceNumber = data.decodeToString(offset, offset + 6)
        offset += 6
        processingFlags = data.decodeToString(offset, offset + 2)
        offset += 2
        extraFlags = data.decodeToString(offset, offset + 2)
        // Nothing after extraFlags is read, so any trailing bytes in data are ignored.
        offset += 2
    }

    /**
     * Accepts a field that ends exactly at the last byte. With size 10, start 3 and value 7, the
     * test 7 <= 7 passes; a value of 8 throws IllegalArgumentException.
     */
    private fun checkedLength(value: Int, start: Int, size: Int): Int {
        require(value >= 0 && start <= size && value <= size - start) { "Invalid field length $value at offset $start" }
        return value
    }

    companion object {
        const val MESSAGE_TYPE = "0400"
    }
}
