/*
 * Checks that AppSettings writes reach the settings folder: each test changes values, calls load()
 * again from the same folder and reads them back. The defaults seen here come from a fresh
 * TempSettings folder, which is created for each test instance and closed after each test.
 */
package com.lanranex.module.paymentpos.library

import com.lanranex.module.paymentpos.Environment
import com.lanranex.module.paymentpos.host.update.FileChunk
import com.lanranex.module.paymentpos.host.update.FileResult
import com.lanranex.module.paymentpos.library.types.ConfigKey
import java.util.Base64
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class AppSettingsTest {
    /**
     * JUnit's default per-method lifecycle builds a new instance for each test, so each test gets
     * its own empty folder.
     */
    private val settings = TempSettings()

    @AfterEach fun close() = settings.close()

    @Test
    fun `saved values survive a fresh load from the same folder, unsaved ones do not`() {
        assertEquals("COMERCIO", AppSettings.lookupConfig(ConfigKey.COMMERCE_NAME))
        assertEquals(Environment.PRODUCTION, AppSettings.environment())
        AppSettings.setConfig(ConfigKey.COMMERCE_NAME, "SHOP")
        AppSettings.setParameter("UPDATE_HOST_IP_1", "127.0.0.1")
        AppSettings.setEnvironment(Environment.TEST.name)
        AppSettings.saveParameters(FileResult(FileResult.UpdateKind.PARAMETERS, 1).apply {
            // A three-byte chunk with all three bytes appended; after the reload it is read back
            // as Base64 under the key PARAMETERS_FILE_ plus the file name.
            addFile(FileChunk("EMVPARAM.ECO", 3, "").apply { append(byteArrayOf(1, 2, 3), 3) })
        })
        // Set after all the other writes, so it is lost on reload and the default "es" comes back,
        // while COMMERCE_NAME, set earlier, is kept.
        AppSettings.setConfig(ConfigKey.LANGUAGE, "en") // never saved

        AppSettings.load()
        assertEquals("SHOP", AppSettings.lookupConfig(ConfigKey.COMMERCE_NAME))
        assertEquals("127.0.0.1", AppSettings.getString("UPDATE_HOST_IP_1"))
        assertEquals(Environment.TEST, AppSettings.environment())
        assertEquals(Base64.getEncoder().encodeToString(byteArrayOf(1, 2, 3)), AppSettings.getString("PARAMETERS_FILE_EMVPARAM.ECO"))
        assertEquals("es", AppSettings.lookupConfig(ConfigKey.LANGUAGE))
        // An environment name that is not known throws rather than being stored.
        assertThrows(IllegalArgumentException::class.java) { AppSettings.setEnvironment("MARS") }
    }

    @Test
    fun `reset to defaults restores the shipped values, also on disk`() {
        // Both values differ from the defaults, so the reload after resetToDefaults shows the
        // defaults were also written to disk: commerce number "000000001" and an empty port.
        AppSettings.setParameter("COMMERCE_NUMBER", "")
        AppSettings.setParameter("UPDATE_HOST_PORT", "9300")
        AppSettings.resetToDefaults()
        AppSettings.load()
        assertEquals("000000001", AppSettings.lookupConfig(ConfigKey.COMMERCE_NUMBER))
        assertFalse(AppSettings.isUpdateNeeded())
        assertEquals("", AppSettings.getString("UPDATE_HOST_PORT"))
        assertEquals("978", AppSettings.lookupConfig(ConfigKey.COMMERCE_CURRENCY))
    }
}
