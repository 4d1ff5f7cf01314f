package com.lanranex.module.paymentpos.connection

import com.lanranex.module.paymentpos.device.session2.DeviceSession
import com.lanranex.module.paymentpos.device.TerminalConnection
import com.lanranex.module.paymentpos.library.types.ProtocolType
import java.util.HashMap

/**
 * Class that handle the connection and session of a POS
 */
abstract class DeviceHandler protected constructor(
    private val protocolType: ProtocolType,
    val device: TerminalConnection,
) {
    /**
     * Connection handler
     */
    protected var transport: DeviceConnection = ConnectionFactory.createConnection(device)
        /**
         * Built at construction from the device, so an unsupported device type throws here.
         * Subclasses may replace it.
         */
        protected set

    /**
     * Read a card on the external device
     */
    abstract fun readCard()

    /**
     * Disconnect the device
     */
    abstract fun disconnect()

    abstract fun initialize(parameters: HashMap<String, String>?)

    abstract fun startTransaction(parameters: HashMap<String, String>)

    /**
     * Write some data to the external device
     * @param data Data to be sent
     */
    abstract fun write(data: ByteArray?)

    companion object {
        // Always returns a DeviceSession, whatever the device type.
        fun createHandler(device: TerminalConnection): DeviceHandler {
            return DeviceSession(device)
        }
    }
}
