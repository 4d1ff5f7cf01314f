/*
 * Runs HostUpdateTask end to end against local sockets and checks the success flag and result it
 * publishes. update() writes the host address and port into AppSettings, builds a task for a fixed
 * device, runs connect() and reads task.result afterwards. The failure cases use a port with no
 * listener, or a raw ServerSocket that sends one fixed reply. The success cases use
 * UpdateHostStandIn, which records each handshake it receives. All tests share one TempSettings
 * folder, so each update() call overwrites the host parameters left by the one before.
 */
package com.lanranex.module.paymentpos.host.update

import com.lanranex.module.paymentpos.device.TcpIpConnection
import com.lanranex.module.paymentpos.library.AppSettings
import com.lanranex.module.paymentpos.library.TempSettings
import com.lanranex.module.paymentpos.library.types.ProtocolType
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.UpdateHostStandIn

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HostUpdateTaskTest {
    private lateinit var settings: TempSettings

    @BeforeAll fun open() { settings = TempSettings() }
    @AfterAll fun close() = settings.close()

    /**
     * These fields make up the handshake checked below: the serial, then "16", then manufacturer
     * and model joined as "00|00".
     */
    private val device = TcpIpConnection("terminal", "127.0.0.1", 1).apply {
        serialNumber = "STANDIN0001"; softwareVersion = "16"; manufacturer = "00"; model = "00"
    }

    /** Runs the update against [port] (null: no host set) and returns what it published. */
    private fun update(port: Int?, secure: Boolean = false): Pair<Boolean, UpdateResult?> {
        // With a null port both parameters become empty strings, which the first test expects to
        // end as UNABLE_TO_CONNECT.
        AppSettings.setParameter("UPDATE_HOST_IP_1", if (port == null) "" else "127.0.0.1")
        AppSettings.setParameter("UPDATE_HOST_PORT", port?.toString() ?: "")
        val task = HostUpdateTask(device, ProtocolType.PUP, secure)
        // withTimeout turns a hung connect() into a failed test after 15 s, rather than blocking
        // the run; task.result is read only after connect() has returned.
        return runBlocking { withTimeout(15_000) { task.connect() } } to task.result
    }

    /** A host that answers each connection's first message with [answer] and then closes. */
    private fun rawHost(answer: String): ServerSocket = ServerSocket(0, 5, InetAddress.getLoopbackAddress()).also { server ->
        thread(isDaemon = true) {
            // Closing the server through use makes accept() throw, which ends this loop; the
            // daemon thread cannot keep the JVM alive.
            while (!server.isClosed) {
                val client = try { server.accept() } catch (e: Exception) { break }
                // One read of up to 4096 bytes stands for the client's first message; the reply is
                // then written and the client socket closed.
                client.use { it.getInputStream().read(ByteArray(4096)); it.getOutputStream().write(answer.encodeToByteArray()) }
            }
        }
    }

    /**
     * assertInstanceOf returns its argument cast, so this yields the ErrorType after checking that
     * connect() reported failure.
     */
    private fun error(result: Pair<Boolean, UpdateResult?>): ErrorType {
        assertFalse(result.first)
        return assertInstanceOf(ErrorResult::class.java, result.second).error
    }

    @Test
    fun `no host set or none listening cannot connect`() {
        assertEquals(ErrorType.UNABLE_TO_CONNECT, error(update(null)))
        // Binds a free port, keeps its number and closes it at once, so nothing is listening there
        // when the update runs.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals(ErrorType.UNABLE_TO_CONNECT, error(update(closedPort)))
    }

    @Test
    fun `a host that breaks the protocol is a protocol error`() {
        // Each reply breaks the protocol in its own way; the answer is also the assertion message,
        // which names the failing case.
        for (answer in listOf("HELLO", "SRVTCG", "SRVTCG#WHAT#1", "SRVTCG#FILE#2")) {
            rawHost(answer).use { assertEquals(ErrorType.PERFORMING_PROTOCOL, error(update(it.localPort)), answer) }
        }
    }

    @Test
    fun `a file answer downloads every parameter file`() {
        // Port 0 binds a free port, read back through boundPort.
        val host = UpdateHostStandIn(0).apply { start() }
        try {
            // secure = true is what makes the handshake end with "1#" below.
            val (ok, result) = update(host.boundPort, secure = true)
            assertTrue(ok)
            val files = assertInstanceOf(FileResult::class.java, result)
            assertEquals(FileResult.UpdateKind.PARAMETERS, files.kind)
            assertEquals(0, files.remaining)
            // File names are resolved against the working directory, and !! fails the test if the
            // folder is missing; sorting by name means the result must list its files in name
            // order.
            val shipped = File("stubs/files").listFiles()!!.sortedBy { it.name }
            assertEquals(shipped.map { it.name }, files.files.map { it.name })
            for (file in shipped) assertArrayEquals(file.readBytes(), files.findFile(file.name)!!.data, file.name)
            // serial number, software version, manufacturer|model, protocol, and the secure flag last
            assertEquals("ECOTCG#STANDIN0001#16#00|00#FINANPUP#E#0##1#", host.handshakes.single())
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            host.stop()
        }
    }

    @Test
    fun `a date answer gives the host date`() {
        val date = java.time.LocalDateTime.of(2025, 3, 14, 15, 9, 26)
        val host = UpdateHostStandIn(0, date = date).apply { start() }
        try {
            val (ok, result) = update(host.boundPort)
            assertTrue(ok)
            assertEquals(kotlinx.datetime.LocalDateTime(2025, 3, 14, 15, 9, 26), assertInstanceOf(DateResult::class.java, result).dateTime)
            // With the default secure = false, the handshake ends with a 0 flag instead of 1.
            assertTrue(host.handshakes.single().endsWith("#0#"))
        } finally {
            host.stop()
        }
    }
}
