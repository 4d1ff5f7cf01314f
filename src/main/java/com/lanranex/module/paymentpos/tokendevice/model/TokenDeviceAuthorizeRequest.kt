/*
 * Holds the device and software details for a token device authorization request, serialized under
 * snake_case JSON keys, with a signature that starts empty. Callers fill the fields, call sign(),
 * then serialize, so the signature matches the current field values.
 */
package com.lanranex.module.paymentpos.tokendevice.model

import com.lanranex.module.paymentpos.internal.crypto.hmac.HmacSigner
import com.lanranex.module.paymentpos.library.util.Base64Encoder
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokenDeviceAuthorizeRequest(
    @SerialName("device_serial_number") val deviceSerialNumber: String,
    @SerialName("commerce_number") val commerceNumber: String,
    @SerialName("software_name") val softwareName: String,
    @SerialName("software_version") val softwareVersion: String,
    @SerialName("device_manufacturer") val deviceManufacturer: String,
    @SerialName("device_model") val deviceModel: String,
    @SerialName("device_software") val deviceSoftware: String,
    @SerialName("device_version") val deviceVersion: String,
    @SerialName("timestamp") val timestamp: String

) {

    /**
     * Declared in the class body rather than the constructor, so it cannot be set when the request
     * is built and changes only through sign().
     */
    @SerialName("signature")
    var signature = ""
        private set

    // Signs all fields with an HMAC keyed by the device serial number and stores it Base64-encoded
    fun sign() = apply {
        // Fields are joined in constructor order with no separator, so reordering or adding fields
        // changes every signature.
        val stringToSign = (
                deviceSerialNumber +
                        commerceNumber +
                        softwareName +
                        softwareVersion +
                        deviceManufacturer +
                        deviceModel +
                        deviceSoftware +
                        deviceVersion +
                        timestamp
        ).encodeToByteArray()

        val key = deviceSerialNumber.encodeToByteArray()
        val signedBytes = HmacSigner.calculateHMacSHA256(stringToSign, key)
        // Calling sign() again after a copy recomputes the signature from the new values.
        signature = Base64Encoder.encode(signedBytes)
    }

}
