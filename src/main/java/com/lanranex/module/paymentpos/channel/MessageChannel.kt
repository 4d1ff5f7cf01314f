/*
 * Abstract base for a client channel that holds one Connection for its subclasses. Subclasses fill
 * endpoints in setup(), and connectAny stores the first endpoint that connects. The send and
 * receive helpers go through that stored connection and turn exceptions into false or null.
 */
package com.lanranex.module.paymentpos.channel

import com.lanranex.module.paymentpos.connection.Connection

abstract class MessageChannel {
    protected val endpoints = ArrayList<Endpoint>()
    /**
     * Set only by connectAny, and it keeps the last attempt even when that attempt failed.
     */
    private var connection: Connection? = null

    init {
        // setup() runs from the base constructor, before any subclass property initializers, so it
        // can rely only on endpoints.
        setup()
    }

    abstract fun setup()
    abstract suspend fun connect() : Boolean

    // Tries each endpoint in turn and keeps the first connection that comes up.
    protected suspend fun connectAny() : Boolean {
        endpoints.forEach {
            try {
                connection = Connection(it.address(), it.port())
                connection?.connect(10000)

                if(connection?.isConnected() == true) {
                    return true;
                }
            }
            catch (e:Exception) {}
        }

        return false;
    }

    protected suspend fun close() {
        connection?.disconnect()
    }

    protected suspend fun sendText(text: String) : Boolean {
        return sendBytes(text.encodeToByteArray())
    }

    protected suspend fun sendBytes(bytes: ByteArray) : Boolean {
        return try {
            // If connectAny has never run, the !! throws, which the catch turns into false.
            connection!!.send(bytes)

            true
        }
        catch (e:Exception) {
            false
        }
    }

    protected suspend fun receiveText() : String {
        val bytes = receive()
        // A failed read (null) and an empty read both give "", so callers cannot tell them apart.
        return if (bytes == null || bytes.isEmpty()) "" else bytes.decodeToString()
    }

    protected suspend fun receive() : ByteArray? {
        return receiveBytes(4096);
    }

    protected suspend fun receiveBytes(size: Int) : ByteArray? {
        return try {
            // Failures come back as null.
            connection!!.receive(size)
        }
        catch (e:Exception) {
            null
        }
    }
}
