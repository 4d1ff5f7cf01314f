package com.lanranex.module.paymentpos.channel.protocol

import com.lanranex.module.paymentpos.channel.Endpoint
import com.lanranex.module.paymentpos.channel.MessageChannel
import com.lanranex.module.paymentpos.channel.protocol.model.DelcoAnswer
import com.lanranex.module.paymentpos.channel.protocol.model.DelcoCvm
import com.lanranex.module.paymentpos.channel.protocol.model.DelcoResponse
import com.lanranex.module.paymentpos.channel.protocol.model.DelcoTransaction
import com.lanranex.module.paymentpos.library.AppSettings
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Client of the authorization host. The request is [transaction] as one JSON object on one line;
 * the host answers with one JSON object holding [response] and [cvm].
 */
class DelcoProtocol : MessageChannel() {
    var transaction = DelcoTransaction()
    var response = DelcoResponse()
    var cvm = DelcoCvm()

    override fun setup() {
        // reads the keys AUTH_HOST_IP_1..AUTH_HOST_IP_5, all sharing AUTH_HOST_PORT
        for (i in 1..5) {
            val ip = AppSettings.getString("AUTH_HOST_IP_$i")
            val port = AppSettings.getString("AUTH_HOST_PORT")
            if (ip.isNotEmpty() && port.isNotEmpty()) {
                endpoints.add(Endpoint(ip, port.toInt()))
            }
        }
    }

    override suspend fun connect(): Boolean = connectAny()

    /**
     * Sends [transaction] and reads the answer into [response] and [cvm].
     *
     * @return true if an answer came; false if no host was reached or nothing readable came back
     */
    suspend fun send(): Boolean {
        try {
            if (!connect()) return false
            if (!sendText(json.encodeToString(transaction) + "\n")) return false
            val text = receiveText()
            if (text.isBlank()) return false
            val answer = json.decodeFromString<DelcoAnswer>(text)
            response = answer.response
            cvm = answer.cvm
            return true
        } catch (e: Exception) {
            return false
        } finally {
            close()
        }
    }

    companion object {
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
