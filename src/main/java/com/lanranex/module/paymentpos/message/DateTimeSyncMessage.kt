/*
 * Encodes batch number, sequence and a timestamp formatted with the pattern yyyyMMddHHmmss. When
 * no timestamp is set, encode fills it from DeviceInfo.now() and keeps it.
 */
package com.lanranex.module.paymentpos.message

import com.lanranex.module.paymentpos.library.format.DateFormatter
import com.lanranex.module.paymentpos.library.device.DeviceInfo
import kotlinx.datetime.LocalDateTime

/**
 * DateTimeSyncMessage - Reports terminal data and sync date/time.
 */
class DateTimeSyncMessage :
    OutgoingMessage(CODE, REQUIRES_RESPONSE) {
    var batchNumber: Int = 0
    var sequence: Int = 0
    /**
     * Left null until set by the caller or by the first encode. After that, repeated encodes reuse
     * the same moment.
     */
    var timestamp: LocalDateTime? = null

    override fun encode(): ByteArray =
        buildString {
            // Batch 7 and sequence 12 are written as 0007 and 0012. Longer numbers are not
            // truncated.
            append(batchNumber.toString().padStart(4, '0'))
            append(sequence.toString().padStart(4, '0'))
            // The assignment stores the fallback in the property, which lets the non-null
            // assertion on the next line hold.
            timestamp = timestamp ?: DeviceInfo.now()
            append(DateFormatter.format(timestamp!!, "yyyyMMddHHmmss"))
        }.encodeToByteArray()

    companion object {
        const val CODE = "2000"
        const val REQUIRES_RESPONSE = true
    }
}
