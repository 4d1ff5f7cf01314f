/*
 * The two kinds of terminal link, as held in Information.deviceType.
 */
package com.lanranex.module.paymentpos

enum class DeviceType {
    SERIAL,
    TCPIP
}
