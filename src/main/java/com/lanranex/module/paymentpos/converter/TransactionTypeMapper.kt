/*
 * Converts transaction types between TransactionType and InternalTransactionType by constant name,
 * for both transaction-result mapping and signature-information mapping; unmatched names make
 * valueOf throw.
 */
package com.lanranex.module.paymentpos.converter

import com.lanranex.module.paymentpos.TransactionType
import com.lanranex.module.paymentpos.library.types.InternalTransactionType

object TransactionTypeMapper {
    fun toPublic(internalTransactionType: InternalTransactionType): TransactionType =
        TransactionType.valueOf(internalTransactionType.name)

    fun toInternal(publicTransactionType: TransactionType): InternalTransactionType =
        InternalTransactionType.valueOf(publicTransactionType.name)
}
