/*
 * Kinds of link to a terminal: a serial line or TCP/IP.
 */
package com.lanranex.module.paymentpos.library.types

enum class ConnectionType {
    SERIAL,
    TCPIP
}
