/*
 * Exposes the payment terminal API as static calls by forwarding each operation to one
 * PaymentPOSManager held in the companion object, which implements PaymentLibrary. Each short
 * overload fills in null for extraParameters and calls its full form, so both forms reach the same
 * manager method. saleReversal and refundReversal go through the companion's own reversal, while
 * creditNoteReversal calls the manager's reversal directly. The two transaction-list getters share
 * one manager method and differ only in a boolean flag. Because there is a single manager
 * instance, any state it keeps is shared by every caller of these methods.
 */
package com.lanranex.module.paymentpos

import com.lanranex.module.paymentpos.library.PaymentLibrary
import com.lanranex.module.paymentpos.library.PaymentPOSManager
import java.util.HashMap
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

class PaymentPOS {
    companion object : PaymentLibrary {
        /**
         * Created once, when the companion is first initialized, and used by every method below;
         * replacing or recreating it would split state between calls.
         */
        private val paymentPOSManager = PaymentPOSManager()
        @JvmStatic
        override fun setEnvironment(environment: Environment): Boolean {
            return paymentPOSManager.setEnvironment(environment)
        }

        /**
         * String form of the same setting; the manager decides how the text is matched and reports
         * the outcome in the returned Boolean.
         */
        @JvmStatic
        override fun setEnvironment(environment: String): Boolean {
            return paymentPOSManager.setEnvironment(environment)
        }

        @JvmStatic
        override fun initialize(device: Device, eventListener: Events.Initialization, extraParameters: HashMap<String, String>?): Boolean {
            return paymentPOSManager.initialize(device, eventListener, extraParameters)
        }

        /**
         * Passes null for extraParameters, so this call behaves exactly like initialize(device,
         * eventListener, null).
         */
        @JvmStatic
        override fun initialize(device: Device, eventListener: Events.Initialization): Boolean {
            return initialize(device, eventListener, null)
        }

        @JvmStatic
        override fun terminate(): Boolean {
            return paymentPOSManager.terminate()
        }

        @JvmStatic
        override fun sale(amount: Long, eventListener: Events.Transaction, extraParameters: HashMap<String, String>?): Boolean {
            return paymentPOSManager.sale(amount, eventListener, extraParameters)
        }

        /**
         * amount is a Long passed through unchanged, with no range or sign check at this layer.
         */
        @JvmStatic
        override fun sale(amount: Long, eventListener: Events.Transaction): Boolean {
            return sale(amount, eventListener, null)
        }

        /**
         * Delegates to this companion's reversal rather than the manager. refundReversal does the
         * same, so both share one code path with identical arguments.
         */
        @JvmStatic
        override fun saleReversal(amount: Long, operationNumber: String, authorizationCode: String, transactionDate: LocalDate, eventListener: Events.Transaction): Boolean {
            return reversal(amount, operationNumber, authorizationCode, transactionDate, eventListener)
        }

        @JvmStatic
        override fun refund(amount: Long, operationNumber: String, authorizationCode: String, transactionDate: LocalDate, eventListener: Events.Transaction, extraParameters: HashMap<String, String>?): Boolean {
            return paymentPOSManager.refund(amount, operationNumber, authorizationCode, transactionDate, eventListener, extraParameters)
        }

        /**
         * Convenience form that passes null for extraParameters. The reference-based operations,
         * such as the reversals and the preauthorization follow-ups, take no extraParameters at
         * all.
         */
        @JvmStatic
        override fun refund(amount: Long, operationNumber: String, authorizationCode: String, transactionDate: LocalDate, eventListener: Events.Transaction): Boolean {
            return refund(amount, operationNumber, authorizationCode, transactionDate, eventListener, null)
        }

        @JvmStatic
        override fun refundReversal(amount: Long, operationNumber: String, authorizationCode: String, transactionDate: LocalDate, eventListener: Events.Transaction): Boolean {
            return reversal(amount, operationNumber, authorizationCode, transactionDate, eventListener)
        }

        @JvmStatic
        override fun creditNote(amount: Long, eventListener: Events.Transaction, extraParameters: HashMap<String, String>?): Boolean {
            return paymentPOSManager.creditNote(amount, eventListener, extraParameters)
        }

        @JvmStatic
        override fun creditNote(amount: Long, eventListener: Events.Transaction): Boolean {
            return creditNote(amount, eventListener, null)
        }

        /**
         * Calls the manager's reversal directly, skipping the companion's reversal. The result is
         * the same today, but any logic added to the companion's reversal would not apply here.
         */
        @JvmStatic
        override fun creditNoteReversal(amount: Long, operationNumber: String, authorizationCode: String, transactionDate: LocalDate, eventListener: Events.Transaction): Boolean {
            return paymentPOSManager.reversal(amount, operationNumber, authorizationCode, transactionDate, eventListener)
        }

        @JvmStatic
        override fun preauthorization(amount: Long, eventListener: Events.Transaction, extraParameters: HashMap<String, String>?): Boolean {
            return paymentPOSManager.preauthorization(amount, eventListener, extraParameters)
        }

        @JvmStatic
        override fun preauthorization(amount: Long, eventListener: Events.Transaction): Boolean {
            return preauthorization(amount, eventListener, null)
        }

        @JvmStatic
        override fun confirmPreauthorization(amount: Long, operationNumber: String, authorizationCode: String, transactionDate: LocalDate, eventListener: Events.Transaction): Boolean {
            return paymentPOSManager.confirmPreauthorization(amount, operationNumber, authorizationCode, transactionDate, eventListener)
        }

        @JvmStatic
        override fun cancelPreauthorization(amount: Long, operationNumber: String, authorizationCode: String, transactionDate: LocalDate, eventListener: Events.Transaction): Boolean {
            return paymentPOSManager.cancelPreauthorization(amount, operationNumber, authorizationCode, transactionDate, eventListener)
        }

        /**
         * Takes newAmount in the position where the other reference-based calls take amount. The
         * earlier transaction is referred to by the same operationNumber, authorizationCode and
         * transactionDate trio.
         */
        @JvmStatic
        override fun substitutePreauthorization(newAmount: Long, operationNumber: String, authorizationCode: String, transactionDate: LocalDate, eventListener: Events.Transaction): Boolean {
            return paymentPOSManager.substitutePreauthorization(newAmount, operationNumber, authorizationCode, transactionDate, eventListener)
        }

        /**
         * Shared target of saleReversal and refundReversal. It takes the same arguments as those
         * methods and calls the manager's reversal.
         */
        @JvmStatic
        override fun reversal(amount: Long, operationNumber: String, authorizationCode: String, transactionDate: LocalDate, eventListener: Events.Transaction): Boolean {
            return paymentPOSManager.reversal(amount, operationNumber, authorizationCode, transactionDate, eventListener)
        }

        @JvmStatic
        override fun cardRead(eventListener: Events.CardRead): Boolean {
            return paymentPOSManager.cardRead(eventListener)
        }

        /**
         * Returns Unit and forwards the nullable bitmap unchanged, so the manager alone decides
         * what a null signature means.
         */
        @JvmStatic
        override fun returnTransactionRequestedSignature(signatureBitmap: ByteArray?) {
            paymentPOSManager.returnTransactionRequestedSignature(signatureBitmap)
        }

        @JvmStatic
        override fun addLogEventHandler(listener: Events.Log) {
            paymentPOSManager.addLogEventHandler(listener)
        }

        /**
         * Takes no argument, so it cannot single out one of several listeners added through
         * addLogEventHandler.
         */
        @JvmStatic
        override fun removeLogEventHandler() {
            paymentPOSManager.removeLogEventHandler()
        }

        @JvmStatic
        override fun setLanguage(languageCode: String) {
            paymentPOSManager.setLanguage(languageCode)
        }

        @JvmStatic
        override fun resetConfiguration() {
            paymentPOSManager.resetConfiguration()
        }

        @JvmStatic
        override fun setExtraConfiguration(parameter: String, value: String) {
            paymentPOSManager.setExtraConfiguration(parameter, value)
        }

        /**
         * Maps getLibraryVersion to the manager's libraryVersion(). The get prefix gives Java a
         * conventional getter and lets Kotlin callers read it as a property.
         */
        @JvmStatic
        override fun getLibraryVersion(): String {
            return paymentPOSManager.libraryVersion()
        }

        @JvmStatic
        override fun getLibraryStatus(): LibraryStatus {
            return paymentPOSManager.libraryStatus()
        }

        @JvmStatic
        override fun getInformation(): Information {
            return paymentPOSManager.information()
        }

        @JvmStatic
        override fun generateTransactionTicketsText(transactionResult: TransactionResult): List<String>? {
            return paymentPOSManager.generateTransactionTicketsText(transactionResult)
        }

        @JvmStatic
        @Throws(InterruptedException::class)
        override fun getCommerceTransactionsList(maxDate: LocalDateTime?): TransactionList? {
            return paymentPOSManager.transactionsList(maxDate, false)
        }

        /**
         * Same manager call as the commerce list, but with the flag set to true for the device
         * list.
         */
        @JvmStatic
        @Throws(InterruptedException::class)
        override fun getDeviceTransactionsList(maxDate: LocalDateTime?): TransactionList? {
            return paymentPOSManager.transactionsList(maxDate, true)
        }
    }
}
