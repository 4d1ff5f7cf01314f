/*
 * Encodes an amount and a two-digit tap method code, with no separator between them.
 */
package com.lanranex.module.paymentpos.message

/**
 * TapModeMessage - Tap parameters indicator.
 */
class TapModeMessage :
    OutgoingMessage(CODE, REQUIRES_RESPONSE) {
    enum class Method(val value: String) {
        TAP_WITH_PIN("00"),
        TAP_REPEAT("01"),
        TAP_CHIP("02")
    }

    var amount: Long = 0
    var method: Method = Method.TAP_WITH_PIN

    override fun encode(): ByteArray =
        buildString {
            // Amount 1500 with TAP_CHIP encodes as 000000150002. The first ten characters are the
            // amount and the last two are the method code.
            append(amount.toString().padStart(10, '0'))
            append(method.value)
        }.encodeToByteArray()

    companion object {
        const val CODE = "1004"
        const val REQUIRES_RESPONSE = true
    }
}
