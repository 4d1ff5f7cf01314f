package com.lanranex.module.paymentpos.device

import com.lanranex.module.paymentpos.library.types.ConnectionType

/**
 * Connection configuration for terminals that communicate via a serial port.
 */
class SerialConnection(name: String, commPort: String) : TerminalConnection(name, ConnectionType.SERIAL) {

    /** The communication port identifier. */
    val commPort: String

    /**
     * Initializes a new Serial Connection instance with required parameters.
     */
    init {

        // commPort is a val, so the port chosen at construction cannot be changed afterwards.
        this.commPort = commPort
    }
}

typealias SerialPortConnection = SerialConnection
