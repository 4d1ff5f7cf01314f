/*
 * Picks the DeviceConnection implementation from the terminal's runtime type: serial-port
 * terminals get SerialConnection, TCP/IP terminals get TcpConnection, and any other kind throws
 * UnsupportedOperationException.
 */
package com.lanranex.module.paymentpos.connection

import com.lanranex.module.paymentpos.device.SerialPortConnection
import com.lanranex.module.paymentpos.device.TcpIpConnection
import com.lanranex.module.paymentpos.device.TerminalConnection

object ConnectionFactory {
    fun createConnection(device: TerminalConnection): DeviceConnection {
        return when (device) {
            is SerialPortConnection -> SerialConnection(device)
            is TcpIpConnection -> TcpConnection(device)
            else -> throw UnsupportedOperationException()
        }
    }
}
