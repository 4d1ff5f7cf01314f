/*
 * Builds the frame that sets the terminal clock: code "02", then each date field zero-padded, so
 * month 3 becomes "03". A null dateTime sends only the code.
 */
package com.lanranex.module.paymentpos.library.connection.session.message.block

import com.lanranex.module.paymentpos.device.session.Frame
import kotlinx.datetime.LocalDateTime

/**
 * Sets the terminal clock; the date goes as yyyyMMddHHmmss.
 */
class DateBlock : Block() {
    var dateTime: LocalDateTime? = null

    override fun toFrame(): Frame =
        frame(CODE, (dateTime?.let {
            "%04d%02d%02d%02d%02d%02d".format(it.year, it.monthNumber, it.dayOfMonth, it.hour, it.minute, it.second)
        } ?: "").encodeToByteArray())

    companion object {
        const val CODE = "02"
    }
}
