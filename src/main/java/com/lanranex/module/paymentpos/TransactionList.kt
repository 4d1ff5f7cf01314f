/*
 * Holds a maxDate and a list of TransactionResult items, both null until set.
 */
package com.lanranex.module.paymentpos

import kotlinx.datetime.LocalDateTime

class TransactionList {
    var maxDate: LocalDateTime? = null
    var transactions: List<TransactionResult>? = null
}
