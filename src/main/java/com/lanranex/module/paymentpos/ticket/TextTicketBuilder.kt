/*
 * Renders a transaction result as plain-text receipts by filling in the hooks of TicketBuilder.
 * For an accepted transaction, createTicketList runs the same sequence of sections twice, first
 * with isClient false and then with it true, and returns two strings. Every other outcome goes
 * through createTicket, which builds one string ending in the denied-operation block. The
 * validation-method section goes only into the first ticket, and the copy label at the end differs
 * between the two tickets. Every section reads the shared transactionResult held by the base
 * class.
 */
package com.lanranex.module.paymentpos.ticket

import com.lanranex.module.paymentpos.library.device.TransactionCvmMapper
import com.lanranex.module.paymentpos.library.localization.LanguageManager
import com.lanranex.module.paymentpos.library.localization.TicketMessageKey
import com.lanranex.module.paymentpos.device.TransactionResponse
import com.lanranex.module.paymentpos.library.Logger
import com.lanranex.module.paymentpos.library.types.CardholderVerification
import com.lanranex.module.paymentpos.library.types.InternalReadingType
import com.lanranex.module.paymentpos.library.types.LogLevel
import com.lanranex.module.paymentpos.library.types.TransactionType

class TextTicketBuilder(
    transactionData: TransactionResponse
) : TicketBuilder<String>(transactionData) {


    override fun onStart() {
        Logger.log(LogLevel.Info, "Generating text tickets")
    }

    override fun onFinish() {
        Logger.log(LogLevel.Info, "Text tickets generated")
    }

    override fun createTicketList(): List<String> {
        val tickets = mutableListOf<String>()
        // isClient starts false. The do-while body runs once, flips isClient to true and runs
        // again, then flips it back to false and exits, so the list always holds exactly two
        // tickets and the first is built with isClient false.
        var isClient = false
        do {
            tickets.add(buildString {
                append(buildHeader())
                append(TicketFormatter.emptyLine())
                // Always passes true, so the contactless line depends only on readingType.
                append(buildCardData(true))
                append(TicketFormatter.emptyLine())
                append(buildTransactionTypeLine())
                append(TicketFormatter.emptyLine())
                append(buildAuthorization())
                append(TicketFormatter.emptyLine())
                append(buildAmounts())
                append(TicketFormatter.emptyLine())
                append(buildValidationMethod(isClient))

                // The additional-data block and its trailing blank line are added only when
                // hostResponse is neither null nor empty. Without a host response, the ticket goes
                // straight from the validation section to the copy label.
                if (!transactionResult.hostResponse.isNullOrEmpty()) {
                    append(buildAdditionalData())
                    append(TicketFormatter.emptyLine())
                }

                append(buildCopyLabel(isClient))
            })
            isClient = !isClient
        } while (isClient)

        return tickets.toList()
    }

    /**
     * This is the single ticket used for any non-accepted result. Unlike the list version, it has
     * no authorization or validation section and ends with buildDeniedOperation, so a null
     * deniedDescription makes the whole generation fail.
     */
    override fun createTicket(): String {
        return buildString {
            append(buildHeader())
            append(TicketFormatter.emptyLine())
            append(buildCardData(true))
            append(TicketFormatter.emptyLine())
            append(buildTransactionTypeLine())
            append(TicketFormatter.emptyLine())
            append(buildAmounts())
            append(TicketFormatter.emptyLine())
            append(buildDeniedOperation())
        }
    }

    /**
     * Validación de método
     *
     * Solo se incluye en el primer ticket (isClient = false):
     * - PIN + firma no necesaria: leyenda de PIN y bloque de firma (si hay hostResponse)
     * - PIN verificado por dispositivo: leyendas de PIN y de dispositivo
     * - PIN + solicitar firma: leyenda de PIN + firma
     * - Solicitar firma: solo bloque de firma
     * - Sin PIN + sin firma: leyenda contactless si aplica
     */
    private fun buildValidationMethod(isClient: Boolean): String = buildString {
        // When isClient is true, nothing is appended, not even the closing blank line, so the
        // second ticket has no validation section at all.
        if (!isClient) {
            when (transactionResult.verificationMethod) {
                /* No requere firma; se incluye leyenda con PIN verificado */
                CardholderVerification.WITH_PIN_SIGNATURE_NOT_NECESSARY -> {

                    append(
                        TicketFormatter.centeredLine(
                            LanguageManager.getText(TicketMessageKey.TICKETS_VALIDATION_METHOD_TRANSACTION_WITH_PIN)
                        )
                    )

                    // A present hostResponse adds a signature block. Otherwise the "signature not
                    // necessary" legend appears only for terminal types that TransactionCvmMapper
                    // does not report as supported, and supported terminals get no extra line.
                    if (!transactionResult.hostResponse.isNullOrEmpty()) {
                        append(buildSignatureBlock())
                    } else if (!TransactionCvmMapper.isSupportedTerminalType(transactionResult.terminalType)) {
                        append(
                            TicketFormatter.centeredLine(
                                LanguageManager.getText(TicketMessageKey.TICKETS_VALIDATION_METHOD_SIGNATURE_NOT_NECESSARY)
                            )
                        )
                    }
                }
                /* No requiere firma; la verificación PIN durante la transacción es responsabilidad del dispositivo */
                CardholderVerification.WITH_PIN_NO_SIGNATURE_VERIFIED_BY_DEVICE -> {
                    append(
                        TicketFormatter.centeredLine(
                            LanguageManager.getText(TicketMessageKey.TICKETS_VALIDATION_METHOD_TRANSACTION_WITH_PIN)
                        )
                    )
                    append(
                        TicketFormatter.centeredLine(
                            LanguageManager.getText(TicketMessageKey.TICKETS_VALIDATION_METHOD_DEVICE_VERIFIED)
                        )
                    )
                    // Unlike the branch above, there is no fallback legend here: without a
                    // hostResponse, only the two PIN legends are printed.
                    if (!transactionResult.hostResponse.isNullOrEmpty()) {
                        append(buildSignatureBlock())
                    }
                }

                CardholderVerification.WITH_PIN_REQUEST_SIGNATURE,
                CardholderVerification.REQUEST_SIGNATURE -> {

                    // Both request-signature methods share this branch. Only
                    // WITH_PIN_REQUEST_SIGNATURE adds the PIN legend, and both always get the
                    // signature block, whether or not hostResponse is present.
                    if (transactionResult.verificationMethod == CardholderVerification.WITH_PIN_REQUEST_SIGNATURE) {
                        append(
                            TicketFormatter.centeredLine(
                                LanguageManager.getText(TicketMessageKey.TICKETS_VALIDATION_METHOD_TRANSACTION_WITH_PIN)
                            )
                        )
                    }
                    append(buildSignatureBlock())
                }


                /* Sin PIN ni firma; leyenda contactless si aplica */
                CardholderVerification.NO_PIN_NO_SIGNATURE -> {
                    // The contactless legend is added for the two contactless and two NFC reading
                    // types, and any other reading type adds nothing here.
                    when (transactionResult.readingType) {
                        InternalReadingType.CONTACTLESS_MAGSTRIPE, InternalReadingType.CONTACTLESS_CHIP, InternalReadingType.NFC_MAGSTRIPE, InternalReadingType.NFC_CHIP -> append(
                            TicketFormatter.centeredLine(
                                LanguageManager.getText(TicketMessageKey.TICKETS_CONTACTLESS_TRANSACTION)
                            )
                        )

                        else -> {}
                    }

                    // This follows the same hostResponse and terminal-type rule as the
                    // WITH_PIN_SIGNATURE_NOT_NECESSARY branch.
                    if (!transactionResult.hostResponse.isNullOrEmpty()) {
                        append(buildSignatureBlock())
                    } else if (!TransactionCvmMapper.isSupportedTerminalType(transactionResult.terminalType)) {
                        append(
                            TicketFormatter.centeredLine(
                                LanguageManager.getText(TicketMessageKey.TICKETS_VALIDATION_METHOD_SIGNATURE_NOT_NECESSARY)
                            )
                        )
                    }
                }

                else -> {}
            }

            // This blank line closes the section for every verification method, including those
            // that fall into the empty else branch, as long as isClient is false.
            append(TicketFormatter.emptyLine())

        }
    }

    /**
     * The caption depends on the transaction. Refunds get the commerce-signature caption. Other
     * types get the client-signature caption only on terminal types TransactionCvmMapper supports,
     * and get no caption otherwise. After the caption comes a dashed box of four blank lines that
     * leaves room for a handwritten signature.
     */
    private fun buildSignatureBlock(): String = buildString {
        if (transactionResult.transactionType == TransactionType.REFUND) {
            append(
                TicketFormatter.centeredLine(LanguageManager.getText(TicketMessageKey.TICKETS_COMMERCE_SIGNATURE))
            )
        } else if (TransactionCvmMapper.isSupportedTerminalType(transactionResult.terminalType)) {
            append(
                TicketFormatter.centeredLine(LanguageManager.getText(TicketMessageKey.TICKETS_CLIENT_SIGNATURE))
            )
        }
        append(TicketFormatter.separator("-"))
        append(TicketFormatter.emptyLine())
        append(TicketFormatter.emptyLine())
        append(TicketFormatter.emptyLine())
        append(TicketFormatter.emptyLine())
        append(TicketFormatter.separator("-"))
    }

}
