/*
 * A terminal reached through the serial port named by commPort.
 */
package com.lanranex.module.paymentpos

class DeviceSerial(name: String, val commPort: String) : Device(name)
