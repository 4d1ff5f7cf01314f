package com.lanranex.module.paymentpos.library

import com.lanranex.module.paymentpos.library.types.LogLevel2

object Logger {
    private var minLevel = LogLevel2.Info

    fun log(level: LogLevel2, value: String, filter: Boolean = true) {
        // Passing filter as false drops the message whatever its level.
        if (level.level>=minLevel.level && filter) EventDispatcher.notifyNewMessageLogged(level, value)
    }

    fun debug(value: Any) {
        log(LogLevel2.Debug, value.toString())
    }

    fun log(level: LogLevel2, value: Any) {
        log(level, value.toString())
    }

    fun setLevel(level: LogLevel2) {
        // Logged before the change, so the previous minimum level decides whether this line is
        // shown.
        log(LogLevel2.Info, "Log level set to $level")
        minLevel = level
    }
}
