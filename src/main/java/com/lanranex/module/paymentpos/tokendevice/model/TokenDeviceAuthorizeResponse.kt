/*
 * JSON body of the device authorization reply; both data and token may be absent, and are then
 * null.
 */
package com.lanranex.module.paymentpos.tokendevice.model

import kotlinx.serialization.Serializable

@Serializable
class TokenDeviceAuthorizeResponse(val data: Data? = null) {

    @Serializable
    class Data(val token: String? = null)
}
