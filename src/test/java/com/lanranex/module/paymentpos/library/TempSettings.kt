package com.lanranex.module.paymentpos.library

import java.io.File
import java.nio.file.Files

/**
 * Points AppSettings at a fresh temporary folder for one test class, and back at the previous
 * folder (reloaded) afterwards, so the PaymentPOS tests of the same JVM keep their settings.
 */
internal class TempSettings {
    private val previous: String? = System.getProperty(PROPERTY)
    val dir: File = Files.createTempDirectory("paymentpos-tb").toFile()

    init {
        System.setProperty(PROPERTY, dir.path)
        AppSettings.load()
    }

    fun close() {
        if (previous == null) System.clearProperty(PROPERTY) else System.setProperty(PROPERTY, previous)
        AppSettings.load()
        dir.deleteRecursively()
    }

    private companion object {
        const val PROPERTY = "paymentpos.config.dir"
    }
}
