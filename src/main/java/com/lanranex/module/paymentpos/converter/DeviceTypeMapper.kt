/*
 * Translates DeviceType to ConnectionType and back by matching constant names; valueOf throws
 * IllegalArgumentException when either enum lacks a constant of that name.
 */
package com.lanranex.module.paymentpos.converter

import com.lanranex.module.paymentpos.DeviceType
import com.lanranex.module.paymentpos.library.types.ConnectionType

object DeviceTypeMapper {
    fun toPublic(internalDeviceType: ConnectionType): DeviceType =
        DeviceType.valueOf(internalDeviceType.name)

    fun toInternal(publicDeviceType: DeviceType): ConnectionType =
        ConnectionType.valueOf(publicDeviceType.name)
}
