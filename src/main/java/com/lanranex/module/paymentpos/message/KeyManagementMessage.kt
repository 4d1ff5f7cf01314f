/*
 * Encodes requests that initialize or renew working keys, led by a three-digit type code and the
 * terminal id. Which key fields follow depends on the type.
 */
package com.lanranex.module.paymentpos.message

/**
 * KeyManagementMessage - Initialize and Renew working keys.
 */
class KeyManagementMessage :
    OutgoingMessage(CODE, REQUIRES_RESPONSE) {
    enum class Type(
        val value: String,
    ) {
        INITIALIZATION("201"),
        RENEW_KEYS("301"),
        RENEW_PIN_KEY("401"),
        UNKNOWN(""),
        ;

        companion object {
            /**
             * The lookup map is rebuilt on every call, and any value that matches no entry maps to
             * UNKNOWN.
             */
            fun fromValue(value: String) = values().associateBy(Type::value)[value] ?: UNKNOWN
        }
    }

    var type: Type = Type.UNKNOWN
    /**
     * All key fields are appended as given, with no length prefix or padding. The caller must
     * supply each field at the width the receiver expects.
     */
    var terminalId = ""
    var masterKeyCheck = ""
    var encryptedKey = ""
    var keyCheckValue = ""
    var pinKey = ""
    var macKey = ""
    var dataKey = ""

    override fun encode(): ByteArray =
        buildString {
            append(type.value)
            append(terminalId)
            // For UNKNOWN, only the type value and terminalId are written.
            if (type ==
                Type.INITIALIZATION ||
                type ==
                Type.RENEW_KEYS ||
                type ==
                Type.RENEW_PIN_KEY
            ) {
                append(masterKeyCheck)

                // RENEW_PIN_KEY skips encryptedKey and keyCheckValue and goes straight from
                // masterKeyCheck to the three working keys.
                if (type == Type.INITIALIZATION || type == Type.RENEW_KEYS) {
                    append(encryptedKey)
                    append(keyCheckValue)
                }

                append(pinKey)
                append(macKey)
                append(dataKey)
            }
        }.encodeToByteArray()

    companion object {
        const val CODE = "2003"
        const val REQUIRES_RESPONSE = true
    }
}
