package com.lanranex.module.paymentpos.library.platform

/**
 * Verbose logging is switched on with the system property paymentpos.verbose=true.
 */
object DebugSettings {
    fun isVerbose(): Boolean = System.getProperty("paymentpos.verbose", "false").toBoolean()
}
