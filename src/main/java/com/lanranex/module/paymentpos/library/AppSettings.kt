package com.lanranex.module.paymentpos.library

import com.lanranex.module.paymentpos.Environment
import com.lanranex.module.paymentpos.host.update.FileResult
import com.lanranex.module.paymentpos.library.types.ConfigKey
import java.io.File
import java.util.Base64
import java.util.Properties

/**
 * The library settings: string values keyed by name (ConfigKey.name for the known keys), kept in
 * paymentpos.properties in the folder named by the system property paymentpos.config.dir
 * (default ~/.paymentpos). Values not in that file come from the shipped
 * paymentpos-defaults.properties.
 */
internal object AppSettings {

    private val values = Properties()
    private var initialized = false

    private val file: File
        get() = File(
            System.getProperty("paymentpos.config.dir", File(System.getProperty("user.home"), ".paymentpos").path),
            "paymentpos.properties"
        )

    private fun loadDefaults() {
        values.clear()
        AppSettings::class.java.getResourceAsStream("/paymentpos-defaults.properties")?.reader(Charsets.UTF_8)
            ?.use { values.load(it) }
    }

    fun load() {
        loadDefaults()
        if (file.exists()) file.reader(Charsets.UTF_8).use { values.load(it) }
        initialized = true
    }

    fun isInitialized(): Boolean = initialized

    /** An empty stored value counts as unset. */
    fun lookupConfig(key: ConfigKey, default: String = ""): String = getString(key.name).ifEmpty { default }

    fun getString(key: String): String = values.getProperty(key, "")

    fun setConfig(key: ConfigKey, value: String) {
        values.setProperty(key.name, value)
    }

    fun save() {
        file.parentFile.mkdirs()
        file.writer(Charsets.UTF_8).use { values.store(it, null) }
    }

    /** Stores and saves any value under its key, for example UPDATE_HOST_IP_1 or WEB_API_URL. */
    fun setParameter(name: String, value: String) {
        values.setProperty(name, value)
        save()
    }

    /** Keeps each downloaded parameter file, base64-encoded, under PARAMETERS_FILE_<name>. */
    fun saveParameters(source: FileResult) {
        for (chunk in source.files) {
            values.setProperty("PARAMETERS_FILE_${chunk.name}", Base64.getEncoder().encodeToString(chunk.data))
        }
        save()
    }

    /** The secure-update flag, stored as "1" under UPDATE_SECURE. */
    fun isSecureUpdate(): Boolean = getString("UPDATE_SECURE") == "1"

    fun isUpdateNeeded(): Boolean = lookupConfig(ConfigKey.COMMERCE_NUMBER).isEmpty()

    fun environment(): Environment = Environment.valueOf(lookupConfig(ConfigKey.ENVIRONMENT, Environment.PRODUCTION.name))

    /** Throws IllegalArgumentException for a name that is not an [Environment]. */
    fun setEnvironment(name: String): Boolean {
        setConfig(ConfigKey.ENVIRONMENT, Environment.valueOf(name).name)
        save()
        return true
    }

    fun resetToDefaults() {
        loadDefaults()
        save()
    }
}
