// Stands in for the web API that WebApiClient calls: POST tokendevice/authorize hands out a bearer
// token to a correctly signed device, GET transactions/list lists the operations that the
// authorization host stand-in recorded.
package stubs

import com.lanranex.module.paymentpos.library.types.AmountFormatter
import com.lanranex.module.paymentpos.tokendevice.model.TokenDeviceAuthorizeRequest
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Tokens are JWT-shaped: base64url header, payload {"sub": device serial, "exp": epoch seconds}
 * and an HMAC-SHA256 of both under a fixed secret; they live [tokenLifetimeSeconds].
 * The list takes the query parameters "date" (yyyyMMddHHmmss: operations from then on) and
 * "label" (only that device's operations).
 */
class WebApiStandIn(
    private val port: Int,
    private val store: OperationStore,
    private val tokenLifetimeSeconds: Long = 3600
) {
    private var server: HttpServer? = null
    // Fixed, so that a token outlives a restart of the stand-in, as a real server's does.
    private val secret = "web API stand-in".encodeToByteArray()
    private val json = Json { ignoreUnknownKeys = true }
    private val stamp = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")

    /** Authorization requests received, and how many were refused. */
    var authorizations = 0
        private set
    var refusals = 0
        private set

    val boundPort: Int
        get() = server?.address?.port ?: port

    fun start() {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/tokendevice/authorize") { exchange -> try { authorize(exchange) } finally { exchange.close() } }
        http.createContext("/transactions/list") { exchange -> try { list(exchange) } finally { exchange.close() } }
        http.start()
        server = http
    }

    fun stop() {
        server?.stop(0)
    }

    private fun authorize(exchange: HttpExchange) {
        authorizations++
        if (exchange.requestMethod != "POST") return reply(exchange, 405, """{"data":null}""")
        val request = try {
            json.decodeFromString(TokenDeviceAuthorizeRequest.serializer(), exchange.requestBody.readBytes().decodeToString())
        } catch (e: Exception) {
            return reply(exchange, 400, """{"data":null}""")
        }
        // The signature is recomputed from the fields as TokenDeviceAuthorizeRequest.sign does.
        val expected = request.copy().sign().signature
        if (request.signature.isEmpty() || request.signature != expected) {
            refusals++
            return reply(exchange, 401, """{"data":null}""")
        }
        val token = issueToken(request.deviceSerialNumber)
        reply(exchange, 200, buildJsonObject { put("data", buildJsonObject { put("token", token) }) }.toString())
    }

    private fun list(exchange: HttpExchange) {
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (bearer == null || !isValid(bearer)) return reply(exchange, 401, """{"data":null}""")

        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val from = query["date"]?.let { LocalDateTime.parse(it, stamp) }
        val operations = store.list(from, query["label"])
        val body = buildJsonObject {
            put("data", buildJsonObject {
                put("timestamp", LocalDateTime.now().format(stamp))
                put("items", buildJsonArray { operations.forEach { add(item(it)) } })
            })
        }
        reply(exchange, 200, body.toString())
    }

    // Field names are those TransactionsListResponse reads; their public meaning is the one
    // TransactionResultMapper gives them (cardNumber = device serial, traceNumber = card PAN,
    // currencyCode = commerce number, signatureData = authorization code, authenticationData =
    // operation number, errorCode = reference, invoiceNumber / cardholderName = AID / AID label).
    private fun item(op: OperationStore.Operation): JsonObject = buildJsonObject {
        put("authorizationResult", "ACCEPTED")
        put("transactionType", op.type)
        put("cvmMethod", op.readingType)
        put("amount", op.amount)
        put("amountText", op.amount.toString())
        put("terminalId", op.terminalId)
        put("cardNumber", op.terminalId)
        put("currencyCode", op.merchantId)
        put("timestamp", op.date.format(stamp))
        put("traceNumber", op.maskedPan)
        put("batchNumber", op.panSequence)
        put("invoiceNumber", op.aid)
        put("cardholderName", op.aidLabel)
        put("receiptText", op.terminalType)
        put("offlineFlag", "N")
        put("processingTimeText", "0")
        put("signatureData", op.authCode)
        put("authenticationData", op.operationNumber)
        put("errorCode", op.customerReference)
        put("cvmOutcome", op.cvmResults)
        AmountFormatter.entries.firstOrNull { it.code == op.currency.toIntOrNull() }?.let { put("details", it.name) }
    }

    private fun issueToken(subject: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"HS256","typ":"JWT"}""".encodeToByteArray())
        val expiry = System.currentTimeMillis() / 1000 + tokenLifetimeSeconds
        val payload = encoder.encodeToString(
            buildJsonObject { put("sub", subject); put("exp", expiry) }.toString().encodeToByteArray()
        )
        return "$header.$payload.${encoder.encodeToString(mac("$header.$payload"))}"
    }

    private fun isValid(token: String): Boolean {
        val parts = token.split(".")
        if (parts.size != 3) return false
        val signature = Base64.getUrlEncoder().withoutPadding().encodeToString(mac("${parts[0]}.${parts[1]}"))
        if (signature != parts[2]) return false
        val payload = json.parseToJsonElement(Base64.getUrlDecoder().decode(parts[1]).decodeToString()).jsonObject
        return payload.getValue("exp").jsonPrimitive.long > System.currentTimeMillis() / 1000
    }

    private fun mac(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.encodeToByteArray())

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
