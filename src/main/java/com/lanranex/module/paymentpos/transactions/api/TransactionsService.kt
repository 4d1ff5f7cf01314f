/*
 * Fetches the transaction list for a terminal with a GET, sending each history request entry as a
 * query parameter and decoding the reply.
 */
package com.lanranex.module.paymentpos.transactions.api

import com.lanranex.module.paymentpos.webapi.WebApiClient
import com.lanranex.module.paymentpos.device.TerminalConnection
import io.ktor.client.request.get
import io.ktor.client.request.parameter

object TransactionsService {

    suspend fun fetchTransactionsList(device: TerminalConnection, request: HistoryRequest): TransactionsListResponse {
        val client = WebApiClient.createClient("transactions/list", device)

        // use closes this per-call client once the request finishes or throws.
        return client.use {
            it.get<TransactionsListResponse> {
                request.toQueryParameters().forEach { (key, value) ->
                    parameter(key, value)
                }
            }
        }
    }
}
