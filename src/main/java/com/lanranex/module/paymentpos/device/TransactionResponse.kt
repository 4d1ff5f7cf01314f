package com.lanranex.module.paymentpos.device

import com.lanranex.module.paymentpos.library.types.AmountFormatter
import com.lanranex.module.paymentpos.library.types.AuthorizationResult
import com.lanranex.module.paymentpos.library.types.CardholderVerification
import com.lanranex.module.paymentpos.library.types.InternalReadingType
import com.lanranex.module.paymentpos.library.types.TransactionType2
import com.lanranex.module.paymentpos.library.utils.DateTimeUtils
import kotlinx.datetime.LocalDateTime

/**
 * Encapsulates the output data of a payment operation, whether successful or failed.
 */
class TransactionResponse {

    /**
     * Defaults to DENIED, so a response that is never filled in reads as a refusal rather than an
     * approval.
     */
    var result: AuthorizationResult = AuthorizationResult.DENIED

    /** The transaction type (e.g., Sale). */
    var transactionType: TransactionType2 = TransactionType2.SALE

    var readingType: InternalReadingType = InternalReadingType.NONE

    var executed: Boolean = false

    var authorizationCode: String = ""

    var responseMessage: String = ""

    var reference: String = ""

    var terminalId: String = ""

    var merchantId: String = ""

    var currencyCode: String = ""

    var maskedCard: String = ""

    /** The date and time of the response; defaults to the moment the object is created. */
    var timestamp: LocalDateTime = DateTimeUtils.now()

    var responseCode: String = ""

    var traceNumber: String = ""

    var batch: String = ""

    var invoiceNumber: String = ""

    var cardholderName: String = ""

    var applicationLabel: String = ""

    var receiptText: String = ""

    var offline: Boolean = false

    /** The amount of the transaction. */
    var amount: Long = 0

    var details: AmountFormatter? = null

    var emvApplicationIdentifier: String = ""

    var signature: String = ""

    var hostResponse: String = ""

    var transactionToken: String = ""

    /** The method used by the cardholder to verify their identity. */
    var cardHolderVerification: CardholderVerification = CardholderVerification.NO_PIN_NO_SIGNATURE

    /**
     * Assignment stores the array reference without copying it, so later changes to that array
     * through another reference show up here.
     */
    var rawResponse: ByteArray? = null

    var additionalInfo: String = ""

    /**
     * The additional fields default to null, which is not the same as zero or an empty string,
     * unlike amount and the main text fields.
     */
    var additionalAmount: Long? = null

    var additionalDetails: AmountFormatter? = null

    var additionalCode: String? = null

    var additionalMessage: String? = null

    var additionalReference: String? = null

    var additionalLabel: String? = null

    /**
     * reversed and offline start false and stay that way unless a caller sets them.
     */
    var reversed: Boolean = false

    var additionalToken: String? = null
}
