/*
 * Turns an internal TransactionRequest into the public TransactionRequestSignatureInformation, in
 * one direction only. Transaction type and reading type go through their enum-name mappers,
 * currency goes through CurrencyMapper when present, and every other field is copied under the
 * same or a slightly respelled name.
 */
package com.lanranex.module.paymentpos.converter

import com.lanranex.module.paymentpos.TransactionRequestSignatureInformation
import com.lanranex.module.paymentpos.device.TransactionRequest

object TransactionRequestSignatureInformationMapper {
    /**
     * Any enum name missing on the public side makes valueOf throw, so the whole conversion fails
     * rather than returning a partially filled object.
     */
    fun toPublic(transactionRequestSignatureInformation: TransactionRequest): TransactionRequestSignatureInformation =
        TransactionRequestSignatureInformation().apply {
            type = TransactionTypeMapper.toPublic(transactionRequestSignatureInformation.transactionType)
            readingType = ReadingTypeMapper.toPublic(transactionRequestSignatureInformation.readingType)
            // The VISA contactless flag is set through its setter method rather than property
            // syntax.
            setVISAContactless(transactionRequestSignatureInformation.isVisaContactless)
            commerceName = transactionRequestSignatureInformation.commerceName
            commerceAddress = transactionRequestSignatureInformation.commerceAddress
            commerceTown = transactionRequestSignatureInformation.commerceTown
            commerceProvince = transactionRequestSignatureInformation.commerceProvince
            commerceNumber = transactionRequestSignatureInformation.commerceNumber
            serialNumber = transactionRequestSignatureInformation.serialNumber
            datetime = transactionRequestSignatureInformation.timestamp
            cardCardholderName = transactionRequestSignatureInformation.cardholderName
            // Card fields change spelling between sides: cardPan, cardAid and cardAidLabel become
            // cardPAN, cardAID and cardAIDLabel.
            cardPAN = transactionRequestSignatureInformation.cardPan
            cardSequenceNumber = transactionRequestSignatureInformation.cardSequenceNumber
            cardAID = transactionRequestSignatureInformation.cardAid
            cardAIDLabel = transactionRequestSignatureInformation.cardAidLabel
            transactionNumber = transactionRequestSignatureInformation.transactionNumber
            // The amount is copied as is, with no scaling by the currency's fraction digits.
            amount = transactionRequestSignatureInformation.amount
            // A null currency leaves the public one null instead of failing. Otherwise every currency
            // field is copied from the AmountFormatter.
            setCurrency(transactionRequestSignatureInformation.currency?.let { CurrencyMapper.toPublic(it) })
            bankName = transactionRequestSignatureInformation.bankName
            authorizationCode = transactionRequestSignatureInformation.authorizationCode
            operationNumber = transactionRequestSignatureInformation.operationNumber
            reference = transactionRequestSignatureInformation.reference
        }
}
