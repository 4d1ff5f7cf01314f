// Shared fixture of the PaymentPOS tests: a temporary settings folder (set before PaymentPOS is first
// touched), the stand-ins of stubs/ started once on ephemeral loopback ports, and listeners that
// complete futures.
package com.lanranex.module.paymentpos

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.toKotlinLocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import stubs.AuthorizationHostStandIn
import stubs.OperationStore
import stubs.TerminalStandIn
import stubs.TestCard
import stubs.UpdateHostStandIn
import stubs.WebApiStandIn

object PaymentPOSTestSupport {
    /** The authorization host's limit in cents: more is denied. */
    const val LIMIT = 10000L

    // The build (pom.xml) or another test class of this JVM may have set it already.
    private val tempDir: File? = if (System.getProperty("paymentpos.config.dir") != null) null
        else Files.createTempDirectory("paymentpos-test").toFile().also { System.setProperty("paymentpos.config.dir", it.path) }

    val store = OperationStore()
    val terminal = TerminalStandIn().apply { start() }
    val authorizationHost = AuthorizationHostStandIn(0, LIMIT, store).apply { start() }
    val updateHost = UpdateHostStandIn(0, filesDir = File("stubs/files")).apply { start() }
    val webApi = WebApiStandIn(0, store).apply { start() }

    init {
        Runtime.getRuntime().addShutdownHook(Thread {
            terminal.stop(); authorizationHost.stop(); updateHost.stop(); webApi.stop()
            tempDir?.deleteRecursively()
        })
    }

    fun webApiUrl() = "http://127.0.0.1:${webApi.boundPort}/"

    /**
     * Starts from the shipped settings (the settings folder may outlive a run), points them at the
     * stand-ins and gives the terminal the default card.
     */
    fun pointAtStandIns() {
        PaymentPOS.resetConfiguration()
        PaymentPOS.setExtraConfiguration("UPDATE_HOST_IP_1", "127.0.0.1")
        PaymentPOS.setExtraConfiguration("UPDATE_HOST_PORT", updateHost.boundPort.toString())
        PaymentPOS.setExtraConfiguration("AUTH_HOST_IP_1", "127.0.0.1")
        PaymentPOS.setExtraConfiguration("AUTH_HOST_PORT", authorizationHost.boundPort.toString())
        PaymentPOS.setExtraConfiguration("WEB_API_URL", webApiUrl())
        terminal.card = TestCard()
    }

    fun tcpDevice(): Device = DeviceTcpip("terminal", "127.0.0.1", terminal.boundPort)

    /** Initializes on [device] and waits for READY; fails on an initialization error. */
    fun initialize(device: Device = tcpDevice()) {
        val listener = InitListener()
        assertTrue(PaymentPOS.initialize(device, listener))
        // Well above the usual second, well below the terminal link's own 60 s give-up.
        listener.done.get(20, TimeUnit.SECONDS)?.let { fail<Unit>("initialization error ${it.code} ${it.message}") }
        awaitStatus(LibraryStatus.READY)
    }

    /** Waits for the end of the request in flight, then terminates. */
    fun terminate() {
        if (PaymentPOS.getLibraryStatus() == LibraryStatus.WORKING) awaitStatus(LibraryStatus.READY)
        assertTrue(PaymentPOS.terminate())
        assertEquals(LibraryStatus.UNINITIALIZED, PaymentPOS.getLibraryStatus())
    }

    // The library moves its own state in a listener that may run just after the caller's.
    fun awaitStatus(status: LibraryStatus, millis: Long = 5000) {
        val deadline = System.currentTimeMillis() + millis
        while (PaymentPOS.getLibraryStatus() != status) {
            if (System.currentTimeMillis() > deadline) fail<Unit>("status ${PaymentPOS.getLibraryStatus()}, expected $status")
            Thread.sleep(20)
        }
    }

    /** Waits for the terminal stand-in to have received [message] (code + body) after the first [from] messages. */
    fun awaitReceived(from: Int, message: String) {
        val deadline = System.currentTimeMillis() + 3000
        while (message !in terminal.received.drop(from)) {
            if (System.currentTimeMillis() > deadline) fail<Unit>("terminal did not receive $message: ${terminal.received.drop(from)}")
            Thread.sleep(20)
        }
    }

    fun today(): LocalDate = java.time.LocalDate.now().toKotlinLocalDate()

    class InitListener : Events.Initialization {
        /** null on success, else the error. */
        val done = CompletableFuture<Error?>()
        override fun onInitializationComplete() { done.complete(null) }
        override fun onInitializationError(error: Error) { done.complete(error) }
    }

    /** Completes [done] with the TransactionResult or the Error; answers a signature request with [signature]. */
    class TxListener(private val signature: ByteArray? = null, private val answer: Boolean = true) : Events.Transaction {
        val done = CompletableFuture<Any>()
        val signatureRequest = CompletableFuture<TransactionRequestSignatureInformation>()
        override fun onTransactionRequestSignature(transactionRequestSignatureInformation: TransactionRequestSignatureInformation) {
            signatureRequest.complete(transactionRequestSignatureInformation)
            if (answer) PaymentPOS.returnTransactionRequestedSignature(signature)
        }
        override fun onTransactionComplete(result: TransactionResult) { done.complete(result) }
        override fun onTransactionError(error: Error) { done.complete(error) }
        override fun onTransactionDisplayMessage(message: String) {}
        override fun onTransactionDisplayDCCMessage(message: String) {}

        fun result(): TransactionResult = when (val r = done.get(60, TimeUnit.SECONDS)) {
            is TransactionResult -> r.also { awaitStatus(LibraryStatus.READY) }
            is Error -> fail("transaction error ${r.code} ${r.message}")
            else -> fail("unexpected $r")
        }

        fun error(): Error = when (val r = done.get(60, TimeUnit.SECONDS)) {
            is Error -> r.also { awaitStatus(LibraryStatus.READY) }
            is TransactionResult -> fail("transaction completed ${r.result} instead of an error")
            else -> fail("unexpected $r")
        }
    }

    class ReadListener : Events.CardRead {
        val done = CompletableFuture<Any>()
        override fun onCardReadComplete(data: CardReadData) { done.complete(data) }
        override fun onCardReadError(error: Error) { done.complete(error) }
        override fun onCardReadDisplayMessage(message: String) {}
    }

    /** Runs [start] with a fresh listener and returns the accepted result. */
    fun accepted(start: (TxListener) -> Boolean): TransactionResult {
        val listener = TxListener()
        assertTrue(start(listener))
        return listener.result().also { assertEquals(TransactionResultType.ACCEPTED, it.result) }
    }
}
