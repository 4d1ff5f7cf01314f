package com.lanranex.module.paymentpos.device

import com.lanranex.module.paymentpos.library.types.AmountFormatter
import com.lanranex.module.paymentpos.library.types.AuthorizationResult
import com.lanranex.module.paymentpos.library.types.CardholderVerification
import com.lanranex.module.paymentpos.library.types.InternalReadingType
import com.lanranex.module.paymentpos.library.types.TransactionType2
import com.lanranex.module.paymentpos.library.device.DeviceInfo as DateTimeUtils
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
    var transactionType: TransactionType2 = TransactionType2.SALE

    var cvmMethod: InternalReadingType = InternalReadingType.NONE

    var isApproved: Boolean = false

    var authCode: String = ""

    var responseMessage: String = ""

    var referenceNumber: String = ""

    var terminalId: String = ""

    var merchantId: String = ""

    var currencyCode: String = ""

    var cardNumber: String = ""

    /** The date and time of the response; defaults to the moment the object is created. */
    var timestamp: LocalDateTime = DateTimeUtils.now()

    var responseCode: String = ""

    var traceNumber: String = ""

    var batchNumber: String = ""

    var invoiceNumber: String = ""

    var cardholderName: String = ""

    var applicationLabel: String = ""

    var receiptText: String = ""

    var isOffline: Boolean = false

    /** The amount of the transaction. */
    var amount: Long = 0

    var details: AmountFormatter? = null

    var applicationId: String = ""

    var cardSequenceNumber: String = ""

    var signatureData: String = ""

    var authenticationData: String = ""

    /** The method used by the cardholder to verify their identity. */
    var verificationMethod: CardholderVerification = CardholderVerification.NO_PIN_NO_SIGNATURE

    /**
     * Assignment stores the array reference without copying it, so later changes to that array
     * through another reference show up here.
     */
    var rawResponse: ByteArray? = null

    var statusText: String = ""

    /**
     * The additional fields default to null, which is not the same as zero or an empty string,
     * unlike amount and the main text fields.
     */
    var processingTimeMillis: Long? = null

    var routingDetails: AmountFormatter? = null

    var hostResponse: String? = null

    var errorCode: String? = null

    var errorMessage: String? = null

    var customerCopy: String? = null

    /**
     * reversed and offline start false and stay that way unless a caller sets them.
     */
    var isReversed: Boolean = false

    var transactionToken: String? = null
}
