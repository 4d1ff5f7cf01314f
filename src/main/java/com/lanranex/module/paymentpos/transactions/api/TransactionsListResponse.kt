/*
 * Shape of the transactions list reply. Content.timestamp has no default, and neither do
 * authorizationResult, transactionType, cvmMethod, timestamp and amountText in each Item, so a
 * reply that lacks any of them fails to decode. Every other field falls back to its default, for
 * example amount 0 or an empty string.
 */
package com.lanranex.module.paymentpos.transactions.api

import com.lanranex.module.paymentpos.library.types.AmountFormatter
import kotlinx.serialization.Serializable

@Serializable
class TransactionsListResponse(val data: Content? = null) {

    @Serializable
    class Content(val timestamp: String, val items: List<Item> = emptyList())

    /**
     * Result, type and method stay plain strings here and are not turned into enums; details is
     * decoded as an AmountFormatter by its entry name, for example "EUR".
     */
    @Serializable
    class Item(
        val transactionToken: String? = null,
        val authorizationResult: String,
        val transactionType: String,
        val cvmMethod: String,
        val amount: Long = 0,
        val responseMessage: String = "",
        val referenceNumber: String = "",
        val terminalId: String = "",
        val merchantId: String = "",
        val currencyCode: String = "",
        val cardNumber: String = "",
        val timestamp: String,
        val traceNumber: String = "",
        val batchNumber: String = "",
        val invoiceNumber: String = "",
        val cardholderName: String = "",
        val applicationLabel: String = "",
        val receiptText: String = "",
        val offlineFlag: String = "",
        val amountText: String,
        val processingTimeText: String = "0",
        val applicationId: String = "",
        val cardSequenceNumber: String = "",
        val signatureData: String = "",
        val authenticationData: String = "",
        val errorCode: String? = null,
        val cvmOutcome: String = "",
        val customerCopy: String? = null,
        val details: AmountFormatter? = null
    )
}
