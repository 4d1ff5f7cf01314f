/*
 * Builds Delco protocol messages for purchase, card, EMV and reversal operations, sends them, and
 * can mark an exchanged message as declined after an EMV failure. Each builder starts from a fresh
 * DelcoProtocol and fills it with the common header from buildHeader. It then overwrites header
 * fields, adds card, EMV and additional data from the AuthorizationResponse, the
 * TransactionContext and AppSettings, calls send(), and returns the same object so the caller can
 * read its response. buildReversal and applyEmvResult instead work on a DelcoProtocol that already
 * went through send(), since they read or overwrite its response part.
 */
package com.lanranex.module.paymentpos.emv.config

import com.lanranex.module.paymentpos.library.AppSettings
import com.lanranex.module.paymentpos.library.ProductInfo
import com.lanranex.module.paymentpos.channel.protocol.DelcoProtocol
import com.lanranex.module.paymentpos.channel.protocol.model.AdditionalFields
import com.lanranex.module.paymentpos.channel.protocol.model.RequestHeader
import com.lanranex.module.paymentpos.channel.protocol.model.ApprovalStatus
import com.lanranex.module.paymentpos.channel.protocol.model.CvmType
import com.lanranex.module.paymentpos.channel.protocol.model.DelcoDeviceType
import com.lanranex.module.paymentpos.channel.protocol.model.EntryModeType
import com.lanranex.module.paymentpos.channel.protocol.model.ErrorType
import com.lanranex.module.paymentpos.channel.protocol.model.ReceiptStatus
import com.lanranex.module.paymentpos.channel.protocol.model.DelcoOperationType
import com.lanranex.module.paymentpos.library.device.DelayHelper
import com.lanranex.module.paymentpos.library.device.DeviceInfo
import com.lanranex.module.paymentpos.library.device.TransactionCvmMapper
import com.lanranex.module.paymentpos.device.TerminalConnection
import com.lanranex.module.paymentpos.device.session2.TransactionContext
import com.lanranex.module.paymentpos.messages.AuthorizationResponse
import com.lanranex.module.paymentpos.messages.AdviceMessage
import com.lanranex.module.paymentpos.messages.CardTransactionMessage
import com.lanranex.module.paymentpos.messages.PosMessage
import com.lanranex.module.paymentpos.messages.PaymentResponse
import com.lanranex.module.paymentpos.messages.TransactionMessage
import com.lanranex.module.paymentpos.messages.TransactionResponse
import com.lanranex.module.paymentpos.message.TapModeMessage
import com.lanranex.module.paymentpos.library.flow.session.step.ProtocolVersion
import com.lanranex.module.paymentpos.library.localization.LanguageManager
import com.lanranex.module.paymentpos.library.localization.TicketMessageKey
import com.lanranex.module.paymentpos.library.types.ConfigKey
import com.lanranex.module.paymentpos.library.types.InternalReadingType
import com.lanranex.module.paymentpos.library.util.CodeMapper
import com.lanranex.module.paymentpos.library.format.DateFormatter

/**
 * Holds no fields of its own; the only inputs besides the arguments are AppSettings, ProductInfo
 * and the device clock, read fresh on every call.
 */
object PupTransactionBuilder {

    /**
     * Produces the fields every message shares; callers then overwrite some of them, such as
     * terminalId, currency and transactionType, so the values set here are only defaults.
     */
    private suspend fun buildHeader(
        terminal: TerminalConnection,
        protocolVersion: ProtocolVersion,
        isFirstInSequence: Boolean,
    ): RequestHeader {

        val header = RequestHeader()
        // Every caller passes true here except buildEmvTransaction, which passes false.
        header.transactionId = DelayHelper.nextId(isFirstInSequence)
        // The terminal must have a serial number, because a null one throws here.
        header.terminalId = terminal.serialNumber!!
        // A missing commerce number leaves the merchant id as an empty string instead of failing.
        header.merchantId = AppSettings.lookupConfig(ConfigKey.COMMERCE_NUMBER, "")
        header.language = "Español"
        // Local and UTC times use the same 14-character pattern, with four year digits first and
        // seconds last.
        header.localTime =
            DateFormatter.format(DeviceInfo.Clock.getLocalTime(), "yyyyMMddHHmmss")
        header.utcTime =
            DateFormatter.format(DeviceInfo.Clock.getUtcTime(), "yyyyMMddHHmmss")
        header.timeZone = DeviceInfo.Clock.getTimeZone()
        header.appVersion = ProductInfo.instance.version
        header.productName = ProductInfo.instance.productName
        // The version comparison is inclusive: PUP_1_8_4 itself gets SUPPORTED, and only versions
        // ordered below it get NOT_SUPPORTED.
        header.receiptStatus =
            if (protocolVersion >= ProtocolVersion.PUP_1_8_4) {
                ReceiptStatus.SUPPORTED
            } else {
                ReceiptStatus.NOT_SUPPORTED
            }
        header.deviceType = DelcoDeviceType.PHYSICAL
        return header
    }

    // =========================================================================
    // Transaction Building
    // =========================================================================

    suspend fun buildPurchase(
        operationNumber: String,
        terminal: TerminalConnection,
        response: AuthorizationResponse,
    ): DelcoProtocol {
        // Sends a PUP-type message carrying the operation number and the response's raw data, with
        // the flag fixed to "0".
        val delco = DelcoProtocol()
        // The response's protocol version decides the receipt status in the header.
        delco.transaction.header = buildHeader(terminal, response.protocolVersion, true)
        delco.transaction.header.currency =
            AppSettings.lookupConfig(ConfigKey.COMMERCE_CURRENCY, "978")
        delco.transaction.header.transactionType = DelcoOperationType.PUP
        delco.transaction.additional = AdditionalFields().apply {
            this.operationNumber = operationNumber
            this.payload = response.rawData
            this.flag = "0"
        }
        // The result of send() is not checked here; the caller gets the same object back and must
        // inspect its response.
        delco.send()
        return delco
    }

    /**
     * Same steps as buildPurchase, except that the caller chooses the flag value instead of the
     * fixed "0".
     */
    suspend fun buildPurchaseWithField(
        operationNumber: String,
        terminal: TerminalConnection,
        response: AuthorizationResponse,
        flagValue: String,
    ): DelcoProtocol {
        val delco = DelcoProtocol()
        delco.transaction.header = buildHeader(terminal, response.protocolVersion, true)
        delco.transaction.header.currency =
            AppSettings.lookupConfig(ConfigKey.COMMERCE_CURRENCY, "978")
        delco.transaction.header.transactionType = DelcoOperationType.PUP
        delco.transaction.additional = AdditionalFields().apply {
            this.operationNumber = operationNumber
            this.payload = response.rawData
            this.flag = flagValue
        }
        delco.send()
        return delco
    }

    suspend fun buildCardTransaction(
        context: TransactionContext,
        terminal: TerminalConnection,
        response: AuthorizationResponse,
    ): DelcoProtocol {
        val delco = DelcoProtocol()
        delco.transaction.header = buildHeader(terminal, response.protocolVersion, true)
        delco.transaction.header.terminalId = context.amount.toString()
        delco.transaction.header.currency =
            AppSettings.lookupConfig(ConfigKey.COMMERCE_CURRENCY, "978")
        // Unlike the PUP builders, the operation type comes from the context's transaction type
        // through TransactionCvmMapper.
        delco.transaction.header.transactionType =
            TransactionCvmMapper.toDelcoOperationType(context.transactionType)
        delco.transaction.header.processingCode = byteArrayOf(2).decodeToString()
        delco.transaction.card.entryMode = mapEntryMode(context.readingType)
        // These three EMV lookups pass no default, so their result depends entirely on what
        // AppSettings holds for each key.
        delco.transaction.emv.terminalCapabilities =
            AppSettings.lookupConfig(ConfigKey.EMV_TERMINAL_CAPABILITIES)
        delco.transaction.emv.terminalType =
            AppSettings.lookupConfig(ConfigKey.EMV_TERMINAL_TYPE)
        delco.transaction.emv.applicationVersion =
            AppSettings.lookupConfig(ConfigKey.EMV_APPLICATION_VERSION)
        // The cast requires the request to implement PosMessage.FrameHeader. Any other request
        // type, or a null request, throws here before anything is sent.
        val cardBinMessage = context.request as PosMessage.FrameHeader
        delco.transaction.additional.cardBin = cardBinMessage.name
        delco.send()
        return delco
    }

    suspend fun buildEmvTransaction(
        context: TransactionContext,
        terminal: TerminalConnection,
        response: AuthorizationResponse,
    ): DelcoProtocol {
        val delco = DelcoProtocol()
        // This is the one builder that passes false for isFirstInSequence to the header.
        delco.transaction.header = buildHeader(terminal, response.protocolVersion, false)

        delco.transaction.header.terminalId = context.amount.toString()
        delco.transaction.header.currency =
            AppSettings.lookupConfig(ConfigKey.COMMERCE_CURRENCY, "978")
        delco.transaction.header.transactionType =
            TransactionCvmMapper.toDelcoOperationType(context.transactionType)
        // Each `?.let` here only overwrites a field when the context value is non-null; otherwise
        // the field keeps whatever the new DelcoProtocol started with.
        context.customerReference?.let { delco.transaction.header.customerReference = it }
        delco.transaction.card.entryMode = mapEntryMode(context.readingType)

        context.terminalId?.let { delco.transaction.card.terminalId = it }
        context.stan?.let { delco.transaction.card.stan = it }
        context.authorizationCode?.let { delco.transaction.card.authorizationCode = it }
        context.transactionDate?.let { delco.transaction.card.transactionDate = it }

        // Any other tap method, including null, maps to CvmType.NONE.
        delco.transaction.card.cvmType = when (context.tapMethod) {
            TapModeMessage.Method.TAP_WITH_PIN -> CvmType.TAP_WITH_PIN
            TapModeMessage.Method.TAP_REPEAT -> CvmType.TAP_REPEAT
            TapModeMessage.Method.TAP_CHIP -> CvmType.TAP_CHIP
            else -> CvmType.NONE
        }

        // The language code is set only when a currency exists.
        context.currency?.let {
            delco.transaction.language.languageCode = it.alpha
        }
        // These config values must be set before the when below. The PaymentResponse branch uses
        // them as fallbacks for tags 9F35 and 9F09, so moving these lines after it would drop that
        // fallback.
        delco.transaction.emv.terminalCapabilities =
            AppSettings.lookupConfig(ConfigKey.EMV_TERMINAL_CAPABILITIES)
        delco.transaction.emv.terminalType =
            AppSettings.lookupConfig(ConfigKey.EMV_TERMINAL_TYPE)
        delco.transaction.emv.applicationVersion =
            AppSettings.lookupConfig(ConfigKey.EMV_APPLICATION_VERSION)
        delco.transaction.additional.operationNumber = context.pinMethod
        delco.transaction.additional.payload = response.rawData

        // A null request sets no card BIN, matches no branch of the when, and leaves the flag
        // unset.
        val request = context.request
        // The card BIN is taken from any request implementing PosMessage.FrameHeader, whichever branch of the
        // when below it also matches.
        if (request is PosMessage.FrameHeader) {
            delco.transaction.additional.cardBin = request.name
        }
        // Only the first matching branch runs, so a request matching more than one of these types
        // gets only that branch's fallback or tag values.
        when (request) {
            is AdviceMessage -> {
                delco.transaction.emv.fallback =
                    request.entryMode == AdviceMessage.EntryMode.FALLBACK
            }
            is TransactionMessage -> {
                delco.transaction.emv.fallback =
                    request.processingMode == TransactionMessage.ProcessingMode.FALLBACK
            }
            is CardTransactionMessage -> {
                // A null emvData leaves cvmResults untouched instead of clearing it.
                request.emvData?.let {
                    delco.transaction.emv.cvmResults = it
                }
                delco.transaction.emv.fallback =
                    request.readMode == CardTransactionMessage.ReadMode.FALLBACK
            }
            is PaymentResponse -> {
                // Each tag is read separately from the response; the fields are filled one by one
                // in the order written.
                delco.transaction.emv.panSequence = request.getTagValue("5F34")
                delco.transaction.emv.aip = request.getTagValue("82")
                delco.transaction.emv.tvr = request.getTagValue("95")
                delco.transaction.emv.transactionDate = request.getTagValue("9A")
                delco.transaction.emv.transactionTypeTag = request.getTagValue("9C")
                delco.transaction.emv.currencyCode = request.getTagValue("9F42")
                delco.transaction.emv.issuerData = request.getTagValue("9F10")
                delco.transaction.emv.terminalCountryCode = request.getTagValue("9F1A")
                delco.transaction.emv.cryptogram = request.getTagValue("9F26")
                delco.transaction.emv.cryptogramType = request.getTagValue("9F27")
                // Unlike 9F35 and 9F09 below, this tag has no default, so the config value set
                // earlier is always replaced by whatever getTagValue returns.
                delco.transaction.emv.terminalCapabilities = request.getTagValue("9F33")
                delco.transaction.emv.cvmResults = request.getTagValue("9F34")
                // If tag 9F35 is absent, the terminal type set from AppSettings above is kept.
                delco.transaction.emv.terminalType =
                    request.getTagValueOrDefault("9F35", delco.transaction.emv.terminalType)
                delco.transaction.emv.atc = request.getTagValue("9F36")
                delco.transaction.emv.unpredictableNumber = request.getTagValue("9F37")
                delco.transaction.emv.applicationVersion =
                    request.getTagValueOrDefault("9F09", delco.transaction.emv.applicationVersion)
                delco.transaction.emv.tsi = request.getTagValue("9B")

                // Tag 9F06, falling back to 84 and then to 4F when empty
                delco.transaction.emv.aid = request.getTagValue("9F06")
                    .ifEmpty { request.getTagValue("84") }
                    .ifEmpty { request.getTagValue("4F") }
                // The raw label tag is passed through CodeMapper.decode before storing, unlike the
                // other tags, which are stored as returned.
                delco.transaction.emv.label = CodeMapper.decode(request.getTagValue("50"))
                delco.transaction.emv.cvm = request.getTagValue("8E")
                delco.transaction.emv.transactionSequence = request.getTagValue("9F41")
                delco.transaction.emv.currencyCodeAlt = request.getTagValue("5F2A")
                delco.transaction.emv.issuerScriptResults = request.getTagValue("9F5B")
                delco.transaction.emv.transactionTime = request.getTagValue("9F21")
                // dfName reads tag 84 on its own, whatever the aid fallback above chose.
                delco.transaction.emv.dfName = request.getTagValue("84")
                delco.transaction.emv.transactionCategory = request.getTagValue("9F53")
                delco.transaction.emv.expiryDate = request.getTagValue("5F24")
            }
            else -> {}
        }
        if (request != null) {
            // The flag is the literal "3" followed by the request's raw data; for example, raw
            // data that renders as AB12 gives a flag of 3AB12.
            delco.transaction.additional.flag = "3" + request.rawData
        }
        delco.send()
        return delco
    }

    /**
     * Builds and sends a reversal of an earlier message. It needs an already-sent delco, because
     * the stan and terminal id are taken from its response and not from its request.
     */
    suspend fun buildReversal(
        delco: DelcoProtocol,
        terminal: TerminalConnection,
        response: AuthorizationResponse,
    ) {
        val reversal = DelcoProtocol()
        // A new header is built with a new id and current times, then terminal, batch and customer
        // reference are copied from the original and the type is set to REVERSAL.
        reversal.transaction.header = buildHeader(terminal, response.protocolVersion, true)
        reversal.transaction.header.apply {
            terminalId = delco.transaction.header.terminalId
            batchNumber = delco.transaction.header.batchNumber
            transactionType = DelcoOperationType.REVERSAL
            customerReference = delco.transaction.header.customerReference
        }
        reversal.transaction.card.apply {
            pan = delco.transaction.card.pan
            stan = delco.response.card.stan
            terminalId = delco.response.card.terminalId
            // The reversal date is the current UTC date in six digits (day, month, two-digit
            // year), not the original transaction's date.
            transactionDate =
                DateFormatter.format(DeviceInfo.Clock.getUtcTime(), "ddMMyy")
        }
        // The EMV and additional sections are assigned from the original message rather than
        // rebuilt.
        reversal.transaction.emv = delco.transaction.emv
        reversal.transaction.additional = delco.transaction.additional

        // A failed send and a non-accepted answer both return early without the delay; nothing is
        // reported back to the caller, since the method returns Unit.
        val sent = reversal.send()
        if (!sent || reversal.response.header.approvalStatus != ApprovalStatus.ACCEPTED) {
            return
        }
        DelayHelper.delay()
    }

    /**
     * Marks an already-exchanged message as declined after an EMV outcome, overwriting its
     * response part.
     */
    fun applyEmvResult(
        delcoProtocol: DelcoProtocol,
        emvResult: TransactionResponse,
    ) {
        // These three assignments run for every status, so even a status outside the when below
        // ends up DENIED with the AAC code and message.
        delcoProtocol.response.header.approvalStatus = ApprovalStatus.DENIED
        delcoProtocol.response.authorization.acceptanceCode = "AAC"
        delcoProtocol.response.authorization.errorMessage =
            LanguageManager.getText(TicketMessageKey.ERROR_AAC)

        // Statuses not listed leave errorType at whatever value the message already had.
        when (emvResult.status) {
            TransactionResponse.TransactionStatus.INVALID_CARD,
            TransactionResponse.TransactionStatus.INCORRECT_APPLICATION -> {
                delcoProtocol.transaction.emv.errorType = ErrorType.CHIP_ERROR
            }
            TransactionResponse.TransactionStatus.CARD_EXTRACTED,
            TransactionResponse.TransactionStatus.CANCELLED -> {
                delcoProtocol.transaction.emv.errorType = ErrorType.TERMINAL_ERROR
            }
            TransactionResponse.TransactionStatus.DENIED -> {
                delcoProtocol.transaction.emv.errorType = ErrorType.ERRONEOUS_CRYPTOGRAM
            }
            else -> {}
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private fun mapEntryMode(readingType: InternalReadingType): EntryModeType =
        when (readingType) {
            // The when has no else branch, so it must list every InternalReadingType value for
            // this expression to compile.
            InternalReadingType.MAGSTRIPE -> EntryModeType.MAGSTRIPE
            InternalReadingType.MANUAL    -> EntryModeType.MANUAL_PRESENT
            InternalReadingType.CHIP      -> EntryModeType.CHIP
            InternalReadingType.CONTACTLESS_CHIP     -> EntryModeType.CONTACTLESS_CHIP
            InternalReadingType.CONTACTLESS_MAGSTRIPE -> EntryModeType.CONTACTLESS_MAGSTRIPE
            InternalReadingType.NFC_MAGSTRIPE        -> EntryModeType.NFC_MAGSTRIPE
            InternalReadingType.NFC_CHIP             -> EntryModeType.NFC_CHIP
            InternalReadingType.NONE      -> EntryModeType.NONE
        }
}
