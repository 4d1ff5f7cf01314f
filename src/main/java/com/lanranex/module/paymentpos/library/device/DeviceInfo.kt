package com.lanranex.module.paymentpos.library.device

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

object DeviceInfo {

    /** The device's local date and time. */
    fun now(): LocalDateTime = Clock.getLocalTime()

    // Inside DeviceInfo, Clock is this object, so the kotlinx clock is written in full.
    object Clock {
        fun getLocalTime(): LocalDateTime =
            kotlinx.datetime.Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())

        fun getUtcTime(): LocalDateTime = kotlinx.datetime.Clock.System.now().toLocalDateTime(TimeZone.UTC)

        /** The id of the device's time zone, for example "Europe/Madrid". */
        fun getTimeZone(): String = TimeZone.currentSystemDefault().id
    }
}
