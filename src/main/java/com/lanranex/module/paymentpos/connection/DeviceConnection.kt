package com.lanranex.module.paymentpos.connection

import com.lanranex.module.paymentpos.library.Logger
import com.lanranex.module.paymentpos.library.types.ConnectionState
import com.lanranex.module.paymentpos.library.types.LogLevel
import com.lanranex.module.paymentpos.library.util.Base64Encoder

/**
 * Link to the terminal (serial port or TCP/IP) with its connection state.
 */
abstract class DeviceConnection {
    private var connectionState: ConnectionState = ConnectionState.Disconnected

    abstract suspend fun connect(): Boolean

    abstract suspend fun disconnect(): Boolean

    abstract suspend fun send(bytes: ByteArray): Boolean

    abstract suspend fun receive(length: Int): ByteArray?

    abstract fun isReady(): Boolean

    abstract fun isConnected(): Boolean

    /**
     * Connected by state and still open, so a dropped link counts as inactive and connect() opens it again.
     */
    fun isActive(): Boolean = connectionState == ConnectionState.Connected && isConnected()

    protected fun setState(state: ConnectionState) {
        connectionState = state
    }

    protected fun notifyDataSent(bytes: ByteArray) {
        Logger.log(LogLevel.Verbose, "TX: ${Base64Encoder.bytesToString(bytes)}")
    }

    protected fun notifyDataReceived(bytes: ByteArray, length: Int) {
        Logger.log(LogLevel.Verbose, "RX: ${Base64Encoder.bytesToString(bytes.copyOf(length))}")
    }
}
