/*
 * Builds an internal TerminalConnection from a public Device, picking the connection class by the
 * device's runtime subtype.
 */
package com.lanranex.module.paymentpos.converter

import com.lanranex.module.paymentpos.Device
import com.lanranex.module.paymentpos.DeviceSerial
import com.lanranex.module.paymentpos.DeviceTcpip
import com.lanranex.module.paymentpos.device.SerialConnection
import com.lanranex.module.paymentpos.device.TcpIpConnection
import com.lanranex.module.paymentpos.device.TerminalConnection

object DeviceMapper {
    /**
     * DeviceTcpip and DeviceSerial are the only subtypes handled; any other Device yields null,
     * which callers must handle.
     */
    fun toInternal(publicDevice: Device): TerminalConnection? = when (publicDevice) {
        is DeviceTcpip -> TcpIpConnection(publicDevice.name, publicDevice.ipAddress, publicDevice.port)
        is DeviceSerial -> SerialConnection(publicDevice.name, publicDevice.commPort)
        else -> null
    }
}
