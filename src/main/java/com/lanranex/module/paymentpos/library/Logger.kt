/*
 * Filters log messages against one shared minimum level, which starts at Info, and forwards those
 * that pass to EventDispatcher. setLevel logs its notice before changing the level, so the old
 * threshold decides whether that notice appears.
 */
package com.lanranex.module.paymentpos.library

import com.lanranex.module.paymentpos.library.types.LogLevel

object Logger {
    private var minLevel = LogLevel.Info

    fun log(level: LogLevel, value: String, filter: Boolean = true) {
        if (level.level>=minLevel.level && filter) EventDispatcher.notifyNewMessageLogged(level, value)
    }

    fun debug(value: Any) {
        log(LogLevel.Debug, value.toString())
    }

    fun log(level: LogLevel, value: Any) {
        log(level, value.toString())
    }

    fun setLevel(level: LogLevel) {
        log(LogLevel.Info, "Log level set to $level")
        minLevel = level
    }
}
