/*
 * Converts transaction results between the internal TransactionResponse and the public
 * TransactionResult in both directions, and TransactionListMapper applies it to each list entry.
 * Enum fields go through the name-based mappers, currencies through CurrencyMapper, and the
 * validation method through ValidationMethodMapper; the rest are copied. Several internal fields
 * are stored under unrelated public names, and toInternal reads each one back from the same public
 * field, so the two methods must be edited together to keep a round trip intact.
 */
package com.lanranex.module.paymentpos.converter

import com.lanranex.module.paymentpos.TransactionResult
import com.lanranex.module.paymentpos.device.TransactionResponse

object TransactionResultMapper {
    fun toPublic(transactionResult: TransactionResponse): TransactionResult =
        TransactionResult().apply {
            // The result, type and readingType fields each go through valueOf by name, so a
            // constant absent on the public side throws and no TransactionResult is returned.
            result = TransactionResultTypeMapper.toPublic(transactionResult.authorizationResult)
            type = TransactionTypeMapper.toPublic(transactionResult.transactionType)
            readingType = ReadingTypeMapper.toPublic(transactionResult.readingType)
            setVISAContactless(transactionResult.isVisaContactless)
            merchantCode = transactionResult.merchantCode
            commerceName = transactionResult.commerceName
            commerceAddress = transactionResult.commerceAddress
            // The terminalId and merchantId fields are carried in the public commerceTown and
            // commerceProvince fields; toInternal reverses this pairing.
            commerceTown = transactionResult.terminalId
            commerceProvince = transactionResult.merchantId
            commerceNumber = transactionResult.commerceNumber
            serialNumber = transactionResult.serialNumber
            datetime = transactionResult.timestamp
            cardCardholderName = transactionResult.cardholderName
            cardPAN = transactionResult.cardPan
            cardSequenceNumber = transactionResult.cardSequenceNumber
            cardAID = transactionResult.cardAid
            cardAIDLabel = transactionResult.cardAidLabel
            transactionNumber = transactionResult.transactionNumber
            terminalType = transactionResult.terminalType
            // The isOffline flag is stored through the PIN-online-requested setter, and toInternal
            // restores it from isPINOnlineRequested unchanged.
            setPINOnlineRequested(transactionResult.isOffline)
            amount = transactionResult.amount
            // A null currency or dccCurrency gives a null public one. Non-null ones are copied field
            // by field.
            setCurrency(transactionResult.currency?.let { CurrencyMapper.toPublic(it) })
            // The applicationId field is carried in the public bankName.
            bankName = transactionResult.applicationId
            arcCode = transactionResult.arcCode
            authorizationCode = transactionResult.authorizationCode
            operationNumber = transactionResult.operationNumber
            validationMethod =
                ValidationMethodMapper.toPublicValidationMethod(transactionResult.verificationMethod)
            signatureBitmap = transactionResult.signatureBitmap
            transactionMethod = transactionResult.transactionMethod
            // The dccAmount value is copied without any conversion tied to dccCurrency.
            dccAmount = transactionResult.dccAmount
            setDccCurrency(transactionResult.dccCurrency?.let { CurrencyMapper.toPublic(it) })
            // The hostResponse value travels in the public dccMessage and is read back from there
            // by toInternal.
            dccMessage = transactionResult.hostResponse
            reference = transactionResult.reference
            deniedCode = transactionResult.deniedCode
            deniedDescription = transactionResult.deniedDescription
            setGeneratedByAPI(transactionResult.isGeneratedByApi)
            // The transactionToken value is exposed as transactionHash.
            transactionHash = transactionResult.transactionToken
        }

    /**
     * Rebuilds a TransactionResponse from a public TransactionResult, mirroring every pairing made
     * by toPublic.
     */
    fun toInternal(transactionResult: TransactionResult): TransactionResponse =
        TransactionResponse().apply {
            authorizationResult =
                TransactionResultTypeMapper.toInternal(transactionResult.result)
            transactionType = TransactionTypeMapper.toInternal(transactionResult.type)
            readingType = ReadingTypeMapper.toInternal(transactionResult.readingType)
            isVisaContactless = transactionResult.isVISAContactless
            merchantCode = transactionResult.merchantCode
            commerceName = transactionResult.commerceName
            commerceAddress = transactionResult.commerceAddress
            terminalId = transactionResult.commerceTown
            merchantId = transactionResult.commerceProvince
            commerceNumber = transactionResult.commerceNumber
            serialNumber = transactionResult.serialNumber
            timestamp = transactionResult.datetime
            cardholderName = transactionResult.cardCardholderName
            cardPan = transactionResult.cardPAN
            cardSequenceNumber = transactionResult.cardSequenceNumber
            cardAid = transactionResult.cardAID
            cardAidLabel = transactionResult.cardAIDLabel
            transactionNumber = transactionResult.transactionNumber
            terminalType = transactionResult.terminalType
            isOffline = transactionResult.isPINOnlineRequested
            amount = transactionResult.amount
            // The internal currency is looked up by the public code alone, so alpha, symbol and
            // description on the public object are not consulted; a null currency stays null.
            currency = transactionResult.currency?.let { CurrencyMapper.toInternal(it) }
            applicationId = transactionResult.bankName
            arcCode = transactionResult.arcCode
            authorizationCode = transactionResult.authorizationCode
            operationNumber = transactionResult.operationNumber
            // The public validationMethod is converted back through ValidationMethodMapper, the
            // counterpart of the toPublicValidationMethod call.
            verificationMethod = ValidationMethodMapper.toInternalValidationMethod(transactionResult.validationMethod)
            signatureBitmap = transactionResult.signatureBitmap
            transactionMethod = transactionResult.transactionMethod
            dccAmount = transactionResult.dccAmount
            // The dccCurrency field follows the same null-preserving code lookup as currency.
            dccCurrency = transactionResult.dccCurrency?.let { CurrencyMapper.toInternal(it) }
            hostResponse = transactionResult.dccMessage
            reference = transactionResult.reference
            deniedCode = transactionResult.deniedCode
            deniedDescription = transactionResult.deniedDescription
            isGeneratedByApi = transactionResult.isGeneratedByAPI
            transactionToken = transactionResult.transactionHash
        }
}
