package com.lanranex.module.paymentpos.messages

/**
 * Request for an online PIN (0102). Its layout is not known here, so the fields stay null.
 */
class RequestPinOnlineMessage(data: ByteArray) : PosMessage(MESSAGE_CODE, data) {
    val pinBlock: String? = null
    val keySerialNumber: String? = null
    val cardNumber: String? = null
    val pinRetries: Short? = null
    val cardSequenceNumber: String? = null

    companion object {
        const val MESSAGE_CODE = "0102"
    }
}
