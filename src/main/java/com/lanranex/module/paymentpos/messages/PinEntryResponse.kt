package com.lanranex.module.paymentpos.messages

import com.lanranex.module.paymentpos.library.util.Base64Encoder
import com.lanranex.module.paymentpos.library.util.CodeMapper

/**
 * PIN Entry response (0060)
 */
class PinEntryResponse(data: ByteArray) : PosMessage(MESSAGE_TYPE, data) {

    companion object {
        const val MESSAGE_TYPE = "0060"
    }

    val responseCode = data.decodeToString(0, 4)  // 4
    val status = PinEntryResult.fromValue(responseCode)

    // PIN block information if available
    var sequence: String? = null  // 6
    /**
     * The layout is fixed from offset 4: sequence 6, PIN block 16, flags 2, key index 1 and
     * trailer 2, for 31 characters in total.
     */
    var pinBlock: String? = null  // 16

    var pinFlags: String? = null  // 2

    var keyIndex: Short? = null // 1

    var trailer: String? = null // 2

    init {
        // Only process PIN block information if PIN entry was successful
        if (status == PinEntryResult.PIN_ENTRY_OK) {
            // Every status other than PIN_ENTRY_OK leaves all five PIN fields null.
            sequence = data.decodeToString(4, 10)  // 6
            pinBlock = data.decodeToString(10, 26)  // 16

            // Flags followed by a one-character key index and 2-char trailer.
            var cursor = 26
            // PIN flags (2 ASCII chars)
            pinFlags = data.decodeToString(cursor, cursor + 2)
            // The "000" padding below makes the hex input 4 digits long, so hexToBytes returns the
            // 2 bytes that bytesToShort reads.
            cursor += 2
            // Key index is 1 character, padded with "000" to 4 hex digits and read as a short
            keyIndex = Base64Encoder.bytesToShort(CodeMapper.hexToBytes("000" + data.decodeToString(cursor, cursor + 1)))
            cursor += 1

            // Trailer (2 ASCII chars)
            trailer = data.decodeToString(cursor, cursor + 2)
        }
    }

    // PIN entry status values
    enum class PinEntryResult(val value: String) {
        /**
         * Here "0000" means cancelled, whereas in the other status enums "0000" is accepted or
         * waiting. Success is "0002".
         */
        TRANSACTION_CANCELLED("0000"),        // Transaction cancelled
        NO_PIN_ENTRY_CANCELLED("0001"),       // No PIN Entry Cancelled
        PIN_ENTRY_OK("0002"),                 // PIN Entry OK
        PIN_BYPASS("0003"),                   // PIN BYPASS
        UNKNOWN("");                          // Unknown status

        companion object {
            fun fromValue(value: String) = values().associateBy(PinEntryResult::value)[value] ?: UNKNOWN
        }
    }
}
