/*
 * The seven transaction kinds; InternalTransactionType below is only a second name for this enum.
 */
package com.lanranex.module.paymentpos.library.types

enum class TransactionType {
    SALE,
    REFUND,
    PREAUTHORIZATION,
    PREAUTHORIZATION_CONFIRMATION,
    PREAUTHORIZATION_CANCELLATION,
    PREAUTHORIZATION_SUBSTITUTION,
    REVERSAL
}

typealias InternalTransactionType = TransactionType
