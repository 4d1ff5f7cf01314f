// A short example of the caller's part: a point-of-sale program that points the library at the
// stand-ins of stubs/, initializes the terminal, makes one sale, prints its tickets and the
// device's transactions, then terminates. Arguments: `[amount] [serial port]`.
package example

import com.lanranex.module.paymentpos.DeviceSerial
import com.lanranex.module.paymentpos.DeviceTcpip
import com.lanranex.module.paymentpos.Error
import com.lanranex.module.paymentpos.Events
import com.lanranex.module.paymentpos.LibraryStatus
import com.lanranex.module.paymentpos.LogLevel
import com.lanranex.module.paymentpos.PaymentPOS
import com.lanranex.module.paymentpos.TransactionRequestSignatureInformation
import com.lanranex.module.paymentpos.TransactionResult
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // The first argument, if any, is parsed as a Long, so "999" gives 999 and no argument gives
    // 1250; a non-numeric argument makes toLong throw NumberFormatException before anything else
    // runs.
    val amount = args.getOrNull(0)?.toLong() ?: 1250L
    System.setProperty("paymentpos.config.dir", "target/example-config")

    // Registered before the configuration and initialize calls so that messages logged during them
    // also reach the console, each prefixed with its level.
    PaymentPOS.addLogEventHandler(object : Events.Log {
        override fun onNewMessageLogged(level: LogLevel, message: String) = println("  [$level] $message")
    })
    // All hosts point at the local machine: update host on port 9300, authorization host on 9200,
    // web API on 9400; AUTH_HOST_IP_1 and AUTH_HOST_PORT are the key names DelcoProtocol.setup
    // reads for its first endpoint.
    PaymentPOS.setExtraConfiguration("UPDATE_HOST_IP_1", "127.0.0.1")
    PaymentPOS.setExtraConfiguration("UPDATE_HOST_PORT", "9300")
    PaymentPOS.setExtraConfiguration("AUTH_HOST_IP_1", "127.0.0.1")
    PaymentPOS.setExtraConfiguration("AUTH_HOST_PORT", "9200")
    PaymentPOS.setExtraConfiguration("WEB_API_URL", "http://127.0.0.1:9400/")

    val device = args.getOrNull(1)?.let { DeviceSerial("terminal", it) } ?: DeviceTcpip("terminal", "127.0.0.1", 9100)
    // Bridges the callbacks to this thread: completed with null on success or with the Error, so a
    // non-null value means failure.
    val initialized = CompletableFuture<Error?>()
    PaymentPOS.initialize(device, object : Events.Initialization {
        override fun onInitializationComplete() { initialized.complete(null) }
        override fun onInitializationError(error: Error) { initialized.complete(error) }
    })
    // Blocks at most 60 seconds; if neither callback fires in time, get throws TimeoutException
    // and main ends with it rather than through the exit code 1 path.
    initialized.get(60, TimeUnit.SECONDS)?.let { println("Initialization failed: ${it.code} ${it.message}"); exitProcess(1) }
    println("Initialized: terminal ${PaymentPOS.getInformation().deviceSerialNumber}")
    // Holds the sale back until the status reads READY.
    awaitReady()

    // Typed Any because it receives either a TransactionResult or an Error.
    val done = CompletableFuture<Any>()
    PaymentPOS.sale(amount, object : Events.Transaction {
        override fun onTransactionRequestSignature(transactionRequestSignatureInformation: TransactionRequestSignatureInformation) {
            println("Signature requested; sending a made-up bitmap")
            // The reply is handed back from inside the callback, while the sale is still pending.
            PaymentPOS.returnTransactionRequestedSignature(byteArrayOf(0x42, 0x4D, 0x1E, 0, 0, 0))
        }
        override fun onTransactionComplete(result: TransactionResult) { done.complete(result) }
        override fun onTransactionError(error: Error) { done.complete(error) }
        override fun onTransactionDisplayMessage(message: String) = println("Terminal: $message")
        override fun onTransactionDisplayDCCMessage(message: String) = println("Terminal (DCC): $message")
    })
    // Waits at most 120 seconds, with the same TimeoutException outcome as the initialization
    // wait.
    val result = done.get(120, TimeUnit.SECONDS)
    if (result is Error) { println("Sale failed: ${result.code} ${result.message}"); exitProcess(1) }
    // Only onTransactionComplete and onTransactionError complete done, so once the Error case has
    // exited the value is a TransactionResult.
    result as TransactionResult
    println("Sale ${result.result}: amount ${result.amount}, operation ${result.operationNumber}, " +
        "authorization ${result.authorizationCode}, card ${result.cardPAN}, validation ${result.validationMethod}")
    // Waits for READY again before the ticket and list calls.
    awaitReady()

    // A null return prints nothing; otherwise each ticket text is printed after a blank line.
    PaymentPOS.generateTransactionTicketsText(result)?.forEach { println("\n$it") }
    // A null list or null transactions prints the fallback text and skips the per-transaction
    // lines.
    val list = PaymentPOS.getDeviceTransactionsList(null)
    println("\nDevice transactions: ${list?.transactions?.size ?: "none (web API unavailable)"}")
    list?.transactions?.forEach { println("  ${it.operationNumber} ${it.type} ${it.result} ${it.amount} ${it.cardPAN}") }

    PaymentPOS.terminate()
    exitProcess(0)
}

// The library turns READY in its own listener, which may run just after the caller's.
private fun awaitReady() {
    // Polls up to 50 times 100 ms apart, about 5 seconds, and returns silently either way, so a
    // library that never turns READY is not reported here.
    repeat(50) { if (PaymentPOS.getLibraryStatus() == LibraryStatus.READY) return; Thread.sleep(100) }
}
