/*
 * Drives DeviceMessagingSession over a real loopback TCP link against a raw peer that parses
 * frames byte by byte and answers each with a NAK or an ACK, so framing, checksums and resends are
 * checked on the wire. withSession opens the session with a 32-byte frame size, runs the test body
 * inside runBlocking, and then stops the session and closes the peer even if the body throws. The
 * first test splits and rejoins a message without any socket. The others either inspect what the
 * session wrote (peer.frames) or write frames into the session and read what it delivered to the
 * Events controller.
 */
package com.lanranex.module.paymentpos.device.session2

import com.lanranex.module.paymentpos.connection.TcpConnection
import com.lanranex.module.paymentpos.device.TcpIpConnection
import com.lanranex.module.paymentpos.library.flow.session.step.DeviceEventType
import com.lanranex.module.paymentpos.library.flow.session.step.FrameMarker
import com.lanranex.module.paymentpos.library.flow.session.step.ProtocolVersion
import com.lanranex.module.paymentpos.message.OutgoingMessage
import com.lanranex.module.paymentpos.messages.AuthorizationResponse
import com.lanranex.module.paymentpos.messages.PaymentResponse
import com.lanranex.module.paymentpos.messages.PosMessage
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DeviceMessagingSessionTest {

    /**
     * Builds a message whose encoded body is exactly the given text as UTF-8 bytes, so each
     * frame's content can be predicted.
     */
    private fun message(code: String, body: String) = object : OutgoingMessage(code, false) {
        override fun encode() = body.encodeToByteArray()
    }

    /** The frame's payload and end marker, as text. */
    private fun payload(wire: ByteArray) = wire.decodeToString(2, wire.size - 4) + if (wire[wire.size - 3] == Peer.ETX) "<ETX>" else "<ETB>"

    /** A raw terminal on a loopback port: NAKs the first [naks] copies of each frame, ACKs the rest. */
    private class Peer(private val naks: Int) : AutoCloseable {
        /**
         * Port 0 lets the OS pick a free loopback port, which port then reports. The backlog of
         * one fits the single connection the session opens.
         */
        private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val port get() = server.localPort
        val socket = CompletableFuture<Socket>()
        /**
         * Holds every complete frame received, resends included, in arrival order. It is
         * synchronized because the reader thread adds to it while the test thread reads it.
         */
        val frames: MutableList<ByteArray> = Collections.synchronizedList(ArrayList())

        init {
            // A daemon thread cannot keep the JVM alive. It reads until end of stream, or until
            // close() makes the read throw, which the empty catch absorbs.
            thread(isDaemon = true) {
                try {
                    val s = server.accept().also { socket.complete(it) }
                    var buffer = ByteArray(0)
                    val chunk = ByteArray(256)
                    while (true) {
                        val n = s.getInputStream().read(chunk)
                        if (n < 0) break
                        // Bytes accumulate because one frame can arrive over several reads, or
                        // several frames can arrive in one read.
                        buffer += chunk.copyOf(n)
                        while (true) {
                            // The search starts at index 2 so the start marker's own DLE is not
                            // taken for the end. The end is the first DLE followed by ETX or ETB.
                            val end = (2 until buffer.size - 1).firstOrNull {
                                buffer[it] == DLE && (buffer[it + 1] == ETX || buffer[it + 1] == ETB)
                            } ?: break
                            // Two checksum bytes follow the end marker, so a frame is complete
                            // only once end + 4 bytes are buffered; otherwise the loop waits for
                            // the next read. For example, a DLE at index 36 means a 40-byte frame.
                            if (end + 4 > buffer.size) break
                            val wire = buffer.copyOf(end + 4)
                            buffer = buffer.copyOfRange(end + 4, buffer.size)
                            frames.add(wire)
                            // Counts identical copies including this one, so with naks = 1 the
                            // first copy of a frame gets a NAK and its resend gets an ACK.
                            val seen = synchronized(frames) { frames.count { it.contentEquals(wire) } }
                            s.getOutputStream().write(if (seen <= naks) FrameMarker.NEGATIVE_ACK.value else FrameMarker.POSITIVE_ACK.value)
                        }
                    }
                } catch (_: Exception) {
                }
            }
        }

        /**
         * Polls every 20 ms and returns false on timeout instead of failing, so the caller's later
         * assertions report what did arrive.
         */
        fun awaitFrames(count: Int, millis: Long = 3000): Boolean {
            val deadline = System.currentTimeMillis() + millis
            while (frames.size < count && System.currentTimeMillis() < deadline) Thread.sleep(20)
            return frames.size >= count
        }

        override fun close() {
            server.close()
            // The accepted socket exists only if the session connected; closing it ends the reader
            // thread.
            if (socket.isDone) socket.get().close()
        }

        companion object {
            /**
             * The first byte of FRAME_START is taken as DLE, and the second byte of each end
             * marker tells ETX from ETB.
             */
            val DLE = FrameMarker.FRAME_START.value[0]
            val ETX = FrameMarker.FRAME_END.value[1]
            val ETB = FrameMarker.PARTIAL_FRAME_END.value[1]
        }
    }

    private class Events : ProcessController {
        val failed = CompletableFuture<Unit>()
        /**
         * Delivered messages are queued so the test can poll them with a timeout.
         */
        val messages = LinkedBlockingQueue<PosMessage>()
        override fun onMessageSent() {}
        override fun onMessage(message: PosMessage) { messages.add(message) }
        override fun onError() {}
        override fun onEvent(type: DeviceEventType) {}
        override fun onFailed() { failed.complete(Unit) }
    }

    private fun withSession(peer: Peer, events: Events, block: suspend (DeviceMessagingSession) -> Unit) = peer.use {
        val session = DeviceMessagingSession(TcpConnection(TcpIpConnection("peer", "127.0.0.1", peer.port)), events)
        // Matches the split(32) the tests use to predict the frames the session writes.
        session.bufferSize = 32
        runBlocking {
            assertTrue(session.start())
            try { block(session) } finally { session.stop() }
        }
    }

    @Test
    fun `a long message is cut into checksummed frames that join back into the same message`() {
        // CRC-16/CCITT-FALSE check value
        assertArrayEquals(byteArrayOf(0x29, 0xB1.toByte()), FrameChecksum.compute("123456789".encodeToByteArray(), 0, 9))

        val tags = "9F3403420300" + "9F2701" + "80" + "4F07A0000000031010"
        val body = "3" + "16" + "4761739001010010" + "001" + "0" + "0" + tags.length.toString().padStart(4, '0') + tags +
            "0000" + "STANDIN/TEST CARD".padEnd(30) + "ST0001"
        val frames = message(PaymentResponse.MESSAGE_TYPE, body).split(40)
        // Each 40-byte frame carries 34 content bytes after 6 bytes of framing (2 in front; DLE,
        // end byte and two checksum bytes behind), and the content is the body plus 8 bytes. This
        // body is 106 characters, so (8 + 106 + 33) / 34 = 4 frames.
        assertEquals((8 + body.length + 33) / 34, frames.size)
        frames.forEachIndexed { i, frame ->
            val wire = frame.bytes()
            assertTrue(wire.size <= 40)
            assertEquals(i == frames.lastIndex, frame.isLast())
            assertTrue(FrameChecksum.verify(wire, 2, wire.size - 2, wire.copyOfRange(wire.size - 2, wire.size)))
            // Changing a single payload byte must make the same check fail.
            val broken = wire.copyOf().also { it[4] = (it[4] + 1).toByte() }
            assertFalse(FrameChecksum.verify(broken, 2, broken.size - 2, broken.copyOfRange(broken.size - 2, broken.size)))
        }
        val joined = assertInstanceOf(PaymentResponse::class.java, PosMessage.create(frames, ProtocolVersion.PUP_1_6))
        assertEquals(body, joined.rawData)
        assertEquals("ST0001", joined.terminalId)
        // 9F34 has length 03, so its value is the six hex characters 420300.
        assertEquals("420300", joined.getTagValue("9F34"))
    }

    @Test
    fun `each NAKed frame is written again, the last one too`() {
        val peer = Peer(naks = 1)
        val events = Events()
        // 40 body characters plus 8 make 48 content bytes, which at 26 per 32-byte frame need 2
        // frames.
        val outgoing = message("1004", "0123456789".repeat(4))
        val sent = outgoing.split(32).map { it.bytes() }
        assertEquals(2, sent.size)
        withSession(peer, events) { session ->
            assertTrue(session.send(outgoing))
            // The result is not asserted here; the comparison below shows which frames arrived.
            peer.awaitFrames(4)
        }
        // Comparing readable payloads makes a failure show the text. A NAKed frame must be written
        // again before the next frame goes out.
        assertEquals(listOf(sent[0], sent[0], sent[1], sent[1]).map(::payload), peer.frames.map(::payload),
            "the terminal must get every frame again after its NAK")
        assertFalse(events.failed.isDone)
    }

    @Test
    fun `a frame NAKed every time fails after three resends and the rest is not sent`() {
        val peer = Peer(naks = Int.MAX_VALUE)
        val events = Events()
        val outgoing = message("1004", "0123456789".repeat(4))
        withSession(peer, events) { session ->
            assertTrue(session.send(outgoing))
            // Throws on timeout, failing the test, if the session never gives up.
            events.failed.get(5, TimeUnit.SECONDS)
        }
        val first = payload(outgoing.split(32)[0].bytes())
        // One original write plus three resends of the first frame; the second frame never
        // appears.
        assertEquals(List(4) { first }, peer.frames.map(::payload))
    }

    @Test
    fun `received frames are checksum-checked and joined into one message`() {
        val peer = Peer(naks = 0)
        val events = Events()
        val body = "STANDIN0001" + "00000000" + "978" + "724" + "000" + "00" + "00" + "0000" + "20250101" + "0000" + "16" + "00" + "0"
        withSession(peer, events) { _ ->
            val out = peer.socket.get(5, TimeUnit.SECONDS).getOutputStream()
            // The last checksum byte is changed, so this frame must yield no message and must not
            // disturb the frames that follow.
            val bad = Frame.wrap("20110004".encodeToByteArray() + "0001".encodeToByteArray(), true)
            bad[bad.lastIndex] = (bad[bad.lastIndex] + 1).toByte()
            // 24-byte frames carry 18 content bytes each, so the 53-character body plus 8 goes out
            // as ceil(61 / 18) = 4 frames.
            for (wire in listOf(bad) + message(AuthorizationResponse.MESSAGE_TYPE, body).split(24).map { it.bytes() }) {
                out.write(wire)
                out.flush()
                Thread.sleep(200)
            }
            val received = assertInstanceOf(AuthorizationResponse::class.java, events.messages.poll(5, TimeUnit.SECONDS))
            assertEquals("STANDIN0001", received.terminalId)
            // Exactly one message arrives; the bad frame produces none of its own.
            assertNull(events.messages.poll(300, TimeUnit.MILLISECONDS))
        }
    }
}
