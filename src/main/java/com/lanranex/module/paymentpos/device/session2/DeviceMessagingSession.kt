/*
 * Runs a framed message exchange with a payment device over a DeviceConnection. Outgoing messages
 * are split into frames and written one at a time, and incoming bytes are reassembled into frames
 * and then into messages. Two coroutines share this object's state. The event loop handles all
 * outbound work and timer reactions, one event at a time, from a buffered channel. The receive
 * loop polls the connection and posts ACK, NACK and message-received events into that same
 * channel. The timer, a ChannelHost given this session as its listener, reports expiry through
 * onTimeout. start must succeed before send, and stop tears down the loops before disconnecting.
 */
package com.lanranex.module.paymentpos.device.session2

import com.lanranex.module.paymentpos.library.ChannelHost
import com.lanranex.module.paymentpos.library.CoroutineScopes
import com.lanranex.module.paymentpos.library.Logger
import com.lanranex.module.paymentpos.connection.DeviceConnection
import com.lanranex.module.paymentpos.messages.PosMessage
import com.lanranex.module.paymentpos.message.OutgoingMessage
import com.lanranex.module.paymentpos.library.flow.session.step.ControlChar
import com.lanranex.module.paymentpos.library.flow.session.step.DeviceEventType
import com.lanranex.module.paymentpos.library.flow.session.step.FrameMarker
import com.lanranex.module.paymentpos.library.flow.session.step.ProtocolVersion
import com.lanranex.module.paymentpos.library.util.Base64Encoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DeviceMessagingSession(
    private val connection: DeviceConnection,
    private val eventsListener: ProcessController
) : ChannelHost.Listener {

    /**
     * Used both as the split size for outgoing frames and as the maximum read size for each
     * receive call.
     */
    var bufferSize: Int = 1024
    /**
     * Passed to PosMessage.create when the received frames are assembled into a message.
     */
    var protocolVersion: ProtocolVersion = ProtocolVersion.PUP_1_6

    /**
     * Each value has its own branch in eventLoop. sendMessage, the receive path and onTimeout all
     * produce these events.
     */
    private enum class OutboxEvent {
        SEND_FRAME,
        ACK_RECEIVED,
        NACK_RECEIVED,
        TIMEOUT_DEVICE_MESSAGING,
        TIMEOUT_DEVICE_MESSAGING_PARTIAL_BLOCK_CONFIRMATION,
        MESSAGE_RECEIVED,
    }

    private val timer = ChannelHost(this)
    private var running = true
    /**
     * A fresh channel is created on every start, so a channel closed by stop is never reused.
     */
    private var eventChannel = Channel<OutboxEvent>(Channel.BUFFERED)
    private var eventLoopJob: Job? = null
    private lateinit var lastMessageOutgoing: OutgoingMessage
    /**
     * Kept so that a NACK can make sendNextFrame write the same frame again.
     */
    private lateinit var lastFrameWrote: Frame
    private val pendingFrames = mutableListOf<Frame>()
    /**
     * Counts the NACKs received for the current frame; each ACK resets it.
     */
    private var nackCount = 0
    /**
     * Counts attempts at sending the whole message, starting at 1 for the first attempt.
     */
    private var timeoutCount = 0
    private var receiveJob: Job? = null
    /**
     * Collects bytes across reads until a frame or a control sequence can be recognised.
     */
    private var receiveBuffer = byteArrayOf()
    /**
     * Holds the frames of an incoming message until its last frame arrives. Whether it is
     * non-empty is passed to the parser.
     */
    private val receivedFrames = mutableListOf<Frame>()

    /**
     * Both loops must still be active, so once either loop has ended, send reports onFailed.
     */
    private fun isReady() = running && connection.isConnected() && eventLoopJob?.isActive == true && receiveJob?.isActive == true

    suspend fun start(): Boolean {
        // If the connection fails, nothing is launched and false is returned.
        if (!connection.connect()) return false
        running = true
        eventChannel = Channel(Channel.BUFFERED)
        eventLoopJob = CoroutineScopes.scope.launch { eventLoop() }
        receiveJob = CoroutineScopes.scope.launch { receiveLoop() }
        return true
    }

    suspend fun stop() {
        running = false
        // The receive loop is not cancelled; join waits for it to see running set to false on its
        // next pass.
        eventLoopJob?.cancelAndJoin()
        receiveJob?.join()
        eventChannel.close()
        connection.disconnect()
    }

    suspend fun send(message: OutgoingMessage) = sendMessage(message, true)

    suspend fun sendMessage(message: OutgoingMessage, firstAttempt: Boolean): Boolean {
        if (!isReady()) {
            eventsListener.onFailed()
            return false
        }
        lastMessageOutgoing = message
        // Any message still in progress is replaced and its remaining frames are dropped.
        pendingFrames.clear()
        pendingFrames.addAll(message.split(bufferSize))
        nackCount = 0
        // Resends pass firstAttempt = false so the timeout count carries over between attempts.
        if (firstAttempt) timeoutCount = 1
        eventChannel.send(OutboxEvent.SEND_FRAME)
        return true
    }

    private suspend fun eventLoop() {
        do {
            try {
                when (eventChannel.receive()) {
                    OutboxEvent.SEND_FRAME -> sendNextFrame()
                    OutboxEvent.ACK_RECEIVED -> {
                        timer.cancel(DeviceEventType.DEVICE_MESSAGING_PARTIAL_BLOCK_CONFIRMATION.name)
                        nackCount = 0
                        eventChannel.send(OutboxEvent.SEND_FRAME)
                    }
                    OutboxEvent.NACK_RECEIVED -> {
                        timer.cancel(DeviceEventType.DEVICE_MESSAGING_PARTIAL_BLOCK_CONFIRMATION.name)
                        // Resend the same frame up to three times
                        if (nackCount++ < 3) {
                            eventChannel.send(OutboxEvent.SEND_FRAME)
                        } else {
                            eventsListener.onFailed()
                        }
                    }
                    OutboxEvent.TIMEOUT_DEVICE_MESSAGING -> {
                        pendingFrames.clear()
                        // Starting from 1, the values 1 and 2 pass, giving two full resends. The
                        // third timeout, seeing 3, reports DEVICE_MESSAGING.
                        if (timeoutCount++ < 3) sendMessage(lastMessageOutgoing, false)
                        else eventsListener.onEvent(DeviceEventType.DEVICE_MESSAGING)
                    }
                    OutboxEvent.TIMEOUT_DEVICE_MESSAGING_PARTIAL_BLOCK_CONFIRMATION -> {
                        pendingFrames.clear()
                        eventsListener.onEvent(DeviceEventType.DEVICE_MESSAGING_PARTIAL_BLOCK_CONFIRMATION)
                    }
                    // This only stops the response timer; the receive path delivers the message
                    // itself.
                    OutboxEvent.MESSAGE_RECEIVED -> timer.cancel(DeviceEventType.DEVICE_MESSAGING.name)
                }
            } catch (_: ClosedReceiveChannelException) {
                running = false
            } catch (_: CancellationException) {
                running = false
            } catch (e: Exception) {
                running = false
                Logger.debug("Exception: ${e.message}")
                eventsListener.onError()
            }
        } while (running)
    }

    private suspend fun sendNextFrame() {
        // An ACK for the final frame still posts SEND_FRAME, and that event ends here with nothing
        // left to write.
        if (pendingFrames.isEmpty() && nackCount == 0) return
        // After a NACK the previous frame is written again
        if (nackCount == 0) {
            lastFrameWrote = pendingFrames.first()
            pendingFrames.removeFirst()
        }
        connection.send(lastFrameWrote.bytes())
        // While frames remain, the shorter timer waits for the device to confirm the block. After
        // the final frame, the longer timer runs only if a reply is expected.
        if (pendingFrames.isNotEmpty()) {
            timer.start(DeviceEventType.DEVICE_MESSAGING_PARTIAL_BLOCK_CONFIRMATION.name, 5)
        } else {
            if (lastMessageOutgoing.expectsConfirmation()) {
                timer.start(DeviceEventType.DEVICE_MESSAGING.name, 20)
            }
            // Only the first attempt (timeoutCount 1) notifies onMessageSent; later resends do not.
            if (timeoutCount == 1) eventsListener.onMessageSent()
        }
    }

    private suspend fun receiveLoop() {
        do {
            try {
                val bytes = connection.receive(bufferSize)
                // A null or empty read waits 10 ms before polling again.
                if (bytes != null && bytes.isNotEmpty()) processBytes(bytes)
                else delay(10)
            } catch (e: Exception) {
                running = false
                Logger.debug("Exception: ${e.message}")
                eventsListener.onError()
            }
        } while (running)
    }

    private suspend fun processBytes(bytes: ByteArray) {
        receiveBuffer += bytes
        val start = Base64Encoder.indexOf(receiveBuffer, FrameMarker.FRAME_START.value)
        if (start >= 0) {
            var end = Base64Encoder.indexOf(receiveBuffer, FrameMarker.FRAME_END.value)
            // A non-positive index means no full end marker was found, so a partial-frame end
            // marker is tried instead.
            if (end <= 0) {
                end = Base64Encoder.indexOf(receiveBuffer, FrameMarker.PARTIAL_FRAME_END.value)
            }
            if (end <= 0) return
            // Example: with the start at 0 and the end marker at 10, end becomes 12. The buffer
            // then needs at least 14 bytes, and the frame is bytes 0 to 13, with bytes 12 and 13
            // as the checksum.
            end += 2
            // Wait until the two checksum bytes after the end marker have arrived
            if (end + 2 > receiveBuffer.size) return
            end += 2
            val frame = receiveBuffer.copyOfRange(start, end)
            val checksum = frame.copyOfRange(frame.size - 2, frame.size)
            // When verification fails, the frame is dropped without any report, but the buffer is
            // still cleared below.
            if (FrameChecksum.verify(frame, 2, frame.size - 2, checksum)) {
                val result = Frame.Parser.parse(frame, frame.size, receivedFrames.isNotEmpty())
                receivedFrames.add(result)
                if (result.isLast()) {
                    val message = PosMessage.create(receivedFrames, protocolVersion)
                    message?.also {
                        eventChannel.send(OutboxEvent.MESSAGE_RECEIVED)
                        eventsListener.onMessage(message)
                    } ?: Logger.debug("Received message not processed correctly")
                    receivedFrames.clear()
                }
            }
            // The whole buffer is cleared, including any bytes that came after this frame.
            receiveBuffer = byteArrayOf()
            return
        }
        // ACK and NACK are looked for only when no frame start is in the buffer.
        if (Base64Encoder.indexOf(receiveBuffer, FrameMarker.POSITIVE_ACK.value) >= 0) {
            receiveBuffer = byteArrayOf()
            eventChannel.send(OutboxEvent.ACK_RECEIVED)
            return
        }
        if (Base64Encoder.indexOf(receiveBuffer, FrameMarker.NEGATIVE_ACK.value) >= 0) {
            receiveBuffer = byteArrayOf()
            eventChannel.send(OutboxEvent.NACK_RECEIVED)
            return
        }
        // A trailing DLE may be the first half of a control sequence, so keep it
        val index = receiveBuffer.lastIndexOf(ControlChar.DLE.value)
        if (index == receiveBuffer.size - 1) return
        // Any other unrecognised bytes are thrown away.
        receiveBuffer = byteArrayOf()
    }

    /**
     * This cannot suspend, so trySend is used. The timer key is a DeviceEventType name. valueOf
     * throws on an unknown name, and other event types throw UnsupportedOperationException.
     */
    override fun onTimeout(type: String) {
        when (DeviceEventType.valueOf(type)) {
            DeviceEventType.DEVICE_MESSAGING_PARTIAL_BLOCK_CONFIRMATION -> eventChannel.trySend(OutboxEvent.TIMEOUT_DEVICE_MESSAGING_PARTIAL_BLOCK_CONFIRMATION)
            DeviceEventType.DEVICE_MESSAGING -> eventChannel.trySend(OutboxEvent.TIMEOUT_DEVICE_MESSAGING)
            else -> throw UnsupportedOperationException()
        }
    }

}
