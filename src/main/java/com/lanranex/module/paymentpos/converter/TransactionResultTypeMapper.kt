/*
 * Maps the internal AuthorizationResult to the public TransactionResultType and back by constant
 * name; TransactionResultMapper uses it for the result field, and valueOf throws on unmatched
 * names.
 */
package com.lanranex.module.paymentpos.converter

import com.lanranex.module.paymentpos.TransactionResultType
import com.lanranex.module.paymentpos.library.types.AuthorizationResult

object TransactionResultTypeMapper {
    fun toPublic(internalTransactionResultType: AuthorizationResult): TransactionResultType =
        TransactionResultType.valueOf(internalTransactionResultType.name)

    fun toInternal(publicTransactionResultType: TransactionResultType): AuthorizationResult =
        AuthorizationResult.valueOf(publicTransactionResultType.name)
}
