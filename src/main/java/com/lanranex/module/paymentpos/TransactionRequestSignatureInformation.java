/*
 * Mutable holder for the data of a transaction that needs the cardholder's signature, given to
 * Events.Transaction.onTransactionRequestSignature. Each field is private with a plain getter and
 * setter and no checks, so object fields stay null until set, the boolean stays false and the
 * amount stays 0. Every field here also appears in TransactionResult under the same name and type,
 * so values can be carried across one to one. It has no outcome, validation method, signature
 * bitmap or DCC fields, since those belong to the completed transaction.
 */
package com.lanranex.module.paymentpos;

import kotlinx.datetime.LocalDateTime;

/**
 * Data of a transaction that asks the caller for the cardholder's signature.
 */
public final class TransactionRequestSignatureInformation {
    /**
     * One of the TransactionType values, or null if never set.
     */
    private TransactionType type;

    public TransactionType getType() { return type; }

    public void setType(TransactionType type) { this.type = type; }

    private ReadingType readingType;

    public ReadingType getReadingType() { return readingType; }

    public void setReadingType(ReadingType readingType) { this.readingType = readingType; }

    /**
     * A primitive boolean, so it reads false unless set; following the Java bean rule its getter
     * is isVISAContactless, which Kotlin also exposes as a property of that name.
     */
    private boolean VISAContactless;

    public boolean isVISAContactless() { return VISAContactless; }

    public void setVISAContactless(boolean VISAContactless) { this.VISAContactless = VISAContactless; }

    /**
     * The commerce name, address, town, province and number are plain strings, each null until its
     * setter is called.
     */
    private String commerceName;

    public String getCommerceName() { return commerceName; }

    public void setCommerceName(String commerceName) { this.commerceName = commerceName; }

    private String commerceAddress;

    public String getCommerceAddress() { return commerceAddress; }

    public void setCommerceAddress(String commerceAddress) { this.commerceAddress = commerceAddress; }

    private String commerceTown;

    public String getCommerceTown() { return commerceTown; }

    public void setCommerceTown(String commerceTown) { this.commerceTown = commerceTown; }

    private String commerceProvince;

    public String getCommerceProvince() { return commerceProvince; }

    public void setCommerceProvince(String commerceProvince) { this.commerceProvince = commerceProvince; }

    private String commerceNumber;

    public String getCommerceNumber() { return commerceNumber; }

    public void setCommerceNumber(String commerceNumber) { this.commerceNumber = commerceNumber; }

    private String serialNumber;

    public String getSerialNumber() { return serialNumber; }

    public void setSerialNumber(String serialNumber) { this.serialNumber = serialNumber; }

    /**
     * A kotlinx.datetime LocalDateTime, which carries no time zone or offset.
     */
    private LocalDateTime datetime;

    public LocalDateTime getDatetime() { return datetime; }

    public void setDatetime(LocalDateTime datetime) { this.datetime = datetime; }

    private String cardCardholderName;

    public String getCardCardholderName() { return cardCardholderName; }

    public void setCardCardholderName(String cardCardholderName) { this.cardCardholderName = cardCardholderName; }

    /**
     * Stored exactly as set; no formatting or masking happens in this class.
     */
    private String cardPAN;

    public String getCardPAN() { return cardPAN; }

    public void setCardPAN(String cardPAN) { this.cardPAN = cardPAN; }

    private String cardSequenceNumber;

    public String getCardSequenceNumber() { return cardSequenceNumber; }

    public void setCardSequenceNumber(String cardSequenceNumber) { this.cardSequenceNumber = cardSequenceNumber; }

    private String cardAID;

    public String getCardAID() { return cardAID; }

    public void setCardAID(String cardAID) { this.cardAID = cardAID; }

    private String cardAIDLabel;

    public String getCardAIDLabel() { return cardAIDLabel; }

    public void setCardAIDLabel(String cardAIDLabel) { this.cardAIDLabel = cardAIDLabel; }

    private String transactionNumber;

    public String getTransactionNumber() { return transactionNumber; }

    public void setTransactionNumber(String transactionNumber) { this.transactionNumber = transactionNumber; }

    /**
     * A primitive long, so an unset amount reads 0 rather than null; the example's sale of 1250
     * would appear here as 1250.
     */
    private long amount;

    public long getAmount() { return amount; }

    public void setAmount(long amount) { this.amount = amount; }

    /**
     * Currency pairs the ISO 4217 numeric code with alpha code, symbol and fractionDigits; null
     * until set.
     */
    private Currency currency;

    public Currency getCurrency() { return currency; }

    public void setCurrency(Currency currency) { this.currency = currency; }

    private String bankName;

    public String getBankName() { return bankName; }

    public void setBankName(String bankName) { this.bankName = bankName; }

    private String authorizationCode;

    public String getAuthorizationCode() { return authorizationCode; }

    public void setAuthorizationCode(String authorizationCode) { this.authorizationCode = authorizationCode; }

    private String operationNumber;

    public String getOperationNumber() { return operationNumber; }

    public void setOperationNumber(String operationNumber) { this.operationNumber = operationNumber; }

    /**
     * Free-form reference string, null until set, also present in TransactionResult.
     */
    private String reference;

    public String getReference() { return reference; }

    public void setReference(String reference) { this.reference = reference; }
}
