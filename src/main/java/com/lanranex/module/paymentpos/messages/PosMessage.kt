/*
 * Defines the base of all terminal messages: a type code plus raw bytes held in the mutable,
 * protected data field. The companion joins frame payloads and picks a concrete subclass from the
 * first frame's type code. encode then writes the message back as text: the code, a four-character
 * size and the data. The nested interfaces give subclasses shared pieces: fields for a PIN online
 * response, parsing and building of hexadecimal tag-length-value lists, decoding of a signature
 * block, and copying of PIN online request fields into the implementer followed by a hook call.
 */
package com.lanranex.module.paymentpos.messages

import com.lanranex.module.paymentpos.device.session2.Frame
import com.lanranex.module.paymentpos.library.flow.session.message.BaseMessage
import com.lanranex.module.paymentpos.library.flow.session.step.ProtocolVersion
import com.lanranex.module.paymentpos.library.utils.hexToBytes
import com.lanranex.module.paymentpos.library.utils.toBytes
import com.lanranex.module.paymentpos.library.utils.toFixedLengthString
import com.lanranex.module.paymentpos.library.utils.toHexString
import com.lanranex.module.paymentpos.library.utils.toShortValue
import java.nio.charset.CharacterCodingException

/**
 * # POS Message
 *
 * Message made of a type code followed by its data.
 */
abstract class PosMessage protected constructor(private val code: String, protected var data: ByteArray) : BaseMessage(code) {

    /**
     * Being named, the companion can be called as PosMessageFactory.create as well as
     * PosMessage.create.
     */
    companion object PosMessageFactory {

        /**
         * Create a message from a [Frame] list
         */
        public fun create(frames: List<Frame>, specificationsVersion: ProtocolVersion): PosMessage? = try {
            // Join frame data
            var data = byteArrayOf()
            // Payloads are appended in list order, so three bytes then five bytes give eight
            // bytes. An empty list makes frames[0] throw, and the catch turns that into null. Any
            // exception thrown by a subclass constructor also becomes null.
            frames.forEach { data += it.data }

            // Create message or throw
            create(frames[0].messageType, data, specificationsVersion)
        }
        catch (e: Exception) { null }

        /**
         * Create a message from a byte array using a type code
         */
        @Throws(CharacterCodingException::class)
        private fun create(messageType: String, data: ByteArray, specificationsVersion: ProtocolVersion): PosMessage? = when (messageType) {
            // Only the first frame's type code is used. The when returns the first branch whose
            // constant matches, so if two constants are equal, the earlier class wins. An
            // unmatched code gives null. Only some constructors receive the protocol version.
            CardTransactionMessage.PROTOCOL_CODE -> CardTransactionMessage(data, specificationsVersion)
            ParametersMessage.MESSAGE_CODE -> ParametersMessage(data)
            PinEntryResponse.MESSAGE_TYPE -> PinEntryResponse(data)
            OperationCompletionMessage.MESSAGE_TYPE -> OperationCompletionMessage(data)
            PaymentResponse.MESSAGE_TYPE -> PaymentResponse(data, specificationsVersion)
            TransactionResponse.MESSAGE_TYPE -> TransactionResponse(data)
            RequestPinOnlineMessage.MESSAGE_CODE -> RequestPinOnlineMessage(data)
            ReceiptMessage.MESSAGE_CODE -> ReceiptMessage(data)
            TransactionMessage.MESSAGE_TYPE -> TransactionMessage(data, specificationsVersion)
            AdviceMessage.MESSAGE_TYPE -> AdviceMessage(data, specificationsVersion)
            ReversalMessage.MESSAGE_TYPE -> ReversalMessage(data)
            ReadStatusResponse.MESSAGE_TYPE -> ReadStatusResponse(data)
            ReadResultMessage.MESSAGE_CODE -> ReadResultMessage(data)
            CurrencySelectionMessage.MESSAGE_TYPE -> CurrencySelectionMessage(data)
            OperatingStatusResponse.MESSAGE_TYPE -> OperatingStatusResponse(data)
            ScaMessage.MESSAGE_CODE -> ScaMessage(data)
            AuthorizationResponse.MESSAGE_TYPE -> AuthorizationResponse(data)
            IdleStatusResponse.MESSAGE_TYPE -> IdleStatusResponse(data)
            KeyMessage.MESSAGE_CODE -> KeyMessage(data)
            ProcessResultMessage.MESSAGE_CODE -> ProcessResultMessage(data)
            UpdateResultMessage.MESSAGE_CODE -> UpdateResultMessage(data)
            TerminalStatusMessage.MESSAGE_TYPE -> TerminalStatusMessage(data)
            FileTransferMessage.MESSAGE_CODE -> FileTransferMessage(data)
            FileStatusMessage.MESSAGE_CODE -> FileStatusMessage(data)
            ResultMessage.MESSAGE_CODE -> ResultMessage(data)
            ConfigurationMessage.MESSAGE_CODE -> ConfigurationMessage(data)
            else -> null
        }

    }

    /**
     * Encode the message
     *
     * Produces a string made of the message code, a 4 characters length
     * field and the data.
     */
    fun encode(): String {
        // The size counts bytes, not characters, so any multi-byte UTF-8 character in data makes
        // it larger than the decoded text length.
        val size = data.size.toFixedLengthString(4)
        // decodeToString decodes as UTF-8 and does not throw on malformed bytes; it replaces them.
        return "$code$size${data.decodeToString()}"
    }

    /**
     * The data as text, without code and length.
     */
    val rawData: String
        get() = data.decodeToString()

    /**
     * Rebuilds [data] from the parsed fields; nothing to do by default.
     */
    open fun complete() {}

    interface FrameHeader {
        val length: Int

        val name: String
    }

    interface PinOnlineResponse {
        var terminalId: String?

        var merchantId: String?

        var transactionDate: String?

        var responseCode: Short?

        var authCode: String?
    }

    /**
     * Tag-length-value list handling, with values as hexadecimal strings
     */
    interface TagCodec {

        /**
         * Walks the string in hexadecimal pairs. Example: "9F0203000100" gives tag "9F02" (the 9F
         * prefix takes a second byte), length "03" (three bytes, so six characters) and value
         * "000100". A repeated tag overwrites the earlier value. Input that ends mid-entry throws
         * StringIndexOutOfBoundsException. Only the uppercase prefixes are recognised as two-byte
         * tags.
         */
        fun parseTags(data: String): HashMap<String, String> {
            val tagList = HashMap<String, String>()
            var index = 0
            while (index < data.length) {
                var tag = data.substring(index, index + 2)
                index += 2
                // Two-byte tags
                if (tag == "9F" || tag == "5F") {
                    tag += data.substring(index, index + 2)
                    index += 2
                }
                // One-byte length, in bytes
                val length = ("00" + data.substring(index, index + 2)).hexToBytes().toShortValue()
                index += 2
                val value = data.substring(index, index + length * 2)
                index += length * 2
                tagList[tag] = value
            }
            return tagList
        }

        /**
         * HashMap iteration order is not insertion order, so tags may be written in a different
         * order from the one they were parsed in.
         */
        fun buildTags(tagList: HashMap<String, String>): String {
            val data = StringBuilder()
            for ((tag, value) in tagList) {
                data.append(tag)
                // The byte count is value.length / 2, so "000100" gives 3. takeLast(2) keeps only
                // the last two hex characters, which makes the length field one byte, as parseTags
                // expects.
                data.append((value.length / 2).toShort().toBytes().toHexString().takeLast(2))
                data.append(value)
            }
            return data.toString()
        }

        fun getTag(tagList: HashMap<String, String>, tag: String): String {
            return getTagOrDefault(tagList, tag, "")
        }

        fun getTagOrDefault(tagList: HashMap<String, String>, tag: String, default: String): String {
            // A tag stored with an empty value is still returned as that value, not as the
            // default.
            return if (tagList.containsKey(tag)) tagList[tag]!! else default
        }
    }

    interface SignatureField {
        var tag: String?

        var signatureType: SignatureType?

        var length: Int?

        var formatCode: String?

        var imageFormat: ImageFormat?

        var imageData: ByteArray?

        /**
         * Reads the signature block starting at [offset] and returns the offset after it
         */
        @Throws(CharacterCodingException::class)
        fun decode(bytes: ByteArray, offset: Int): Int = SignatureFieldDecoder.decode(this, bytes, offset)

        /**
         * Layout from offset: four-character result, four-digit length, then, only when
         * digitalized and the length is above zero, a two-character format and length minus 2
         * characters of hexadecimal image. Example: "0002" "0010" "01" "AABBCCDD" gives a
         * four-byte image and returns offset + 18. Any other result consumes only eight characters
         * and leaves the format and image fields untouched.
         */
        object SignatureFieldDecoder {
            @Throws(CharacterCodingException::class)
            fun decode(field: SignatureField, data: ByteArray, offset: Int): Int {
                var cursor = offset

                // Signature result
                field.tag = data.decodeToString(cursor, cursor + 4)
                field.signatureType = SignatureType.fromValue(field.tag!!)
                cursor += 4

                // Signature length, including the image format
                field.length = data.decodeToString(cursor, cursor + 4).toInt()
                cursor += 4

                // The length includes the two format characters, so it must be at least 2 for the
                // image slice to be valid.
                if (field.signatureType == SignatureType.SIGNATURE_DIGITALIZED && field.length!! > 0) {
                    // Image format
                    field.formatCode = data.decodeToString(cursor, cursor + 2)
                    field.imageFormat = ImageFormat.fromValue(field.formatCode!!)
                    cursor += 2

                    // Image as hexadecimal text
                    field.imageData = data.decodeToString(cursor, cursor + field.length!! - 2).hexToBytes()
                    cursor += field.length!! - 2
                }
                return cursor
            }
        }

        enum class SignatureType(public val value: String) {
            SIGNATURE_CANCELLED("0001"),
            SIGNATURE_DIGITALIZED("0002"),
            UNKNOWN("");

            companion object {
                /**
                 * The lookup map is rebuilt on every call; a code that matches no entry maps to
                 * UNKNOWN.
                 */
                fun fromValue(value: String) = SignatureType.values().associateBy(SignatureType::value)[value] ?: UNKNOWN
            }
        }

        enum class ImageFormat(public val value: String) {
            PROPRIETARY("00"),
            BMP("01"),
            JPG("02"),
            TIF("03"),
            GIF("04"),
            PNG("99"),
            UNKNOWN("");

            companion object {
                /**
                 * As in SignatureType, the map is rebuilt on each call and unmatched codes fall
                 * back to UNKNOWN.
                 */
                fun fromValue(value: String) = ImageFormat.values().associateBy(ImageFormat::value)[value] ?: UNKNOWN
            }
        }
    }

    interface PinOnlineRequestData {
        var pinBlock: String?

        var keySerialNumber: String?

        var cardNumber: String?

        var pinRetries: Short?

        var cardSequenceNumber: String?

        /**
         * Copies the request fields, then calls [onPinOnlineRequestLoaded]
         */
        fun loadPinOnlineRequest(request: RequestPinOnlineMessage) {
            // All five fields are assigned before the hook runs, so the hook can read any of them.
            pinBlock = request.pinBlock
            keySerialNumber = request.keySerialNumber
            cardNumber = request.cardNumber
            pinRetries = request.pinRetries
            cardSequenceNumber = request.cardSequenceNumber
            onPinOnlineRequestLoaded()
        }

        /**
         * Implementers supply this hook, for example to rebuild data from the copied fields.
         */
        fun onPinOnlineRequestLoaded()
    }
}
