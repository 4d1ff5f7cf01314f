/*
 * Encodes a two-digit length field followed by a reference capped at twelve characters.
 */
package com.lanranex.module.paymentpos.message

/**
 * ReferenceMessage - Secondary reference number.
 */
class ReferenceMessage :
    OutgoingMessage(CODE, REQUIRES_RESPONSE) {
    /**
     * Set independently of reference, and written as given even if it differs from the stored
     * reference length.
     */
    var length: Int = 0
    var reference: String = ""
        set(value) {
            // A 15-character value keeps only its first 12 characters, while shorter values are
            // kept as is.
            field = if (value.length > 12) value.substring(0, 12) else value
        }

    override fun encode(): ByteArray =
        buildString {
            append(length.toString().padStart(2, '0'))
            append(reference)
        }.encodeToByteArray()

    companion object {
        const val CODE = "0050"
        const val REQUIRES_RESPONSE = false
    }
}
