package com.lanranex.module.paymentpos.device.session

import com.lanranex.module.paymentpos.library.connection.session.update.UpdateRequest
import kotlinx.datetime.LocalDateTime
import java.util.HashMap

/**
 * What an initialization asked for and what it collected on the way. The flags are read from the
 * parameters as "true"/"false".
 */
class InitializationRequest(parameters: HashMap<String, String>?) {
    private val serialCheck: Boolean = parameters?.get(SERIAL_CHECK).toBoolean()
    val secure: Boolean = parameters?.get(SECURE).toBoolean()
    var ready: Boolean = false
    var updateRequest: UpdateRequest? = null
    var dateTime: LocalDateTime? = null

    fun isSerialCheckRequired(): Boolean = serialCheck

    companion object {
        const val SERIAL_CHECK = "SERIAL_CHECK"
        const val SECURE = "SECURE"
    }
}
