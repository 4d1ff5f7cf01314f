/*
 * Converts log levels between LogLevel and InternalLogLevel by name lookup; an unmatched name
 * makes valueOf throw IllegalArgumentException.
 */
package com.lanranex.module.paymentpos.converter

import com.lanranex.module.paymentpos.LogLevel
import com.lanranex.module.paymentpos.library.types.InternalLogLevel

object LogLevelMapper {
    fun toPublic(internalLogLevel: InternalLogLevel): LogLevel = LogLevel.valueOf(internalLogLevel.name)
    fun toInternal(publicLogLevel: LogLevel): InternalLogLevel = InternalLogLevel.valueOf(publicLogLevel.name)
}
