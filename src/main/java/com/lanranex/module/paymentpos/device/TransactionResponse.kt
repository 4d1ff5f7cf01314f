package com.lanranex.module.paymentpos.device

import com.lanranex.module.paymentpos.library.types.AmountFormatter
import com.lanranex.module.paymentpos.library.types.AuthorizationResult
import com.lanranex.module.paymentpos.library.types.CardholderVerification
import com.lanranex.module.paymentpos.library.types.InternalReadingType
import com.lanranex.module.paymentpos.library.types.TransactionType
import com.lanranex.module.paymentpos.library.device.DeviceInfo
import kotlinx.datetime.LocalDateTime

/**
 * Encapsulates the output data of a payment operation, whether successful or failed.
 */
class TransactionResponse {

    /**
     * Defaults to DENIED, so a response that is never filled in reads as a refusal rather than an
     * approval.
     */
    var authorizationResult: AuthorizationResult = AuthorizationResult.DENIED

    /** The transaction type (e.g., Sale). */
    var transactionType: TransactionType = TransactionType.SALE

    var readingType: InternalReadingType = InternalReadingType.NONE

    var isVisaContactless: Boolean = false

    var merchantCode: String = ""

    var commerceName: String = ""

    var commerceAddress: String = ""

    var terminalId: String = ""

    var merchantId: String = ""

    var commerceNumber: String = ""

    var serialNumber: String = ""

    /** The date and time of the response; defaults to the moment the object is created. */
    var timestamp: LocalDateTime = DeviceInfo.now()

    var cardholderName: String = ""

    var cardPan: String = ""

    var cardSequenceNumber: String = ""

    var cardAid: String = ""

    var cardAidLabel: String = ""

    var transactionNumber: String = ""

    var terminalType: String = ""

    var isOffline: Boolean = false

    /** The amount of the transaction. */
    var amount: Long = 0

    var currency: AmountFormatter? = null

    var applicationId: String = ""

    var arcCode: String = ""

    var authorizationCode: String = ""

    var operationNumber: String = ""

    /** The method used by the cardholder to verify their identity. */
    var verificationMethod: CardholderVerification = CardholderVerification.NO_PIN_NO_SIGNATURE

    /**
     * Assignment stores the array reference without copying it, so later changes to that array
     * through another reference show up here.
     */
    var signatureBitmap: ByteArray? = null

    var transactionMethod: String = ""

    /**
     * The additional fields default to null, which is not the same as zero or an empty string,
     * unlike amount and the main text fields.
     */
    var dccAmount: Long? = null

    var dccCurrency: AmountFormatter? = null

    var hostResponse: String? = null

    var reference: String? = null

    var deniedCode: String? = null

    var deniedDescription: String? = null

    /**
     * generatedByApi and offline start false and stay that way unless a caller sets them.
     */
    var isGeneratedByApi: Boolean = false

    var transactionToken: String? = null
}
