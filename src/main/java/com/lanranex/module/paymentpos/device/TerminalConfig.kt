package com.lanranex.module.paymentpos.device

import com.lanranex.module.paymentpos.library.types.InternalReadingType

class TerminalConfig {

    var verificationMode: InternalReadingType = InternalReadingType.NONE

    /**
     * Starts false, and nothing in this class sets it, so the caller has to set it.
     */
    var isEnabled: Boolean = false

    var merchantId: String = ""

    var merchantName: String = ""

    var terminalId: String = ""

    var serialNumber: String = ""
}
