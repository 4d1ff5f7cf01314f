/*
 * Opens a serial port through jSerialComm and exposes it as a DeviceConnection, reporting each
 * step through setState as Connecting, Connected, Disconnecting or Disconnected. connect must
 * succeed before send or receive can work. send throws "Not connected" when isActive reports
 * inactive. receive turns any failure into null, including the case where no port exists yet.
 * disconnect always clears the port, ends in Disconnected and returns true, so it can be called
 * repeatedly.
 */
package com.lanranex.module.paymentpos.connection

import com.lanranex.module.paymentpos.device.SerialPortConnection
import com.lanranex.module.paymentpos.library.Logger
import com.lanranex.module.paymentpos.library.types.ConnectionState
import com.lanranex.module.paymentpos.library.types.LogLevel
import com.fazecast.jSerialComm.SerialPort

class SerialConnection(private val device: SerialPortConnection) : DeviceConnection() {
    private var port: SerialPort? = null

    override suspend fun connect(): Boolean {
        Logger.log(LogLevel.Info, "Communicating with serial device")
        if (isReady()) {
            if (isActive()) {
                Logger.log(LogLevel.Info, "Already connected")
                return true
            }
            setState(ConnectionState.Connecting)
            try {
                // getCommPort only looks up the port object from device.commPort; nothing is
                // opened until openPort succeeds.
                port = SerialPort.getCommPort(device.commPort)
                if (port?.openPort() == true) {
                    // Line settings are fixed at 9600 baud, 8 data bits, 1 stop bit and no parity.
                    port!!.setBaudRate(9600)
                    port!!.setNumDataBits(8)
                    port!!.setNumStopBits(SerialPort.ONE_STOP_BIT)
                    port!!.setParity(SerialPort.NO_PARITY)
                    setState(ConnectionState.Connected)
                    return true
                }
                // A port that did not open leaves the state as it was before connecting.
                setState(ConnectionState.Disconnected)
            } catch (ex: Exception) {
                // A failed lookup or open also ends in Disconnected, then falls through to the
                // error log and a false result.
                setState(ConnectionState.Disconnected)
            }
            Logger.log(LogLevel.Error, "Unable to open a connection to ${device.name}")
        } else {
            Logger.log(LogLevel.Error, "Hardware is not ready")
        }
        return false
    }

    override suspend fun disconnect(): Boolean {
        if (isActive()) {
            try {
                setState(ConnectionState.Disconnecting)
                port?.closePort()
            } catch (ex: Exception) {
                // A failing closePort is only logged at Debug level; the state below is still
                // reset.
                Logger.log(LogLevel.Debug, "Connection already closed")
            }
        }
        // The port is cleared in every case, so the next connect always looks up a fresh port
        // object.
        port = null
        setState(ConnectionState.Disconnected)
        return true
    }

    override suspend fun send(bytes: ByteArray): Boolean {
        if (!isActive()) {
            throw Exception("Not connected")
        }
        // Listeners are notified before the write, so they see the bytes even when the write later
        // comes up short.
        notifyDataSent(bytes)
        // Only a write of every byte counts as sent.
        return port!!.writeBytes(bytes, bytes.size) == bytes.size
    }

    override suspend fun receive(length: Int): ByteArray? {
        try {
            val bytes = ByteArray(length)
            // readBytes may return fewer bytes than requested. For example, with length 64 and 10
            // bytes read, the result is a 10-byte copy. A result of zero or less gives null, and
            // so does the exception raised by port!! before any connect.
            val readBytes = port!!.readBytes(bytes, length)
            if (readBytes > 0) {
                notifyDataReceived(bytes, readBytes)
                return bytes.copyOfRange(0, readBytes)
            }
        } catch (ex: Exception) {
            return null
        }
        return null
    }

    override fun isReady(): Boolean = true

    override fun isConnected(): Boolean {
        return port?.isOpen ?: false
    }
}
