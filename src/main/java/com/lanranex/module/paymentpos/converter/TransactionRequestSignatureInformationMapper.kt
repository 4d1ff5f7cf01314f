package com.lanranex.module.paymentpos.converter

import com.lanranex.module.paymentpos.TransactionRequestSignatureInformation
import com.lanranex.module.paymentpos.device.TransactionRequest

/**
 * Conversion is one-way. With no toInternal, public signature information cannot be turned back
 * into a TransactionRequest here.
 */
object TransactionRequestSignatureInformationMapper {
    val instance get() = this

    fun toPublic(transactionRequestSignatureInformation: TransactionRequest): TransactionRequestSignatureInformation =
        TransactionRequestSignatureInformation().apply {
            // Both enum fields go through name-based mappers and throw IllegalArgumentException if
            // a constant name has no counterpart.
            type = TransactionTypeMapper.toPublic(transactionRequestSignatureInformation.transactionType)
            readingType = ReadingTypeMapper.toPublic(transactionRequestSignatureInformation.cvmMethod)
            setVISAContactless(transactionRequestSignatureInformation.isVoided)
            commerceName = transactionRequestSignatureInformation.referenceNumber
            commerceAddress = transactionRequestSignatureInformation.merchantName
            commerceTown = transactionRequestSignatureInformation.merchantId
            commerceProvince = transactionRequestSignatureInformation.terminalId
            commerceNumber = transactionRequestSignatureInformation.cardNumber
            serialNumber = transactionRequestSignatureInformation.cardholderName
            datetime = transactionRequestSignatureInformation.timestamp
            cardCardholderName = transactionRequestSignatureInformation.currencyCode
            cardPAN = transactionRequestSignatureInformation.authCode
            cardSequenceNumber = transactionRequestSignatureInformation.responseCode
            cardAID = transactionRequestSignatureInformation.batchNumber
            cardAIDLabel = transactionRequestSignatureInformation.invoiceNumber
            transactionNumber = transactionRequestSignatureInformation.description
            amount = transactionRequestSignatureInformation.amount
            // Null details leaves the currency null instead of failing. Otherwise every currency
            // field is copied from the AmountFormatter.
            setCurrency(transactionRequestSignatureInformation.details?.let { CurrencyMapper.toPublic(it) })
            bankName = transactionRequestSignatureInformation.notes
            authorizationCode = transactionRequestSignatureInformation.cardSequenceNumber
            operationNumber = transactionRequestSignatureInformation.applicationId
            reference = transactionRequestSignatureInformation.signature
        }
}
