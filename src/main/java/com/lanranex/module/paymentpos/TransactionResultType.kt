/*
 * Outcome stored in TransactionResult.result: ACCEPTED or DENIED.
 */
package com.lanranex.module.paymentpos

enum class TransactionResultType {
    ACCEPTED,
    DENIED
}
