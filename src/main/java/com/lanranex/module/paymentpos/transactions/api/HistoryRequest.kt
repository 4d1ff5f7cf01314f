package com.lanranex.module.paymentpos.transactions.api

import com.lanranex.module.paymentpos.library.format.DateFormatter
import kotlinx.datetime.LocalDateTime

/**
 * Query of transactions/list: "date" (yyyyMMddHHmmss) and "label"; a null one is not sent.
 */
class HistoryRequest(private val date: LocalDateTime?, private val label: String?) {

    fun toQueryParameters(): Map<String, Any?> = mapOf(
        "date" to date?.let { DateFormatter.format(it, "yyyyMMddHHmmss") },
        "label" to label
    )
}
