/*
 * Serializable request model that DelcoProtocol sends to the authorization host as one JSON line.
 * Because its Json instance sets encodeDefaults, every field is written, including empty strings
 * and default enum values, and each nested object becomes a nested JSON object keyed by the
 * property name. Enums are written by constant name, so a new request goes out as a SALE with
 * NOT_SUPPORTED receipts and entry mode NONE until fields are assigned.
 */
package com.lanranex.module.paymentpos.channel.protocol.model

import kotlinx.serialization.Serializable

/**
 * The request sent to the authorization host.
 */
@Serializable
class DelcoTransaction {
    var header = RequestHeader()
    var card = CardFields()
    var emv = EmvFields()
    var language = LanguageFields()
    var additional = AdditionalFields()
}

@Serializable
class RequestHeader {
    var transactionId = ""
    var terminalId = ""
    var merchantId = ""
    var language = ""
    var localTime = ""
    var utcTime = ""
    var timeZone = ""
    var appVersion = ""
    var productName = ""
    /**
     * Written as "NOT_SUPPORTED" unless changed.
     */
    var receiptStatus = ReceiptStatus.NOT_SUPPORTED
    var deviceType = DelcoDeviceType.PHYSICAL
    var currency = ""
    var processingCode = ""
    var customerReference = ""
    var batchNumber = ""
    var operationNumber = ""
    /**
     * Defaults to SALE; other operations, including the data-only PUP, must be set explicitly.
     */
    var transactionType = DelcoOperationType.SALE
}

@Serializable
class CardFields {
    var entryMode = EntryModeType.NONE
    var terminalId = ""
    var stan = ""
    var authorizationCode = ""
    var transactionDate = ""
    var pan = ""
    var cvmType = CvmType.NONE
}

@Serializable
class EmvFields {
    var terminalCapabilities = ""
    var terminalType = ""
    var applicationVersion = ""
    var cvmResults = ""
    var panSequence = ""
    var aip = ""
    var tvr = ""
    var transactionDate = ""
    var transactionTypeTag = ""
    var currencyCode = ""
    var issuerData = ""
    var terminalCountryCode = ""
    var cryptogram = ""
    var cryptogramType = ""
    var atc = ""
    var unpredictableNumber = ""
    var tsi = ""
    var aid = ""
    var label = ""
    var cvm = ""
    var transactionSequence = ""
    var currencyCodeAlt = ""
    var issuerScriptResults = ""
    var transactionTime = ""
    var dfName = ""
    var transactionCategory = ""
    var expiryDate = ""
    /**
     * A plain boolean, written as false unless set.
     */
    var fallback = false
    /**
     * Nullable with a null default, so with encodeDefaults the key is still written, as a JSON
     * null, when no error is set.
     */
    var errorType: ErrorType? = null
}

@Serializable
class LanguageFields {
    var languageCode = ""
}

@Serializable
class AdditionalFields {
    var operationNumber = ""
    var payload = ""
    var flag = ""
    var cardBin = ""
}
