package com.lanranex.module.paymentpos.message

import com.lanranex.module.paymentpos.library.flow.session.step.LengthMode
import com.lanranex.module.paymentpos.library.flow.session.step.ProtocolVersion

/**
 * Message 3000 — declares the protocol specification version.
 *
 * Wire format: protocolVersion + keyVersion + "@" + reference + extraData.
 * PUP 1.6 uses the standard length mode, every other version the extra length mode.
 */
internal class SpecificationsVersionMessage (
    specificationsVersion: ProtocolVersion
) : OutgoingMessage(
    MESSAGE_CODE,
    REQUIRES_RESPONSE,
    lengthMode =
        if (specificationsVersion == ProtocolVersion.PUP_1_6)
            LengthMode.STANDARD_LENGTH
        else
            LengthMode.EXTRA_LENGTH
) {
    /** Protocol version (default "001"). */
    var protocolVersion: String = "001"

    /** Key version (default "001"). */
    var keyVersion: String = "001"

    /** Protocol reference. */
    var reference: String = ""

    /** Trailing data. */
    var extraData: String = ""

    /**
     * With the defaults, reference "REF" and an empty extraData, the body is "001001@REF".
     */
    override fun encode(): ByteArray {
        val body = buildString {
            append(protocolVersion)
            append(keyVersion)
            // "@" is the only separator in this body; the fields on either side of it are placed
            // back to back.
            append("@")
            append(reference)
            append(extraData)
        }
        return body.encodeToByteArray()
    }

    companion object {
        const val MESSAGE_CODE = "3000"
        const val REQUIRES_RESPONSE = true
    }
}
