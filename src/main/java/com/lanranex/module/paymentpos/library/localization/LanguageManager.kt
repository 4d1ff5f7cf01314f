package com.lanranex.module.paymentpos.library.localization

import com.lanranex.module.paymentpos.library.AppSettings
import com.lanranex.module.paymentpos.library.types.ConfigKey

/**
 * Texts in Spanish ("es", the default) or English ("en"). The language is kept in the settings
 * under ConfigKey.LANGUAGE; an unknown code keeps the current language.
 */
object LanguageManager {
    private val languages = listOf("es", "en")

    fun setLanguage(code: String) {
        val language = code.lowercase()
        if (language in languages) {
            AppSettings.setConfig(ConfigKey.LANGUAGE, language)
        }
    }

    fun getText(key: TicketMessageKey): String =
        if (AppSettings.lookupConfig(ConfigKey.LANGUAGE, "es") == "en") key.en else key.es
}
