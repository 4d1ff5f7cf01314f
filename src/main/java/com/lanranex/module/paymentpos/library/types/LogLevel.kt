package com.lanranex.module.paymentpos.library.types

/**
 * Internal log levels; a higher [level] is more severe. Verbose is the lowest, so setting it as
 * the minimum logs everything.
 */
enum class LogLevel(val level: Int) {
    Verbose(0),
    Debug(1),
    Info(2),
    Error(3)
}

typealias InternalLogLevel = LogLevel
