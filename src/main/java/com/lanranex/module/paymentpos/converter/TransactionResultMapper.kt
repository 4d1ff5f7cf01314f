package com.lanranex.module.paymentpos.converter

import com.lanranex.module.paymentpos.TransactionResult
import com.lanranex.module.paymentpos.device.TransactionResponse

object TransactionResultMapper {
    val instance get() = this

    /**
     * Every assignment here has a mirror in toInternal pairing the same two fields, so toPublic
     * then toInternal keeps each value. A field added or changed in one direction must be changed
     * in the other too.
     */
    fun toPublic(transactionResult: TransactionResponse): TransactionResult =
        TransactionResult().apply {
            // The three enum conversions match by constant name and throw IllegalArgumentException
            // if either side lacks that name.
            result = TransactionResultTypeMapper.toPublic(transactionResult.authorizationResult)
            type = TransactionTypeMapper.toPublic(transactionResult.transactionType)
            readingType = ReadingTypeMapper.toPublic(transactionResult.cvmMethod)
            setVISAContactless(transactionResult.isApproved)
            merchantCode = transactionResult.authCode
            commerceName = transactionResult.responseMessage
            commerceAddress = transactionResult.referenceNumber
            commerceTown = transactionResult.terminalId
            commerceProvince = transactionResult.merchantId
            commerceNumber = transactionResult.currencyCode
            serialNumber = transactionResult.cardNumber
            datetime = transactionResult.timestamp
            cardCardholderName = transactionResult.responseCode
            cardPAN = transactionResult.traceNumber
            cardSequenceNumber = transactionResult.batchNumber
            cardAID = transactionResult.invoiceNumber
            cardAIDLabel = transactionResult.cardholderName
            transactionNumber = transactionResult.applicationLabel
            terminalType = transactionResult.receiptText
            setPINOnlineRequested(transactionResult.isOffline)
            amount = transactionResult.amount
            // Null details or routingDetails give a null currency. Non-null ones are copied field
            // by field.
            setCurrency(transactionResult.details?.let { CurrencyMapper.toPublic(it) })
            bankName = transactionResult.applicationId
            arcCode = transactionResult.cardSequenceNumber
            authorizationCode = transactionResult.signatureData
            operationNumber = transactionResult.authenticationData
            validationMethod =
                ValidationMethodMapper.toPublicValidationMethod(transactionResult.verificationMethod)
            signatureBitmap = transactionResult.rawResponse
            transactionMethod = transactionResult.statusText
            dccAmount = transactionResult.processingTimeMillis
            setDccCurrency(transactionResult.routingDetails?.let { CurrencyMapper.toPublic(it) })
            dccMessage = transactionResult.hostResponse
            reference = transactionResult.errorCode
            deniedCode = transactionResult.errorMessage
            deniedDescription = transactionResult.customerCopy
            setGeneratedByAPI(transactionResult.isReversed)
            transactionHash = transactionResult.transactionToken
        }

    /**
     * This is the field-for-field inverse of toPublic.
     */
    fun toInternal(transactionResult: TransactionResult): TransactionResponse =
        TransactionResponse().apply {
            authorizationResult =
                TransactionResultTypeMapper.toInternal(transactionResult.result)
            transactionType = TransactionTypeMapper.toInternal(transactionResult.type)
            cvmMethod = ReadingTypeMapper.toInternal(transactionResult.readingType)
            isApproved = transactionResult.isVISAContactless
            authCode = transactionResult.merchantCode
            responseMessage = transactionResult.commerceName
            referenceNumber = transactionResult.commerceAddress
            terminalId = transactionResult.commerceTown
            merchantId = transactionResult.commerceProvince
            currencyCode = transactionResult.commerceNumber
            cardNumber = transactionResult.serialNumber
            timestamp = transactionResult.datetime
            responseCode = transactionResult.cardCardholderName
            traceNumber = transactionResult.cardPAN
            batchNumber = transactionResult.cardSequenceNumber
            invoiceNumber = transactionResult.cardAID
            cardholderName = transactionResult.cardAIDLabel
            applicationLabel = transactionResult.transactionNumber
            receiptText = transactionResult.terminalType
            isOffline = transactionResult.isPINOnlineRequested
            amount = transactionResult.amount
            // Only the currency code survives this step. Alpha, symbol, digits and description are
            // rebuilt by AmountFormatter.fromCode rather than taken from the public Currency.
            details = transactionResult.currency?.let { CurrencyMapper.toInternal(it) }
            applicationId = transactionResult.bankName
            cardSequenceNumber = transactionResult.arcCode
            signatureData = transactionResult.authorizationCode
            authenticationData = transactionResult.operationNumber
            verificationMethod = ValidationMethodMapper.toInternalValidationMethod(transactionResult.validationMethod)
            rawResponse = transactionResult.signatureBitmap
            statusText = transactionResult.transactionMethod
            processingTimeMillis = transactionResult.dccAmount
            // The same code-only rule applies to the DCC currency.
            routingDetails = transactionResult.dccCurrency?.let { CurrencyMapper.toInternal(it) }
            hostResponse = transactionResult.dccMessage
            errorCode = transactionResult.reference
            errorMessage = transactionResult.deniedCode
            customerCopy = transactionResult.deniedDescription
            isReversed = transactionResult.isGeneratedByAPI
            transactionToken = transactionResult.transactionHash
        }
}
