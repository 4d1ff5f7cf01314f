// The rules, branches and error paths the public jobs rest on.
package com.lanranex.module.paymentpos

import com.lanranex.module.paymentpos.PaymentPOSTestSupport.InitListener
import com.lanranex.module.paymentpos.PaymentPOSTestSupport.ReadListener
import com.lanranex.module.paymentpos.PaymentPOSTestSupport.TxListener
import com.lanranex.module.paymentpos.PaymentPOSTestSupport.accepted
import com.lanranex.module.paymentpos.PaymentPOSTestSupport.initialize
import com.lanranex.module.paymentpos.PaymentPOSTestSupport.store
import com.lanranex.module.paymentpos.PaymentPOSTestSupport.terminal
import com.lanranex.module.paymentpos.PaymentPOSTestSupport.terminate
import com.lanranex.module.paymentpos.PaymentPOSTestSupport.today
import com.lanranex.module.paymentpos.channel.protocol.DelcoProtocol
import com.lanranex.module.paymentpos.device.TcpIpConnection
import com.lanranex.module.paymentpos.device.session2.DeviceSession
import com.lanranex.module.paymentpos.emv.config.PupTransactionBuilder
import com.lanranex.module.paymentpos.library.EventDispatcher
import com.lanranex.module.paymentpos.library.types.DeviceError
import com.lanranex.module.paymentpos.library.types.TransactionField
import com.lanranex.module.paymentpos.messages.AuthorizationResponse
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import stubs.TestCard

/**
 * Checks the refusals and failure paths. Calls made in the wrong state or with bad arguments must
 * return false or null and send nothing. Failures at the terminal or at the host must end in error
 * codes or DENIED results.
 */
class PaymentPOSRulesTest {
    @BeforeEach
    fun setUp() = PaymentPOSTestSupport.pointAtStandIns()

    /**
     * The same wrapper as in PaymentPOSJobsTest, always on the default TCP device.
     */
    private fun session(body: () -> Unit) {
        initialize()
        try { body() } finally { terminate() }
    }

    /**
     * Each test gets a fresh listener, because JUnit 5 creates a new instance for every test
     * method.
     */
    private val listener = TxListener()

    @Test
    fun `operations before initialize are refused and an unknown device is not taken`() {
        // Before initialize, every operation returns false at once.
        assertFalse(PaymentPOS.sale(1250, listener))
        assertFalse(PaymentPOS.refund(1250, "0001", "ABC123", today(), listener))
        assertFalse(PaymentPOS.cardRead(ReadListener()))
        assertNull(PaymentPOS.getDeviceTransactionsList(null))
        // terminate while UNINITIALIZED still returns true.
        assertTrue(PaymentPOS.terminate())
        // A Device subclass that the library does not know is refused, and the status stays
        // UNINITIALIZED.
        assertFalse(PaymentPOS.initialize(object : Device("odd") {}, InitListener()))
        assertEquals(LibraryStatus.UNINITIALIZED, PaymentPOS.getLibraryStatus())
        // None of the refused calls reached the listener.
        assertFalse(listener.done.isDone)
    }

    @Test
    fun `amount, operation number and authorization code are checked before anything is sent`() = session {
        val sent = terminal.received.size
        val stored = store.all().size
        // Zero and negative amounts are refused.
        assertFalse(PaymentPOS.sale(0, listener))
        assertFalse(PaymentPOS.preauthorization(-1, listener))
        assertFalse(PaymentPOS.creditNote(0, listener))
        // The operation number must be exactly four digits: three digits, five digits, or a letter
        // among them are refused.
        for (number in listOf("123", "12345", "12a4")) assertFalse(PaymentPOS.reversal(100, number, "ABC123", today(), listener), number)
        // Authorization codes of one or seven characters, or with a hyphen, are refused; the
        // six-character ABC123 passes elsewhere.
        for (code in listOf("A", "ABCDEFG", "AB-12")) assertFalse(PaymentPOS.refund(100, "0001", code, today(), listener), code)
        assertFalse(PaymentPOS.confirmPreauthorization(0, "0001", "ABC123", today(), listener))
        assertEquals(LibraryStatus.READY, PaymentPOS.getLibraryStatus())
        // Neither the terminal nor the host saw anything from the refused calls.
        assertEquals(sent, terminal.received.size)
        assertEquals(stored, store.all().size)
    }

    @Test
    fun `while initialized or working, the calls that need another state are refused`() = session {
        assertFalse(PaymentPOS.initialize(PaymentPOSTestSupport.tcpDevice(), InitListener()))
        assertFalse(PaymentPOS.setEnvironment("TEST"))
        // The test then waits for a signature request that this listener leaves unanswered, so the
        // sale stays open and the library stays WORKING.
        terminal.card = TestCard(cvmResult = "5E0300")
        val unanswered = TxListener(answer = false)
        val sent = terminal.received.size
        assertTrue(PaymentPOS.sale(1250, unanswered))
        unanswered.signatureRequest.get(30, TimeUnit.SECONDS)
        assertEquals(LibraryStatus.WORKING, PaymentPOS.getLibraryStatus())
        // While WORKING, terminate, a card read, a second sale and the list request are all
        // refused.
        assertFalse(PaymentPOS.terminate())
        assertFalse(PaymentPOS.cardRead(ReadListener()))
        assertFalse(PaymentPOS.sale(100, listener))
        assertNull(PaymentPOS.getCommerceTransactionsList(null))
        // Answering with null finishes the sale without a signature bitmap.
        PaymentPOS.returnTransactionRequestedSignature(null)
        val result = unanswered.result()
        assertEquals(TransactionResultType.ACCEPTED, result.result)
        assertNull(result.signatureBitmap)
        // The terminal is told the operation closed without a signature.
        PaymentPOSTestSupport.awaitReceived(sent, "01110001")
    }

    // PaymentPOS refuses a second request itself while one runs (above), so DEVICE_BUSY is only
    // reachable one level down: two requests on one DeviceSession.
    @Test
    fun `a second request on a busy DeviceSession gets DEVICE_BUSY`() {
        val init = InitListener()
        val tx = TxListener(answer = false)
        val read = ReadListener()
        // Listeners are registered on EventDispatcher under the key TEST, because this test drives
        // DeviceSession without PaymentPOS.
        EventDispatcher.addInitializationListener("TEST", init)
        EventDispatcher.addTransactionListener("TEST", tx)
        EventDispatcher.addCardReadListener("TEST", read)
        // Connects straight to the test terminal's port.
        val session = DeviceSession(TcpIpConnection("busy", "127.0.0.1", terminal.boundPort))
        try {
            session.initialize(null)
            // A null from the initialization listener means the initialization succeeded.
            assertNull(init.done.get(30, TimeUnit.SECONDS))
            terminal.card = TestCard(cvmResult = "5E0300")
            session.startTransaction(hashMapOf(TransactionField.TRANSACTION_TYPE.name to "SALE", TransactionField.AMOUNT.name to "1250"))
            tx.signatureRequest.get(30, TimeUnit.SECONDS)
            // The card read comes while the sale still holds the session.
            session.readCard()
            val busy = read.done.get(15, TimeUnit.SECONDS) as Error
            assertEquals(DeviceError.DEVICE_BUSY.code, busy.code)
            session.write(byteArrayOf(1, 2, 3))
            assertEquals(TransactionResultType.ACCEPTED, (tx.done.get(30, TimeUnit.SECONDS) as TransactionResult).result)
            // The permit comes back once the result is dispatched; PaymentPOS's own listener may
            // still be about to run then.
            val deadline = System.currentTimeMillis() + 5000
            // Polls every 20 ms and gives up after 5000 ms without failing; the 200 ms sleep after
            // it waits a little longer.
            while (session.semaphore.availablePermits == 0 && System.currentTimeMillis() < deadline) Thread.sleep(20)
            Thread.sleep(200)
        } finally {
            EventDispatcher.removeInitializationListener("TEST")
            EventDispatcher.removeTransactionListener("TEST")
            EventDispatcher.removeCardReadListener("TEST")
            session.disconnect()
            // PaymentPOS's own listeners saw these events too: bring it back to UNINITIALIZED.
            PaymentPOS.terminate()
        }
        // Checked after the finally block, so the terminate there is what brought the status back.
        assertEquals(LibraryStatus.UNINITIALIZED, PaymentPOS.getLibraryStatus())
    }

    @Test
    fun `a card cancelled at the terminal ends the sale and the card read with OPERATION_CANCELLED`() = session {
        // Cancelled at the terminal: the sale and the card read after it both end with
        // DEVICE_OPERATION_CANCELLED.
        terminal.card = TestCard(cancel = true)
        val stored = store.all().size
        assertTrue(PaymentPOS.sale(1250, listener))
        assertEquals(DeviceError.DEVICE_OPERATION_CANCELLED.code, listener.error().code)
        val read = ReadListener()
        assertTrue(PaymentPOS.cardRead(read))
        assertEquals(DeviceError.DEVICE_OPERATION_CANCELLED.code, (read.done.get(30, TimeUnit.SECONDS) as Error).code)
        // Waits for READY before leaving, since terminate in session is refused while WORKING.
        PaymentPOSTestSupport.awaitStatus(LibraryStatus.READY)
        // No operation reached the host.
        assertEquals(stored, store.all().size)
    }

    @Test
    fun `card read - a keyed card past its expiry is flagged expired and read as MANUAL`() = session {
        // Expiry 1901 makes this keyed card an expired one.
        terminal.card = TestCard(kind = TestCard.Kind.MANUAL, expiry = "1901")
        val read = ReadListener()
        assertTrue(PaymentPOS.cardRead(read))
        val data = read.done.get(30, TimeUnit.SECONDS) as CardReadData
        assertTrue(data.isExpiredCard)
        assertEquals(ReadingType.MANUAL, data.readingType)
        PaymentPOSTestSupport.awaitStatus(LibraryStatus.READY)
    }

    @Test
    fun `a host denial gives a DENIED result, tells the terminal and gives one denied ticket`() = session {
        val stored = store.all().size
        assertTrue(PaymentPOS.sale(PaymentPOSTestSupport.LIMIT + 1, listener))
        val denied = listener.result()
        assertEquals(TransactionResultType.DENIED, denied.result)
        // A denied result has an empty authorization code and the host's reason in
        // deniedDescription.
        assertEquals("", denied.authorizationCode)
        assertEquals("Amount over limit", denied.deniedDescription)
        // The last message with code 0070 sent to the terminal must not have 0000 right after its
        // code.
        assertFalse(terminal.received.last { it.startsWith("0070") }.startsWith("00700000"))
        // A host denial stores nothing.
        assertEquals(stored, store.all().size)
        val tickets = PaymentPOS.generateTransactionTicketsText(denied)!!
        assertEquals(1, tickets.size)
        // The single ticket carries OPERACIÓN DENEGADA and the host's reason.
        assertTrue("OPERACIÓN DENEGADA" in tickets[0] && "Amount over limit" in tickets[0], tickets[0])
    }

    @Test
    fun `a card that refuses the host's approval gives DENIED and the operation is reversed`() = session {
        terminal.card = TestCard(declineAfterOnline = true)
        val stored = store.all().size
        assertTrue(PaymentPOS.sale(1250, listener))
        assertEquals(TransactionResultType.DENIED, listener.result().result)
        val added = store.all().drop(stored)
        // The sale is stored first, then the library's reversal of it, in that order.
        assertEquals(listOf("SALE", "REVERSAL"), added.map { it.type })
    }

    // PaymentPOS itself gives no customer reference; the reversal still names the original's.
    @Test
    fun `the library's reversal carries the original operation's customer reference`() = session {
        val sale = accepted { PaymentPOS.sale(1250, it) }
        // A DelcoProtocol filled in by hand with a customer reference and the sale's operation
        // number as its STAN.
        val original = DelcoProtocol().apply {
            transaction.header.customerReference = "REF-0001"
            response.card.stan = sale.operationNumber
        }
        // Terminal information built from fixed-width fields; their content is not checked here.
        val terminalInfo = AuthorizationResponse(("STANDIN0001" + "00001250" + "978" + "724" + "000" + "00" + "00" + "0020" + "20250101" + "0000" + "16" + "00" + "0").encodeToByteArray())
        // serialNumber is set by hand, because no initialize runs on this connection.
        val device = TcpIpConnection("reversal", "127.0.0.1", terminal.boundPort).apply { serialNumber = "STANDIN0001" }
        runBlocking { PupTransactionBuilder.buildReversal(original, device, terminalInfo) }
        // The last stored operation must be a reversal that carries REF-0001.
        assertEquals(listOf("REVERSAL", "REF-0001"), store.all().last().let { listOf(it.type, it.customerReference) })
    }

    @Test
    fun `reversal and confirmation of an unknown operation are denied`() = session {
        val sale = accepted { PaymentPOS.sale(1250, it) }
        val cases = listOf<(TxListener) -> Boolean>(
            { PaymentPOS.reversal(1250, "9999", "ABC123", today(), it) },
            { PaymentPOS.confirmPreauthorization(1250, "9998", "ABC123", today(), it) },
            // A known operation number with another operation's code is not that operation.
            { PaymentPOS.reversal(1250, sale.operationNumber, "ZZ9999", today(), it) },
        )
        for (case in cases) {
            // A fresh listener for each case, so the results do not mix.
            val l = TxListener()
            // Each call is accepted for sending, and the host then denies it.
            assertTrue(case(l))
            assertEquals(TransactionResultType.DENIED, l.result().result)
        }
    }

    @Test
    fun `a terminal that cannot be reached gives an initialization error and leaves UNINITIALIZED`() {
        // The port was bound and then released, so nothing listens on it.
        val closed = ServerSocket(0).use { it.localPort }
        val init = InitListener()
        // initialize returns true; the failure is reported later through the listener.
        assertTrue(PaymentPOS.initialize(DeviceTcpip("nowhere", "127.0.0.1", closed), init))
        val error = init.done.get(30, TimeUnit.SECONDS)
        assertEquals(DeviceError.DEVICE_UNABLE_TO_COMMUNICATE.code, error?.code)
        PaymentPOSTestSupport.awaitStatus(LibraryStatus.UNINITIALIZED)
        // A new initialize works afterwards, so the failed attempt left nothing held.
        initialize()
        terminate()
    }
}
