package com.lanranex.module.paymentpos.device

import com.lanranex.module.paymentpos.library.types.AmountFormatter
import com.lanranex.module.paymentpos.library.types.InternalReadingType
import com.lanranex.module.paymentpos.library.types.TransactionType2
import com.lanranex.module.paymentpos.library.device.DeviceInfo as DateTimeUtils
import kotlinx.datetime.LocalDateTime

/**
 * Contains details about a transaction request.
 */
class TransactionRequest {

    /** The transaction type (e.g., Sale). */
    var transactionType: TransactionType2 = TransactionType2.SALE

    var cvmMethod: InternalReadingType = InternalReadingType.NONE

    /**
     * Starts false, so a new request is not marked executed until a caller sets it.
     */
    var isVoided: Boolean = false

    var referenceNumber: String = ""

    var authCode: String = ""

    var responseCode: String = ""

    var merchantName: String = ""

    var merchantId: String = ""

    var terminalId: String = ""

    /** The date and time of the request; defaults to the moment the object is created. */
    var timestamp: LocalDateTime = DateTimeUtils.now()

    var batchNumber: String = ""

    var invoiceNumber: String = ""

    var cardNumber: String = ""

    var cardSequenceNumber: String = ""

    var cardholderName: String = ""

    var signature: String = ""

    /** The total transaction amount requested. */
    var amount: Long = 0

    var details: AmountFormatter? = null

    var applicationId: String = ""

    var description: String = ""

    var currencyCode: String = ""

    /**
     * Unlike the other text fields, which default to an empty string, notes and details use null
     * when they are not set.
     */
    var notes: String? = null
}
