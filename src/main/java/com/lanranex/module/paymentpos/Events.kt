/*
 * Callback interfaces a caller implements for initialization, transactions, card reads and log
 * messages. Each operation reports through one complete method or one error method, which the
 * example turns into a single future value.
 */
package com.lanranex.module.paymentpos

/**
 * Listener interfaces of the public API, one per event group.
 */
interface Events {
    interface Initialization {
        fun onInitializationComplete()
        fun onInitializationError(error: Error)
    }

    interface Transaction {
        /**
         * The example answers from inside this method by passing bytes to
         * PaymentPOS.returnTransactionRequestedSignature.
         */
        fun onTransactionRequestSignature(transactionRequestSignatureInformation: TransactionRequestSignatureInformation)
        fun onTransactionComplete(result: TransactionResult)
        fun onTransactionError(error: Error)
        fun onTransactionDisplayMessage(message: String)
        fun onTransactionDisplayDCCMessage(message: String)
    }

    interface CardRead {
        fun onCardReadComplete(data: CardReadData)
        fun onCardReadError(error: Error)
        fun onCardReadDisplayMessage(message: String)
    }

    interface Log {
        fun onNewMessageLogged(level: LogLevel, message: String)
    }
}
