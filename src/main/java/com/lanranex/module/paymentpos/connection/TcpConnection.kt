package com.lanranex.module.paymentpos.connection

import com.lanranex.module.paymentpos.device.TcpIpConnection
import com.lanranex.module.paymentpos.library.Logger
import com.lanranex.module.paymentpos.library.types.ConnectionState
import com.lanranex.module.paymentpos.library.types.LogLevel

/**
 * Wraps a Connection client to the device's IP address and port as a DeviceConnection and tracks
 * its state through setState. Unless it is already active, connect builds a new client and calls
 * that client's connect with 5000. send and receive throw "Not connected" unless isActive reports
 * the link as active. disconnect always ends in Disconnected and returns true, but it keeps the
 * client object.
 */
class TcpConnection(private val device: TcpIpConnection) : DeviceConnection() {
    private var client: Connection? = null

    override suspend fun connect(): Boolean {
        Logger.log(LogLevel.Info, "Communicating through TCPIP connection")
        if (isActive()) {
            Logger.log(LogLevel.Info, "Already connected")
            return true
        }
        setState(ConnectionState.Connecting)
        // Each new connect attempt replaces any earlier client object.
        client = Connection(device.ipAddress, device.port)
        if (client!!.connect(5000)) {
            setState(ConnectionState.Connected)
            return true
        }
        setState(ConnectionState.Disconnected)
        Logger.log(LogLevel.Error, "Unable to open a connection to ${device.name}")
        return false
    }

    override suspend fun disconnect(): Boolean {
        if (isActive()) {
            setState(ConnectionState.Disconnecting)
            client!!.disconnect()
        }
        setState(ConnectionState.Disconnected)
        return true
    }

    override suspend fun send(bytes: ByteArray): Boolean {
        if (!isActive()) {
            throw Exception("Not connected")
        }
        // Listeners are notified before the client sends, whatever the send result turns out to
        // be.
        notifyDataSent(bytes)
        return client!!.send(bytes)
    }

    override suspend fun receive(length: Int): ByteArray? {
        if (!isActive()) {
            throw Exception("Not connected")
        }
        // A client that is not ready yields null right away instead of waiting for data.
        if (!client!!.isReady()) {
            return null
        }
        // When the client returns null, receive returns null and no listener is notified.
        val data = client!!.receive(length) ?: return null
        notifyDataReceived(data, data.size)
        return data
    }

    override fun isReady(): Boolean {
        return true
    }

    override fun isConnected(): Boolean {
        // This is false before the first connect; after a disconnect, the retained client answers
        // it.
        return client?.isConnected() ?: false
    }
}
