package com.lanranex.module.paymentpos.messages

import java.nio.charset.CharacterCodingException

/**
 * # Terminal Status Message
 *
 * Information concerning the merchant and the terminal.
 *
 * MESSAGE TYPE
 * - 4011
 */
class TerminalStatusMessage @Throws(CharacterCodingException::class) constructor(data: ByteArray) : PosMessage(MESSAGE_TYPE, data) {

    /**
     * # Text x 1
     *
     * Record Type
     */
    public val recordType: String

    /**
     * ## Server Response
     *
     * Status mapped from the record type.
     */
    public val status: ResponseStatus

    /**
     * # Numeric x 8
     *
     * Transaction amount.
     */
    public val amount: Int

    /**
     * # Numeric x 3
     *
     * Transaction currency code
     */
    public val currencyCode: Int

    /**
     * # Text x 8
     *
     * Merchant ID
     */
    public val merchantId: String

    /**
     * # Text x 4
     *
     * Terminal ID
     */
    public val terminalId: String

    /**
     * # Numeric x 2
     *
     * Number of items.
     */
    public val itemCount: Int

    /**
     * # Numeric x 2
     *
     * Number of fields.
     */
    public val fieldCount: Int

    /**
     * # Text x 1
     *
     * Status code.
     */
    enum class ResponseStatus(public val value: String) {
        ACCEPTED("0"),
        ACCEPTED_RETRY("1"),
        RFU("2"),
        DENIED("3"),
        UNKNOWN(""); // Fallback for unmapped values

        companion object {
            /**
             * Any value other than 0 to 3 maps to UNKNOWN. The lookup map is rebuilt on each call.
             */
            fun fromValue(value: String) = ResponseStatus.values().associateBy(ResponseStatus::value)[value] ?: UNKNOWN
        }
    }

    /**
     * Fixed 28-byte layout: record type 1, amount 8, currency 3, merchant 8, terminal 4, item
     * count 2, field count 2. Shorter data throws, and a numeric field with non-digits throws from
     * toInt. Bytes past 28 are ignored. Offsets count bytes, not characters. Eight amount digits
     * peak at 99999999, within Int range.
     */
    init {
        var cursor = 0

        // Record Type
        recordType = data.decodeToString(cursor, cursor + 1)
        // The status depends only on the record type, so the record type must be read first.
        status = ResponseStatus.fromValue(recordType)

        cursor++

        // Amount
        amount = data.decodeToString(cursor, cursor + 8).toInt()
        cursor += 8

        // Currency code
        currencyCode = data.decodeToString(cursor, cursor + 3).toInt()
        cursor += 3

        // Merchant reference ID
        merchantId = data.decodeToString(cursor, cursor + 8)
        cursor += 8

        // Terminal reference ID
        terminalId = data.decodeToString(cursor, cursor + 4)
        cursor += 4

        // Item count
        itemCount = data.decodeToString(cursor, cursor + 2).toInt()
        cursor += 2

        // Field count
        fieldCount = data.decodeToString(cursor, cursor + 2).toInt()
        cursor += 2
    }

    companion object {
        /**
         * Message type code
         */
        public const val MESSAGE_TYPE = "4011"
    }
}
