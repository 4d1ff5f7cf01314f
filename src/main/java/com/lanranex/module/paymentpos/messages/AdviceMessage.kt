/*
 * Parses the ASCII body of a message of type "0320" into typed fields, all assigned in one forward
 * pass in init. A running offset moves past each field in turn, so every field's position depends
 * on the widths of all fields before it. The name, track data and additional data each carry a
 * decimal length prefix of 2, 4 and 4 digits, which checkedLength checks against the bytes
 * remaining before the field is sliced. Single-digit codes and the response code are mapped to the
 * nested enums, and any unmatched value becomes UNKNOWN.
 */
package com.lanranex.module.paymentpos.messages

import com.lanranex.module.paymentpos.library.flow.session.step.ProtocolVersion

class AdviceMessage(
    data: ByteArray,
    specificationsVersion: ProtocolVersion,
) : PosMessage(MESSAGE_TYPE, data), PosMessage.FrameHeader {

    enum class EntryMode(
        val value: Int,
    ) {
        NORMAL(0x00),
        FALLBACK(0x01),
        FROM_EMV(0x02),
        UNKNOWN(-1),
        ;

        companion object {
            /**
             * Builds a value-to-entry map on every call and returns UNKNOWN when no entry matches,
             * so an unrecognised code never throws here.
             */
            fun fromValue(code: Int): EntryMode = EntryMode.values().associateBy { it.value }[code] ?: UNKNOWN
        }
    }

    enum class PosEntryMode(
        val value: Int,
    ) {
        MAGSTRIPE(0x00),
        FALLBACK_NO_EMV(0x01),
        FALLBACK_EMV(0x02),
        MANUAL(0x03),
        UNKNOWN(-1),
        ;

        companion object {
            fun fromValue(code: Int): PosEntryMode = PosEntryMode.values().associateBy { it.value }[code] ?: UNKNOWN
        }
    }

    enum class AdviceReadMode(
        val value: Int,
    ) {
        MAGSTRIPE(0x00),
        CONTACTLESS_MAGSTRIPE(0x01),
        /**
         * Codes are parsed from one decimal digit, so 0x04 matches the character "4", while "2" or
         * "3" fall through to UNKNOWN.
         */
        NFC_MAGSTRIPE(0x04),
        UNKNOWN(-1),
        ;

        companion object {
            fun fromValue(code: Int): AdviceReadMode = AdviceReadMode.values().associateBy { it.value }[code] ?: UNKNOWN
        }
    }

    enum class AdviceReason(
        val value: String,
    ) {
        REQUEST_MADE("0000"),
        CARD_NOT_VALID("0001"),
        OPERATION_CANCELLED("0002"),
        UNKNOWN(""),
        ;

        companion object {
            /**
             * Matches the whole four-character code, so "0001" gives CARD_NOT_VALID and any other
             * text gives UNKNOWN.
             */
            fun fromValue(value: String): AdviceReason = AdviceReason.values().associateBy { it.value }[value] ?: UNKNOWN
        }
    }

    override val length: Int

    override val name: String

    val entryModeCode: Int
    val entryMode: EntryMode
    val posEntryModeCode: Int
    val posEntryMode: PosEntryMode
    val chipFlag: Boolean
    val readModeCode: Int
    val readMode: AdviceReadMode
    val serviceCode: String
    val fallbackFlag: Boolean
    val cardholderPresence: Int
    val trackDataLength: Int
    val trackData: String
    val additionalDataLength: Int
    val additionalData: String
    var responseCode: String?
    var reason: AdviceReason?
    val traceNumber: String
    var processingFlags: String
    var extraFlags: String

    init {
        // Fixed-width ASCII fields; variable-length fields are preceded by their length.
        var offset = 0

        // Each single-character numeric field must be a decimal digit, since toInt() throws
        // NumberFormatException otherwise and construction fails.
        entryModeCode = data.decodeToString(offset, offset + 1).toInt()
        offset += 1
        entryMode = EntryMode.fromValue(entryModeCode)
        posEntryModeCode = data.decodeToString(offset, offset + 1).toInt()
        offset += 1
        posEntryMode = PosEntryMode.fromValue(posEntryModeCode)
        // Only the character "1" sets the flag; "0" or any other character leaves it false.
        chipFlag = data.decodeToString(offset, offset + 1) == "1"
        offset += 1
        readModeCode = data.decodeToString(offset, offset + 1).toInt()
        offset += 1
        readMode = AdviceReadMode.fromValue(readModeCode)
        // The name's length prefix occupies bytes 4-5 and the name starts at byte 6. For a prefix
        // of "12", the name spans bytes 6-17 and the service code starts at byte 18.
        length = checkedLength(data.decodeToString(offset, offset + 2).toInt(), offset + 2, data.size)
        offset += 2
        name = data.decodeToString(offset, offset + length)
        offset += length
        serviceCode = data.decodeToString(offset, offset + 3)
        offset += 3
        fallbackFlag = data.decodeToString(offset, offset + 1) == "1"
        offset += 1
        cardholderPresence = data.decodeToString(offset, offset + 1).toInt()
        offset += 1
        // A four-digit prefix can state up to 9999, but checkedLength rejects any value that would
        // run past the end of data.
        trackDataLength = checkedLength(data.decodeToString(offset, offset + 4).toInt(), offset + 4, data.size)
        offset += 4
        trackData = data.decodeToString(offset, offset + trackDataLength)
        offset += trackDataLength
        additionalDataLength = checkedLength(data.decodeToString(offset, offset + 4).toInt(), offset + 4, data.size)
        offset += 4
        additionalData = data.decodeToString(offset, offset + additionalDataLength)
        offset += additionalDataLength
        // The same four characters set both responseCode and reason.
        responseCode = data.decodeToString(offset, offset + 4)
        reason = AdviceReason.fromValue(responseCode!!)
        offset += 4
        // Fixed-width fields are not checked by checkedLength, so if data ends early,
        // decodeToString throws IndexOutOfBoundsException.
        traceNumber = data.decodeToString(offset, offset + 6)
        offset += 6
        processingFlags = data.decodeToString(offset, offset + 2)
        offset += 2
        extraFlags = data.decodeToString(offset, offset + 2)
        offset += 2
    }

    /**
     * Compares value with size - start instead of adding start + value, so the check cannot
     * overflow. With size 20, start 6 and value 15, the test 15 <= 14 fails and require throws
     * IllegalArgumentException.
     */
    private fun checkedLength(value: Int, start: Int, size: Int): Int {
        require(value >= 0 && start <= size && value <= size - start) { "Invalid field length $value at offset $start" }
        return value
    }

    companion object {
        const val MESSAGE_TYPE = "0320"
    }
}
