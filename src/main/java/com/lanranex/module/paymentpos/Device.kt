package com.lanranex.module.paymentpos

/**
 * A payment terminal to connect to: [DeviceTcpip] or [DeviceSerial].
 */
abstract class Device(val name: String)
