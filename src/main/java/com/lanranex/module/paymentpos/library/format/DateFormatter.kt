/*
 * Wraps kotlinx-datetime's Unicode-pattern formats so that callers pass a plain pattern string
 * each time. Every call builds a new format from that pattern.
 */
package com.lanranex.module.paymentpos.library.format

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.format
import kotlinx.datetime.format.FormatStringsInDatetimeFormats
import kotlinx.datetime.format.byUnicodePattern

/** Formats and parses with Unicode patterns such as "ddMMyy" or "yyyyMMddHHmmss". */
@OptIn(FormatStringsInDatetimeFormats::class)
object DateFormatter {

    fun format(date: LocalDate, pattern: String): String =
        date.format(LocalDate.Format { byUnicodePattern(pattern) })

    fun format(dateTime: LocalDateTime, pattern: String): String =
        dateTime.format(LocalDateTime.Format { byUnicodePattern(pattern) })

    /**
     * Text that does not match the pattern makes parse throw instead of returning a value.
     */
    fun parse(text: String, pattern: String): LocalDateTime =
        LocalDateTime.Format { byUnicodePattern(pattern) }.parse(text)
}
