/*
 * Severity levels sent with each message to Events.Log.onNewMessageLogged, from Verbose up to
 * Error.
 */
package com.lanranex.module.paymentpos

enum class LogLevel {
    Verbose,
    Debug,
    Info,
    Error
}
