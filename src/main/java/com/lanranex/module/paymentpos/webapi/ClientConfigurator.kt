package com.lanranex.module.paymentpos.webapi

import com.lanranex.module.paymentpos.library.AppSettings
import com.lanranex.module.paymentpos.library.types.ConfigKey
import io.ktor.client.HttpClientConfig
import io.ktor.client.features.defaultRequest
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.Url
import kotlinx.serialization.json.Json

/**
 * Configures a client for one web API path: JSON bodies, the base URL from the WEB_API_URL setting
 * and, when [token] is not empty, the Authorization header.
 */
class ClientConfigurator(private val path: String, private val token: String) : (HttpClientConfig<*>) -> Unit {

    override fun invoke(config: HttpClientConfig<*>) {
        val base = Url(AppSettings.lookupConfig(ConfigKey.WEB_API_URL))
        config.install(JsonFeature) {
            serializer = KotlinxSerializer(Json { ignoreUnknownKeys = true })
        }
        config.defaultRequest {
            url.protocol = base.protocol
            url.host = base.host
            url.port = base.port
            url.encodedPath = base.encodedPath.trimEnd('/') + "/" + path
            if (token.isNotEmpty()) header(HttpHeaders.Authorization, token)
        }
    }
}
