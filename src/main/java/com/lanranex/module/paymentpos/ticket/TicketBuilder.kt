/*
 * Provides the shared template that turns a TransactionResponse into receipts of type T.
 * generateTickets drives the flow. It calls onStart, asks requiresTicket whether the transaction
 * type gets receipts, then calls createTicketList for accepted results or wraps a single
 * createTicket result in a list, and calls onFinish only when that succeeds. Subclasses assemble
 * their tickets from the protected section builders. Each builder returns a string made from
 * TicketFormatter lines and LanguageManager texts, read from the shared transactionResult. Any
 * exception along the way is logged and turns the whole result into null.
 */
package com.lanranex.module.paymentpos.ticket

import com.lanranex.module.paymentpos.library.format.DateFormatter
import com.lanranex.module.paymentpos.library.localization.LanguageManager
import com.lanranex.module.paymentpos.library.localization.TicketMessageKey
import com.lanranex.module.paymentpos.device.TransactionResponse
import com.lanranex.module.paymentpos.library.Logger
import com.lanranex.module.paymentpos.library.types.AuthorizationResult
import com.lanranex.module.paymentpos.library.types.InternalReadingType
import com.lanranex.module.paymentpos.library.types.LogLevel
import com.lanranex.module.paymentpos.library.types.TransactionType

/**
 * Base de generación de tickets.
 *
 * Usa:
 *  - TicketFormatter (centraliza el formato)
 */
abstract class TicketBuilder<T>(
    protected val transactionResult: TransactionResponse
) {

    /**
     * Null means either that the type has no ticket or that generation failed. In the first case
     * onStart has already run but onFinish is never called. A non-accepted result yields a
     * one-element list.
     */
    fun generateTickets(): List<T>? {
        try {
            onStart()
            if (!requiresTicket()) {
                Logger.log(
                    LogLevel.Info, "Transaction type has no ticket"
                )
                return null
            }
            // Si es autorizada generamos la lista de tickets, si no, uno
            val tickets = when (transactionResult.authorizationResult) {
                // Any authorizationResult other than ACCEPTED, including a denial, takes the else
                // branch and produces the single denied-style ticket.
                AuthorizationResult.ACCEPTED -> createTicketList()
                else -> arrayListOf(createTicket())
            }
            onFinish()
            return tickets
        } catch (e: Exception) {
            // Any exception, including a missing message key or a null deniedDescription, drops the
            // whole set and returns null.
            Logger.log(LogLevel.Error, e.message.toString())
            return null
        }
    }

    protected abstract fun onStart()
    protected abstract fun onFinish()
    protected abstract fun createTicketList(): List<T>
    protected abstract fun createTicket(): T

    /**
     * This `when` has no else branch, so a new TransactionType value won't compile until it is
     * listed here.
     */
    private fun requiresTicket(): Boolean = when (transactionResult.transactionType) {
        TransactionType.SALE,
        TransactionType.REFUND,
        TransactionType.PREAUTHORIZATION,
        TransactionType.PREAUTHORIZATION_CONFIRMATION,
        TransactionType.PREAUTHORIZATION_CANCELLATION,
        TransactionType.PREAUTHORIZATION_SUBSTITUTION -> true

        // Reversals print nothing, so generateTickets logs a message and returns null for them.
        TransactionType.REVERSAL -> false
    }


    // Encabezado (mensaje, número de referencia, Id... )
    protected fun buildHeader(): String = buildString {
        // Each of the four identity fields gets its own line only when it is non-empty. The
        // FUC/serial row and the date/time row below are always printed, even when their values
        // are empty.
        if (transactionResult.commerceName.isNotEmpty()) {
            append(TicketFormatter.line(transactionResult.commerceName))
        }

        if (transactionResult.commerceAddress.isNotEmpty()) {
            append(TicketFormatter.line(transactionResult.commerceAddress))
        }

        if (transactionResult.terminalId.isNotEmpty()) {
            append(TicketFormatter.line(transactionResult.terminalId))
        }

        if (transactionResult.merchantId.isNotEmpty()) {
            append(TicketFormatter.line(transactionResult.merchantId))
        }

        append(
            TicketFormatter.twoColumns(
                "${LanguageManager.getText(TicketMessageKey.TICKETS_COMMERCE_FUC)} ${transactionResult.commerceNumber}",
                "${LanguageManager.getText(TicketMessageKey.TICKETS_DEVICE_SERIAL_NUMBER)} ${transactionResult.serialNumber}"
            )
        )

        // The date and the time come from the same timestamp, formatted twice with fixed patterns,
        // for example "dd/MM/yyyy" gives a value such as 05/03/2024 beside HH:mm:ss.
        append(
            TicketFormatter.twoColumns(
                "${LanguageManager.getText(TicketMessageKey.TICKETS_DATE)} ${
                    DateFormatter.format(transactionResult.timestamp, "dd/MM/yyyy")
                }",
                "${LanguageManager.getText(TicketMessageKey.TICKETS_TIME)} ${
                    DateFormatter.format(transactionResult.timestamp, "HH:mm:ss")
                }"
            )
        )

    }

    // datos de tarjeta
    protected fun buildCardData(isContactless: Boolean): String = buildString {
        if (transactionResult.cardholderName.isNotEmpty()) {
            append(TicketFormatter.line(transactionResult.cardholderName))
        }

        if (transactionResult.cardAid.isNotEmpty()) {
            append(
                TicketFormatter.twoColumns(
                    transactionResult.cardAid, transactionResult.cardAidLabel
                )
            )
        }

        if (transactionResult.cardPan.isNotEmpty()) {
            append(
                TicketFormatter.twoColumns(
                    maskCardNumber(transactionResult.cardPan), transactionResult.cardSequenceNumber
                )
            )
        }

        if (transactionResult.transactionNumber.isNotEmpty()) {
            append(
                TicketFormatter.twoColumns(
                    LanguageManager.getText(TicketMessageKey.TICKETS_TRANSACTION_NUMBER), transactionResult.transactionNumber
                )
            )
        }

        // For contactless and NFC reading types, "CONTACTLESS" is written, preceded by "VISA "
        // when isVisaContactless is set. These words are appended as raw text rather than through
        // TicketFormatter.
        if (isContactless) {
            when (transactionResult.readingType) {
                InternalReadingType.CONTACTLESS_MAGSTRIPE, InternalReadingType.CONTACTLESS_CHIP, InternalReadingType.NFC_MAGSTRIPE, InternalReadingType.NFC_CHIP -> {
                    if (transactionResult.isVisaContactless) {
                        append("VISA ")
                    }
                    append("CONTACTLESS")
                }

                else -> {}
            }
        }
    }

    /**
     * Every character except the last four becomes an asterisk, and the length is kept. For
     * example, the 16-character "4111111111111111" becomes twelve asterisks followed by "1111".
     * Values of four characters or fewer are returned unchanged.
     */
    private fun maskCardNumber(cardNumber: String): String =
        if (cardNumber.length > 4) {
            val lastFour = cardNumber.substring(cardNumber.length - 4)
            "*".repeat(cardNumber.length - 4) + lastFour
        } else cardNumber

    // linea de tipo de transacción / estado
    protected fun buildTransactionTypeLine(): String = buildString {
        val typeLabel = getTransactionTypeLabel(transactionResult.transactionType)
        // The method goes in parentheses after the label only when it is non-empty, so label L
        // with method M gives "L (M)", and with no method just "L".
        val statusSuffix = if (transactionResult.transactionMethod
                .isNotEmpty()
        ) " (${transactionResult.transactionMethod})"
        else ""
        append(TicketFormatter.line("$typeLabel$statusSuffix"))
    }

    private fun getTransactionTypeLabel(type: TransactionType): String {
        // The key name is derived from the enum name, so TransactionType.REFUND looks up
        // TICKETS_REFUND. If no matching TicketMessageKey constant exists, valueOf throws
        // IllegalArgumentException and generateTickets returns null.
        val key = TicketMessageKey.valueOf("TICKETS_${type.name}")
        return LanguageManager.getText(key)
    }

    // datos de autorización (códigos de autorización, response code, mensajes de resultado)
    protected fun buildAuthorization(): String = buildString {
        // applicationId is centered on its own line without an emptiness check, unlike most header
        // and card fields.
        append(TicketFormatter.centeredLine(transactionResult.applicationId))
        append(
            TicketFormatter.twoColumns(
                "${LanguageManager.getText(TicketMessageKey.TICKETS_AUTHORIZATION_CODE)} ${transactionResult.authorizationCode}",
                "${LanguageManager.getText(TicketMessageKey.TICKETS_OPERATION_NUMBER)} ${transactionResult.operationNumber}"
            )
        )

        // The result column always shows the authorized text, and an empty arcCode is printed as
        // "00".
        append(
            TicketFormatter.twoColumns(
                LanguageManager.getText(TicketMessageKey.TICKETS_RESULT_AUTHORIZED),
                "${LanguageManager.getText(TicketMessageKey.TICKETS_RESPONSE_CODE)} ${transactionResult.arcCode.ifEmpty { "00" }}"
            )
        )
        val reference = transactionResult.reference

        // reference may be null as well as empty; neither adds a line.
        if (!reference.isNullOrEmpty()) {
            append(
                TicketFormatter.line(reference)
            )
        }

    }

    // totales (procesado y transacción)
    protected fun buildAmounts(): String = buildString {
        val processedAmountCents = transactionResult.dccAmount

        // The processed amount appears only when it is positive and there is a DCC currency to
        // format it.
        if (processedAmountCents != null && processedAmountCents > 0 && transactionResult.dccCurrency != null) {
            append(
                TicketFormatter.centeredLine(
                    LanguageManager.getText(TicketMessageKey.TICKETS_TRANSACTION_AMOUNT)
                )
            )
            // The non-null assertion relies on the dccCurrency check in the condition above.
            append(
                TicketFormatter.centeredLine(
                    transactionResult.dccCurrency!!.getFormattedAmount(
                        processedAmountCents
                    )
                )
            )
        }

        // The transaction amount is printed only when currency is set. When there is also no DCC
        // amount, the amounts section comes out empty.
        if (transactionResult.currency != null) {
            append(
                TicketFormatter.centeredLine(
                    transactionResult.currency!!.getFormattedAmount(
                        transactionResult.amount
                    )
                )
            )
        }
    }

    // sección adicional (hostResponse)
    protected fun buildAdditionalData(): String = buildString {
        // hostResponse is split on " | " into sections, and each section is trimmed and wrapped.
        // Non-empty wrapped lines are centered, and empty ones become blank lines. For example, "A
        // | B" gives two sections, "A" and "B".
        transactionResult.hostResponse?.let { hostResponse ->
            if (hostResponse.isNotEmpty()) {
                hostResponse.split(" | ").forEach { section ->
                    val lines = TicketFormatter.wrapLines(section.trim())
                    lines.forEach { line ->
                        if (line.isNotEmpty()) {
                            append(TicketFormatter.centeredLine(line))
                        } else {
                            append(TicketFormatter.emptyLine())
                        }
                    }
                }
            }
        }
    }

    // Etiqueta de copia; en devoluciones se invierten comercio y cliente
    protected fun buildCopyLabel(isClient: Boolean): String = buildString {
        // The first ticket (isClient false) is labeled as the commerce ticket and the second as
        // the client copy. Refunds swap the roles: first the client ticket, then the commerce
        // copy.
        if (!isClient) {
            if (transactionResult.transactionType == TransactionType.REFUND) {
                append(TicketFormatter.centeredLine(LanguageManager.getText(TicketMessageKey.TICKETS_CLIENT_TICKET)))
            } else {
                append(TicketFormatter.centeredLine(LanguageManager.getText(TicketMessageKey.TICKETS_COMMERCE_TICKET)))
            }
        } else {
            if (transactionResult.transactionType == TransactionType.REFUND) {
                append(TicketFormatter.centeredLine(LanguageManager.getText(TicketMessageKey.TICKETS_COMMERCE_COPY)))
            } else {
                append(TicketFormatter.centeredLine(LanguageManager.getText(TicketMessageKey.TICKETS_CLIENT_COPY)))
            }
        }

    }

    // Sección únicamente en caso de "Operación denegada"
    protected fun buildDeniedOperation(): String = buildString {
        // The denied section consists of a heading, a line of asterisks, the error code, the
        // description and a closing line of asterisks. deniedCode is interpolated as it stands,
        // with no emptiness check.
        append(TicketFormatter.centeredLine(LanguageManager.getText(TicketMessageKey.TICKETS_DENIED_OPERATION)))
        append(TicketFormatter.separator("*"))
        append(
            TicketFormatter.line(
                "${LanguageManager.getText(TicketMessageKey.TICKETS_ERROR_CODE)} ${transactionResult.deniedCode}"
            )
        )
        // Throws if deniedDescription is null; generateTickets then returns no tickets at all.
        append(TicketFormatter.line(transactionResult.deniedDescription!!))
        append(TicketFormatter.separator("*"))
    }
}
