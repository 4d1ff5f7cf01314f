/*
 * Mutable outcome of a transaction, given to Events.Transaction.onTransactionComplete and also the
 * element type of TransactionList.transactions. The example reads result, amount, operationNumber,
 * authorizationCode, cardPAN and validationMethod from it and passes the whole object to
 * PaymentPOS.generateTransactionTicketsText. Each field is private with a plain getter and setter
 * and no checks: object fields are null until set, booleans false and amount 0. It extends the
 * fields of TransactionRequestSignatureInformation with the outcome, merchant and terminal data,
 * verification method, signature, DCC data, denial details and a hash.
 */
package com.lanranex.module.paymentpos;

import kotlinx.datetime.LocalDateTime;

/**
 * Outcome of a transaction as reported to Events.Transaction.onTransactionComplete.
 */
public final class TransactionResult {
    /**
     * ACCEPTED or DENIED from TransactionResultType, or null if never set.
     */
    private TransactionResultType result;

    public TransactionResultType getResult() { return result; }

    public void setResult(TransactionResultType result) { this.result = result; }

    private TransactionType type;

    public TransactionType getType() { return type; }

    public void setType(TransactionType type) { this.type = type; }

    private ReadingType readingType;

    public ReadingType getReadingType() { return readingType; }

    public void setReadingType(ReadingType readingType) { this.readingType = readingType; }

    /**
     * Java bean naming gives the boolean getter the prefix is, so Kotlin callers read
     * isVISAContactless; the same holds for PINOnlineRequested and generatedByAPI.
     */
    private boolean VISAContactless;

    public boolean isVISAContactless() { return VISAContactless; }

    public void setVISAContactless(boolean VISAContactless) { this.VISAContactless = VISAContactless; }

    private String merchantCode;

    public String getMerchantCode() { return merchantCode; }

    public void setMerchantCode(String merchantCode) { this.merchantCode = merchantCode; }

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
     * A kotlinx.datetime LocalDateTime, with no time zone or offset attached.
     */
    private LocalDateTime datetime;

    public LocalDateTime getDatetime() { return datetime; }

    public void setDatetime(LocalDateTime datetime) { this.datetime = datetime; }

    private String cardCardholderName;

    public String getCardCardholderName() { return cardCardholderName; }

    public void setCardCardholderName(String cardCardholderName) { this.cardCardholderName = cardCardholderName; }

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

    private String terminalType;

    public String getTerminalType() { return terminalType; }

    public void setTerminalType(String terminalType) { this.terminalType = terminalType; }

    private boolean PINOnlineRequested;

    public boolean isPINOnlineRequested() { return PINOnlineRequested; }

    public void setPINOnlineRequested(boolean PINOnlineRequested) { this.PINOnlineRequested = PINOnlineRequested; }

    /**
     * A primitive long, so it is never null and reads 0 when unset.
     */
    private long amount;

    public long getAmount() { return amount; }

    public void setAmount(long amount) { this.amount = amount; }

    private Currency currency;

    public Currency getCurrency() { return currency; }

    public void setCurrency(Currency currency) { this.currency = currency; }

    private String bankName;

    public String getBankName() { return bankName; }

    public void setBankName(String bankName) { this.bankName = bankName; }

    private String arcCode;

    public String getArcCode() { return arcCode; }

    public void setArcCode(String arcCode) { this.arcCode = arcCode; }

    private String authorizationCode;

    public String getAuthorizationCode() { return authorizationCode; }

    public void setAuthorizationCode(String authorizationCode) { this.authorizationCode = authorizationCode; }

    private String operationNumber;

    public String getOperationNumber() { return operationNumber; }

    public void setOperationNumber(String operationNumber) { this.operationNumber = operationNumber; }

    /**
     * One of the five TransactionValidationMethod values; three of them involve a PIN and two
     * involve a signature request.
     */
    private TransactionValidationMethod validationMethod;

    public TransactionValidationMethod getValidationMethod() { return validationMethod; }

    public void setValidationMethod(TransactionValidationMethod validationMethod) { this.validationMethod = validationMethod; }

    /**
     * The getter returns the stored array itself and the setter keeps the array it is given, so
     * changes to that array by any holder show through this object.
     */
    private byte[] signatureBitmap;

    public byte[] getSignatureBitmap() { return signatureBitmap; }

    public void setSignatureBitmap(byte[] signatureBitmap) { this.signatureBitmap = signatureBitmap; }

    private String transactionMethod;

    public String getTransactionMethod() { return transactionMethod; }

    public void setTransactionMethod(String transactionMethod) { this.transactionMethod = transactionMethod; }

    /**
     * Boxed Long, unlike amount, so null can mean no DCC amount; Kotlin sees it as Long?, and
     * unboxing a null into a Java long throws NullPointerException.
     */
    private Long dccAmount;

    public Long getDccAmount() { return dccAmount; }

    public void setDccAmount(Long dccAmount) { this.dccAmount = dccAmount; }

    /**
     * Kept apart from currency so the DCC amount can be stated in a different currency from the
     * transaction amount.
     */
    private Currency dccCurrency;

    public Currency getDccCurrency() { return dccCurrency; }

    public void setDccCurrency(Currency dccCurrency) { this.dccCurrency = dccCurrency; }

    private String dccMessage;

    public String getDccMessage() { return dccMessage; }

    public void setDccMessage(String dccMessage) { this.dccMessage = dccMessage; }

    private String reference;

    public String getReference() { return reference; }

    public void setReference(String reference) { this.reference = reference; }

    /**
     * The denial code and denial description are plain strings, null until set.
     */
    private String deniedCode;

    public String getDeniedCode() { return deniedCode; }

    public void setDeniedCode(String deniedCode) { this.deniedCode = deniedCode; }

    private String deniedDescription;

    public String getDeniedDescription() { return deniedDescription; }

    public void setDeniedDescription(String deniedDescription) { this.deniedDescription = deniedDescription; }

    /**
     * A primitive boolean that reads false unless set.
     */
    private boolean generatedByAPI;

    public boolean isGeneratedByAPI() { return generatedByAPI; }

    public void setGeneratedByAPI(boolean generatedByAPI) { this.generatedByAPI = generatedByAPI; }

    private String transactionHash;

    public String getTransactionHash() { return transactionHash; }

    public void setTransactionHash(String transactionHash) { this.transactionHash = transactionHash; }
}
