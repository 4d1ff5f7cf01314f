package com.lanranex.module.paymentpos.device

import com.lanranex.module.paymentpos.library.types.ConnectionType

/**
 * Base abstract class for the supported terminal connection settings (Serial or TCP/IP).
 */
abstract class TerminalConnection(name: String, type: ConnectionType) {

    /** A descriptive name given to this connection setting. */
    var name: String

    var serialNumber: String? = null

    /** The type of connection medium used. */
    var type: ConnectionType

    var softwareName: String? = null

    var softwareVersion: String? = null

    var manufacturer: String? = null

    var manufacturerName: String? = null

    var model: String? = null

    var modelName: String? = null

    /**
     * New connections start disabled until enabled is set explicitly.
     */
    var isEnabled: Boolean = false

    /**
     * Initializes a new connection instance with the required parameters.
     */
    init {

        // name and type have no initializers, so they must be assigned here for the class to
        // compile.
        this.name = name
        this.type = type
    }
}
