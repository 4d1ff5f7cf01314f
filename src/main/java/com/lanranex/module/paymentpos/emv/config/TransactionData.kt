package com.lanranex.module.paymentpos.emv.config

import com.lanranex.module.paymentpos.messages.KeyMessage
import com.lanranex.module.paymentpos.library.util.CodeMapper

class TransactionData {
    
    var stan = ""
    var terminalId = ""
    var icData = ""
    var authCode = ""
    var merchantId = ""
    var headerCode = ""
    var cardholderName = ""
    var batchNumber = ""
    var responseCode = ""
    var track2Data = ""
    var lastResponse: KeyMessage? = null
    var sequenceNumber = 0
    
    // Attempt and PIN retry state
    var completed = false
    var attempts = 0
    var pinTries = 0
    
    /**
     * A new attempt restores the full PIN retry count.
     */
    fun incrementAttempts() {
        attempts++
        pinTries = 0
    }
    
    fun recordPinFailure() {
        pinTries++
        completed = false
    }
    
    /**
     * Three failures end retries: pinTries 0 to 2 allow another try.
     */
    fun canRetryPin(): Boolean = pinTries < 3
    
    /**
     * Fixed-width layout after 4 skipped characters: record type 6, header 6, optional block 38,
     * merchant 32, batch 6, skip 4, terminal 8, response 4. Needs 70 characters, or 108 for type
     * "014"; shorter input throws.
     */
    fun parseMessage(data: String) {
        val hexLength = 4
        val recordType = CodeMapper.decode(data.substring(hexLength, hexLength + 6))
        val hexStan = hexLength + 6
        headerCode = CodeMapper.decode(data.substring(hexStan, hexStan + 6))
        val hexCode = hexStan+6
        // The 38-character IC/auth block is only present for record type "014"
        val hexIc = if (recordType == "014") {
            icData = data.substring(hexCode, hexCode + 32)
            authCode = data.substring(hexCode + 32, hexCode + 38)
            hexCode + 38
        } else hexCode
        merchantId = data.substring(hexIc, hexIc + 32)
        val hexAuth = hexIc+32
        batchNumber = data.substring(hexAuth, hexAuth + 6)
        val hexBatch = hexAuth+6
        // 4 characters are skipped here
        val hexAccount = hexBatch+4
        terminalId = data.substring(hexAccount, hexAccount + 8)
        val hexTerminal = hexAccount+8
        responseCode = CodeMapper.decode(data.substring(hexTerminal, hexTerminal + 4))
    }
}
