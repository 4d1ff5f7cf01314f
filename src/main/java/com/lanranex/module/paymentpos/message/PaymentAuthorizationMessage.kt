/*
 * Encodes an authorization result code, then the approval code and receipt number, each preceded
 * by a percent sign.
 */
package com.lanranex.module.paymentpos.message

/**
 * PaymentAuthorizationMessage - Payment authorization.
 */
class PaymentAuthorizationMessage :
    OutgoingMessage(CODE, REQUIRES_RESPONSE) {
    enum class Result(val value: String) {
        ACCEPTED("0000"),
        DENIED("0001")
    }

    var result: Result = Result.ACCEPTED
    var approvalCode = ""
    var receiptNumber = ""

    override fun encode(): ByteArray =
        buildString {
            // With ACCEPTED, approval code A1B2 and receipt 42, the body is 0000%A1B2%42. Empty
            // fields still leave both percent signs in place.
            append(result.value)
            append("%")
            append(approvalCode)
            append("%")
            append(receiptNumber)
        }.encodeToByteArray()

    companion object {
        const val CODE = "0070"
        const val REQUIRES_RESPONSE = true
    }
}
