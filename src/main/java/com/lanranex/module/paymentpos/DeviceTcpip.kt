/*
 * A terminal reached over TCP/IP at ipAddress and port.
 */
package com.lanranex.module.paymentpos

class DeviceTcpip(name: String, val ipAddress: String, val port: Int) : Device(name)
