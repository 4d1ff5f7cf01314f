package com.lanranex.module.paymentpos.library.device

import com.lanranex.module.paymentpos.library.AppSettings
import com.lanranex.module.paymentpos.device.TerminalConnection
import com.lanranex.module.paymentpos.library.types.ConfigKey

/**
 * Persists the serial number of the last accepted device.
 */
internal object DeviceSerialStore {

    /**
     * Checks whether [device] differs from the saved serial number.
     */
    fun isSerialChanged(device: TerminalConnection): Boolean {
        // An empty value means no serial has been saved, so the first device seen never counts as
        // a change.
        val savedSerial: String = AppSettings.lookupConfig(ConfigKey.DEVICE_SERIAL_NUMBER)
        // returns true if and only if:
        // - there was a saved serial number
        // - that saved serial number is different from the current serial number
        return savedSerial.isNotEmpty() && savedSerial != device.serialNumber
    }

    /**
     * Saves the current serial as the known serial.
     */
    suspend fun saveSerial(connection: TerminalConnection) {
        // A null serial number throws here and nothing is stored.
        AppSettings.setConfig(ConfigKey.DEVICE_SERIAL_NUMBER, connection.serialNumber!!)
        AppSettings.save()
    }

    /**
     * Clears the saved serial number and commerce number.
     */
    suspend fun reset() {
        // Storing "" returns to the no-saved-serial state, so isSerialChanged reports false for
        // the next device.
        AppSettings.setConfig(ConfigKey.DEVICE_SERIAL_NUMBER, "")
        AppSettings.setConfig(ConfigKey.COMMERCE_NUMBER, "")
        AppSettings.save()
    }
}
