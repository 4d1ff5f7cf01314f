/*
 * Computes a 32-byte HMAC-SHA256 tag over the data with a raw key, through javax.crypto.
 */
package com.lanranex.module.paymentpos.internal.crypto.hmac

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object HmacSigner {

    fun calculateHMacSHA256(data: ByteArray, key: ByteArray): ByteArray {
        // A new Mac is created on each call, so concurrent calls share no state.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(data)
    }
}
