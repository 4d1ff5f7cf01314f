/*
 * Collects one transaction's fields by slicing a fixed-width record, and tracks attempt and
 * PIN-retry counters.
 */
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
     * Starting a new attempt resets the PIN failure count to zero.
     */
    fun incrementAttempts() {
        attempts++
        pinTries = 0
    }
    
    /**
     * A PIN failure also marks the transaction as not completed.
     */
    fun recordPinFailure() {
        pinTries++
        completed = false
    }
    
    /**
     * After the third recordPinFailure without an incrementAttempts in between, pinTries is 3 and
     * this returns false.
     */
    fun canRetryPin(): Boolean = pinTries < 3
    
    /**
     * For record type "014", the fields fall at header 10–16, IC 16–48, auth 48–54, merchant
     * 54–86, batch 86–92, terminal 96–104 and response 104–108, so the input needs at least 108
     * characters. Other types drop the 38-character IC/auth block and need 70 characters. Shorter
     * input makes substring throw StringIndexOutOfBoundsException.
     */
    fun parseMessage(data: String) {
        val recordTypeStart = 4
        val recordType = CodeMapper.decode(data.substring(recordTypeStart, recordTypeStart + 6))
        val headerStart = recordTypeStart + 6
        headerCode = CodeMapper.decode(data.substring(headerStart, headerStart + 6))
        val icStart = headerStart+6
        // The 38-character IC/auth block is only present for record type "014"
        val merchantStart = if (recordType == "014") {
            icData = data.substring(icStart, icStart + 32)
            authCode = data.substring(icStart + 32, icStart + 38)
            icStart + 38
        } else icStart
        merchantId = data.substring(merchantStart, merchantStart + 32)
        val batchStart = merchantStart+32
        batchNumber = data.substring(batchStart, batchStart + 6)
        val skippedStart = batchStart+6
        // 4 characters are skipped here
        val terminalStart = skippedStart+4
        terminalId = data.substring(terminalStart, terminalStart + 8)
        val responseStart = terminalStart+8
        responseCode = CodeMapper.decode(data.substring(responseStart, responseStart + 4))
    }
}
