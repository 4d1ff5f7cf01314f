package com.lanranex.module.paymentpos.device

import com.lanranex.module.paymentpos.library.types.AmountFormatter
import com.lanranex.module.paymentpos.library.types.InternalReadingType
import com.lanranex.module.paymentpos.library.types.TransactionType
import com.lanranex.module.paymentpos.library.device.DeviceInfo
import kotlinx.datetime.LocalDateTime

/**
 * Contains details about a transaction request.
 */
class TransactionRequest {

    /** The transaction type (e.g., Sale). */
    var transactionType: TransactionType = TransactionType.SALE

    var readingType: InternalReadingType = InternalReadingType.NONE

    /**
     * Starts false, so a new request is not marked VISA contactless until a caller sets it.
     */
    var isVisaContactless: Boolean = false

    var commerceName: String = ""

    var cardPan: String = ""

    var cardSequenceNumber: String = ""

    var commerceAddress: String = ""

    var commerceTown: String = ""

    var commerceProvince: String = ""

    /** The date and time of the request; defaults to the moment the object is created. */
    var timestamp: LocalDateTime = DeviceInfo.now()

    var cardAid: String = ""

    var cardAidLabel: String = ""

    var commerceNumber: String = ""

    var authorizationCode: String = ""

    var serialNumber: String = ""

    var reference: String = ""

    /** The total transaction amount requested. */
    var amount: Long = 0

    var currency: AmountFormatter? = null

    var operationNumber: String = ""

    var transactionNumber: String = ""

    var cardholderName: String = ""

    /**
     * Unlike the other text fields, which default to an empty string, bankName and currency use null
     * when they are not set.
     */
    var bankName: String? = null
}
