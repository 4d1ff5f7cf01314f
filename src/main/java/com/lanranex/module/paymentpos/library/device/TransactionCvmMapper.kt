/*
 * Turns the terminal's transaction outcome into the values the rest of the module uses: a
 * CardholderVerification from the CVM result string, a signature flag, a short receipt code and a
 * Delco operation type. resolveCvmResult does the main work, choosing a branch first by reading
 * type and then by the CVMR's leading characters. requiresSignature is only a Boolean view of that
 * result. toReceiptCode reads the verification method already stored on the TransactionResponse
 * rather than recomputing it. The object holds no state, so its methods can be called in any
 * order.
 */
package com.lanranex.module.paymentpos.library.device

import com.lanranex.module.paymentpos.channel.protocol.model.DelcoOperationType
import com.lanranex.module.paymentpos.library.util.CodeMapper
import com.lanranex.module.paymentpos.device.TransactionResponse
import com.lanranex.module.paymentpos.library.types.CardholderVerification
import com.lanranex.module.paymentpos.library.types.InternalReadingType
import com.lanranex.module.paymentpos.library.types.TransactionType

/**
 * Translates the terminal's CVM results and transaction data into cardholder verification,
 * receipt codes and Delco operation types.
 */
internal object TransactionCvmMapper {

    /**
     * Derives [CardholderVerification] from the CVMR returned by the terminal.
     *
     * @param cvmr        CVMR hex string returned by the terminal.
     * @param hasSvc      only used for magstripe readings.
     */
    fun resolveCvmResult(
        transactionType: TransactionType,
        readingType: InternalReadingType,
        cvmr: String,
        hasSvc: Boolean,
    ): CardholderVerification {

        // Only payment operations carry a cardholder verification
        if (transactionType !in listOf(
                TransactionType.SALE, TransactionType.REFUND,
                TransactionType.PREAUTHORIZATION, TransactionType.PREAUTHORIZATION_CONFIRMATION,
                TransactionType.PREAUTHORIZATION_CANCELLATION, TransactionType.PREAUTHORIZATION_SUBSTITUTION
            )
        ) return CardholderVerification.NO_PIN_NO_SIGNATURE

        // Any reading type not listed, including ones added to the enum later, falls to the else
        // branch and asks for a signature.
        return when (readingType) {
            InternalReadingType.MANUAL ->
                CardholderVerification.REQUEST_SIGNATURE

            InternalReadingType.MAGSTRIPE ->
                if (hasSvc) CardholderVerification.WITH_PIN_SIGNATURE_NOT_NECESSARY
                else CardholderVerification.REQUEST_SIGNATURE

            InternalReadingType.CHIP,
            InternalReadingType.NFC_CHIP,
            InternalReadingType.CONTACTLESS_CHIP -> {
                // At least 6 hex chars are required before the first byte is read, so a shorter or
                // empty CVMR, even "1F", yields REQUEST_SIGNATURE.
                if (cvmr.length < 6) {
                    CardholderVerification.REQUEST_SIGNATURE
                } else {
                    // CVM code is in the first byte (chars 0-1), code = byte & 0x3F
                    val firstByte = CodeMapper.hexToBytes(cvmr.substring(0, 2))[0]
                    // Masking with 0x3F drops the top two bits and also the sign of the Byte. For
                    // example "02" (0x02), "42" (0x42) and "C2" (-62 as a Byte) all give 0x02,
                    // which means a PIN with no signature.
                    when (firstByte.toInt() and 0x3F) {
                        0x02 -> CardholderVerification.WITH_PIN_SIGNATURE_NOT_NECESSARY
                        0x01, 0x04 -> CardholderVerification.WITH_PIN_SIGNATURE_NOT_NECESSARY
                        0x03, 0x05 -> CardholderVerification.WITH_PIN_REQUEST_SIGNATURE
                        0x1E -> CardholderVerification.REQUEST_SIGNATURE
                        0x3F -> CardholderVerification.NO_PIN_NO_SIGNATURE
                        0x1F -> CardholderVerification.NO_PIN_NO_SIGNATURE
                        // Only the masked value is checked at this point, so "70FF02" also lands
                        // in this branch, but it matches neither prefix test below and ends as
                        // REQUEST_SIGNATURE.
                        0x30 -> when {
                            cvmr.startsWith("30FF02") -> {
                                // For "30FF02", contactless and NFC chip reads are treated as
                                // verified on the device, while a contact CHIP read gives a PIN
                                // with no signature.
                                if (readingType == InternalReadingType.CONTACTLESS_CHIP || readingType == InternalReadingType.NFC_CHIP)
                                    CardholderVerification.WITH_PIN_NO_SIGNATURE_VERIFIED_BY_DEVICE
                                else
                                    CardholderVerification.WITH_PIN_SIGNATURE_NOT_NECESSARY
                            }

                            cvmr.startsWith("30FF01") -> {
                                CardholderVerification.REQUEST_SIGNATURE
                            }
                            else -> CardholderVerification.REQUEST_SIGNATURE
                        }

                        else -> CardholderVerification.REQUEST_SIGNATURE
                    }
                }
            }

            InternalReadingType.NFC_MAGSTRIPE,
            InternalReadingType.CONTACTLESS_MAGSTRIPE -> {
                if (cvmr.length < 6) {
                    CardholderVerification.REQUEST_SIGNATURE
                } else {
                    // Unlike the chip branch, this compares raw prefixes with no masking, from top
                    // to bottom, and the first match wins. So "1F0000" gives NO_PIN_NO_SIGNATURE,
                    // "30FF02" depends on the reading type, and a leading "02" alone is enough for
                    // a PIN with no signature.
                    when {
                        cvmr.startsWith("1F") -> CardholderVerification.NO_PIN_NO_SIGNATURE
                        cvmr.startsWith("30FF02") -> {
                            // Here only NFC_MAGSTRIPE counts as verified by the device;
                            // CONTACTLESS_MAGSTRIPE with "30FF02" gives
                            // WITH_PIN_SIGNATURE_NOT_NECESSARY.
                            if (readingType == InternalReadingType.NFC_MAGSTRIPE) CardholderVerification.WITH_PIN_NO_SIGNATURE_VERIFIED_BY_DEVICE
                            else CardholderVerification.WITH_PIN_SIGNATURE_NOT_NECESSARY
                        }
                        cvmr.startsWith("30FF01") -> CardholderVerification.REQUEST_SIGNATURE

                        cvmr.startsWith("02") -> CardholderVerification.WITH_PIN_SIGNATURE_NOT_NECESSARY

                        cvmr.startsWith("1EFF00") -> CardholderVerification.REQUEST_SIGNATURE

                        else -> CardholderVerification.REQUEST_SIGNATURE
                    }
                }
            }

            InternalReadingType.NONE ->
                CardholderVerification.REQUEST_SIGNATURE

            else -> CardholderVerification.REQUEST_SIGNATURE
        }
    }

    /**
     * Determines whether the receipt requires a handwritten signature from the customer.
     */
    fun requiresSignature(
        transactionType: TransactionType,
        readingType: InternalReadingType,
        cvmr: String,
        hasSvc: Boolean,
    ): Boolean {
        // The branches list every CardholderVerification value with no else, so a new value will
        // not compile until it is placed on one side. A signature is needed exactly when the
        // result asks for one, with or without a PIN.
        return when (resolveCvmResult(transactionType, readingType, cvmr, hasSvc)) {
            CardholderVerification.REQUEST_SIGNATURE,
            CardholderVerification.WITH_PIN_REQUEST_SIGNATURE -> true
            CardholderVerification.WITH_PIN_SIGNATURE_NOT_NECESSARY,
            CardholderVerification.WITH_PIN_NO_SIGNATURE_VERIFIED_BY_DEVICE,
            CardholderVerification.NO_PIN_NO_SIGNATURE -> false
        }
    }

    /**
     * Builds the receipt code: operation type ("D" refund, "O" otherwise), entry mode
     * ("B" magstripe, "M" manual, "C" chip, "*" other) and cardholder verification
     * ("PF", "F", "P" or "*").
     */
    fun toReceiptCode(transactionResult: TransactionResponse): String {
        // Any type other than REFUND, including PREAUTHORIZATION or REVERSAL, gets "O".
        val operationTypeCode = if (transactionResult.transactionType == TransactionType.REFUND) "D" else "O"

        val posEntryModeCode: String = when (transactionResult.readingType) {
            InternalReadingType.MANUAL -> "M"
            InternalReadingType.MAGSTRIPE, InternalReadingType.NFC_MAGSTRIPE, InternalReadingType.CONTACTLESS_MAGSTRIPE -> "B"
            InternalReadingType.CHIP, InternalReadingType.NFC_CHIP, InternalReadingType.CONTACTLESS_CHIP -> "C"
            else -> "*"
        }

        // WITH_PIN_NO_SIGNATURE_VERIFIED_BY_DEVICE has no code of its own and falls to "*". For
        // example, a REFUND read by CHIP with WITH_PIN_REQUEST_SIGNATURE gives "D" + "C" + "PF" =
        // "DCPF", while a MANUAL SALE with NO_PIN_NO_SIGNATURE gives "OM*".
        val cvmModeCode = when (transactionResult.verificationMethod) {
            CardholderVerification.WITH_PIN_REQUEST_SIGNATURE -> "PF"
            CardholderVerification.REQUEST_SIGNATURE -> "F"
            CardholderVerification.WITH_PIN_SIGNATURE_NOT_NECESSARY -> "P"
            CardholderVerification.NO_PIN_NO_SIGNATURE -> "*"
            else -> "*"
        }

        return operationTypeCode + posEntryModeCode + cvmModeCode
    }

    /**
     * True for a contactless or NFC reading of a PAN starting with "4".
     */
    fun isContactlessPan(readingType: InternalReadingType, pan: String): Boolean =
        (readingType == InternalReadingType.CONTACTLESS_CHIP ||
            readingType == InternalReadingType.CONTACTLESS_MAGSTRIPE ||
            readingType == InternalReadingType.NFC_MAGSTRIPE ||
            readingType == InternalReadingType.NFC_CHIP)
            && pan.startsWith("4")

    /**
     * Maps the SDK's [TransactionType] to the [DelcoOperationType].
     * Throws for transaction types without a Delco equivalent.
     */
    fun toDelcoOperationType(transactionType: TransactionType): DelcoOperationType =
        when (transactionType) {
            // Each supported type maps to the Delco value of the same name, and any other type
            // throws a plain Exception. REVERSAL is accepted here even though resolveCvmResult
            // gives it no cardholder verification.
            TransactionType.SALE -> DelcoOperationType.SALE
            TransactionType.REFUND -> DelcoOperationType.REFUND
            TransactionType.PREAUTHORIZATION -> DelcoOperationType.PREAUTHORIZATION
            TransactionType.PREAUTHORIZATION_CONFIRMATION -> DelcoOperationType.PREAUTHORIZATION_CONFIRMATION
            TransactionType.PREAUTHORIZATION_CANCELLATION -> DelcoOperationType.PREAUTHORIZATION_CANCELLATION
            TransactionType.PREAUTHORIZATION_SUBSTITUTION -> DelcoOperationType.PREAUTHORIZATION_SUBSTITUTION
            TransactionType.REVERSAL -> DelcoOperationType.REVERSAL
            else -> throw Exception("Not equivalent Delco operation type")
        }

    /**
     * Whether [terminalType] is one of the supported terminal type codes.
     */
    fun isSupportedTerminalType(terminalType: String): Boolean =
        terminalType in listOf(
            "14", "15", "16",
            "24", "25", "26",
            "34", "35", "36",
        )
}
