package com.lanranex.module.paymentpos.connection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * TCP client used for the terminal link and for the host channels.
 */
class Connection(private val host: String, private val port: Int) {
    private var socket: Socket? = null

    suspend fun connect(timeout: Int): Boolean = withContext(Dispatchers.IO) {
        try {
            val newSocket = Socket()
            newSocket.connect(InetSocketAddress(host, port), timeout)
            socket = newSocket
            true
        } catch (e: IOException) {
            false
        }
    }

    // Socket.isConnected stays true after a close, so a closed socket is checked as well.
    fun isConnected(): Boolean = socket?.let { it.isConnected && !it.isClosed } ?: false

    suspend fun disconnect() = withContext(Dispatchers.IO) {
        try {
            socket?.close()
        } catch (e: IOException) {
        }
    }

    suspend fun send(bytes: ByteArray): Boolean = withContext(Dispatchers.IO) {
        try {
            val output = socket!!.getOutputStream()
            output.write(bytes)
            output.flush()
            true
        } catch (e: IOException) {
            false
        }
    }

    /**
     * True when bytes can be read without blocking.
     */
    fun isReady(): Boolean {
        return try {
            (socket?.getInputStream()?.available() ?: 0) > 0
        } catch (e: IOException) {
            false
        }
    }

    /**
     * One read of up to [length] bytes. End of stream or an error closes the socket and gives null.
     */
    suspend fun receive(length: Int): ByteArray? = withContext(Dispatchers.IO) {
        try {
            val buffer = ByteArray(length)
            val count = socket!!.getInputStream().read(buffer)
            if (count < 0) {
                socket?.close()
                null
            } else {
                buffer.copyOf(count)
            }
        } catch (e: IOException) {
            socket?.close()
            null
        }
    }
}
