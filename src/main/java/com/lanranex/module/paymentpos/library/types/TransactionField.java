/*
 * Enumerates ten transaction field keys, from transaction type to customer reference.
 */
package com.lanranex.module.paymentpos.library.types;

public enum TransactionField {
    TRANSACTION_TYPE,
    AMOUNT,
    READING_TYPE,
    IS_MAGSTRIPE_PIN_ONLINE_REQUESTED,
    OPERATION_NUMBER,
    AUTHORIZATION_CODE,
    TRANSACTION_DATE,
    PIN_ONLINE_BOX,
    REFUND_TYPE,
    CUSTOMER_REFERENCE
}
