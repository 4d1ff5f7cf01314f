/*
 * Converts between TransactionList and TransactionSchedule, pairing maxDate with dateTime and
 * mapping each entry through TransactionResultMapper.
 */
package com.lanranex.module.paymentpos.converter

import com.lanranex.module.paymentpos.TransactionList
import com.lanranex.module.paymentpos.device.TransactionSchedule

object TransactionListMapper {
    fun toPublic(transactionList: TransactionSchedule): TransactionList = TransactionList().apply {
        maxDate = transactionList.dateTime
        // A null entries list stays null; an empty one gives an empty list.
        transactions = transactionList.entries?.map(TransactionResultMapper::toPublic)
    }

    fun toInternal(transactionList: TransactionList): TransactionSchedule = TransactionSchedule().apply {
        dateTime = transactionList.maxDate
        entries = transactionList.transactions?.map(TransactionResultMapper::toInternal)
    }
}
