/*
 * Parses a transaction payload of type "0300" by moving one position cursor through fixed-width
 * and length-prefixed character fields, so each read depends on every earlier one. The protocol
 * version decides the layout: from PUP_1_8_4 on, an additional data block, a response code and
 * trailing flags are read, and chip terminal data grows from 14 to 32 characters. Numeric codes
 * map to nested enums that fall back to UNKNOWN. The account number is exposed only through the
 * FrameHeader overrides length and name.
 */
package com.lanranex.module.paymentpos.messages

import com.lanranex.module.paymentpos.library.flow.session.step.ProtocolVersion

class TransactionMessage(data: ByteArray, specificationsVersion: ProtocolVersion) :
    PosMessage(MESSAGE_TYPE, data), PosMessage.FrameHeader {

    val processingModeCode: Int
    val processingMode: ProcessingMode
    val cardEntryModeCode: Int
    val cardEntryMode: CardEntryMode
    val reversal: Boolean

    val chipReadModeCode: Int
    val chipReadMode: ChipReadMode

    private val accountNumberLength: Int
    private val accountNumber: String
    val currencyCode: String
    val cardPresent: Boolean
    val pinEntryCapability: Int

    val extraDataLength: Int
    val extraData: String

    var additionalDataLength: Int? = null
    var additionalData: String? = null

    var responseCodeText: String? = null
    var responseCode: ResultCode? = null

    val traceNumber: String

    var terminalData: String? = null

    var extraFlags: String? = null

    var serviceCode: String? = null
    var extensionFlag: String? = null
    var extensionStatus: PixSelection? = null

    companion object {
        const val MESSAGE_TYPE = "0300"
    }

    init {
        // Indices are byte offsets. With a 16-digit account, the account starts at 6, the currency
        // at 22 and extraDataLength at 27.
        var position = 0

        // Codes are parsed as single decimal digits, and a non-digit makes toInt throw, so
        // construction fails. For example, "2" gives FROM_EMV and "7" gives UNKNOWN.
        processingModeCode = data.decodeToString(position, position + 1).toInt()
        processingMode = ProcessingMode.fromValue(processingModeCode)
        position++

        cardEntryModeCode = data.decodeToString(position, position + 1).toInt()
        cardEntryMode = CardEntryMode.fromValue(cardEntryModeCode)
        position++

        reversal = data.decodeToString(position, position + 1) == "1"
        position++

        chipReadModeCode = data.decodeToString(position, position + 1).toInt()
        chipReadMode = ChipReadMode.fromValue(chipReadModeCode)
        position++

        accountNumberLength = data.decodeToString(position, position + 2).toInt()
        position += 2

        // length resolves to the FrameHeader override, which returns the accountNumberLength just
        // read, so the account field is exactly that many characters wide.
        accountNumber = data.decodeToString(position, position + length)
        position += length

        currencyCode = data.decodeToString(position, position + 3)
        position += 3

        cardPresent = data.decodeToString(position, position + 1) == "1"
        position++

        pinEntryCapability = data.decodeToString(position, position + 1).toInt()
        position++

        extraDataLength = data.decodeToString(position, position + 4).toInt()
        position += 4

        extraData = data.decodeToString(position, position + extraDataLength)
        position += extraDataLength

        // From PUP_1_8_4 on, a second length-prefixed block and a four-character result code come
        // before the trace number; for example, "0002" maps to OPERATION_CANCELLED.
        if (specificationsVersion >= ProtocolVersion.PUP_1_8_4) {
            additionalDataLength = data.decodeToString(position, position + 4).toInt()
            position += 4

            additionalData = data.decodeToString(position, position + additionalDataLength!!)
            position += additionalDataLength!!

            responseCodeText = data.decodeToString(position, position + 4)
            responseCode = ResultCode.fromValue(responseCodeText!!)
            position += 4
        }

        // The trace number is read here in both layouts, so its offset shifts when the additional
        // block is present.
        traceNumber = data.decodeToString(position, position + 6)
        position += 6

        // Only contact and contactless chip reads carry terminal data; the NFC modes skip this
        // branch.
        if ((chipReadMode == ChipReadMode.CONTACTLESS_CHIP) || (chipReadMode == ChipReadMode.CHIP)) {
            val terminalDataLength =
                if (specificationsVersion >= ProtocolVersion.PUP_1_8_4) 32 else 14
            terminalData = data.decodeToString(position, position + terminalDataLength)
            position += terminalDataLength
        }

        // Trailing fields from PUP_1_8_4 on: two flag characters, one skipped character, a
        // two-character service code and a one-character extension flag. For example, "8" maps to
        // PROPRIETARY_SELECTION_NOT_SUPPORTED.
        if (specificationsVersion >= ProtocolVersion.PUP_1_8_4) {
            extraFlags = data.decodeToString(position, position + 2)
            position += 2

            // Skip one character
            position++

            serviceCode = data.decodeToString(position, position + 2)
            position += 2

            extensionFlag = data.decodeToString(position, position + 1)
            extensionStatus = PixSelection.fromValue(extensionFlag!!)
            position++
        }
    }

    override val length: Int
        get() = accountNumberLength

    override val name: String
        get() = accountNumber

    enum class ProcessingMode(val value: Int) {
        NORMAL(0x00),
        FALLBACK(0x01),
        FROM_EMV(0x02),
        UNKNOWN(-1);

        companion object {
            /**
             * Each fromValue rebuilds its map on every call and returns UNKNOWN when the code has
             * no entry.
             */
            infix fun fromValue(value: Int): ProcessingMode {
                return ProcessingMode.values().associateBy(ProcessingMode::value)[value] ?: UNKNOWN
            }
        }
    }

    enum class CardEntryMode(val value: Int) {
        MAGSTRIPE(0x00),
        FALLBACK_NO_EMV(0x01),
        FALLBACK_EMV(0x02),
        MANUAL(0x03),
        UNKNOWN(-1);

        companion object {
            infix fun fromValue(value: Int): CardEntryMode {
                return values().associateBy(CardEntryMode::value)[value] ?: UNKNOWN
            }
        }
    }

    enum class ChipReadMode(val value: Int) {
        MAGSTRIPE(0x00),
        CONTACTLESS_MAGSTRIPE(0x01),
        CONTACTLESS_CHIP(0x02),
        CHIP(0x03),
        NFC_MAGSTRIPE(0x04),
        NFC_CHIP(0x05),
        UNKNOWN(-1);

        companion object {
            infix fun fromValue(value: Int): ChipReadMode {
                return values().associateBy(ChipReadMode::value)[value] ?: UNKNOWN
            }
        }
    }

    enum class ResultCode(val value: String) {
        REQUEST_MADE("0000"),
        CARD_NOT_VALID("0001"),
        OPERATION_CANCELLED("0002"),
        UNKNOWN("");

        companion object {
            infix fun fromValue(value: String): ResultCode {
                return values().associateBy(ResultCode::value)[value] ?: UNKNOWN
            }
        }
    }

    enum class PixSelection(val value: String) {
        NO_PROPRIETARY_PIX("0"),
        PROPRIETARY_PIX_SELECTED("1"),
        PROPRIETARY_PIX_SELECTED_MANUALLY("2"),
        PROPRIETARY_SELECTION_NOT_SUPPORTED("8"),
        UNKNOWN("");

        companion object {
            infix fun fromValue(value: String): PixSelection {
                return values().associateBy(PixSelection::value)[value] ?: UNKNOWN
            }
        }
    }
}
