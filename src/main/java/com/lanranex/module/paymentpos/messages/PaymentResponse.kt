package com.lanranex.module.paymentpos.messages

import com.lanranex.module.paymentpos.library.util.BitmapUtil
import com.lanranex.module.paymentpos.library.util.Base64Encoder
import com.lanranex.module.paymentpos.library.util.CodeMapper
import com.lanranex.module.paymentpos.library.util.FieldPadder
import com.lanranex.module.paymentpos.library.flow.session.step.ProtocolVersion
import java.nio.charset.CharacterCodingException

/**
 * Represents a payment response message.
 *
 * @param data The byte array containing the response data.
 * @param specificationsVersion The version of the payment specifications.
 */
class PaymentResponse @Throws(CharacterCodingException::class) constructor(
    data: ByteArray,
    private val specificationsVersion: ProtocolVersion
) : PosMessage(MESSAGE_TYPE, data), PosMessage.PinOnlineResponse,
    PosMessage.FrameHeader, PosMessage.TagCodec {

    /**
     * Enum representing card types.
     *
     * @property value The string representation of the card type.
     */
    enum class CardType(val value: String) {
        CHIP_PUP_1_6("0"),
        CONTACTLESS_PUP_1_6("1"),
        CONTACTLESS_EMV("2"),
        CHIP("3"),
        CONTACTLESS_NFC("5"),
        UNKNOWN("");

        companion object {
            /**
             * Retrieves the card type based on its value.
             *
             * @param value The string representation of the card type.
             * @return The card type enum.
             */
            fun fromValue(value: String): CardType =
                values().associateBy { it.value }[value] ?: UNKNOWN
        }
    }

    /**
     * Enum representing result codes.
     *
     * @property value The string representation of the result code.
     */
    enum class ResultCode(val value: String) {
        ACCEPTED("0000"),
        INVALID_CARD("0001"),
        CANCELLED("0002"),
        INCORRECT_APPLICATION("0003"),
        DENIED("0004"),
        CARD_EXTRACTED("0005"),
        UNKNOWN("");

        companion object {
            /**
             * Retrieves the result code based on its value.
             *
             * @param value The string representation of the result code.
             * @return The result code enum.
             */
            fun fromValue(value: String): ResultCode =
                values().associateBy { it.value }[value] ?: UNKNOWN
        }
    }

    /**
     * Enum representing proprietary PIX selection.
     *
     * @property value The string representation of the PIX selection.
     */
    enum class PixSelection(val value: String) {
        NO_PROPRIETARY_PIX("0"),
        PROPRIETARY_PIX_SELECTED("1"),
        PROPRIETARY_PIX_SELECTED_MANUALLY("2"),
        PROPRIETARY_SELECTION_NOT_SUPPORTED("8"),
        UNKNOWN("");

        companion object {
            /**
             * Retrieves the PIX selection based on its value.
             *
             * @param value The string representation of the PIX selection.
             * @return The PIX selection enum.
             */
            fun fromValue(value: String): PixSelection =
                values().associateBy { it.value }[value] ?: UNKNOWN
        }
    }

    /**
     * The message type for payment responses.
     */
    companion object {
        const val MESSAGE_TYPE = "0100"
    }

    /** The raw card type code. */
    val typeCode: String

    /** The card type. */
    val type: CardType

    /** The length of the header. */
    override val length: Int

    /** The header information. */
    override val name: String

    /** The trace number of the payment response. */
    val traceNumber: String

    /** Indicates whether the payment response is confirmed. */
    val confirmed: Boolean

    /** The index of the key used in the payment response. */
    val keyIndex: Int

    /** The length of the tag data. */
    val dataLength: Int

    /** The tags associated with the payment response. */
    val tags: HashMap<String, String>

    /** The raw result code of the payment response. */
    val resultCode: String

    /** The result of the payment response. */
    val result: ResultCode

    /** The name of the merchant. */
    val merchantName: String

    /** The currency code for the transaction. */
    var currencyCode: String? = null

    /** The status of the payment transaction. */
    var status: String? = null

    /** Represents the selection of proprietary PIX. */
    var proprietaryPixSelection: PixSelection? = null

    /**
     * Checks if the card type is a contactless one.
     */
    val isContactless: Boolean
        get() = type in setOf(
            CardType.CONTACTLESS_EMV,
            CardType.CONTACTLESS_NFC,
            CardType.CONTACTLESS_PUP_1_6
        )

    override var terminalId: String? = null

    override var merchantId: String? = null

    override var transactionDate: String? = null

    override var responseCode: Short? = null

    override var authCode: String? = null

    /**
     * Retrieves the value associated with the specified tag.
     *
     * @param tag The tag key.
     * @return The value associated with the tag.
     */
    fun getTagValue(tag: String): String = getTag(tags, tag)

    /**
     * Retrieves the value associated with the specified tag, or returns the default value if not found.
     *
     * @param tag The tag key.
     * @param default The default value to return if the tag is not found.
     * @return The value associated with the tag, or the default value if not found.
     */
    fun getTagValueOrDefault(tag: String, default: String): String =
        getTagOrDefault(tags, tag, default)

    /**
     * Fields are fixed-width text read in order through one cursor, so each step depends on the
     * widths before it. A short array makes decodeToString throw, and a non-numeric length or key
     * field makes toInt throw.
     */
    init {
        val lenTypeCode = 1
        val lenLengthHeader = 2
        val lenTraceNumber = 3
        val lenDigit = 1
        val lenKeyIndex = 1
        val lenDataLen = 4
        val lenResponseCode = 4
        val lenMerchantName = 30
        val lenTerminalId = 6
        val lenShortField = 2

        var index = 0
        typeCode = data.decodeToString(index, index + lenTypeCode)
        type = CardType.fromValue(typeCode)
        index += lenTypeCode

        // This is a two-digit width for the name that follows, so "05" reads a five-character
        // name.
        length =
            data.decodeToString(index, index + lenLengthHeader).toInt()
        index += lenLengthHeader

        name = data.decodeToString(index, index + length)
        index += length

        traceNumber = data.decodeToString(index, index + lenTraceNumber)
        index += lenTraceNumber

        confirmed = data.decodeToString(index, index + lenDigit) == "1"
        index += lenDigit

        keyIndex = data.decodeToString(index, index + lenKeyIndex).toInt()
        index += lenKeyIndex

        // This is a four-digit width for the tag block. parseTags receives exactly that many
        // characters.
        dataLength = data.decodeToString(index, index + lenDataLen).toInt()
        index += lenDataLen

        tags = parseTags(data.decodeToString(index, index + dataLength))
        index += dataLength

        resultCode =
            data.decodeToString(index, index + lenResponseCode)
        result = ResultCode.fromValue(resultCode)
        index += lenResponseCode

        merchantName = data.decodeToString(index, index + lenMerchantName)
        index += lenMerchantName

        // The fields after the merchant name exist only for accepted results. Other results end
        // the message here.
        if (result == ResultCode.ACCEPTED) {
            terminalId = data.decodeToString(index, index + lenTerminalId)
            index += lenTerminalId

            if (specificationsVersion >= ProtocolVersion.PUP_1_8_4) {
                // The newer layout is split on "@" over the whole remainder. Exactly three
                // sections, meaning two separators, are required, or every field after terminal id
                // stays null.
                val sections = data.decodeToString(index, data.size).split("@")

                if (sections.size == 3) {
                    // This skips the first "@" separator.
                    index += lenDigit

                    // The middle section must hold at least 21 characters, the sum of the fixed
                    // fields read below: merchant id 16, transaction date 2, response code 1 and
                    // auth code 2. Shorter sections leave those four fields null.
                    if (sections[1].length >= 21) {
                        merchantId =
                            data.decodeToString(index, index + 16)
                        index += 16

                        transactionDate =
                            data.decodeToString(index, index + lenShortField)
                        index += lenShortField

                        responseCode = data.decodeToString(
                            index,
                            index + lenDigit
                        ).let {
                            // The single response-code character is left-padded with three zeros
                            // before decoding, so "A" becomes "000A".
                            val nib = "000$it"
                            CodeMapper.decode(nib).let { raw ->
                                Base64Encoder.toShort(raw)
                            }
                        }

                        index += lenDigit

                        authCode =
                            data.decodeToString(index, index + lenShortField)
                    }
                    // This skips the rest of the middle section and the second "@" separator.
                    index = data.size - sections[2].encodeToByteArray().size

                    currencyCode =
                        data.decodeToString(index, index + lenShortField)
                    index += lenShortField

                    status = data.decodeToString(index, index + lenDigit)
                    // A status with no matching code maps to UNKNOWN rather than failing.
                    proprietaryPixSelection = PixSelection.fromValue(status!!)
                    index += lenDigit
                }
            } else {
                val piece = data.decodeToString(index, data.size)
                // This works out to the count of characters before the first "@", or the whole
                // remainder if there is none. For "ABC@D", 5 - (5 - 3) = 3.
                val lengthBeforeSeparator = if (piece.indexOf("@") >= 0)
                    (piece.length - (piece.length - piece.indexOf("@")))
                else piece.length

                if (lengthBeforeSeparator > 0) {
                    merchantId =
                        data.decodeToString(index, index + 16)
                    index += 16

                    if (!merchantId.isNullOrEmpty()) {
                        transactionDate =
                            data.decodeToString(index, index + lenShortField)
                        index += lenShortField

                        responseCode = data.decodeToString(
                            index,
                            index + lenDigit
                        ).let {
                            val nib = "000$it"
                            CodeMapper.decode(nib).let { raw ->
                                Base64Encoder.toShort(raw)
                            }
                        }
                        index += lenDigit

                        authCode =
                            data.decodeToString(index, index + lenShortField)
                        index += lenShortField
                    }
                }
            }
        }
    }

    /**
     * Completes the payment response data by assembling various fields and tags.
     */
    override fun complete() {
        val specificationVersionSeparator = "@"

        // This writes fields in the same order and widths the constructor reads, so the output can
        // be parsed again.
        val formattedData = StringBuilder().apply {
            append(typeCode)
            // The name width is padded back to two digits to match the header that parsing reads.
            append(FieldPadder.pad(this@PaymentResponse.length, 2))
            append(name)
            append(traceNumber)
            // Parsing treats only "1" as confirmed, so this writes 1 or 0.
            append(if (confirmed) 1 else 0)
            // Parsing reads one digit here, so the round trip holds only for key indexes 0 to 9.
            append(keyIndex)

            val tagData = buildTags(tags)
            // The tag width is recomputed from the rebuilt tags, so it may differ from the parsed
            // dataLength.
            append(FieldPadder.pad(tagData.length, 4))
            append(tagData)
            append(resultCode)
            append(merchantName)
            
            if (result == ResultCode.ACCEPTED) {
                append(terminalId)
                if (specificationsVersion >= ProtocolVersion.PUP_1_8_4) {
                    // The two separators recreate the three sections that parsing expects for this
                    // version.
                    append(specificationVersionSeparator)
                    append(merchantId.orEmpty())
                    append(transactionDate.orEmpty())
                    // The first three characters of the encoded response code are dropped,
                    // matching the three-character prefix added when parsing.
                    append(responseCode?.let { BitmapUtil.toBytes(it) }?.let { Base64Encoder.bytesToString(it) }
                        ?.substring(3) ?: "")
                    append(authCode.orEmpty())
                    append(specificationVersionSeparator)
                    append(currencyCode.orEmpty())
                    append(status.orEmpty())
                } else {
                    append(merchantId.orEmpty())
                    append(transactionDate.orEmpty())
                    append(responseCode?.let { BitmapUtil.toBytes(it) }?.let { Base64Encoder.bytesToString(it) }
                        ?.substring(3) ?: "")
                    append(authCode.orEmpty())
                }
            }
        }.toString()

        // This replaces the message bytes with the rebuilt form.
        data = formattedData.encodeToByteArray()
    }
}
