/*
 * Parses and rebuilds a card transaction message whose body is a run of ASCII fields, most of them
 * fixed-width digits and some length-prefixed. The constructor walks the bytes once with a moving
 * offset, filling the fields in order. Each field's position depends on the lengths read before
 * it, and the layout of the tail depends on whether the protocol version is at least PUP_1_8_4.
 * The nested enums turn single-digit codes into named values and fall back to UNKNOWN. complete()
 * writes the fields back in the same order and replaces the message data, so edits to the mutable
 * fields reach the bytes only through it.
 */
package com.lanranex.module.paymentpos.messages

import com.lanranex.module.paymentpos.library.AppSettings
import com.lanranex.module.paymentpos.library.flow.session.step.ProtocolVersion
import com.lanranex.module.paymentpos.library.types.ConfigKey
import com.lanranex.module.paymentpos.library.util.Base64Encoder
import com.lanranex.module.paymentpos.library.util.CodeMapper
import com.lanranex.module.paymentpos.library.util.FieldPadder
import com.lanranex.module.paymentpos.library.util.toByteArray

class CardTransactionMessage(
    data: ByteArray,
    private val specificationsVersion: ProtocolVersion
) :
    PosMessage(PROTOCOL_CODE, data), PosMessage.PinOnlineResponse, PosMessage.FrameHeader {
    /**
     * Four-character result codes, read only in the PUP_1_8_4-and-later layout; fromValue rebuilds
     * its lookup map on each call and maps any unlisted string to UNKNOWN.
     */
    enum class ResultCode(val value: String) {
        REQUEST_MADE("0000"),
        CARD_NOT_VALID("0001"),
        OPERATION_CANCELLED("0002"),
        UNKNOWN("");

        companion object {
            fun fromValue(value: String): ResultCode {
                return ResultCode.values().associateBy(ResultCode::value)[value] ?: UNKNOWN
            }
        }
    }

    enum class EntryMode(val value: Int) {
        MAGSTRIPE(0),
        FALLBACK_NO_EMV(1),
        FALLBACK_EMV(2),
        MANUAL(3),
        UNKNOWN(-1);

        companion object {
            /**
             * Like the other code enums, an unlisted digit such as 5 maps to UNKNOWN instead of
             * throwing.
             */
            fun fromValue(value: Int): EntryMode {
                return EntryMode.values().associateBy(EntryMode::value)[value] ?: UNKNOWN
            }
        }
    }

    enum class ReadMode(val value: Int) {
        NORMAL(0),
        FALLBACK(1),
        FROM_EMV(2),
        UNKNOWN(-1);

        companion object {
            fun fromValue(value: Int): ReadMode {
                return ReadMode.values().associateBy(ReadMode::value)[value] ?: UNKNOWN
            }
        }
    }

    /**
     * Values 2 and 3 are unlisted and map to UNKNOWN; any mode other than MAGSTRIPE, UNKNOWN
     * included, takes the layout with the EMV block before PUP_1_8_4.
     */
    enum class CardMode(val value: Int) {
        MAGSTRIPE(0),
        CONTACTLESS_MAGSTRIPE(1),
        NFC_MAGSTRIPE(4),
        UNKNOWN(-1);

        companion object {
            fun fromValue(value: Int): CardMode {
                return CardMode.values().associateBy(CardMode::value)[value] ?: UNKNOWN
            }
        }
    }

    /**
     * Set only when the tail carries the response block; complete() dereferences it with !! in
     * both layouts.
     */
    override var responseCode: Short? = null
    override var authCode: String? = null
    override var terminalId: String? = null
    override var merchantId: String? = null
    override var transactionDate: String? = null
    val readModeCode: Int
    val readMode: ReadMode

    val entryModeCode: Int
    val entryMode: EntryMode

    // Lectura de Tarjeta. 0=No hay tarjeta 1=Hay tarjeta.
    val cardPresent: Boolean
    val cardModeCode: Int
    val cardMode: CardMode
    /**
     * Two-digit PAN length, exposed as length and used in init to slice name, so it must be
     * assigned before name is read.
     */
    private val panLength: Int

    // PAN. Número de la tarjeta
    override val name: String

    // Service Code.
    val serviceCode: String
    val hasPin: Boolean
    val pinCapability: Int
    val trackLength: Int
    val secondaryData: String
    val dataLength: Int
    val additionalData: String
    var extraLength: Int? = null
    var extraData: String? = null
    var resultCodeText: String? = null
    var resultCode: ResultCode? = null
    var responseInfo: String? = null

    // Solo antes de PUP 1.8.4 y si la tarjeta no es de banda magnética: datos tras la etiqueta 9F3403
    var emvData: String? = null

    // Solo antes de PUP 1.8.4 y si la tarjeta no es de banda magnética
    var emvCounter: String? = null

    override val length
        get() = panLength

    init {
        var posX = 0

        // Each field is decoded as text from posX, and posX then advances by the field's width; a
        // range past the array end throws, and toInt throws NumberFormatException on a non-digit.
        var text = data.decodeToString(posX, posX + 1)
        readModeCode = text.toInt()
        // readMode and readModeCode come from the same digit; an unlisted digit gives UNKNOWN.
        readMode = ReadMode.fromValue(readModeCode)
        posX += 1

        text = data.decodeToString(posX, posX + 1)
        entryModeCode = text.toInt()
        entryMode = EntryMode.fromValue(entryModeCode)
        posX += 1

        text = data.decodeToString(posX, posX + 1)
        cardPresent = (text == "1")
        posX += 1

        text = data.decodeToString(posX, posX + 1)
        cardModeCode = text.toInt()
        cardMode = CardMode.fromValue(cardModeCode)
        posX += 1

        text = data.decodeToString(posX, posX + 2)
        panLength = text.toInt()
        posX += 2 // LG Número de la tarjeta

        // The length getter returns panLength, set just above; for example, a length field of "16"
        // takes the next 16 characters as the PAN.
        text = data.decodeToString(posX, posX + length)
        name = text
        posX += length

        text = data.decodeToString(posX, posX + 3)
        serviceCode = text
        posX += 3

        text = data.decodeToString(posX, posX + 1)
        hasPin = (text == "1")
        posX += 1

        text = data.decodeToString(posX, posX + 1)
        pinCapability = text.toInt()
        posX += 1

        // Track and additional data are prefixed with a four-digit length; for example, "0037"
        // reads 37 characters and moves posX on by 37.
        text = data.decodeToString(posX, posX + 4)
        trackLength = text.toInt()
        posX += 4

        text = data.decodeToString(posX, posX + trackLength)
        secondaryData = text
        posX += trackLength

        text = data.decodeToString(posX, posX + 4)
        dataLength = text.toInt()
        posX += 4

        text = data.decodeToString(posX, posX + dataLength)
        additionalData = text
        posX += dataLength

        // From PUP_1_8_4 on, the tail is an extra length-prefixed block, a four-character result
        // code, an optional terminal id, and then groups split by @.
        if (this.specificationsVersion >= ProtocolVersion.PUP_1_8_4) {
            text = data.decodeToString(posX, posX + 4)
            extraLength = text.toInt()
            posX += 4

            text = data.decodeToString(posX, posX + extraLength!!)
            extraData = text
            posX += extraLength!!

            text = data.decodeToString(posX, posX + 4)
            resultCodeText = text
            resultCode = ResultCode.fromValue(resultCodeText!!)
            posX += 4

            // In this layout the six-character terminal id is present only when the card reports a
            // PIN.
            if (hasPin) {
                terminalId = data.decodeToString(posX, posX + 6)
                posX += 6
            }

            // The rest of the data is split on @ only to learn its shape; unless there are exactly
            // three groups, none of the merchant, response or auth fields are read.
            text = data.decodeToString(posX, data.size)
            val split = text.split("@")
            if (split.size == 3) {
                // Skips the one character at posX, taken as the first @ separator.
                ++posX
                val secondGroup = split[1]
                // 21 is the width of merchant id 16, date 2, response code 1 and auth code 2; a
                // shorter second group yields only the auth code, read from its start.
                if (secondGroup.length >= 21) {
                    merchantId = data.decodeToString(posX, posX + 16)
                    posX += 16

                    transactionDate = data.decodeToString(posX, posX + 2)
                    posX += 2

                    text = data.decodeToString(posX, posX + 1)
                    // The single hex character is widened to four hex digits, two bytes, before
                    // conversion to a Short; for example, "A" becomes "000A".
                    responseCode = Base64Encoder.bytesToShort(CodeMapper.hexToBytes("000$text"))
                    posX += 1
                }

                authCode = data.decodeToString(posX, posX + 2)
                posX += 2
                ++posX // Separador @

                responseInfo = data.decodeToString(posX, posX + 2)
                posX += 2
            }
        } else {
            // maxLength is the index of the first @ in the remainder, or the remainder's whole
            // length when there is none; for example, "ABC@12" gives 3.
            text = data.decodeToString(posX, data.size)
            val maxLength = run {
                if (text.indexOf("@") >= 0) (text.length - (text.length - text.indexOf("@"))) else text.length
            }

            // 27 is terminal id 6 + merchant id 16 + date 2 + response code 1 + auth code 2 for
            // magstripe; 41 adds the 12-character EMV block and the 2-character counter for the
            // other card modes.
            if (isOptionalFieldPresent(maxLength)) {
                terminalId = data.decodeToString(posX, posX + 6)
                posX += 6
            }

            if (isSecondaryFieldPresent(maxLength)) {
                merchantId = data.decodeToString(posX, posX + 16)
                posX += 16

                transactionDate = data.decodeToString(posX, posX + 2)
                posX += 2
            }
            if (cardMode != CardMode.MAGSTRIPE) {
                text = data.decodeToString(posX, posX + 12)
                // Keeps only the six characters after the 9F3403 tag; a block without the tag is
                // still consumed but leaves emvData empty.
                emvData = if (text.startsWith("9F3403")) text.substring(6, 12) else ""
                posX += 12

                emvCounter = data.decodeToString(posX, posX + 2)
                posX += 2
            }

            // Response and auth codes come after the EMV block, so this second check has to stay
            // below it.
            if (isSecondaryFieldPresent(maxLength)) {
                text = data.decodeToString(posX, posX + 1)
                responseCode = Base64Encoder.bytesToShort(CodeMapper.hexToBytes("000" + text))
                posX += 1

                authCode = data.decodeToString(posX, posX + 2)
                posX += 2
            }
        }
    }

    /**
     * The terminal id is read either when a PIN is reported or when the remainder has the full
     * width for the card mode; the merchant block needs the full width alone.
     */
    private fun isOptionalFieldPresent(totalLength: Int): Boolean {
        return hasPin || (cardMode == CardMode.MAGSTRIPE && totalLength == 27) || (cardMode != CardMode.MAGSTRIPE && totalLength == 41)
    }

    private fun isSecondaryFieldPresent(totalLength: Int): Boolean {
        return (cardMode == CardMode.MAGSTRIPE && totalLength == 27) || (cardMode != CardMode.MAGSTRIPE && totalLength == 41)
    }

    /**
     * Only merchantId is checked; null or empty gives false.
     */
    fun hasTrack2Data(): Boolean {
        return merchantId?.isNotEmpty() ?: false
    }

    // True when the PUP_MAGSTRIPE_PIN_ONLINE setting is "1", the card mode is magstripe
    // and no merchant id was read
    fun isMagstripePinOnline(): Boolean {
        return (AppSettings.lookupConfig(ConfigKey.PUP_MAGSTRIPE_PIN_ONLINE) == "1")
                && (cardMode == CardMode.MAGSTRIPE)
                && !hasTrack2Data()
    }

    /**
     * Rebuilds the message content from the current field values
     */
    override fun complete() {
        // Fields are appended in parse order with the same widths, so complete() right after
        // parsing reproduces the layout; lengths are not recomputed, so extraLength must be kept
        // in step with extraData.
        val sb = StringBuilder()

        sb.append(readModeCode)
        sb.append(entryModeCode)
        sb.append(if (cardPresent) 1 else 0)
        sb.append(cardModeCode)
        sb.append(FieldPadder.pad(length, 2))
        sb.append(name)
        sb.append(serviceCode)
        sb.append(if (hasPin) 1 else 0)
        sb.append(pinCapability)
        sb.append(FieldPadder.pad(trackLength, 4))
        sb.append(secondaryData)
        sb.append(FieldPadder.pad(dataLength, 4))
        sb.append(additionalData)

        if (this.specificationsVersion >= ProtocolVersion.PUP_1_8_4) {
            // These !! need a parse in the PUP_1_8_4 layout; both @ separators are written whether
            // or not the parsed tail split into three groups.
            sb.append(FieldPadder.pad(extraLength!!, 4))
            sb.append(extraData!!)
            sb.append(resultCodeText)
            sb.append(terminalId)
            sb.append("@")
            sb.append(merchantId)
            sb.append(transactionDate)
            // Drops the first three characters of the converted code, mirroring the "000" prefix
            // added when it was parsed.
            sb.append(Base64Encoder.bytesToString(responseCode!!.toByteArray()).substring(3))
            sb.append(authCode)
            sb.append("@")
            sb.append(responseInfo)
        } else {
            sb.append(terminalId)
            sb.append(merchantId)
            sb.append(transactionDate)
            if (cardMode != CardMode.MAGSTRIPE) {
                // Puts back the tag that parsing stripped from emvData; a block read without the
                // tag gave an empty emvData and is written back as 12 zeros, keeping the layout.
                sb.append(if (emvData.isNullOrEmpty()) "0".repeat(12) else "9F3403$emvData")
                sb.append(emvCounter)
            }
            sb.append(Base64Encoder.bytesToString(responseCode!!.toByteArray()).substring(3))
            sb.append(authCode)
        }

        // Replaces the message's data with the rebuilt text encoded as bytes.
        data = sb.toString().encodeToByteArray()
    }

    companion object {
        /**
         * Code passed to PosMessage by the constructor for every instance.
         */
        const val PROTOCOL_CODE = "0010"
    }
}
