/*
 * Tests WebApiClient.getTransactions and TokenChecker against local HTTP servers. The main server
 * is WebApiStandIn over an OperationStore, which counts the authorizations it grants and the
 * tokens it refuses. The last case uses a bare HttpServer that answers 401 to every request.
 * point() writes the API URL and the stored token into the one settings folder that PER_CLASS
 * shares across tests. Each test calls point() before listing, so each starts from its own token,
 * empty by default.
 */
package com.lanranex.module.paymentpos.webapi

import com.lanranex.module.paymentpos.device.TcpIpConnection
import com.lanranex.module.paymentpos.library.AppSettings
import com.lanranex.module.paymentpos.library.TempSettings
import com.lanranex.module.paymentpos.library.types.ConfigKey
import com.lanranex.module.paymentpos.library.webapi.auth.TokenChecker
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.OperationStore
import stubs.WebApiStandIn

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WebApiClientTest {
    private lateinit var settings: TempSettings

    @BeforeAll fun open() { settings = TempSettings() }
    @AfterAll fun close() = settings.close()

    private val device = TcpIpConnection("terminal", "127.0.0.1", 1).apply {
        // Serial "T1" matches the terminal of the device's own operations and the sub claim of the
        // tokens built below.
        serialNumber = "T1"; isEnabled = true; manufacturer = "00"; model = "00"; softwareName = "PUP_1_6"; softwareVersion = "16"
    }

    private fun point(port: Int, token: String = "") {
        AppSettings.setParameter(ConfigKey.WEB_API_URL.name, "http://127.0.0.1:$port/")
        AppSettings.setParameter(ConfigKey.API_TOKEN.name, token)
    }

    /**
     * withTimeout turns a hung request into a failure after 20 s; getTransactions returns null
     * when no list can be obtained.
     */
    private fun list(isZ: Boolean) = runBlocking { withTimeout(20_000) { WebApiClient.getTransactions(device, null, isZ) } }

    /**
     * Only the middle segment carries claims: sub and an exp in epoch seconds, now plus expiresIn;
     * the outer segments are fixed, so the web API does not accept the result.
     */
    private fun token(expiresIn: Long): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val payload = """{"sub":"T1","exp":${System.currentTimeMillis() / 1000 + expiresIn}}"""
        return "e30." + encoder.encodeToString(payload.encodeToByteArray()) + ".c2ln"
    }

    /**
     * Each operation takes the store's next number; only the terminal and the amount vary between
     * calls.
     */
    private fun operation(store: OperationStore, terminal: String, amount: Long) = store.add(OperationStore.Operation(
        store.nextOperationNumber(), "A1B2C3", LocalDateTime.now(), amount, "SALE", terminal, "476173******0010", "CHIP",
        "000000001", "978", "", "420300", "A0000000031010", "VISA CREDIT", "01", "22"
    ))

    @Test
    fun `a token is renewed when it expires within ten minutes or cannot be read`() {
        // Five minutes left counts as expiring within ten, one hour does not, and a string that
        // cannot be read is treated as expiring.
        assertTrue(TokenChecker(token(5 * 60)).isExpiringWithin(10))
        assertFalse(TokenChecker(token(60 * 60)).isExpiringWithin(10))
        assertTrue(TokenChecker("not a token").isExpiringWithin(10))
    }

    @Test
    fun `an authorized device lists only its own operations for its device list`() {
        val store = OperationStore()
        operation(store, "T1", 1500)
        operation(store, "T2", 2500)
        operation(store, "T1", 3500)
        val api = WebApiStandIn(0, store).apply { start() }
        try {
            point(api.boundPort)
            val own = list(isZ = true)!!.entries
            // Only T1's operations, in the order they were added.
            assertEquals(listOf(1500L, 3500L), own.map { it.amount })
            assertTrue(own.all { it.terminalId == "T1" })
            // SALE read by CHIP with CVM 420300 gives O, C and P, as in TransactionCvmMapper's
            // receipt codes.
            assertEquals("OCP", own[0].transactionMethod)
            assertEquals(3, list(isZ = false)!!.entries.size)
            // the stored token is reused
            assertEquals(1, api.authorizations)
            assertEquals(0, api.refusals)
        } finally {
            api.stop()
        }
    }

    @Test
    fun `a refused or short-lived token gives no list and no endless retry`() {
        val api = WebApiStandIn(0, OperationStore(), tokenLifetimeSeconds = 60).apply { start() }
        try {
            // a token the web API did not sign: refused, and not renewed
            point(api.boundPort, token(60 * 60))
            assertNull(list(isZ = true))
            assertEquals(0, api.authorizations)
            // a new token that expires within ten minutes is not used: one authorization, then null
            point(api.boundPort)
            assertNull(list(isZ = true))
            assertEquals(1, api.authorizations)
        } finally {
            api.stop()
        }
    }

    @Test
    fun `a refused device authorization gives no list and is not repeated`() {
        val calls = AtomicInteger()
        val refusing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                calls.incrementAndGet()
                val body = """{"data":null}""".encodeToByteArray()
                exchange.sendResponseHeaders(401, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            point(refusing.address.port)
            // null comes back after a single request, so the 401 is neither retried nor followed
            // by another authorization.
            assertNull(list(isZ = false))
            assertEquals(1, calls.get())
        } finally {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            refusing.stop(0)
        }
    }
}
