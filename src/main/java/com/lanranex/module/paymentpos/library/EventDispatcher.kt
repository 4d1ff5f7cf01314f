/*
 * Keeps four registries of listeners, one per event family (initialization, transaction, log and
 * card read), and sends each notification to every listener registered in that family. Callers add
 * and remove listeners under a string key. The notify methods walk the matching map and start one
 * coroutine on CoroutineScopes.scope per listener. Where an event carries a device type, a mapper
 * converts it to the public form inside that coroutine. Notify calls return without waiting for
 * any listener to run.
 */
package com.lanranex.module.paymentpos.library

import com.lanranex.module.paymentpos.Events
import com.lanranex.module.paymentpos.converter.CardReadDataMapper
import com.lanranex.module.paymentpos.converter.ErrorMapper
import com.lanranex.module.paymentpos.converter.LogLevelMapper
import com.lanranex.module.paymentpos.converter.TransactionRequestSignatureInformationMapper
import com.lanranex.module.paymentpos.converter.TransactionResultMapper
import com.lanranex.module.paymentpos.device.TerminalConfig
import com.lanranex.module.paymentpos.device.TransactionRequest
import com.lanranex.module.paymentpos.device.TransactionResponse
import com.lanranex.module.paymentpos.library.types.DeviceError
import com.lanranex.module.paymentpos.library.types.LogLevel
import kotlinx.coroutines.launch

/**
 * A single shared instance, so every registration and notification in the process uses the same
 * four maps.
 */
internal object EventDispatcher {
    /**
     * Keyed by a caller-chosen string, so adding under an existing key replaces the earlier
     * listener and each key holds at most one listener.
     */
    private val initializationListeners =
        HashMap<String, Events.Initialization>()
    private val transactionListeners: HashMap<String, Events.Transaction> =
        HashMap()
    private val logListeners: HashMap<String, Events.Log> =
        HashMap()
    private val cardReadListeners: HashMap<String, Events.CardRead> =
        HashMap()

    // Initialization Events
    fun addInitializationListener(key: String, eventListener: Events.Initialization) {
        initializationListeners[key] = eventListener
    }
    fun removeInitializationListener(key: String) {
        // Removing a key that was never added leaves the map unchanged.
        initializationListeners.remove(key)
    }
    fun notifyInitializationComplete() {
        // HashMap iteration order is not defined, so listeners are not launched in registration
        // order; with an empty map nothing is launched.
        for (entry in initializationListeners.entries) {
            try {
                // The try wraps only the launch call, so it catches failures to start the
                // coroutine; an exception thrown by the listener is raised inside the coroutine
                // and does not reach this catch.
                CoroutineScopes.scope.launch { entry.value.onInitializationComplete() }
            } catch(ex: Exception) {
                Logger.log(LogLevel.Error, "Unable to send event onInitializationComplete to ${entry.key}")
            }
        }
    }
    fun notifyInitializationError(error: DeviceError) {
        for (entry in initializationListeners.entries) {
            try {
                // Mapping runs inside each coroutine, once per listener: with listeners under keys
                // "a" and "b", ErrorMapper.toPublic runs twice on the same error.
                CoroutineScopes.scope.launch { entry.value.onInitializationError(ErrorMapper.toPublic(error)) }
            } catch(ex: Exception) {
                Logger.log(LogLevel.Error, "Unable to send event onInitializationError to ${entry.key}")
            }
        }
    }

    // Transaction Events
    fun addTransactionListener(key: String, eventListener: Events.Transaction) {
        transactionListeners[key] = eventListener
    }
    fun removeTransactionListener(key: String) {
        transactionListeners.remove(key)
    }
    fun notifyTransactionRequestSignature(transactionRequestSignatureInformation: TransactionRequest) {
        for (entry in transactionListeners.entries) {
            try {
                // The request is converted separately for each listener before
                // onTransactionRequestSignature receives it.
                CoroutineScopes.scope.launch { entry.value.onTransactionRequestSignature(
                    TransactionRequestSignatureInformationMapper.toPublic(transactionRequestSignatureInformation)
                ) }
            } catch(ex: Exception) {
                Logger.log(LogLevel.Error, "Unable to send event onTransactionRequestSignature to ${entry.key}")
            }
        }
    }
    fun notifyTransactionComplete(result: TransactionResponse) {
        for (entry in transactionListeners.entries) {
            try {
                CoroutineScopes.scope.launch { entry.value.onTransactionComplete(
                    TransactionResultMapper.toPublic(result)
                ) }
            } catch(ex: Exception) {
                Logger.log(LogLevel.Error, "Unable to send event onTransactionComplete to ${entry.key}")
            }
        }
    }
    fun notifyTransactionError(error: DeviceError) {
        for (entry in transactionListeners.entries) {
            try {
                CoroutineScopes.scope.launch { entry.value.onTransactionError(ErrorMapper.toPublic(error)) }
            } catch(ex: Exception) {
                Logger.log(LogLevel.Error, "Unable to send event onTransactionError to ${entry.key}")
            }
        }
    }
    /**
     * Display text reaches listeners as the raw string, with no mapping step.
     */
    fun notifyTransactionDisplayMessage(message: String) {
        for (entry in transactionListeners.entries) {
            try {
                CoroutineScopes.scope.launch { entry.value.onTransactionDisplayMessage(message) }
            } catch(ex: Exception) {
                Logger.log(LogLevel.Error, "Unable to send event onTransactionDisplayMessage to ${entry.key}")
            }
        }
    }
    fun notifyTransactionDisplayDccMessage(message: String) {
        for (entry in transactionListeners.entries) {
            try {
                CoroutineScopes.scope.launch { entry.value.onTransactionDisplayDCCMessage(message) }
            } catch(ex: Exception) {
                Logger.log(LogLevel.Error, "Unable to send event onTransactionDisplayDCCMessage to ${entry.key}")
            }
        }
    }

    // Log Event
    fun addLogListener(key: String, eventListener: Events.Log) {
        logListeners[key] = eventListener
    }

    fun removeLogListener(key: String) {
        logListeners.remove(key)
    }
    /**
     * Unlike the other notify methods, this one has no try around launch and logs nothing when a
     * coroutine cannot start, so such a failure reaches the caller.
     */
    fun notifyNewMessageLogged(level: LogLevel, message: String) {
        for (entry in logListeners.entries) {
            CoroutineScopes.scope.launch {
                entry.value.onNewMessageLogged(
                    LogLevelMapper.toPublic(level),
                    message
                )
            }
        }
    }

    // Card Read Events
    fun addCardReadListener(key: String, eventListener: Events.CardRead) {
        // A second add under the same key replaces the first, as in the other registries.
        cardReadListeners[key] = eventListener
    }
    fun removeCardReadListener(key: String) {
        cardReadListeners.remove(key)
    }
    /**
     * Card read data arrives as a TerminalConfig, and CardReadDataMapper converts it inside each
     * coroutine before onCardReadComplete is called.
     */
    fun notifyCardReadComplete(cardReadData: TerminalConfig) {
        for (entry in cardReadListeners.entries) {
            try {
                CoroutineScopes.scope.launch {
                    entry.value.onCardReadComplete(
                        CardReadDataMapper.toPublic(cardReadData)
                    )
                }
            } catch(ex: Exception) {
                Logger.log(LogLevel.Error, "Unable to send event onCardReadComplete to ${entry.key}")
            }
        }
    }
    fun notifyCardReadError(error: DeviceError) {
        for (entry in cardReadListeners.entries) {
            try {
                CoroutineScopes.scope.launch { entry.value.onCardReadError(ErrorMapper.toPublic(error)) }
            } catch(ex: Exception) {
                Logger.log(LogLevel.Error, "Unable to send event onCardReadError to ${entry.key}")
            }
        }
    }
    /**
     * Card read display text is forwarded to each listener unchanged, as transaction display text
     * is.
     */
    fun notifyCardReadDisplayMessage(message: String) {
        for (entry in cardReadListeners.entries) {
            try {
                CoroutineScopes.scope.launch { entry.value.onCardReadDisplayMessage(message) }
            } catch(ex: Exception) {
                Logger.log(LogLevel.Error, "Unable to send event onCardReadDisplayMessage to ${entry.key}")
            }
        }
    }
}
