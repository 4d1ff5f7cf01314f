package com.lanranex.module.paymentpos.connection

import com.lanranex.module.paymentpos.library.types.TransactionField
import com.lanranex.module.paymentpos.library.types.TransactionType
import java.util.HashMap

/**
 * A missing transaction type defaults to SALE, and an unknown name makes valueOf throw. Amount
 * falls back to "0", and non-numeric text makes toLong throw NumberFormatException.
 */
open class Transaction protected constructor(parameters: Map<String, String?>) :
    Message(parameters) {
    /**
     * Tipo de transacción a realizar
     */
    var transactionType: TransactionType = parameters[TransactionField.TRANSACTION_TYPE.name]?.let { TransactionType.valueOf(it) } ?: TransactionType.SALE
    /**
     * Monto de la transacción a realizar
     */
    var amount: Long = getValue(TransactionField.AMOUNT, "0").toLong()
    /**
     * Número de operación
     */
    var operationNumber: String? = getValue(TransactionField.OPERATION_NUMBER)
    /**
     * Código de autorización
     */
    var authorizationCode: String? = getValue(TransactionField.AUTHORIZATION_CODE)
    /**
     * Fecha de la transacción
     */
    var transactionDate: String? = getValue(TransactionField.TRANSACTION_DATE)
    /**
     * Referencia de la transacción
     */
    var customerReference: String? = getValue(TransactionField.CUSTOMER_REFERENCE)
}
