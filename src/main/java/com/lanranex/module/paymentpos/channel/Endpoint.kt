/*
 * An immutable address and port pair; DelcoProtocol.setup adds one per configured AUTH_HOST_IP_n
 * key, all sharing one port.
 */
package com.lanranex.module.paymentpos.channel

class Endpoint(private val address: String, private val port: Int) {
    fun address() = address
    fun port() = port
}
