/*
 * Runs a send-and-wait exchange with a payment terminal over a DeviceConnection. One coroutine
 * keeps the link connected and starts a reader. Another sends one block and steps through a small
 * protocol state machine until it gets a response, a failure or runs out of retries. The reader
 * collects incoming bytes, pulls out framed messages and turns checksum-verified frames into
 * Response objects. Single control bytes move the shared state to ACK or NAK, or give back the
 * line permit on ENQ. The exchange and reader sides share only the volatile state and
 * lineSemaphore; start connects, execute sends, stop tears down, and outcomes reach the
 * StateMachine listener.
 */
package com.lanranex.module.paymentpos.device.session

import com.lanranex.module.paymentpos.connection.DeviceConnection
import com.lanranex.module.paymentpos.library.connection.session.message.block.Block
import com.lanranex.module.paymentpos.library.flow.session.step.ControlChar
import com.lanranex.module.paymentpos.library.device.session.control.FrameMarker
import com.lanranex.module.paymentpos.library.connection.session.message.response.Response
import com.lanranex.module.paymentpos.library.CoroutineScopes
import com.lanranex.module.paymentpos.library.Logger
import com.lanranex.module.paymentpos.library.util.bytesToInt
import com.lanranex.module.paymentpos.library.util.findIndex
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlin.coroutines.coroutineContext

/**
 * The listener is called from both the exchange coroutine and the read coroutine, so its callbacks
 * come from two separate coroutines.
 */
internal class PosCommunicator(
    private val connection: DeviceConnection,
    private val eventsListener:  StateMachine
) {

    /**
     * The exchange loop moves this to SEND_REQUEST and WAIT_RESPONSE, and the read loop moves it
     * to ACK_RECEIVED, NACK_RECEIVED or RESPONSE_RECEIVED.
     */
    private enum class ProtocolState {
        CHECK_COMMUNICATION,
        WAIT_ENQ,
        ENQ_RECEIVED,
        SEND_REQUEST,
        WAIT_RESPONSE,
        ACK_RECEIVED,
        NACK_RECEIVED,
        RESPONSE_RECEIVED
    }

    // Constants
    private val maxRetries = 3
    /**
     * Upper bound on the bytes asked for in each receive call.
     */
    private val readSize = 1024

    // Global
    private var mainJob: Job? = null
    private var sendSemaphore: Semaphore = Semaphore(1)
    private var exchangeJob: Job? = null
    /**
     * Keeps the exchange loop running; the terminal branches and stop clear it.
     */
    private var busy: Boolean = false
    /**
     * Written by the read coroutine and polled by the exchange coroutine every 100 ms, so the
     * write must be visible across threads.
     */
    @Volatile
    private var state: ProtocolState = ProtocolState.WAIT_ENQ
    /**
     * Holds a single permit. A frame that needs the line takes it, and only an ENQ byte gives it
     * back, so the next such frame waits for the terminal's ENQ.
     */
    private val lineSemaphore: Semaphore = Semaphore(1)
    private var pendingFrame: Frame? = null
    private var retries = 0

    // Thread properties
    private var readJob: Job? = null
    private var reading = false

    /**
     * Collects bytes across reads until a whole frame is present; only the read loop touches it.
     */
    private var receiveBuffer = byteArrayOf()
    /**
     * Swallows uncaught exceptions from the read coroutine instead of passing them to the scope.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, _ -> }

    private val inProgress: Boolean
        get() {
            return busy && connection.isConnected() &&
                    exchangeJob?.isActive == true  &&
                    readJob?.isActive == true
        }

    fun start(){
        mainJob = CoroutineScopes.scope.launch {
            checkConnection()
        }
    }

    /**
     * Clearing both flags first lets each loop leave at its next condition check, even before
     * cancellation reaches it.
     */
    suspend fun stop(){
        busy = false
        reading = false

        // The connection loop and the exchange are awaited, so nothing reconnects after the
        // disconnect, but the read coroutine is only cancelled before disconnecting.
        mainJob?.cancelAndJoin()
        exchangeJob?.cancelAndJoin()
        readJob?.cancel()
        connection.disconnect()
    }

    /**
     * Does not wait for the exchange; the outcome arrives only through the listener callbacks.
     */
    fun execute(block: Block){
        exchangeJob = CoroutineScopes.scope.launch {
            runExchange(block)
        }
    }


/** Global Functions **/

    /**
     * Loops to ensure device is connected and start reading process
     */
    private suspend fun checkConnection() {
        // After a successful connect the loop starts a reader and rechecks at once; otherwise it
        // sleeps 1 s, so a failing connect is retried once per second.
        while (coroutineContext.isActive) {
            try {
                if (!connection.isConnected()) {
                    if (connection.connect()) {
                        readJob = CoroutineScopes.scope.launch(exceptionHandler) {
                            readLoop()
                        }
                        continue
                    }
                }
                delay(1000)
            } catch (e: Exception){
                Logger.debug("Device Handler Exception: ${e.message}")
            }
        }
    }

/** Exchange functions **/

    /**
     * Loop to handle request send process and response receive
     */
    private suspend fun runExchange(block: Block){
        try {
            busy = true

            val frame = block.toFrame()

            // Frames that need the line wait up to 5 s for an ENQ to free the permit; on timeout
            // the listener is told the send failed and nothing is sent.
            val lineReleased = if(frame.requiresLine){
                withTimeoutOrNull(5000) {
                    lineSemaphore.acquire()
                    true
                } ?: false
            }
            else {
                true
            }

            if(!lineReleased){
                eventsListener.onSendFailed()
                return
            }


            state = ProtocolState.SEND_REQUEST
            // Counts both disconnected checks and NAK resends against maxRetries. When
            // disconnected, the send fails on the third check after two 2 s waits. A NAK is resent
            // while the count is below 3, so the fourth NAK fails the send.
            var exchangeRetries = 0

            do {
                when (state) {
                    ProtocolState.SEND_REQUEST -> {
                        if(!connection.isConnected()) {
                            exchangeRetries++
                            if(exchangeRetries < maxRetries){
                                delay(2000)
                                // In a do-while, continue jumps to the busy check, which is still
                                // true, so the send is tried again.
                                continue
                            }
                            else {
                                busy = false
                                eventsListener.onSendFailed()
                                break
                            }
                        }

                        // The wait state and the sent event come first, so an answer that the read
                        // coroutine records at once is not overwritten.
                        state = ProtocolState.WAIT_RESPONSE
                        eventsListener.onSent()
                        connection.send(frame.toBytes())
                    }

                    ProtocolState.WAIT_RESPONSE -> {
                        // Waits for the read coroutine to change the state; the loop exits only
                        // through a terminal branch or when busy is cleared.
                        delay(100)
                    }

                    ProtocolState.ACK_RECEIVED   -> {
                        eventsListener.onAccepted()
                        // An ACK only means the frame was accepted, so the loop goes back to
                        // waiting for the real response.
                        state = ProtocolState.WAIT_RESPONSE
                    }

                    ProtocolState.NACK_RECEIVED  -> {
                        if (exchangeRetries < maxRetries) {
                            exchangeRetries++
                            state = ProtocolState.SEND_REQUEST
                        }
                        else {
                            busy = false
                            eventsListener.onSendFailed()
                            break
                        }
                    }

                    ProtocolState.RESPONSE_RECEIVED -> {
                        // The read coroutine has already handed the response to the listener, so
                        // only the loop ends here.
                        busy = false
                        break
                    }

                    else -> {}
                }
            } while (busy)
        }
        catch (e: Exception){
            Logger.debug("Communication Process Exception: ${e.message}")
            // Cancellation from stop is an Exception too, so stopping in the middle of an exchange
            // also reports onSendFailed.
            busy = false
            eventsListener.onSendFailed()
        }
    }

/** Receive Functions **/

    /**
     * Loop to handle read bytes
     */
    private suspend fun readLoop() {
        try {
            reading = true

            do {
                // Null or empty reads are skipped, and the loop reads again.
                val readBytes = connection.receive(readSize)

                if(readBytes != null && readBytes.isNotEmpty()){
                    receiveBuffer += readBytes

                    val startIndex = findIndex(receiveBuffer, FrameMarker.FRAME_START.value)
                    if(startIndex >= 0) {
                        // The start marker and 4 length bytes must be buffered; a start at index 0
                        // with only 3 bytes waits for more.
                        if (receiveBuffer.size - startIndex < 5) continue

                        val lengthIndex = startIndex + 1

                        val lengthBytes = receiveBuffer.copyOfRange(lengthIndex, lengthIndex + 4)
                        val payloadLength = bytesToInt(lengthBytes)

                        // A length that cannot be a frame's drops the buffered bytes.
                        if (payloadLength <= 0) {
                            receiveBuffer = byteArrayOf()
                            continue
                        }

                        // Example: start at 0 and length 10 give expectedEnd 1+4+10 = 15, checksum
                        // bytes at 16 and 17, and a complete frame of 18 bytes.
                        val expectedEnd = lengthIndex + 4 + payloadLength
                        val endIndex = findIndex(
                            receiveBuffer,
                            FrameMarker.FRAME_END.value,
                            expectedEnd
                        )

                        // The end marker must sit exactly right after the declared payload; the
                        // loop keeps buffering until that byte has arrived, and any other byte
                        // there drops the corrupt frame.
                        if (endIndex != expectedEnd) {
                            if (receiveBuffer.size > expectedEnd) receiveBuffer = byteArrayOf()
                            continue
                        }

                        // The frame is complete once its 2 checksum bytes have arrived.
                        if (receiveBuffer.size - endIndex < 3) continue

                        val checksumIndex = endIndex + 1
                        val checkBytes = receiveBuffer.copyOfRange(checksumIndex, checksumIndex + 2)

                        // The checksum covers the start marker through the end marker, which is 16
                        // bytes in the example above.
                        if (Checksum.verifyChecksum(
                                receiveBuffer,
                                startIndex,
                                checksumIndex - startIndex,
                                checkBytes
                            )
                        ) {
                            // The parsed bytes include the two checksum bytes.
                            val frameBytes = receiveBuffer.copyOfRange(startIndex, checksumIndex + 2)
                            val frame = Frame.parse(frameBytes, frameBytes.size)

                            if(frame != null) {

                                val response = Response.fromFrame(frame)

                                if (response != null) {
                                    // The state is set before the callback, so the exchange loop's
                                    // next poll ends the exchange.
                                    state = ProtocolState.RESPONSE_RECEIVED
                                    eventsListener.onResponse(response)
                                } else {
                                    Logger.debug("Received block not processed correctly")
                                }
                            }
                        }

                        // Any complete frame leaves the buffer, even one that fails the checksum or
                        // parsing; the bytes after it stay for the next read.
                        receiveBuffer = receiveBuffer.copyOfRange(endIndex + 3, receiveBuffer.size)
                    }
                    else {
                        // Without a start marker, only the last byte of this read is treated as a
                        // control character, and all buffered bytes are then dropped.
                        processSingleByte(readBytes)

                        receiveBuffer = byteArrayOf()
                    }
                }
            } while (reading)

        } catch (e: Exception) {
            Logger.debug("Exception: ${e.message}")
        }
    }

    /**
     * Process device responses as single bytes
     */
    private fun processSingleByte(bytes: ByteArray) {
        // Any other byte is ignored.
        when(bytes.last()){
            ControlChar.ENQ.value -> {
                // kotlinx Semaphore.release throws when releases outnumber acquires, so repeated
                // ENQs only restore the single permit.
                if(lineSemaphore.availablePermits == 0)
                    lineSemaphore.release()
            }

            ControlChar.ACK.value -> state = ProtocolState.ACK_RECEIVED

            ControlChar.NAK.value -> state = ProtocolState.NACK_RECEIVED

        }
    }

}
