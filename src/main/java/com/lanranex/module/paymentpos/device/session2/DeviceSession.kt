package com.lanranex.module.paymentpos.device.session2

import com.lanranex.module.paymentpos.channel.protocol.model.ApprovalStatus
import com.lanranex.module.paymentpos.connection.DeviceHandler
import com.lanranex.module.paymentpos.device.TerminalConfig
import com.lanranex.module.paymentpos.device.TerminalConnection
import com.lanranex.module.paymentpos.device.TransactionRequest
import com.lanranex.module.paymentpos.device.TransactionResponse
import com.lanranex.module.paymentpos.emv.config.EmvConfigLoader
import com.lanranex.module.paymentpos.emv.config.PupTransactionBuilder
import com.lanranex.module.paymentpos.emv.config.TapModeResolver
import com.lanranex.module.paymentpos.host.update.DateResult
import com.lanranex.module.paymentpos.host.update.FileResult
import com.lanranex.module.paymentpos.host.update.HostUpdateTask
import com.lanranex.module.paymentpos.library.AppSettings
import com.lanranex.module.paymentpos.library.CoroutineScopes
import com.lanranex.module.paymentpos.library.EventDispatcher
import com.lanranex.module.paymentpos.library.Logger
import com.lanranex.module.paymentpos.library.connection.session.state.SessionEvent
import com.lanranex.module.paymentpos.library.device.DeviceInfo
import com.lanranex.module.paymentpos.library.device.DeviceSerialStore
import com.lanranex.module.paymentpos.library.device.TransactionCvmMapper
import com.lanranex.module.paymentpos.library.flow.session.step.DeviceEventType
import com.lanranex.module.paymentpos.library.flow.session.step.TransactionPhase
import com.lanranex.module.paymentpos.library.flow.session.step.TransactionStep
import com.lanranex.module.paymentpos.library.types.AmountFormatter
import com.lanranex.module.paymentpos.library.types.AuthorizationResult
import com.lanranex.module.paymentpos.library.types.ConfigKey
import com.lanranex.module.paymentpos.library.types.DeviceError
import com.lanranex.module.paymentpos.library.types.InternalReadingType
import com.lanranex.module.paymentpos.library.types.LogLevel
import com.lanranex.module.paymentpos.library.types.ProtocolType
import com.lanranex.module.paymentpos.library.types.TransactionMode
import com.lanranex.module.paymentpos.library.types.TransactionType
import com.lanranex.module.paymentpos.library.format.DateFormatter
import com.lanranex.module.paymentpos.library.util.CodeMapper
import com.lanranex.module.paymentpos.message.AmountMessage
import com.lanranex.module.paymentpos.message.DateTimeSyncMessage
import com.lanranex.module.paymentpos.message.OutgoingMessage
import com.lanranex.module.paymentpos.message.PaymentAuthorizationMessage
import com.lanranex.module.paymentpos.message.ReadingRefundMessage
import com.lanranex.module.paymentpos.message.RefundReadingMessage
import com.lanranex.module.paymentpos.message.SignatureStatusMessage
import com.lanranex.module.paymentpos.message.SimpleAckMessage
import com.lanranex.module.paymentpos.message.SpecificationsVersionMessage
import com.lanranex.module.paymentpos.message.TapModeMessage
import com.lanranex.module.paymentpos.messages.AuthorizationResponse
import com.lanranex.module.paymentpos.messages.CardTransactionMessage
import com.lanranex.module.paymentpos.messages.IdleStatusResponse
import com.lanranex.module.paymentpos.messages.OperatingStatusResponse
import com.lanranex.module.paymentpos.messages.PaymentResponse
import com.lanranex.module.paymentpos.messages.PosMessage
import com.lanranex.module.paymentpos.messages.ReadResultMessage
import com.lanranex.module.paymentpos.messages.ReadStatusResponse
import com.lanranex.module.paymentpos.messages.ScaMessage
import com.lanranex.module.paymentpos.messages.UpdateResultMessage
import com.lanranex.module.paymentpos.messages.TransactionResponse as EmvTransactionResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull
import java.util.HashMap

/**
 * PUP session: runs initialization, transactions and card reads on the terminal through
 * DeviceMessagingSession, one request at a time. Each request loops over TransactionStep values;
 * the messaging callbacks only set the event the loop reacts to.
 */
class DeviceSession(device: TerminalConnection) : DeviceHandler(ProtocolType.PUP, device), ProcessController {
    // One permit, held by the request in flight and by disconnect() while it closes the link.
    internal val semaphore = Semaphore(1)
    private val messaging = DeviceMessagingSession(transport, this)
    private var running = false
    private var phase = TransactionPhase.INITIALIZATION
    @Volatile private var step = TransactionStep.START_COMMUNICATION
    @Volatile private var event = SessionEvent.WITHOUT_EVENT
    private var error: DeviceError? = null
    // Set before INPUT_RECEIVED is raised, so the step that reacts to it reads this message.
    @Volatile private var lastMessage: PosMessage? = null
    // The terminal's answer to the date/time sync, kept from initialization for every host request.
    private lateinit var terminalInfo: AuthorizationResponse
    private lateinit var initContext: PaymentContext
    private lateinit var ctx: TransactionContext
    private lateinit var read: TransactionSession
    private var outcome = TransactionResponse()
    private var cardData = TerminalConfig()
    // Null while the application has not answered a signature request.
    @Volatile private var signatureBitmap: ByteArray? = null

    override fun initialize(parameters: HashMap<String, String>?) {
        startRequest(TransactionPhase.INITIALIZATION) { initContext = PaymentContext(parameters ?: HashMap()) }
    }

    override fun startTransaction(parameters: HashMap<String, String>) {
        startRequest(TransactionPhase.TRANSACTION) {
            ctx = TransactionContext(parameters)
            // The currency PupTransactionBuilder reads for the language code, as PaymentPOSManager does.
            ctx.currency =
                AmountFormatter.fromCode(AppSettings.lookupConfig(ConfigKey.COMMERCE_CURRENCY, "978").toInt())
            // Referencing operations carry the original operation number to the host.
            ctx.stan = ctx.operationNumber
        }
    }

    override fun readCard() {
        startRequest(TransactionPhase.CARD_READ) { read = TransactionSession() }
    }

    // Takes the signature the application was asked for (null: none); other data is dropped.
    override fun write(data: ByteArray?) {
        if (step == TransactionStep.REQUEST_SIGNATURE && event == SessionEvent.WAIT_RECEIVE_INPUT) {
            signatureBitmap = data ?: ByteArray(0)
            event = SessionEvent.INPUT_RECEIVED
        }
    }

    // Waits for a request in flight to end, then closes the link. No event is raised.
    override fun disconnect() {
        CoroutineScopes.scope.launch {
            AcquireSemaphoreAction(this@DeviceSession).runSuspend(this)
            messaging.stop()
            semaphore.release()
        }
    }

    private fun startRequest(newPhase: TransactionPhase, setup: () -> Unit) {
        CoroutineScopes.scope.launch {
            // A new request waits up to 5000 ms (5 s) for the one in flight to finish, then gets
            // DEVICE_BUSY through its own error event.
            val locked = withTimeoutOrNull(5000) {
                AcquireSemaphoreAction(this@DeviceSession).runSuspend(this)
            } == true
            if (!locked) return@launch notifyError(newPhase, DeviceError.DEVICE_BUSY)
            phase = newPhase
            error = null
            running = true
            goTo(TransactionStep.START_COMMUNICATION)
            // An exception becomes UNMANAGED_ERROR and still ends through DISPATCH_RESULTING_EVENT.
            try { setup() } catch (e: Exception) { fail(e) }
            while (running) {
                try { runStep() } catch (e: Exception) { fail(e) }
            }
            // Released only after the result is dispatched, so a queued request starts once this
            // one has ended.
            semaphore.release()
        }
    }

    private fun fail(e: Exception) {
        Logger.log(LogLevel.Debug, "Exception: ${e.message}")
        Logger.log(LogLevel.Debug, e.stackTraceToString())
        reportError(DeviceError.UNMANAGED_ERROR)
    }

    private fun goTo(next: TransactionStep, nextEvent: SessionEvent = SessionEvent.OUTPUT_SEND) {
        Logger.log(LogLevel.Debug, "STEP: ${next.name}")
        step = next
        event = nextEvent
    }

    // An error while the terminal completes an operation the host approved reverses it first.
    private fun reportError(deviceError: DeviceError) {
        error = deviceError
        val reverse = step == TransactionStep.EMV_RESULT && hostAccepted()
        goTo(if (reverse) TransactionStep.REVERSE_TRANSACTION else TransactionStep.DISPATCH_RESULTING_EVENT, SessionEvent.WITHOUT_EVENT)
    }

    // The wait event is set before the message is queued, so a fast reply is never overwritten.
    private suspend fun send(message: OutgoingMessage) {
        event = if (message.expectsConfirmation()) SessionEvent.WAIT_RECEIVE_INPUT else SessionEvent.WAIT_OUTPUT_SENT
        messaging.send(message)
    }

    private suspend fun runStep() {
        // Steps that talk to the terminal share the waiting and failure events; each of them
        // then only sends on OUTPUT_SEND and decides on INPUT_RECEIVED.
        if (step in TERMINAL_STEPS) when (event) {
            SessionEvent.WAIT_OUTPUT_SENT, SessionEvent.WAIT_RECEIVE_INPUT -> return delay(10)
            SessionEvent.TIMEOUT_DEVICE_MESSAGING -> return reportError(DeviceError.DEVICE_OPERATION_CANCELLED)
            SessionEvent.DEVICE_CONNECTION_EXCEPTION -> return reportError(DeviceError.DEVICE_UNABLE_TO_COMMUNICATE)
            SessionEvent.OUTPUT_SEND, SessionEvent.INPUT_RECEIVED -> Unit
            else -> return reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
        }
        when (step) {
            TransactionStep.START_COMMUNICATION -> startCommunication()
            TransactionStep.INITIALIZATION -> initialization()
            TransactionStep.GO_UPDATE -> checkDeviceUpdates()
            TransactionStep.UPDATE_PARAMETERS -> updateParameters()
            TransactionStep.SET_IDLE_STATUS -> setIdleStatus()
            TransactionStep.REQUEST_CARD_READ -> requestCardRead()
            TransactionStep.WAIT_CARD_READ -> waitCardRead()
            TransactionStep.GO_ONLINE -> goOnline()
            TransactionStep.SECURE_CUSTOMER_AUTHENTICATION -> secureCustomerAuthentication()
            TransactionStep.EMV_RESULT -> emvResult()
            TransactionStep.REVERSE_TRANSACTION -> reverseTransaction()
            TransactionStep.FINALIZE_TRANSACTION -> finalizeTransaction()
            TransactionStep.REQUEST_SIGNATURE -> requestSignature()
            TransactionStep.DISPATCH_RESULTING_EVENT -> dispatchResultingEvent()
            TransactionStep.STOP_COMMUNICATION -> stopCommunication()
            else -> Unit
        }
    }

    // The link opens at initialization and stays open until terminate; reopened only if it dropped.
    private suspend fun startCommunication() {
        if (!transport.isConnected() && !messaging.start()) return reportError(DeviceError.DEVICE_UNABLE_TO_COMMUNICATE)
        goTo(
            when {
                phase == TransactionPhase.INITIALIZATION -> TransactionStep.INITIALIZATION
                phase == TransactionPhase.CARD_READ || needsCard() -> TransactionStep.REQUEST_CARD_READ
                else -> TransactionStep.GO_ONLINE
            }
        )
    }

    private suspend fun initialization() {
        // Without a host date the terminal gets the local time.
        if (event == SessionEvent.OUTPUT_SEND) return send(DateTimeSyncMessage().apply { timestamp = initContext.dateTime })
        val m = lastMessage as? AuthorizationResponse ?: return reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
        terminalInfo = m
        messaging.protocolVersion = m.protocolVersion
        // Only the terminal id comes from the terminal: the protocol stands in for the software
        // name and version, and the manufacturer and model codes are fixed.
        device.serialNumber = m.terminalId.trim()
        device.softwareName = m.protocolVersion.name
        device.softwareVersion = m.protocolVersionCode
        device.manufacturer = "00"
        device.manufacturerName = ""
        device.model = "00"
        device.modelName = ""
        // After a date from the update host the host is not asked again.
        goTo(if (initContext.dateTime == null) TransactionStep.GO_UPDATE else TransactionStep.SET_IDLE_STATUS)
    }

    // A changed terminal asks for a full load. A failed or locked host or a software update is not fatal.
    private suspend fun checkDeviceUpdates() {
        Logger.log(LogLevel.Info, "Checking for device updates")
        val task = HostUpdateTask(device, ProtocolType.PUP, DeviceSerialStore.isSerialChanged(device))
        task.connect()
        val update = task.result
        if (update is FileResult && update.kind == FileResult.UpdateKind.PARAMETERS) {
            initContext.result = EmvConfigLoader(update)
            return goTo(TransactionStep.UPDATE_PARAMETERS)
        }
        if (update is DateResult) {
            initContext.dateTime = update.dateTime
            return goTo(TransactionStep.INITIALIZATION)
        }
        Logger.log(LogLevel.Info, "Update's host result: ${update?.javaClass?.simpleName}")
        goTo(TransactionStep.SET_IDLE_STATUS)
    }

    // The downloaded EMV parameters and keys go to the terminal in the specifications version message.
    private suspend fun updateParameters() {
        if (event == SessionEvent.OUTPUT_SEND) {
            val loader = initContext.result
            if (!loader.isLoaded()) return reportError(DeviceError.DEVICE_UPDATE_FAILED)
            val version = messaging.protocolVersion
            return send(SpecificationsVersionMessage(version).apply { extraData = loader.getParamsFor(version) + loader.getDump() })
        }
        val m = lastMessage as? UpdateResultMessage ?: return reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
        if (m.status != UpdateResultMessage.UpdateResult.UPDATE_OK) return reportError(DeviceError.DEVICE_UPDATE_FAILED)
        DeviceSerialStore.saveSerial(device)
        goTo(TransactionStep.SET_IDLE_STATUS)
    }

    private suspend fun setIdleStatus() {
        if (event == SessionEvent.OUTPUT_SEND) return send(SimpleAckMessage())
        val m = lastMessage as? IdleStatusResponse ?: return reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
        if (!m.isIdle()) return reportError(DeviceError.DEVICE_UNABLE_TO_COMMUNICATE)
        // PaymentPOSManager accepts operations only on an enabled device.
        device.isEnabled = true
        goTo(TransactionStep.DISPATCH_RESULTING_EVENT, SessionEvent.WITHOUT_EVENT)
    }

    // The other operations go to the host with the original operation's data only.
    private fun needsCard(): Boolean = when (ctx.transactionType) {
        TransactionType.SALE, TransactionType.PREAUTHORIZATION -> true
        TransactionType.REFUND -> ctx.refundType == TransactionMode.STANDARD
        else -> false
    }

    private suspend fun requestCardRead() {
        if (event == SessionEvent.OUTPUT_SEND) return send(
            when {
                phase == TransactionPhase.CARD_READ -> RefundReadingMessage().apply { kind = RefundReadingMessage.Kind.READING }
                ctx.transactionType == TransactionType.REFUND ->
                    ReadingRefundMessage().apply { kind = ReadingRefundMessage.Kind.REFUND; amount = ctx.amount }
                else -> AmountMessage().apply { amount = ctx.amount }
            }
        )
        val waiting = when (val m = lastMessage) {
            is ReadStatusResponse -> m.status == ReadStatusResponse.ReadStatus.WAITING_READ
            is ReadResultMessage -> m.status == ReadResultMessage.ReadStatus.WAITING_READ
            is OperatingStatusResponse -> m.status == OperatingStatusResponse.OperatingStatus.WAITING_READ
            else -> false
        }
        if (!waiting) return reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
        // No timer of its own: the terminal times the customer out and sends a cancel code.
        goTo(TransactionStep.WAIT_CARD_READ, SessionEvent.WAIT_RECEIVE_INPUT)
    }

    private fun waitCardRead() {
        val m = lastMessage
        // Before PUP 1.8.4 card data carries no result code, so only chip data can report a cancel.
        val requestMade = when (m) {
            is CardTransactionMessage -> m.resultCode == null || m.resultCode == CardTransactionMessage.ResultCode.REQUEST_MADE
            is PaymentResponse -> m.result == PaymentResponse.ResultCode.ACCEPTED
            else -> return reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
        }
        if (!requestMade) return reportError(DeviceError.DEVICE_OPERATION_CANCELLED)
        if (phase == TransactionPhase.CARD_READ) {
            // A card read takes magstripe and manual data only.
            if (m !is CardTransactionMessage) return reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
            read.readingType = readingType(m)
            read.response = m
            return goTo(TransactionStep.FINALIZE_TRANSACTION, SessionEvent.WITHOUT_EVENT)
        }
        ctx.request = m
        ctx.readingType = readingType(m)
        goTo(TransactionStep.GO_ONLINE, SessionEvent.WITHOUT_EVENT)
    }

    private fun readingType(m: PosMessage?): InternalReadingType = when (m) {
        is PaymentResponse -> when (m.type) {
            PaymentResponse.CardType.CONTACTLESS_PUP_1_6, PaymentResponse.CardType.CONTACTLESS_EMV -> InternalReadingType.CONTACTLESS_CHIP
            PaymentResponse.CardType.CONTACTLESS_NFC -> InternalReadingType.NFC_CHIP
            else -> InternalReadingType.CHIP
        }
        is CardTransactionMessage -> when {
            m.entryMode == CardTransactionMessage.EntryMode.MANUAL -> InternalReadingType.MANUAL
            m.cardMode == CardTransactionMessage.CardMode.CONTACTLESS_MAGSTRIPE -> InternalReadingType.CONTACTLESS_MAGSTRIPE
            m.cardMode == CardTransactionMessage.CardMode.NFC_MAGSTRIPE -> InternalReadingType.NFC_MAGSTRIPE
            else -> InternalReadingType.MAGSTRIPE
        }
        else -> InternalReadingType.NONE
    }

    // Only the host's approval counts (no answer: denied). Card-less operations use the EMV builder.
    private suspend fun goOnline() {
        val request = ctx.request
        ctx.delcoProtocol =
            if (request is CardTransactionMessage) PupTransactionBuilder.buildCardTransaction(ctx, device, terminalInfo)
            else PupTransactionBuilder.buildEmvTransaction(ctx, device, terminalInfo)
        when {
            request == null -> goTo(TransactionStep.FINALIZE_TRANSACTION, SessionEvent.WITHOUT_EVENT)
            // A tap the host wants repeated is retried once, with the method the terminal is told.
            ctx.tapMethod == null && TapModeResolver.needsRetry(ctx.delcoProtocol, request) ->
                goTo(TransactionStep.SECURE_CUSTOMER_AUTHENTICATION)
            else -> goTo(TransactionStep.EMV_RESULT)
        }
    }

    private suspend fun secureCustomerAuthentication() {
        if (event == SessionEvent.OUTPUT_SEND) {
            val tapMethod = TapModeResolver.resolveTapMode(ctx.delcoProtocol, ctx.request)
            ctx.tapMethod = tapMethod
            return send(TapModeMessage().apply { amount = ctx.amount; method = tapMethod })
        }
        val m = lastMessage as? ScaMessage ?: return reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
        if (m.status == ScaMessage.ScaStatus.SCA_WILL_BE_PERFORMED) {
            goTo(TransactionStep.WAIT_CARD_READ, SessionEvent.WAIT_RECEIVE_INPUT)
        } else {
            goTo(TransactionStep.EMV_RESULT)
        }
    }

    private fun hostAccepted() = ctx.delcoProtocol.response.header.approvalStatus == ApprovalStatus.ACCEPTED

    private suspend fun emvResult() {
        val delco = ctx.delcoProtocol
        if (event == SessionEvent.OUTPUT_SEND) return send(PaymentAuthorizationMessage().apply {
            if (hostAccepted()) approvalCode = delco.response.authorization.acceptanceCode
            else result = PaymentAuthorizationMessage.Result.DENIED
            receiptNumber = delco.response.card.stan
        })
        val m = lastMessage as? EmvTransactionResult ?: return reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
        ctx.receipt = m
        // A host approval the card refused is marked denied and reversed.
        if (hostAccepted() && m.status != EmvTransactionResult.TransactionStatus.ACCEPTED) {
            PupTransactionBuilder.applyEmvResult(delco, m)
            goTo(TransactionStep.REVERSE_TRANSACTION, SessionEvent.WITHOUT_EVENT)
        } else {
            goTo(TransactionStep.FINALIZE_TRANSACTION, SessionEvent.WITHOUT_EVENT)
        }
    }

    private suspend fun reverseTransaction() {
        PupTransactionBuilder.buildReversal(ctx.delcoProtocol, device, terminalInfo)
        val next = if (error != null) TransactionStep.DISPATCH_RESULTING_EVENT else TransactionStep.FINALIZE_TRANSACTION
        goTo(next, SessionEvent.WITHOUT_EVENT)
    }

    private fun finalizeTransaction() {
        if (phase == TransactionPhase.CARD_READ) {
            cardData = buildCardData(read.response as CardTransactionMessage)
            return goTo(TransactionStep.DISPATCH_RESULTING_EVENT, SessionEvent.WITHOUT_EVENT)
        }
        outcome = buildResult()
        // A terminal that closed the operation also waits for the signature status.
        if (needsSignature() || ctx.receipt != null) goTo(TransactionStep.REQUEST_SIGNATURE)
        else goTo(TransactionStep.DISPATCH_RESULTING_EVENT, SessionEvent.WITHOUT_EVENT)
    }

    // EMV tag from the terminal's final answer, else from the card data, else "".
    private fun tag(name: String): String =
        ctx.receipt?.getTagValue(name).orEmpty().ifEmpty { (ctx.request as? PaymentResponse)?.getTagValue(name).orEmpty() }

    private fun hasSvc() = (ctx.request as? CardTransactionMessage)?.hasPin == true

    private fun needsSignature() = outcome.authorizationResult == AuthorizationResult.ACCEPTED &&
        TransactionCvmMapper.requiresSignature(outcome.transactionType, outcome.readingType, tag("9F34"), hasSvc())

    private fun buildResult(): TransactionResponse {
        val delco = ctx.delcoProtocol
        val receipt = ctx.receipt
        val pan = (ctx.request as? PosMessage.FrameHeader)?.name ?: ""
        val approved = hostAccepted() && (receipt == null || receipt.status == EmvTransactionResult.TransactionStatus.ACCEPTED)
        return TransactionResponse().apply {
            authorizationResult = if (approved) AuthorizationResult.ACCEPTED else AuthorizationResult.DENIED
            transactionType = ctx.transactionType
            readingType = ctx.readingType
            isVisaContactless = TransactionCvmMapper.isContactlessPan(readingType, pan)
            commerceName = AppSettings.lookupConfig(ConfigKey.COMMERCE_NAME)
            commerceAddress = AppSettings.lookupConfig(ConfigKey.COMMERCE_ADDRESS)
            commerceNumber = AppSettings.lookupConfig(ConfigKey.COMMERCE_NUMBER)
            serialNumber = device.serialNumber ?: ""
            cardPan = pan
            cardSequenceNumber = tag("5F34")
            cardAid = tag("4F").ifEmpty { tag("84") }
            cardAidLabel = CodeMapper.decode(tag("50"))
            cardholderName = CodeMapper.decode(tag("5F20"))
            transactionNumber = receipt?.referenceNumber?.trim() ?: ""
            if (approved) authorizationCode = delco.response.authorization.acceptanceCode
            operationNumber = delco.response.card.stan
            reference = ctx.customerReference
            amount = ctx.amount
            currency = ctx.currency
            verificationMethod = TransactionCvmMapper.resolveCvmResult(transactionType, readingType, tag("9F34"), hasSvc())
            terminalType = AppSettings.lookupConfig(ConfigKey.EMV_TERMINAL_TYPE)
            // Tickets read both denial fields without a null check.
            deniedCode = receipt?.statusCode ?: delco.response.header.approvalStatus.name
            deniedDescription = delco.response.authorization.errorMessage
            // Last: the receipt code reads the type, reading type and verification set above.
            transactionMethod = TransactionCvmMapper.toReceiptCode(this)
        }
    }

    // Asks the application for a needed signature, then tells a terminal that closed the operation
    // whether one came. No timeout: the application must answer, even with null.
    private suspend fun requestSignature() {
        when (event) {
            SessionEvent.OUTPUT_SEND -> if (needsSignature()) {
                signatureBitmap = null
                event = SessionEvent.WAIT_RECEIVE_INPUT
                EventDispatcher.notifyTransactionRequestSignature(buildSignatureRequest())
            } else {
                signatureBitmap = ByteArray(0)
                event = SessionEvent.INPUT_RECEIVED
            }
            SessionEvent.WAIT_OUTPUT_SENT, SessionEvent.WAIT_RECEIVE_INPUT -> delay(10)
            SessionEvent.INPUT_RECEIVED -> {
                // A terminal message while the application signs does not answer the request.
                val bytes = signatureBitmap ?: return run { event = SessionEvent.WAIT_RECEIVE_INPUT }
                if (bytes.isNotEmpty()) outcome.signatureBitmap = bytes
                if (ctx.receipt == null) return goTo(TransactionStep.DISPATCH_RESULTING_EVENT, SessionEvent.WITHOUT_EVENT)
                send(SignatureStatusMessage().apply {
                    status = if (bytes.isNotEmpty()) SignatureStatusMessage.Status.SIGNATURE_RECEIVED
                    else SignatureStatusMessage.Status.MESSAGE_RECEIVED_WITHOUT_SIGNATURE
                })
            }
            // The status message is one-way; sent or not, the result stands.
            else -> goTo(TransactionStep.DISPATCH_RESULTING_EVENT, SessionEvent.WITHOUT_EVENT)
        }
    }

    // Copies the result into the fields the signature information mapper reads.
    private fun buildSignatureRequest() = TransactionRequest().apply {
        transactionType = outcome.transactionType
        readingType = outcome.readingType
        isVisaContactless = outcome.isVisaContactless
        commerceName = outcome.commerceName
        commerceNumber = outcome.commerceNumber
        serialNumber = outcome.serialNumber
        timestamp = outcome.timestamp
        cardPan = outcome.cardPan
        cardSequenceNumber = outcome.cardSequenceNumber
        cardAid = outcome.cardAid
        cardAidLabel = outcome.cardAidLabel
        amount = outcome.amount
        currency = outcome.currency
        authorizationCode = outcome.authorizationCode
        operationNumber = outcome.operationNumber
        reference = outcome.reference ?: ""
    }

    private fun buildCardData(m: CardTransactionMessage) = TerminalConfig().apply {
        readingType = read.readingType
        isExpiredCard = isExpired(m.secondaryData)
        cardBin = m.name.take(6)
        serviceCode = m.serviceCode
        track1 = m.additionalData
        track2 = m.secondaryData
    }

    // Track 2 holds the expiry as YYMM right after the separator ('=' or 'D').
    private fun isExpired(track2: String): Boolean {
        val at = track2.indexOfFirst { it == '=' || it == 'D' }
        if (at < 0 || track2.length < at + 5) return false
        return track2.substring(at + 1, at + 5) < DateFormatter.format(DeviceInfo.now(), "yyMM")
    }

    private fun notifyError(requestPhase: TransactionPhase, deviceError: DeviceError) = when (requestPhase) {
        TransactionPhase.INITIALIZATION -> EventDispatcher.notifyInitializationError(deviceError)
        TransactionPhase.TRANSACTION -> EventDispatcher.notifyTransactionError(deviceError)
        TransactionPhase.CARD_READ -> EventDispatcher.notifyCardReadError(deviceError)
    }

    // The link stays open after every request but a failed initialization.
    private fun dispatchResultingEvent() {
        val currentError = error
        if (currentError != null) notifyError(phase, currentError)
        else when (phase) {
            TransactionPhase.INITIALIZATION -> EventDispatcher.notifyInitializationComplete()
            TransactionPhase.TRANSACTION -> EventDispatcher.notifyTransactionComplete(outcome)
            TransactionPhase.CARD_READ -> EventDispatcher.notifyCardReadComplete(cardData)
        }
        if (currentError != null && phase == TransactionPhase.INITIALIZATION) goTo(TransactionStep.STOP_COMMUNICATION)
        else running = false
    }

    private suspend fun stopCommunication() {
        messaging.stop()
        running = false
    }

    override fun onMessage(message: PosMessage) {
        lastMessage = message
        event = SessionEvent.INPUT_RECEIVED
    }

    // Called once the last frame of a message is written; only a one-way message waits for it.
    override fun onMessageSent() {
        if (event == SessionEvent.WAIT_OUTPUT_SENT) event = SessionEvent.OUTPUT_SENT
    }

    override fun onFailed() { event = SessionEvent.ERROR_SENDING }
    override fun onError() { event = SessionEvent.DEVICE_CONNECTION_EXCEPTION }
    override fun onEvent(type: DeviceEventType) { event = SessionEvent.TIMEOUT_DEVICE_MESSAGING }

    private companion object {
        val TERMINAL_STEPS = setOf(
            TransactionStep.INITIALIZATION, TransactionStep.UPDATE_PARAMETERS, TransactionStep.SET_IDLE_STATUS,
            TransactionStep.REQUEST_CARD_READ, TransactionStep.WAIT_CARD_READ,
            TransactionStep.SECURE_CUSTOMER_AUTHENTICATION, TransactionStep.EMV_RESULT,
        )
    }
}
