package com.lanranex.module.paymentpos.messages

/**
 * Receipt message (0200); its data is kept unparsed.
 */
class ReceiptMessage(data: ByteArray) : PosMessage(MESSAGE_CODE, data) {
    companion object {
        const val MESSAGE_CODE = "0200"
    }
}
