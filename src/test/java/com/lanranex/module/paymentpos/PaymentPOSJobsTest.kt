// One test per public job, through PaymentPOS as a caller uses it, against the stand-ins.
package com.lanranex.module.paymentpos

import com.lanranex.module.paymentpos.PaymentPOSTestSupport.ReadListener
import com.lanranex.module.paymentpos.PaymentPOSTestSupport.TxListener
import com.lanranex.module.paymentpos.PaymentPOSTestSupport.accepted
import com.lanranex.module.paymentpos.PaymentPOSTestSupport.initialize
import com.lanranex.module.paymentpos.PaymentPOSTestSupport.store
import com.lanranex.module.paymentpos.PaymentPOSTestSupport.terminal
import com.lanranex.module.paymentpos.PaymentPOSTestSupport.terminate
import com.lanranex.module.paymentpos.PaymentPOSTestSupport.today
import com.lanranex.module.paymentpos.connection.SerialConnection
import com.lanranex.module.paymentpos.device.SerialPortConnection
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.time.format.DateTimeFormatter
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.toKotlinLocalDateTime
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import stubs.TerminalStandIn
import stubs.TestCard

/**
 * Each test drives PaymentPOS the way a caller does, through the PaymentPOSTestSupport helpers. It
 * then checks what reached the test terminal (terminal.received), the update host's handshake
 * count and the host's operation store (store). PaymentPOS holds a single global state. Tests such
 * as the version test expect UNINITIALIZED at the start, so every test that initializes ends with
 * terminate.
 */
class PaymentPOSJobsTest {
    @BeforeEach
    fun setUp() = PaymentPOSTestSupport.pointAtStandIns()

    /** Initializes, runs [body] and always terminates. */
    private fun session(device: Device = PaymentPOSTestSupport.tcpDevice(), body: () -> Unit) {
        // initialize runs before the try, so if it throws, body never runs and terminate is not
        // called.
        initialize(device)
        // The finally block terminates even when an assertion in body fails, so a failing test
        // does not leave the library READY for the next test.
        try { body() } finally { terminate() }
    }

    /**
     * Common checks for an accepted result: the operation number is exactly four digits, the
     * host's store has an operation under that number with the expected type name, and the stored
     * authorization code equals the one in the result.
     */
    private fun assertRecorded(result: TransactionResult, type: String) {
        assertEquals(TransactionResultType.ACCEPTED, result.result)
        assertTrue(result.operationNumber.matches(Regex("[0-9]{4}")), result.operationNumber)
        val recorded = store.find(result.operationNumber)
        assertNotNull(recorded, "host has no operation ${result.operationNumber}")
        // assertNotNull throws first when nothing was found, so the !! is reached only with a
        // record.
        assertEquals(type, recorded!!.type)
        assertEquals(recorded.authCode, result.authorizationCode)
    }

    @Test
    fun `setEnvironment takes a known name and refuses an unknown one`() {
        assertTrue(PaymentPOS.setEnvironment("TEST"))
        assertEquals(Environment.TEST, PaymentPOS.getInformation().environment)
        // An unknown name returns false and leaves the environment unchanged; the TEST read that
        // follows checks this.
        assertFalse(PaymentPOS.setEnvironment("NOWHERE"))
        assertEquals(Environment.TEST, PaymentPOS.getInformation().environment)
        // The overload that takes an Environment value also returns true; the test ends with
        // PRODUCTION set.
        assertTrue(PaymentPOS.setEnvironment(Environment.PRODUCTION))
    }

    @Test
    fun `initialize over TCP reaches READY with the terminal's serial`() {
        // Sizes are taken before the session, so only the messages and handshakes of this
        // initialize count in the checks below.
        val before = terminal.received.size
        val handshakes = PaymentPOSTestSupport.updateHost.handshakes.size
        session {
            assertEquals(LibraryStatus.READY, PaymentPOS.getLibraryStatus())
            assertEquals("STANDIN0001", PaymentPOS.getInformation().deviceSerialNumber)
            // Each message is cut to its first four characters, its code, so for example "2000…"
            // is compared as "2000".
            val sent = terminal.received.drop(before).map { it.take(4) }
            assertTrue("2000" in sent, "no date/time sync sent: $sent")
            // The update host was asked and its parameters went to the terminal.
            assertTrue(PaymentPOSTestSupport.updateHost.handshakes.size > handshakes)
            assertTrue("3000" in sent, "no parameters sent: $sent")
        }
    }

    @Test
    fun `initialize over a serial line`() {
        // A temporary directory holds the link paths and is deleted in the finally block.
        val dir = Files.createTempDirectory("pp-serial").toFile()
        val serialTerminal = TerminalStandIn(serial = "STANDINSER1")
        val link = File(dir, "pos").path
        // The library is later pointed at link, the first path given to startSerial.
        serialTerminal.startSerial(link, File(dir, "standin").path)
        try {
            // DeviceSerial named "serial" on link; the information must show the serial terminal's
            // own serial number and the SERIAL type.
            session(DeviceSerial("serial", link)) {
                val info = PaymentPOS.getInformation()
                assertEquals("STANDINSER1", info.deviceSerialNumber)
                assertEquals(DeviceType.SERIAL, info.deviceType)
            }
            // A write that the line no longer takes is not reported as sent.
            val gone = TerminalStandIn().apply { startSerial(File(dir, "pos2").path, File(dir, "standin2").path) }
            // Built from the connection classes directly, so PaymentPOS is not involved in this
            // part.
            val line = SerialConnection(SerialPortConnection("serial", File(dir, "pos2").path))
            assertTrue(runBlocking { line.connect() })
            // Stopping the terminal before the send is what makes the send fail.
            gone.stop()
            // also disconnects before the value reaches assertFalse, so the line is closed
            // whatever send returned.
            assertFalse(runBlocking { line.send(ByteArray(8)).also { line.disconnect() } })
        } finally {
            // Runs even when an assertion above fails, so the serial terminal and the directory
            // are released.
            serialTerminal.stop()
            dir.deleteRecursively()
        }
    }

    @Test
    fun `terminate closes the link and allows a new initialize`() {
        initialize()
        terminate()
        // After terminate the serial number is back to null, as it is before any initialize.
        assertNull(PaymentPOS.getInformation().deviceSerialNumber)
        // The terminal stand-in serves one link at a time: this works only if the first was closed.
        initialize()
        terminate()
    }

    @Test
    fun `sale is accepted with the host's operation number and code and the card's data`() = session {
        // accepted passes its listener to the call and returns the result; 1250 is in minor units,
        // so 12.50 in EUR.
        val result = accepted { PaymentPOS.sale(1250, it) }
        assertRecorded(result, "SALE")
        assertEquals(1250, result.amount)
        // Six upper-case hex characters, for example "0A1B2C".
        assertTrue(result.authorizationCode.matches(Regex("[0-9A-F]{6}")), result.authorizationCode)
        // The result carries the full PAN of the default TestCard, while the tickets show it
        // masked (see the ticket test).
        assertEquals(TestCard().pan, result.cardPAN)
        assertEquals(ReadingType.CHIP, result.readingType)
        assertEquals(TransactionValidationMethod.NO_PIN_NO_SIGNATURE, result.validationMethod)
    }

    @Test
    fun `refund of a sale`() = session {
        val sale = accepted { PaymentPOS.sale(1500, it) }
        // The refund names the sale by operation number, authorization code and today's date, and
        // takes back only part of it: 500 of 1500.
        val refund = accepted { PaymentPOS.refund(500, sale.operationNumber, sale.authorizationCode, today(), it) }
        assertRecorded(refund, "REFUND")
        assertEquals(TransactionType.REFUND, refund.type)
        assertEquals(500, refund.amount)
    }

    @Test
    fun `credit note`() = session {
        val note = accepted { PaymentPOS.creditNote(700, it) }
        // Recorded under the REFUND type like a refund, although no original operation is named.
        assertRecorded(note, "REFUND")
        assertEquals(700, note.amount)
        assertEquals(TestCard().pan, note.cardPAN)
    }

    @Test
    fun `preauthorization`() = session {
        val pre = accepted { PaymentPOS.preauthorization(3000, it) }
        assertRecorded(pre, "PREAUTHORIZATION")
        assertEquals(TransactionType.PREAUTHORIZATION, pre.type)
        assertEquals(3000, pre.amount)
    }

    @Test
    fun `confirm a preauthorization`() = session {
        val pre = accepted { PaymentPOS.preauthorization(3000, it) }
        // Confirmed for 2800, less than the 3000 that was preauthorized.
        val done = accepted { PaymentPOS.confirmPreauthorization(2800, pre.operationNumber, pre.authorizationCode, today(), it) }
        assertRecorded(done, "PREAUTHORIZATION_CONFIRMATION")
        assertEquals(TransactionType.PREAUTHORIZATION_CONFIRMATION, done.type)
    }

    @Test
    fun `cancel a preauthorization`() = session {
        val pre = accepted { PaymentPOS.preauthorization(3000, it) }
        val done = accepted { PaymentPOS.cancelPreauthorization(3000, pre.operationNumber, pre.authorizationCode, today(), it) }
        assertRecorded(done, "PREAUTHORIZATION_CANCELLATION")
        assertEquals(TransactionType.PREAUTHORIZATION_CANCELLATION, done.type)
    }

    @Test
    fun `substitute a preauthorization`() = session {
        val pre = accepted { PaymentPOS.preauthorization(3000, it) }
        // Substituted with 4000, more than the original 3000.
        val done = accepted { PaymentPOS.substitutePreauthorization(4000, pre.operationNumber, pre.authorizationCode, today(), it) }
        assertRecorded(done, "PREAUTHORIZATION_SUBSTITUTION")
        assertEquals(TransactionType.PREAUTHORIZATION_SUBSTITUTION, done.type)
    }

    @Test
    fun `reversal of a sale`() = session {
        val sale = accepted { PaymentPOS.sale(900, it) }
        val reversal = accepted { PaymentPOS.reversal(900, sale.operationNumber, sale.authorizationCode, today(), it) }
        assertRecorded(reversal, "REVERSAL")
        assertEquals(TransactionType.REVERSAL, reversal.type)
    }

    @Test
    fun `card read returns the card's tracks`() = session {
        // The magstripe card is set before the read, so the terminal reports these values.
        terminal.card = TestCard(kind = TestCard.Kind.MAGSTRIPE, pan = "5413330089020011", expiry = "3012", serviceCode = "101")
        val listener = ReadListener()
        assertTrue(PaymentPOS.cardRead(listener))
        // An error object in place of CardReadData fails the cast and throws with "card read
        // error".
        val data = listener.done.get(30, TimeUnit.SECONDS) as? CardReadData ?: throw AssertionError("card read error")
        assertEquals(ReadingType.MAGSTRIPE, data.readingType)
        // The BIN is the first six digits of the PAN: 5413330089020011 gives 541333.
        assertEquals("541333", data.cardBIN)
        assertEquals("101", data.serviceCode)
        // Track 2 is the PAN, "=", expiry 3012, service code 101, then the digits the terminal
        // appends.
        assertEquals("5413330089020011=30121010000000", data.track2)
        assertTrue(data.track1.startsWith("B5413330089020011^"), data.track1)
        // Expiry 3012 is read as not yet expired.
        assertFalse(data.isExpiredCard)
    }

    @Test
    fun `a requested signature is handed back in the result`() = session {
        terminal.card = TestCard(cvmResult = "5E0300")
        // Arbitrary bytes given as the signature; they must come back unchanged in the result.
        val bitmap = byteArrayOf(0x42, 0x4D, 0x1E, 0, 0, 0, 7)
        // TxListener(bitmap) answers the signature request with these bytes.
        val listener = TxListener(bitmap)
        // Counted before the sale, so awaitReceived looks only at the messages that follow.
        val sent = terminal.received.size
        assertTrue(PaymentPOS.sale(1250, listener))
        val result = listener.result()
        // The signature request carries the amount of the sale.
        assertEquals(1250, listener.signatureRequest.get(1, TimeUnit.SECONDS).amount)
        assertEquals(TransactionResultType.ACCEPTED, result.result)
        assertEquals(TransactionValidationMethod.REQUEST_SIGNATURE, result.validationMethod)
        assertArrayEquals(bitmap, result.signatureBitmap)
        // The terminal is told a signature was taken.
        PaymentPOSTestSupport.awaitReceived(sent, "01110002")
    }

    @Test
    fun `log events reach the handler until it is removed`() {
        // Synchronized, because the handler may be called on a thread other than the test's.
        val lines = java.util.Collections.synchronizedList(ArrayList<String>())
        // Completed on the first message that names TEST, so the test waits for that log instead
        // of sleeping.
        val seen = CompletableFuture<Unit>()
        PaymentPOS.addLogEventHandler(object : Events.Log {
            override fun onNewMessageLogged(level: LogLevel, message: String) {
                lines.add(message)
                if ("TEST" in message) seen.complete(Unit)
            }
        })
        PaymentPOS.setEnvironment("TEST")
        // Throws TimeoutException if no such message comes within 5 seconds.
        seen.get(5, TimeUnit.SECONDS)
        PaymentPOS.removeLogEventHandler()
        PaymentPOS.setEnvironment("PRODUCTION")
        // With the handler gone there is no event to wait for, so a fixed pause lets any late
        // message arrive before the check.
        Thread.sleep(500)
        assertFalse(lines.any { "PRODUCTION" in it }, lines.toString())
    }

    @Test
    fun `setLanguage switches the ticket text`() = session {
        val sale = accepted { PaymentPOS.sale(1250, it) }
        PaymentPOS.setLanguage("en")
        // first() is the first of the tickets generated for the sale.
        val english = PaymentPOS.generateTransactionTicketsText(sale)!!.first()
        assertTrue("SALE" in english && "DATE:" in english, english)
        PaymentPOS.setLanguage("es")
        val spanish = PaymentPOS.generateTransactionTicketsText(sale)!!.first()
        assertTrue("VENTA" in spanish && "FECHA:" in spanish, spanish)
    }

    @Test
    fun `extra configuration is applied and saved, reset restores the default`() {
        PaymentPOS.setExtraConfiguration("COMMERCE_NAME", "TIENDA DE PRUEBA")
        assertEquals("TIENDA DE PRUEBA", PaymentPOS.getInformation().commerceName)
        // The properties file in the directory named by the paymentpos.config.dir system property
        // must now hold the new value.
        val file = File(System.getProperty("paymentpos.config.dir"), "paymentpos.properties")
        assertTrue("TIENDA DE PRUEBA" in file.readText())
        PaymentPOS.resetConfiguration()
        // After the reset the commerce name is COMERCIO again, the same value the version test
        // reads before any change.
        assertEquals("COMERCIO", PaymentPOS.getInformation().commerceName)
    }

    @Test
    fun `version, status and information`() {
        assertEquals("2.8.2", PaymentPOS.getLibraryVersion())
        assertEquals(LibraryStatus.UNINITIALIZED, PaymentPOS.getLibraryStatus())
        // Set before initialize, so configuration can be changed while UNINITIALIZED.
        PaymentPOS.setExtraConfiguration("COMMERCE_NUMBER", "123456789")
        val before = PaymentPOS.getInformation()
        assertEquals(LibraryStatus.UNINITIALIZED, before.status)
        assertEquals("COMERCIO", before.commerceName)
        assertEquals("123456789", before.commerceNumber)
        // 978 and EUR match AmountFormatter.EUR.
        assertEquals(978, before.commerceCurrency!!.code)
        assertEquals("EUR", before.commerceCurrency!!.alpha)
        assertNull(before.deviceSerialNumber)
        session {
            val after = PaymentPOS.getInformation()
            assertEquals(LibraryStatus.READY, after.status)
            assertEquals(DeviceType.TCPIP, after.deviceType)
            // "terminal" is the device name that tcpDevice() uses.
            assertEquals("terminal", after.deviceName)
            assertEquals("STANDIN0001", after.deviceSerialNumber)
        }
    }

    @Test
    fun `tickets - two for an accepted operation, one for a denied one`() = session {
        val sale = accepted { PaymentPOS.sale(1250, it) }
        val tickets = PaymentPOS.generateTransactionTicketsText(sale)!!
        assertEquals(2, tickets.size)
        // The tickets print today's local date in the dd/MM/yyyy pattern.
        val date = java.time.LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
        for (ticket in tickets) {
            // "12.50 €" is the EUR formatting of 1250; the PAN appears as twelve asterisks
            // followed by its last four digits.
            for (part in listOf("12.50 €", "************0010", date, sale.authorizationCode)) assertTrue(part in ticket, "$part not in\n$ticket")
            // The full PAN must not appear in any ticket.
            assertFalse(TestCard().pan in ticket)
        }
        val listener = TxListener()
        // One minor unit over LIMIT, which the host denies.
        assertTrue(PaymentPOS.sale(PaymentPOSTestSupport.LIMIT + 1, listener))
        val denied = listener.result()
        assertEquals(TransactionResultType.DENIED, denied.result)
        // A denied operation gives one ticket instead of two.
        assertEquals(1, PaymentPOS.generateTransactionTicketsText(denied)!!.size)
    }

    @Test
    fun `commerce and device transaction lists come from the web API`() = session {
        // Two seconds back, so the sale made next falls after from.
        val from = java.time.LocalDateTime.now().minusSeconds(2)
        val sale = accepted { PaymentPOS.sale(1250, it) }
        val commerce = PaymentPOS.getCommerceTransactionsList(from.toKotlinLocalDateTime())!!.transactions!!
        assertTrue(commerce.any { it.operationNumber == sale.operationNumber && it.amount == 1250L }, "sale not listed")
        // From one hour after that, nothing is listed, so operations before the date are left out.
        val later = PaymentPOS.getCommerceTransactionsList(from.plusHours(1).toKotlinLocalDateTime())!!.transactions!!
        assertTrue(later.isEmpty(), "operations listed after the date")
        // A null date sends no date filter for the device list.
        val device = PaymentPOS.getDeviceTransactionsList(null)!!.transactions!!
        assertTrue(device.any { it.operationNumber == sale.operationNumber }, "sale not in the device list")
        // The port was bound and then released, so nothing listens on it when the request is made.
        val closed = ServerSocket(0).use { it.localPort }
        PaymentPOS.setExtraConfiguration("WEB_API_URL", "http://127.0.0.1:$closed/")
        // A failed web request gives null, not an exception.
        assertNull(PaymentPOS.getDeviceTransactionsList(null))
    }
}
