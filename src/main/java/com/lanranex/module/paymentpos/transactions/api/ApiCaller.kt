/*
 * Sends the device authorization request as JSON to the tokendevice/authorize path and reads the
 * reply into TokenDeviceAuthorizeResponse. A new client is created for each call, and use closes
 * it once the post returns or throws.
 */
package com.lanranex.module.paymentpos.transactions.api

import com.lanranex.module.paymentpos.tokendevice.model.TokenDeviceAuthorizeRequest
import com.lanranex.module.paymentpos.tokendevice.model.TokenDeviceAuthorizeResponse
import com.lanranex.module.paymentpos.webapi.WebApiClient
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.contentType

object ApiCaller {

    suspend fun authorizeDevice(request: TokenDeviceAuthorizeRequest): TokenDeviceAuthorizeResponse {
        val client = WebApiClient.createClient("tokendevice/authorize")

        return client.use {
            it.post {
                contentType(ContentType.Application.Json)
                body = request
            }
        }
    }
}
