package com.lanranex.module.paymentpos.message

import com.lanranex.module.paymentpos.library.format.pad

/**
 * Message 4001 — software version.
 *
 * Wire format: formatVersion + softwareType + softwareVersion + majorRelease (2 chars) + minorRelease (2 chars).
 */
internal class SoftwareVersionMessage : OutgoingMessage(MESSAGE_CODE, REQUIRES_RESPONSE) {

    /** Default "1". */
    var formatVersion: String = "1"

    /** Type of software (default "SOFTWARE"). */
    var softwareType: String = "SOFTWARE"

    /** Software version (default "0001"). */
    var softwareVersion: String = "0001"

    /** Encoded in 2 chars. */
    var majorRelease: Int = 0

    /** Encoded in 2 chars. */
    var minorRelease: Int = 0

    /**
     * With the defaults the body starts "1SOFTWARE0001", followed by 2 chars for majorRelease and
     * 2 for minorRelease.
     */
    override fun encode(): ByteArray {
        val body = buildString {
            // The string fields carry no length prefix, so any change to their widths shifts every
            // later field.
            append(formatVersion)
            append(softwareType)
            append(softwareVersion)
            append(majorRelease.pad(2))
            append(minorRelease.pad(2))
        }
        return body.encodeToByteArray()
    }

    companion object {
        const val MESSAGE_CODE = "4001"
        const val REQUIRES_RESPONSE = true
    }
}
