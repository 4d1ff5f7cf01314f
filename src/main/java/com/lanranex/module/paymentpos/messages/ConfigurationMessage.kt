package com.lanranex.module.paymentpos.messages

/**
 * Configuration message (6002); its data is kept unparsed.
 */
class ConfigurationMessage(data: ByteArray) : PosMessage(MESSAGE_CODE, data) {
    companion object {
        const val MESSAGE_CODE = "6002"
    }
}
