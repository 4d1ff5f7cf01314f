/*
 * States of a link's lifecycle: two in progress and two settled.
 */
package com.lanranex.module.paymentpos.library.types

enum class ConnectionState {
    Connecting,
    Connected,
    Disconnecting,
    Disconnected
}
