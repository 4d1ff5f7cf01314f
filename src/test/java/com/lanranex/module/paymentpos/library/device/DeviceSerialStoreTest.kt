/*
 * Checks DeviceSerialStore against AppSettings in a fresh TempSettings folder for each test.
 * saveSerial and reset are suspend functions, so they run under runBlocking. The
 * AppSettings.load() between steps shows that each change was written to disk, not just held in
 * memory.
 */
package com.lanranex.module.paymentpos.library.device

import com.lanranex.module.paymentpos.device.TcpIpConnection
import com.lanranex.module.paymentpos.library.AppSettings
import com.lanranex.module.paymentpos.library.TempSettings
import com.lanranex.module.paymentpos.library.types.ConfigKey
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DeviceSerialStoreTest {
    private val settings = TempSettings()

    @AfterEach fun close() = settings.close()

    private fun device(serial: String) = TcpIpConnection("terminal", "127.0.0.1", 1).apply { serialNumber = serial }

    @Test
    fun `only a device other than the saved one counts as changed, also after a reload`() {
        // With no serial saved yet, no device counts as changed.
        assertFalse(DeviceSerialStore.isSerialChanged(device("STANDIN0001")))
        runBlocking { DeviceSerialStore.saveSerial(device("STANDIN0001")) }
        AppSettings.load()
        assertFalse(DeviceSerialStore.isSerialChanged(device("STANDIN0001")))
        // Only a serial that differs from the stored one reports a change.
        assertTrue(DeviceSerialStore.isSerialChanged(device("STANDIN0002")))
    }

    @Test
    fun `reset forgets the serial and the commerce number, so an update is needed`() {
        runBlocking { DeviceSerialStore.saveSerial(device("STANDIN0001")) }
        // Right after a save, with the default commerce number still set, no update is needed.
        assertFalse(AppSettings.isUpdateNeeded())
        runBlocking { DeviceSerialStore.reset() }
        AppSettings.load()
        // After reset no serial is stored, so any device counts as unchanged again, as in the
        // fresh state.
        assertFalse(DeviceSerialStore.isSerialChanged(device("STANDIN0002")))
        assertEquals("", AppSettings.lookupConfig(ConfigKey.COMMERCE_NUMBER))
        assertTrue(AppSettings.isUpdateNeeded())
    }
}
