/*
 * Mutable holder whose fields start as NONE, false or empty strings until a caller assigns them.
 */
package com.lanranex.module.paymentpos.device

import com.lanranex.module.paymentpos.library.types.InternalReadingType

class TerminalConfig {

    var readingType: InternalReadingType = InternalReadingType.NONE

    var isExpiredCard: Boolean = false

    var cardBin: String = ""

    var track1: String = ""

    var serviceCode: String = ""

    var track2: String = ""
}
