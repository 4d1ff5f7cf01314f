/*
 * Holds the state of one POS transaction on top of Transaction's parameter map. POS settings are
 * read from the parameters when the object is built, and session fields are filled in later as the
 * exchange runs. The derived flags are recomputed on each read from transactionType, pinMethod and
 * the type of the current request.
 */
package com.lanranex.module.paymentpos.device.session2

import com.lanranex.module.paymentpos.library.AppSettings
import com.lanranex.module.paymentpos.channel.protocol.DelcoProtocol
import com.lanranex.module.paymentpos.connection.Transaction
import com.lanranex.module.paymentpos.message.TapModeMessage
import com.lanranex.module.paymentpos.messages.AdviceMessage
import com.lanranex.module.paymentpos.messages.CardTransactionMessage
import com.lanranex.module.paymentpos.messages.PaymentResponse
import com.lanranex.module.paymentpos.messages.PosMessage
import com.lanranex.module.paymentpos.messages.TransactionMessage
import com.lanranex.module.paymentpos.messages.TransactionResponse
import com.lanranex.module.paymentpos.library.types.AmountFormatter
import com.lanranex.module.paymentpos.library.types.ConfigKey
import com.lanranex.module.paymentpos.library.types.InternalReadingType
import com.lanranex.module.paymentpos.library.types.TransactionField
import com.lanranex.module.paymentpos.library.types.TransactionMode
import com.lanranex.module.paymentpos.library.types.TransactionType

class TransactionContext(
    parameters: HashMap<String, String>,
) : Transaction(parameters) {

    // ── POS-level config (initialised from parameters) ─────────────────────
    var pinMethod: String        = getValue(TransactionField.PIN_ONLINE_BOX, AppSettings.lookupConfig(ConfigKey.PIN_ONLINE_BOX))
    /**
     * A missing REFUND_TYPE entry falls back to STANDARD. A present value must exactly match a
     * TransactionMode constant name, or valueOf throws IllegalArgumentException.
     */
    var refundType: TransactionMode = (parameters[TransactionField.REFUND_TYPE.name]?.let { TransactionMode.valueOf(it) } ?: TransactionMode.STANDARD)
    var readingType = InternalReadingType.NONE


    // ── Session data ───────────────────────────────────────────────────────
    var offlineAllowed: Boolean           = false
    var macData: ByteArray?               = null
    var request: PosMessage?              = null
    var receipt: TransactionResponse?     = null
    /**
     * Must be assigned before its first read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var delcoProtocol: DelcoProtocol

    var tapMethod: TapModeMessage.Method? = null
    var terminalId: String? = null
    var stan: String? = null

    // ── Result ─────────────────────────────────────────────────────────────
    var currency: AmountFormatter? = null

    // ── Derived helpers ────────────────────────────────────────────────────

    /** SALE or PREAUTHORIZATION with a TransactionMessage request and the PIN method set to "0". */
    val isPinlessSale: Boolean
        get() = when (transactionType) {
            // A SALE whose request is a TransactionMessage and whose pinMethod is "0" yields true.
            // The same request with pinMethod "1" yields false.
            TransactionType.SALE, TransactionType.PREAUTHORIZATION ->
                request is TransactionMessage && pinMethod == "0"
            else -> false
        }


    /**
     * Returns true whatever the state of the other fields.
     */
    val isOnlineCapable: Boolean
        get() = true


    /**
     * A null request gives false, because an is-check on null fails.
     */
    val isConfirmRequest: Boolean
        get() = request is PaymentResponse

    /**
     * True if the request is any one of the three message types. A null request gives false.
     */
    val isFinancialRequest: Boolean
        get() = request is CardTransactionMessage
                || request is AdviceMessage
                || request is TransactionMessage
}
