// Stands in for the authorization host that DelcoProtocol talks to: one JSON request per line in,
// one JSON answer (response and cvm) out, then the connection closes.
package stubs

import com.lanranex.module.paymentpos.channel.protocol.model.ApprovalStatus
import com.lanranex.module.paymentpos.channel.protocol.model.DelcoAnswer
import com.lanranex.module.paymentpos.channel.protocol.model.DelcoOperationType
import com.lanranex.module.paymentpos.channel.protocol.model.DelcoTransaction
import com.lanranex.module.paymentpos.channel.protocol.model.EntryModeType
import com.lanranex.module.paymentpos.library.util.Base64Encoder
import kotlinx.serialization.json.Json
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.time.LocalDateTime
import kotlin.concurrent.thread

/**
 * Approves SALE, REFUND and PREAUTHORIZATION up to [limit] (minor units, read from the request
 * header's terminalId, where PupTransactionBuilder puts the amount) and denies above it. A
 * confirmation, cancellation, substitution or reversal is accepted only when card.stan names an
 * operation in [store] and card.authorizationCode, when given, is that operation's. Every
 * approved operation gets the next operation number and an authorization code, and is recorded
 * in [store].
 */
class AuthorizationHostStandIn(
    private val port: Int,
    private val limit: Long,
    val store: OperationStore = OperationStore()
) {
    private var server: ServerSocket? = null
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** The bound port (the ephemeral one when constructed with 0). */
    val boundPort: Int
        get() = server?.localPort ?: port

    fun start() {
        val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        server = socket
        thread(isDaemon = true, name = "authorization-host") {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { serve(client) }
            }
        }
    }

    fun stop() {
        server?.close()
    }

    private fun serve(client: Socket) {
        client.use {
            val line = it.getInputStream().bufferedReader().readLine() ?: return
            val request = json.decodeFromString(DelcoTransaction.serializer(), line)
            val answer = answer(request)
            // The client reads one chunk of at most 4096 bytes: the answer goes out in one write.
            it.getOutputStream().write((json.encodeToString(DelcoAnswer.serializer(), answer) + "\n").encodeToByteArray())
            it.getOutputStream().flush()
        }
    }

    fun answer(request: DelcoTransaction): DelcoAnswer {
        val type = request.header.transactionType
        val amount = request.header.terminalId.toLongOrNull()
        val answer = DelcoAnswer()
        val error = when (type) {
            DelcoOperationType.SALE, DelcoOperationType.REFUND, DelcoOperationType.PREAUTHORIZATION ->
                when {
                    amount == null -> "No amount"
                    amount > limit -> "Amount over limit"
                    else -> null
                }
            DelcoOperationType.PREAUTHORIZATION_CONFIRMATION, DelcoOperationType.PREAUTHORIZATION_CANCELLATION,
            DelcoOperationType.PREAUTHORIZATION_SUBSTITUTION, DelcoOperationType.REVERSAL ->
                store.find(request.card.stan).let { original ->
                    // The library's own reversal of an operation the card refused names it by
                    // number alone; a caller's request also carries its authorization code.
                    val code = request.card.authorizationCode
                    if (original == null || code.isNotEmpty() && !original.authCode.equals(code, ignoreCase = true))
                        "Unknown operation ${request.card.stan} $code" else null
                }
            else -> "Operation type not handled: $type"
        }
        val status = if (error == null) ApprovalStatus.ACCEPTED else ApprovalStatus.DENIED
        answer.response.header.approvalStatus = status
        answer.response.approval.isPresent = true
        answer.response.approval.status = status
        answer.response.card.entryMode = request.card.entryMode
        if (error != null) {
            answer.response.authorization.errorMessage = error
            return answer
        }

        val original = store.find(request.card.stan)
        val pan = request.additional.cardBin.ifEmpty { request.card.pan }
        val maskedPan = if (pan.isNotEmpty()) mask(pan) else original?.maskedPan ?: ""
        // The label leads the terminal data that buildEmvTransaction sends as the payload.
        val terminalId = request.card.terminalId.ifEmpty { request.additional.payload.take(11).trim() }
            .ifEmpty { original?.terminalId ?: "" }
        val operationNumber = store.nextOperationNumber()
        val authCode = authorizationCode(operationNumber, maskedPan, amount ?: original?.amount ?: 0)
        store.add(
            OperationStore.Operation(
                operationNumber = operationNumber,
                authCode = authCode,
                date = LocalDateTime.now(),
                amount = amount ?: original?.amount ?: 0,
                type = type.name,
                terminalId = terminalId,
                maskedPan = maskedPan,
                readingType = readingType(request.card.entryMode, original),
                merchantId = request.header.merchantId,
                currency = request.header.currency,
                customerReference = request.header.customerReference,
                cvmResults = request.emv.cvmResults,
                aid = request.emv.aid,
                aidLabel = request.emv.label,
                panSequence = request.emv.panSequence,
                terminalType = request.emv.terminalType
            )
        )
        answer.response.authorization.acceptanceCode = authCode
        answer.response.card.stan = operationNumber
        answer.response.card.terminalId = terminalId
        answer.response.card.brand = brand(pan.ifEmpty { maskedPan })
        return answer
    }

    private fun mask(pan: String): String =
        if (pan.length <= 10) pan else pan.take(6) + "*".repeat(pan.length - 10) + pan.takeLast(4)

    private fun brand(pan: String): String = when (pan.firstOrNull()) {
        '4' -> "VISA"
        '5', '2' -> "MASTERCARD"
        '3' -> "AMEX"
        else -> ""
    }

    private fun readingType(entryMode: EntryModeType, original: OperationStore.Operation?): String = when (entryMode) {
        EntryModeType.MANUAL_PRESENT -> "MANUAL"
        EntryModeType.NONE -> original?.readingType ?: "NONE"
        else -> entryMode.name
    }

    // Six characters taken from a digest of the operation, so each approval gets its own code.
    private fun authorizationCode(operationNumber: String, pan: String, amount: Long): String =
        Base64Encoder.bytesToString(
            MessageDigest.getInstance("SHA-256").digest("$operationNumber|$pan|$amount".encodeToByteArray()).copyOf(3))
}
