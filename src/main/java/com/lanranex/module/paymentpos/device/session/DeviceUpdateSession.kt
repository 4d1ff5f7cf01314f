/*
 * Runs a payment terminal update as a polled state machine. initialize() or startTransaction()
 * launches a coroutine that takes a one-permit semaphore and loops over runState() until
 * stopCommunication() clears running. The state field picks the step handler. The event field is
 * written both by handlers and by the PosCommunicator and ChannelHost callbacks, and tells each
 * handler whether to send a block, keep polling in 10 ms sleeps, or act on a response, ACK,
 * timeout or send failure. A session reads the terminal's identity with a StartBlock and asks
 * HostUpdateTask what to update. It then either sends a DateBlock or walks the update-type,
 * file-count, header and data blocks for each file. Errors inside a session go through
 * reportError() to DISPATCH_RESULTING_EVENT, which notifies EventDispatcher before
 * STOP_COMMUNICATION ends the loop and the permit is released.
 */
package com.lanranex.module.paymentpos.device.session

import com.lanranex.module.paymentpos.connection.DeviceHandler
import com.lanranex.module.paymentpos.library.connection.session.update.validation.ResponseValidator
import com.lanranex.module.paymentpos.library.connection.session.update.UpdateRequest
import com.lanranex.module.paymentpos.device.TerminalConnection
import com.lanranex.module.paymentpos.library.connection.session.message.block.DateBlock
import com.lanranex.module.paymentpos.library.connection.session.message.block.FileCountBlock
import com.lanranex.module.paymentpos.library.connection.session.message.block.FileDataBlock
import com.lanranex.module.paymentpos.library.connection.session.message.block.FileHeaderBlock
import com.lanranex.module.paymentpos.library.connection.session.message.block.StartBlock
import com.lanranex.module.paymentpos.library.connection.session.message.block.UpdateTypeBlock
import com.lanranex.module.paymentpos.library.connection.session.message.response.AckResponse
import com.lanranex.module.paymentpos.library.connection.session.message.response.InputResponse
import com.lanranex.module.paymentpos.library.connection.session.message.response.Response
import com.lanranex.module.paymentpos.library.connection.session.message.response.ValidationResponse
import com.lanranex.module.paymentpos.library.flow.session.step.TransactionPhase
import com.lanranex.module.paymentpos.library.connection.session.state.SessionEvent
import com.lanranex.module.paymentpos.library.flow.session.step.TransactionStep
import com.lanranex.module.paymentpos.library.flow.session.step.DeviceEventType
import com.lanranex.module.paymentpos.host.update.HostUpdateTask
import com.lanranex.module.paymentpos.host.update.DateResult
import com.lanranex.module.paymentpos.host.update.ErrorResult
import com.lanranex.module.paymentpos.host.update.FileResult
import com.lanranex.module.paymentpos.host.update.LockResult
import com.lanranex.module.paymentpos.library.AppSettings
import com.lanranex.module.paymentpos.library.ChannelHost
import com.lanranex.module.paymentpos.library.CoroutineScopes
import com.lanranex.module.paymentpos.library.EventDispatcher
import com.lanranex.module.paymentpos.library.Logger
import com.lanranex.module.paymentpos.library.device.DeviceSerialStore
import com.lanranex.module.paymentpos.library.types.DeviceError
import com.lanranex.module.paymentpos.library.types.LogLevel
import com.lanranex.module.paymentpos.library.types.ProtocolType
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull
import java.util.HashMap

/**
 * Synchronous update session: waits for the response to each block before sending the next one.
 */
class DeviceUpdateSession(device: TerminalConnection) : DeviceHandler(ProtocolType.DISPEXT, device), StateMachine, ChannelHost.Listener {
    /**
     * Timers started here call back into onTimeout(); onSent() starts a DEVICE_MESSAGING timer and
     * onResponse() and onAccepted() cancel it.
     */
    private val timer: ChannelHost = ChannelHost(this)
    /**
     * Sends each block and reports progress through onSent(), onResponse(), onAccepted() and
     * onSendFailed(), which only set event for the loop to pick up on its next pass.
     */
    private val communicator: PosCommunicator = PosCommunicator(transport, this)
    /**
     * Loop condition for processRequest(); cleared by stopCommunication() and by disconnect().
     */
    private var running: Boolean = false
    private var job: Job? = null
    /**
     * One permit: only one request's loop runs at a time, and disconnect() waits on the same
     * permit until a running loop has released it.
     */
    private val lock = Semaphore(1)
    /**
     * Selects the handler that runState() calls on each pass; processRequest() resets it to
     * START_COMMUNICATION for every new request.
     */
    private var state: TransactionStep = TransactionStep.START_COMMUNICATION
    /**
     * Sub-state within a step; handlers and callbacks both write it, and the handler for the
     * current state reads it on the next pass.
     */
    private var event: SessionEvent = SessionEvent.WITHOUT_EVENT
    /**
     * Last error passed to reportError(), or null on success; dispatchResultingEvent() turns it
     * into the initialization result.
     */
    private var error: DeviceError? = null
    /**
     * Read only after onResponse() has set it, because handlers read it only on
     * INPUT_RECEIVED.
     */
    private lateinit var lastResponse: Response
    /**
     * Set by processRequest() before the first step runs, so every handler can branch on it.
     */
    private lateinit var requestType: TransactionPhase
    /**
     * Set only by initialize(); the update steps also keep the host's update request and date/time
     * in this object.
     */
    private lateinit var initializationRequest: InitializationRequest
    private var transactionRequest: TransactionRequest? = null

    /**
     * Returns at once; the session itself runs in the coroutine launched by startRequest().
     */
    override fun initialize(parameters: HashMap<String, String>?) {
        // Each initialization replaces the previous initialization request, including any update data or
        // date/time it held.
        initializationRequest = InitializationRequest(parameters)
        startRequest(TransactionPhase.INITIALIZATION)
    }

    /**
     * Stores the transaction parameters and runs the same session loop with the TRANSACTION phase,
     * which after reading the terminal identity goes straight to the result step.
     */
    override fun startTransaction(parameters: HashMap<String, String>) {
        transactionRequest = TransactionRequest(parameters)
        startRequest(TransactionPhase.TRANSACTION)
    }

    override fun readCard() {
        TODO("Not yet implemented")
    }

    /**
     * Logs and assigns only when the state actually changes, so repeated calls with the same value
     * leave no log lines.
     */
    private fun setState(newState: TransactionStep) {
        if (newState != state) {
            Logger.log(LogLevel.Debug, "STATE: ${newState.name}")
            state = newState
        }
    }

    private fun setEvent(newEvent: SessionEvent) {
        if (newEvent != event) {
            Logger.log(LogLevel.Debug, "EVENT: ${newEvent.name}")
            event = newEvent
        }
    }

    private fun setStateAndEvent(newState: TransactionStep, newEvent: SessionEvent) {
        setState(newState)
        setEvent(newEvent)
    }

    /**
     * Sends the loop straight to DISPATCH_RESULTING_EVENT with a cleared event; the recorded error
     * is what that step reports, and a later call in the same session overwrites the earlier code.
     */
    private fun reportError(deviceError: DeviceError) {
        setStateAndEvent(TransactionStep.DISPATCH_RESULTING_EVENT, SessionEvent.WITHOUT_EVENT)
        error = deviceError
    }

    private fun startRequest(request: TransactionPhase) {
        job = CoroutineScopes.scope.launch {
            // Waits up to 5000 ms for the permit; on timeout withTimeoutOrNull gives null, so
            // locked is false. For example, initialize() called while an update is running either
            // starts once that session releases the permit within 5 s or reports DEVICE_BUSY.
            val locked = withTimeoutOrNull(5000) {
                lock.acquire()
                true
            } == true
            if (locked) {
                processRequest(request)
            } else {
                // Only initialization and transaction requests have a busy notification; other
                // phases get no notification when the permit is not obtained.
                when (request) {
                    TransactionPhase.INITIALIZATION -> EventDispatcher.notifyInitializationError(DeviceError.DEVICE_BUSY)
                    TransactionPhase.TRANSACTION -> EventDispatcher.notifyTransactionError(DeviceError.DEVICE_BUSY)
                    else -> Unit
                }
            }
        }
    }

    private suspend fun processRequest(request: TransactionPhase) {
        requestType = request
        // State, event and error persist from the previous session, so they are reset before the
        // loop starts.
        setState(TransactionStep.START_COMMUNICATION)
        setEvent(SessionEvent.WITHOUT_EVENT)
        running = true
        timer.reset()
        error = null
        // Each pass runs one step of the state machine; waiting steps sleep 10 ms per pass, so the
        // loop polls the event that the callbacks set.
        while (running) {
            try {
                runState()
            } catch (e: Exception) {
                Logger.log(LogLevel.Debug, "Exception: ${e.message}")
                Logger.log(LogLevel.Debug, e.stackTraceToString())
                // An exception in any handler becomes UNMANAGED_ERROR, and the loop carries on
                // through DISPATCH_RESULTING_EVENT and STOP_COMMUNICATION, so the permit below is
                // still released.
                reportError(DeviceError.UNMANAGED_ERROR)
            }
        }
        // Released only after the loop ends; a startRequest() or disconnect() waiting on the
        // permit continues from here.
        lock.release()
    }

    private suspend fun runState() {
        when (state) {
            TransactionStep.START_COMMUNICATION -> startCommunication()
            TransactionStep.INITIALIZATION -> processInitialization()
            TransactionStep.GO_UPDATE -> checkDeviceUpdates()
            TransactionStep.UPDATE_DATETIME -> updateDatetime()
            TransactionStep.UPDATE_FILES -> updateFiles()
            TransactionStep.UPDATE_FILES_COUNT -> updateFilesCount()
            TransactionStep.UPDATE_FILES_HEADER -> updateFilesHeader()
            TransactionStep.UPDATE_FILES_DATA -> updateFilesData()
            TransactionStep.DISPATCH_RESULTING_EVENT -> dispatchResultingEvent()
            TransactionStep.STOP_COMMUNICATION -> stopCommunication()
            else -> Unit
        }
    }

    /**
     * Opens the communicator and queues the StartBlock send for the INITIALIZATION step.
     */
    private suspend fun startCommunication() {
        communicator.start()
        setStateAndEvent(TransactionStep.INITIALIZATION, SessionEvent.OUTPUT_SEND)
    }

    private suspend fun processInitialization() {
        when (event) {
            SessionEvent.OUTPUT_SEND -> {
                val block = StartBlock()
                // The event is set before execute(): if onSent() fired during execute() and the
                // event were set afterwards, OUTPUT_SENT would be overwritten and lost. Every
                // sending step below keeps this order.
                setEvent(SessionEvent.WAIT_OUTPUT_SENT)
                communicator.execute(block)
            }

            SessionEvent.ERROR_SENDING -> reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
            // Polls every 10 ms until onSent() or onSendFailed() changes the event.
            SessionEvent.WAIT_OUTPUT_SENT -> delay(10)
            SessionEvent.OUTPUT_SENT -> setEvent(SessionEvent.WAIT_RECEIVE_INPUT)
            // Waits for onResponse(); the 20 s timer started in onSent() bounds this wait through
            // onTimeout().
            SessionEvent.WAIT_RECEIVE_INPUT -> delay(10)

            SessionEvent.INPUT_RECEIVED -> {
                val block = lastResponse
                if (block is InputResponse) {
                    // The identity is stored on the device before the serial checks below, since
                    // isSerialChanged() is given the device.
                    device.serialNumber = block.label
                    device.softwareName = block.description
                    device.softwareVersion = block.model
                    // The manufacturer and model codes and names are set to fixed values
                    // here and are not taken from the response.
                    device.manufacturer = "00"
                    device.manufacturerName = ""
                    device.model = "00"
                    device.modelName = ""
                    when (requestType) {
                        TransactionPhase.INITIALIZATION -> {
                            val init = initializationRequest
                            when {
                                // Cases: check required and serial changed gives DEVICE_CHANGED
                                // with no host update check; changed without a required check
                                // resets the serial store and marks the request ready; unchanged
                                // sets ready from the response validator.
                                init.isSerialCheckRequired() && DeviceSerialStore.isSerialChanged(device) -> {
                                    reportError(DeviceError.DEVICE_CHANGED)
                                    return
                                }

                                DeviceSerialStore.isSerialChanged(device) -> {
                                    DeviceSerialStore.reset()
                                    init.ready = true
                                }

                                else -> {
                                    init.ready = !ResponseValidator.isValid(block)
                                }

                            }
                            // Every initialization that gets this far asks the host for updates
                            // next.
                            setStateAndEvent(TransactionStep.GO_UPDATE, SessionEvent.WITHOUT_EVENT)
                        }

                        // Any other request has nothing more to do here and ends the session.
                        else -> setStateAndEvent(TransactionStep.DISPATCH_RESULTING_EVENT, SessionEvent.WITHOUT_EVENT)
                    }
                } else {
                    reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
                }
            }

            // A StartBlock is answered with an InputResponse, so an ACK (OUTPUT_ACCEPTED) or no
            // pending event in this step counts as a protocol error.
            SessionEvent.TIMEOUT_DEVICE_MESSAGING, SessionEvent.TIMEOUT_USER_INTERACTION -> reportError(DeviceError.DEVICE_OPERATION_CANCELLED)
            SessionEvent.DEVICE_CONNECTION_EXCEPTION -> reportError(DeviceError.DEVICE_UNABLE_TO_COMMUNICATE)
            SessionEvent.WITHOUT_EVENT, SessionEvent.UNKNOWN, SessionEvent.OUTPUT_ACCEPTED -> reportError(
                DeviceError.DEVICE_PROTOCOL_ERROR
            )

            else -> reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
        }
    }

    private suspend fun checkDeviceUpdates() {
        Logger.log(LogLevel.Info, "Checking for device updates")
        // The secure flag comes from the initialization parameters.
        val task =
            HostUpdateTask(device, ProtocolType.DISPEXT, initializationRequest.secure)
        task.connect()
        // FileResult starts the file update sequence and DateResult the date/time update. Other
        // results are only logged and end the session with nothing updated.
        setStateAndEvent(TransactionStep.DISPATCH_RESULTING_EVENT, SessionEvent.WITHOUT_EVENT)
        when (val result = task.result) {
            is FileResult -> {
                Logger.log(
                    LogLevel.Debug,
                    "Update's host result: ${result.kind.name} UPDATE"
                )
                // The later update steps read this request with !!, relying on UPDATE_FILES having
                // found it non-null.
                initializationRequest.updateRequest = UpdateRequest(result)
                setStateAndEvent(TransactionStep.UPDATE_FILES, SessionEvent.OUTPUT_SEND)
            }

            is DateResult -> {
                Logger.log(LogLevel.Debug, "Update's host result: DATETIME")
                // updateDatetime() copies this value into the DateBlock it sends.
                initializationRequest.dateTime = result.dateTime
                setStateAndEvent(TransactionStep.UPDATE_DATETIME, SessionEvent.OUTPUT_SEND)
            }

            is LockResult, is ErrorResult -> Logger.log(
                LogLevel.Debug,
                "Update's host result: LOCK/ERROR"
            )

            // A null result keeps the DISPATCH_RESULTING_EVENT set above, so initialization
            // completes with no update and no error unless the update-needed check reports one.
            null -> Unit

            else -> Logger.log(LogLevel.Debug, "Update's host result: UNKNOWN")
        }
    }

    /**
     * Sends the host date/time. Here the acknowledgement arrives as an AckResponse through
     * onResponse(), so OUTPUT_ACCEPTED from onAccepted() is a protocol error.
     */
    private suspend fun updateDatetime() {
        when (event) {
            SessionEvent.OUTPUT_SEND -> {
                val block = DateBlock()

                block.dateTime = initializationRequest.dateTime
                setEvent(SessionEvent.WAIT_OUTPUT_SENT)
                communicator.execute(block)
            }

            SessionEvent.ERROR_SENDING -> reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
            SessionEvent.WAIT_OUTPUT_SENT -> delay(10)
            SessionEvent.OUTPUT_SENT -> setEvent(SessionEvent.WAIT_RECEIVE_INPUT)
            SessionEvent.WAIT_RECEIVE_INPUT -> delay(10)

            SessionEvent.INPUT_RECEIVED -> {
                val block = lastResponse
                if (block is AckResponse) {
                    setStateAndEvent(
                        TransactionStep.DISPATCH_RESULTING_EVENT, SessionEvent.WITHOUT_EVENT
                    )
                } else {
                    reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
                }
            }

            SessionEvent.TIMEOUT_DEVICE_MESSAGING, SessionEvent.TIMEOUT_USER_INTERACTION -> reportError(DeviceError.DEVICE_OPERATION_CANCELLED)
            SessionEvent.DEVICE_CONNECTION_EXCEPTION -> reportError(DeviceError.DEVICE_UNABLE_TO_COMMUNICATE)
            SessionEvent.WITHOUT_EVENT, SessionEvent.UNKNOWN, SessionEvent.OUTPUT_ACCEPTED -> reportError(
                DeviceError.DEVICE_PROTOCOL_ERROR
            )

            else -> reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
        }
    }

    /**
     * First file update step: tells the terminal whether parameters or software follow. This step
     * and the count and header steps move on only on onAccepted(); any response block
     * (INPUT_RECEIVED) gives DEVICE_UPDATE_FAILED.
     */
    private suspend fun updateFiles() {
        when (event) {
            SessionEvent.OUTPUT_SEND -> {
                val request = initializationRequest.updateRequest
                // Guards the !! in later steps: a missing request, or one without a kind, fails
                // here before any block is sent.
                if (request == null || !request.hasKind()) {
                    reportError(DeviceError.DEVICE_UPDATE_FAILED)
                } else {
                    val block = UpdateTypeBlock()
                    // The when covers both update kinds, so it needs no else branch.
                    block.kind = when (request.kind) {
                        FileResult.UpdateKind.PARAMETERS -> UpdateTypeBlock.Kind.PARAMETERS
                        FileResult.UpdateKind.SOFTWARE -> UpdateTypeBlock.Kind.SOFTWARE
                    }
                    setEvent(SessionEvent.WAIT_OUTPUT_SENT)
                    communicator.execute(block)
                }
            }

            SessionEvent.ERROR_SENDING -> reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
            SessionEvent.WAIT_OUTPUT_SENT -> delay(10)
            SessionEvent.OUTPUT_SENT -> setEvent(SessionEvent.WAIT_RECEIVE_INPUT)
            SessionEvent.WAIT_RECEIVE_INPUT -> delay(10)

            SessionEvent.INPUT_RECEIVED -> reportError(DeviceError.DEVICE_UPDATE_FAILED)
            SessionEvent.TIMEOUT_DEVICE_MESSAGING, SessionEvent.TIMEOUT_USER_INTERACTION -> reportError(DeviceError.DEVICE_OPERATION_CANCELLED)
            SessionEvent.DEVICE_CONNECTION_EXCEPTION -> reportError(DeviceError.DEVICE_UNABLE_TO_COMMUNICATE)
            SessionEvent.WITHOUT_EVENT, SessionEvent.UNKNOWN -> reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
            // Only after this ACK does the file count go out.
            SessionEvent.OUTPUT_ACCEPTED -> setStateAndEvent(
                TransactionStep.UPDATE_FILES_COUNT, SessionEvent.OUTPUT_SEND
            )

            else -> reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
        }
    }

    private suspend fun updateFilesCount() {
        when (event) {
            SessionEvent.OUTPUT_SEND -> {
                // Non-null because this step is reached only from UPDATE_FILES after its null
                // check.
                val request = initializationRequest.updateRequest!!
                val block = FileCountBlock()

                block.count = request.fileCount
                setEvent(SessionEvent.WAIT_OUTPUT_SENT)
                communicator.execute(block)
            }

            SessionEvent.ERROR_SENDING -> reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
            SessionEvent.WAIT_OUTPUT_SENT -> delay(10)
            SessionEvent.OUTPUT_SENT -> setEvent(SessionEvent.WAIT_RECEIVE_INPUT)
            SessionEvent.WAIT_RECEIVE_INPUT -> delay(10)

            SessionEvent.INPUT_RECEIVED -> reportError(DeviceError.DEVICE_UPDATE_FAILED)
            SessionEvent.TIMEOUT_DEVICE_MESSAGING, SessionEvent.TIMEOUT_USER_INTERACTION -> reportError(DeviceError.DEVICE_OPERATION_CANCELLED)
            SessionEvent.DEVICE_CONNECTION_EXCEPTION -> reportError(DeviceError.DEVICE_UNABLE_TO_COMMUNICATE)
            SessionEvent.WITHOUT_EVENT, SessionEvent.UNKNOWN -> reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
            SessionEvent.OUTPUT_ACCEPTED -> setStateAndEvent(
                TransactionStep.UPDATE_FILES_HEADER, SessionEvent.OUTPUT_SEND
            )

            else -> reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
        }
    }

    /**
     * Runs once per file: first after the count ACK, then again from updateFilesData() whenever
     * hasMoreFiles() is true.
     */
    private suspend fun updateFilesHeader() {
        when (event) {
            SessionEvent.OUTPUT_SEND -> {
                val request = initializationRequest.updateRequest!!
                // With no file to send the update fails instead of sending a header.
                if (!request.hasFiles()) {
                    reportError(DeviceError.DEVICE_UPDATE_FAILED)
                } else {
                    Logger.log(
                        LogLevel.Info, "Sending files (${request.fileIndex}/${request.fileCount})"
                    )
                    val block = FileHeaderBlock()
                    block.fileName = request.fileName
                    block.filePath = request.filePath
                    block.fileSize = request.fileSize

                    setEvent(SessionEvent.WAIT_OUTPUT_SENT)
                    communicator.execute(block)
                }
            }

            SessionEvent.ERROR_SENDING -> reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
            SessionEvent.WAIT_OUTPUT_SENT -> delay(10)
            SessionEvent.OUTPUT_SENT -> setEvent(SessionEvent.WAIT_RECEIVE_INPUT)
            SessionEvent.WAIT_RECEIVE_INPUT -> delay(10)

            SessionEvent.INPUT_RECEIVED -> reportError(DeviceError.DEVICE_UPDATE_FAILED)
            SessionEvent.TIMEOUT_DEVICE_MESSAGING, SessionEvent.TIMEOUT_USER_INTERACTION -> reportError(DeviceError.DEVICE_OPERATION_CANCELLED)
            SessionEvent.DEVICE_CONNECTION_EXCEPTION -> reportError(DeviceError.DEVICE_UNABLE_TO_COMMUNICATE)
            SessionEvent.WITHOUT_EVENT, SessionEvent.UNKNOWN -> reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
            SessionEvent.OUTPUT_ACCEPTED -> setStateAndEvent(
                TransactionStep.UPDATE_FILES_DATA, SessionEvent.OUTPUT_SEND
            )

            else -> reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
        }
    }

    /**
     * Sends one FileDataBlock per OUTPUT_SEND. After each ACK, hasMoreData() sends another block
     * for the same file; otherwise hasMoreFiles() returns to the header step. The whole update
     * completes only on a ValidationResponse.
     */
    private suspend fun updateFilesData() {
        when (event) {
            SessionEvent.OUTPUT_SEND -> {
                val request = initializationRequest.updateRequest!!
                if (!request.hasData()) {
                    reportError(DeviceError.DEVICE_UPDATE_FAILED)
                } else {
                    val block = FileDataBlock()
                    block.data = request.data
                    setEvent(SessionEvent.WAIT_OUTPUT_SENT)
                    communicator.execute(block)
                }
            }

            SessionEvent.ERROR_SENDING -> reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
            SessionEvent.WAIT_OUTPUT_SENT -> delay(10)
            SessionEvent.OUTPUT_SENT -> setEvent(SessionEvent.WAIT_RECEIVE_INPUT)
            SessionEvent.WAIT_RECEIVE_INPUT -> delay(10)

            SessionEvent.INPUT_RECEIVED -> {
                val block = lastResponse
                if (block is ValidationResponse) {
                    // Status CORRECT finishes the update; any other status fails it with
                    // DEVICE_UPDATE_FAILED.
                    if (block.status == Response.Status.CORRECT) {
                        val request = initializationRequest.updateRequest!!
                        // Only parameter updates store the parameter source in AppSettings and
                        // record the device serial in DeviceSerialStore, which the next
                        // initialization consults through isSerialChanged(); software updates
                        // store neither.
                        if (request.kind == FileResult.UpdateKind.PARAMETERS) {
                            AppSettings.saveParameters(request.source)
                            DeviceSerialStore.saveSerial(device)
                        }
                        setStateAndEvent(
                            TransactionStep.DISPATCH_RESULTING_EVENT, SessionEvent.WITHOUT_EVENT
                        )
                    } else {
                        reportError(DeviceError.DEVICE_UPDATE_FAILED)
                    }
                } else {
                    reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
                }
            }

            SessionEvent.TIMEOUT_DEVICE_MESSAGING, SessionEvent.TIMEOUT_USER_INTERACTION -> reportError(DeviceError.DEVICE_OPERATION_CANCELLED)
            SessionEvent.DEVICE_CONNECTION_EXCEPTION -> reportError(DeviceError.DEVICE_UNABLE_TO_COMMUNICATE)
            SessionEvent.WITHOUT_EVENT, SessionEvent.UNKNOWN -> reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
            SessionEvent.OUTPUT_ACCEPTED -> {
                val request = initializationRequest.updateRequest!!
                when {
                    request.hasMoreData() -> setEvent(SessionEvent.OUTPUT_SEND)
                    request.hasMoreFiles() -> setStateAndEvent(
                        TransactionStep.UPDATE_FILES_HEADER, SessionEvent.OUTPUT_SEND
                    )

                    else -> reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
                }
            }

            else -> reportError(DeviceError.DEVICE_PROTOCOL_ERROR)
        }
    }

    /**
     * Reports the outcome once per session, then always moves to STOP_COMMUNICATION.
     */
    private suspend fun dispatchResultingEvent() {
        // Only initialization requests notify a result here; for other phases the session ends
        // without a call to EventDispatcher.
        when (requestType) {
            TransactionPhase.INITIALIZATION -> {
                // This replaces any error recorded earlier: a session that failed with
                // DEVICE_PROTOCOL_ERROR reports DEVICE_UPDATE_NEEDED if the settings still say an
                // update is needed.
                if (AppSettings.isUpdateNeeded()) error =
                    DeviceError.DEVICE_UPDATE_NEEDED

                val currentError = error
                if (currentError == null) {
                    EventDispatcher.notifyInitializationComplete()
                } else {
                    EventDispatcher.notifyInitializationError(currentError)
                }
            }

            else -> Unit
        }
        setStateAndEvent(TransactionStep.STOP_COMMUNICATION, SessionEvent.WITHOUT_EVENT)
    }

    private suspend fun stopCommunication() {
        // The timer is reset before the communicator stops, leaving no half-read state for the
        // next session.
        timer.reset()
        communicator.stop()
        // Ends the loop in processRequest(), which then releases the permit.
        running = false
    }

    /**
     * The type string is not inspected: any expiry becomes TIMEOUT_DEVICE_MESSAGING, which each
     * sending step maps to DEVICE_OPERATION_CANCELLED.
     */
    override fun onTimeout(type: String) {
        setEvent(SessionEvent.TIMEOUT_DEVICE_MESSAGING)
    }

    override fun onSent() {
        // A block that gets neither an answer nor an ACK within 20 s times the session out.
        timer.start(DeviceEventType.DEVICE_MESSAGING.name, 20)
        setEvent(SessionEvent.OUTPUT_SENT)
    }

    /**
     * lastResponse is assigned before the event changes, so a handler that sees INPUT_RECEIVED
     * reads this block.
     */
    override fun onResponse(block: Response) {
        timer.cancel(DeviceEventType.DEVICE_MESSAGING.name)
        lastResponse = block
        setEvent(SessionEvent.INPUT_RECEIVED)
    }

    /**
     * Cancels the same 20 s timer as onResponse(); the file update steps use this ACK to move to
     * their next block.
     */
    override fun onAccepted() {
        timer.cancel(DeviceEventType.DEVICE_MESSAGING.name)
        setEvent(SessionEvent.OUTPUT_ACCEPTED)
    }

    /**
     * Each sending step maps ERROR_SENDING to DEVICE_PROTOCOL_ERROR.
     */
    override fun onSendFailed() {
        setEvent(SessionEvent.ERROR_SENDING)
    }

    override fun resume() {}
    override fun write(data: ByteArray?) {}

    /**
     * Clearing running makes the loop exit after its current step. Acquiring the lock then waits
     * until processRequest() has released it, meaning the session has ended, and the communication
     * is stopped before the lock is released again.
     */
    override fun disconnect() {
        // Runs in its own coroutine, so disconnect() returns without waiting for the session to
        // end.
        CoroutineScopes.scope.launch {
            // If no loop is running, nothing is done, so a disconnect between sessions leaves the
            // communicator as it is.
            if (running) {
                running = false
                lock.acquire()
                // The loop may end before its STOP_COMMUNICATION step, so the communicator is
                // stopped here.
                stopCommunication()
                lock.release()
            }
        }
    }
}
