package com.lanranex.module.paymentpos.messages

/**
 * Transaction response (0101)
 */
class TransactionResponse(data: ByteArray) : PosMessage(MESSAGE_TYPE, data), PosMessage.SignatureField, PosMessage.TagCodec {

    /**
     * Declared values must be distinct: fromValue() maps by value, so a repeated code keeps only
     * the last entry.
     */
    companion object {
        const val MESSAGE_TYPE = "0101"
    }

    // SignatureField interface implementation
    // Declared before the parsing below, since decode() fills these values in
    override var signatureType: PosMessage.SignatureField.SignatureType? = null
    override var length: Int? = null
    override var formatCode: String? = null
    override var imageFormat: PosMessage.SignatureField.ImageFormat? = null
    override var imageData: ByteArray? = null

    // TagCodec interface implementation
    override var tag: String? = null

    // Parse card data
    val dataLength = data.decodeToString(0, 2).toInt()  // 2
    /**
     * cardData follows the 2-digit length prefix. For example, dataLength 16 takes characters 2 to
     * 18, and the flag is at 18.
     */
    val cardData = data.decodeToString(2, 2 + dataLength)  // dataLength
    val isFlag = data.decodeToString(2 + dataLength, 3 + dataLength) == "1"  // 1

    // Parse count and tags
    val count = data.decodeToString(3 + dataLength, 4 + dataLength).toInt()  // 1
    /**
     * A non-digit count or length throws NumberFormatException, because toInt() does not fall back
     * to a default.
     */
    val tagsLength = data.decodeToString(4 + dataLength, 8 + dataLength).toInt()  // 4
    val tags = parseTags(
        data.decodeToString(8 + dataLength, 8 + dataLength + tagsLength)
    )  // tagsLength

    // Parse operation result
    val statusCode = data.decodeToString(8 + dataLength + tagsLength, 12 + dataLength + tagsLength)  // 4
    val status = TransactionStatus.fromValue(statusCode)
    val referenceNumber = data.decodeToString(12 + dataLength + tagsLength, 42 + dataLength + tagsLength)  // 30
    var authCode: String? = null  // 6

    init {
        // This is the end of the fixed part. For example, dataLength 16 and tagsLength 20 put the
        // index at 78.
        var index = 42 + dataLength + tagsLength

        // If status is ACCEPTED then add the authorization code
        if (status == TransactionStatus.ACCEPTED) {
            // The auth code is read only when the status is ACCEPTED, so every later field sits 6
            // characters further on.
            authCode = data.decodeToString(index, index + 6)
            index += 6
        }

        // Check if signature field exists
        val signatureFlag = data.decodeToString(index, index + 1)  // 1
        // Any character other than "@" leaves the signature fields null.
        if (signatureFlag == "@") {
            // Move index past the signature flag
            index += 1
            // Parse signature field using the interface decoder
            decode(data, index)
        }
    }

    // Helper functions
    fun getTagValue(tag: String): String? = getTag(tags, tag)
    fun getTagValue(tag: String, defaultValue: String): String = getTagOrDefault(tags, tag, defaultValue)

    // Status values
    enum class TransactionStatus(val value: String) {
        ACCEPTED("0000"),
        INVALID_CARD("0001"),
        CANCELLED("0002"),
        INCORRECT_APPLICATION("0003"),
        DENIED("0004"),
        CARD_EXTRACTED("0005"),
        UNKNOWN("");

        companion object {
            /**
             * Builds the map on each call. Codes not listed, including an empty string, resolve to
             * UNKNOWN.
             */
            fun fromValue(value: String) = values().associateBy(TransactionStatus::value)[value] ?: UNKNOWN
        }
    }
}
