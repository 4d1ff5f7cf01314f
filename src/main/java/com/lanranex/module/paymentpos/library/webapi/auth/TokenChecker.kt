package com.lanranex.module.paymentpos.library.webapi.auth

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.util.Base64

/**
 * Reads the expiry of a JWT-style token: the "exp" claim (epoch seconds) of its base64url payload.
 */
class TokenChecker(private val token: String) {

    /**
     * True when the token expires within [minutes], or when its expiry cannot be read.
     */
    fun isExpiringWithin(minutes: Int): Boolean {
        val expiry = try {
            val payload = Base64.getUrlDecoder().decode(token.split(".")[1]).decodeToString()
            Json.parseToJsonElement(payload).jsonObject.getValue("exp").jsonPrimitive.long
        } catch (e: Exception) {
            return true
        }
        return expiry - System.currentTimeMillis() / 1000 < minutes * 60L
    }
}
