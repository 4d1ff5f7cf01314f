/*
 * Holds a TCP/IP terminal's address and port; the base connection's type is always TCPIP.
 */
package com.lanranex.module.paymentpos.device

import com.lanranex.module.paymentpos.library.types.ConnectionType

class TcpIpConnection(name: String, ipAddress: String, port: Int) : TerminalConnection(name, ConnectionType.TCPIP) {

    var ipAddress: String

    var port: Int

    init {

        this.ipAddress = ipAddress
        this.port = port
    }
}
