// Stands in for the PUP card terminal that DeviceSession and DeviceMessagingSession talk to: it
// speaks the framing and the messages of the library, over TCP or over a serial line (a socat
// pseudo-terminal pair), and reads a configured test card. Every answer is computed from the
// request, the test card and the serial.
package stubs

import com.lanranex.module.paymentpos.device.session2.Frame
import com.lanranex.module.paymentpos.device.session2.FrameChecksum
import com.lanranex.module.paymentpos.library.flow.session.step.FrameMarker
import com.lanranex.module.paymentpos.library.util.Base64Encoder
import com.lanranex.module.paymentpos.library.util.FieldPadder.pad
import com.lanranex.module.paymentpos.message.OutgoingMessage
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Collections
import kotlin.concurrent.thread

/**
 * The card the stand-in reads. [cvmResult] is tag 9F34: 1F0302 no CVM, 420300 PIN, 5E0300
 * signature. [cancel] makes the customer refuse the read; [declineAfterOnline] makes the card
 * refuse a host approval.
 */
data class TestCard(
    val kind: Kind = Kind.CHIP,
    val pan: String = "4761739001010010",
    val expiry: String = "2812",
    val serviceCode: String = "201",
    val name: String = "STANDIN/TEST CARD",
    val aid: String = "A0000000031010",
    val label: String = "VISA CREDIT",
    val cvmResult: String = "1F0302",
    val cancel: Boolean = false,
    val declineAfterOnline: Boolean = false
) {
    enum class Kind { CHIP, CONTACTLESS, MAGSTRIPE, MANUAL }
}

/**
 * A PUP 1.6 terminal on 127.0.0.1:[port] (0: an ephemeral port, see [boundPort]), one client at a
 * time, or on a serial line with [startSerial]. Each good frame gets an ACK and a bad checksum a
 * NAK; each reply frame goes in its own write, at least 200 ms after the previous write.
 */
class TerminalStandIn(
    private val port: Int = 0,
    @Volatile var card: TestCard = TestCard(),
    val serial: String = "STANDIN0001"
) {
    private var server: ServerSocket? = null
    @Volatile private var client: Socket? = null
    private var socat: Process? = null
    private var counter = 0
    // yyyyMMdd from the last date/time sync
    private var date: String? = null
    private var lastCvmr = ""

    /** Every message received, as code + body, in order. */
    val received: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** The parameter tables of the last 3000 message. */
    @Volatile var tables: String = ""
        private set

    val boundPort: Int
        get() = server?.localPort ?: port

    fun start() {
        val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        server = socket
        thread(isDaemon = true, name = "terminal-stand-in") {
            while (!socket.isClosed) {
                val next = try { socket.accept() } catch (e: Exception) { break }
                client = next
                next.use { try { converse(it.getInputStream(), it.getOutputStream()) } catch (_: Exception) {} }
            }
        }
    }

    /**
     * Links two pseudo-terminals with socat at [linkA] (for the library's DeviceSerial) and
     * [linkB] (held here), and serves one conversation on [linkB].
     */
    fun startSerial(linkA: String, linkB: String) {
        val process = ProcessBuilder("socat", "pty,raw,echo=0,link=$linkA", "pty,raw,echo=0,link=$linkB")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        socat = process
        val deadline = System.currentTimeMillis() + 5000
        while (!(File(linkA).exists() && File(linkB).exists())) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "socat did not create $linkA and $linkB" }
            Thread.sleep(20)
        }
        thread(isDaemon = true, name = "terminal-stand-in-serial") {
            try {
                FileInputStream(linkB).use { input -> FileOutputStream(linkB).use { output -> converse(input, output) } }
            } catch (_: Exception) {}
        }
    }

    fun stop() {
        server?.close()
        client?.close()
        socat?.destroy()
        socat?.waitFor()
    }

    private fun converse(input: InputStream, output: OutputStream) {
        var buffer = ByteArray(0)
        val frames = ArrayList<Frame>()
        val chunk = ByteArray(1024)
        while (true) {
            val count = input.read(chunk)
            if (count < 0) return
            buffer += chunk.copyOf(count)
            while (true) {
                val start = Base64Encoder.indexOf(buffer, FrameMarker.FRAME_START.value)
                if (start < 0) {
                    // A trailing DLE may start the next frame
                    buffer = if (buffer.lastOrNull() == DLE) byteArrayOf(DLE) else ByteArray(0)
                    break
                }
                val end = (start + 2 until buffer.size - 1).firstOrNull {
                    buffer[it] == DLE && (buffer[it + 1] == ETX || buffer[it + 1] == ETB)
                }
                if (end == null || end + 4 > buffer.size) {
                    buffer = buffer.copyOfRange(start, buffer.size)
                    break
                }
                val wire = buffer.copyOfRange(start, end + 4)
                buffer = buffer.copyOfRange(end + 4, buffer.size)
                if (!FrameChecksum.verify(wire, 2, wire.size - 2, wire.copyOfRange(wire.size - 2, wire.size))) {
                    write(output, FrameMarker.NEGATIVE_ACK.value)
                    continue
                }
                write(output, FrameMarker.POSITIVE_ACK.value)
                val frame = Frame.Parser.parse(wire, wire.size, frames.isNotEmpty())
                frames.add(frame)
                if (frame.isLast()) {
                    val code = frames[0].messageType
                    val body = frames.fold(ByteArray(0)) { all, it -> all + it.data }.decodeToString()
                    frames.clear()
                    received.add(code + body)
                    answer(code, body, output)
                }
            }
        }
    }

    private fun answer(code: String, body: String, out: OutputStream) {
        when (code) {
            "2000" -> {
                date = body.substring(8, 16)
                // serial, amount, currency, country, mcc, type, processing code, bitmap, date,
                // response code, scheme 16 (PUP 1.6), no tags, checksum
                send(out, "2010", serial.padEnd(11).take(11) + "00000000" + "978" + "724" + "000" + "00" + "00" +
                    "0000" + date + "0000" + "16" + "00" + "0")
            }
            "3000" -> {
                tables = body.substringAfter('@')
                send(out, "3010", if (tables.startsWith("01")) "0001" else "0002")
            }
            "2001" -> send(out, "2011", "0001")
            "1000" -> {
                val amount = body.take(10).toLong()
                if (amount == 0L) return send(out, "1010", "0002")
                send(out, "1010", "0000")
                sendCard(out, amount, "00")
            }
            "1001" -> {
                send(out, "1011", "0000")
                sendCard(out, body.substring(4, 14).toLong(), if (body.startsWith("0001")) "20" else "00")
            }
            "1003" -> {
                send(out, "1013", "0000")
                val amount = body.split('%')[1].toLongOrNull() ?: 0L
                if (card.cancel) sendPayment(out, amount, "00", card.cvmResult, false)
                else sendMagstripe(out)
            }
            "1004" -> {
                send(out, "1014", "0000")
                val method = body.substring(10, 12)
                sendPayment(out, body.take(10).toLong(), "00", if (method == "00") "420300" else card.cvmResult, method == "02")
            }
            "0070" -> {
                val (result, approval, receipt) = body.split('%', limit = 3)
                val approved = result == "0000" && !card.declineAfterOnline
                val tags = tlv("9F34", lastCvmr) + tlv("9F27", if (approved) "40" else "00")
                send(out, "0101", pad(card.pan.length, 2) + card.pan + "0" + "1" + pad(tags.length, 4) + tags +
                    (if (approved) "0000" else "0004") + receipt.padEnd(30).take(30) +
                    (if (approved) approval.padEnd(6).take(6) else "") + "0")
            }
            // 0111 closes the transaction; any other message gets its ACK only.
            else -> Unit
        }
    }

    // The card message for a read: chip data for chip and contactless cards, track data otherwise.
    private fun sendCard(out: OutputStream, amount: Long, type: String) {
        val kind = card.kind
        if (card.cancel || kind == TestCard.Kind.CHIP || kind == TestCard.Kind.CONTACTLESS) {
            sendPayment(out, amount, type, card.cvmResult, false)
        } else {
            sendMagstripe(out)
        }
    }

    // 0100: card type, PAN, trace, confirmation, key index, tags, result, name and, if
    // accepted, the last 6 characters of the serial. A cancelled read ends after the name.
    private fun sendPayment(out: OutputStream, amount: Long, type: String, cvmr: String, chip: Boolean) {
        val c = card
        val n = ++counter
        lastCvmr = cvmr
        val day = date?.substring(2) ?: LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"))
        val expiry = YearMonth.of(2000 + c.expiry.take(2).toInt(), c.expiry.substring(2, 4).toInt())
        val cryptogram = Base64Encoder.bytesToString(
            MessageDigest.getInstance("SHA-256").digest("${c.pan}$amount$n".encodeToByteArray()).copyOf(8))
        val tags = tlv("9F02", amount.toString().padStart(12, '0')) + tlv("9F26", cryptogram) + tlv("9F27", "80") +
            tlv("9F34", cvmr) + tlv("4F", c.aid) + tlv("50", hex(c.label)) + tlv("5F20", hex(c.name)) +
            tlv("5F34", "01") + tlv("5F24", expiry.atEndOfMonth().format(DateTimeFormatter.ofPattern("yyMMdd"))) +
            tlv("9F36", "%04X".format(n and 0xFFFF)) + tlv("95", "0000000000") + tlv("9A", day) + tlv("9C", type)
        val typeCode = if (c.kind == TestCard.Kind.CONTACTLESS && !chip) "2" else "3"
        val head = typeCode + pad(c.pan.length, 2) + c.pan + pad(n % 1000, 3) + "0" + "0" + pad(tags.length, 4) + tags
        val name = c.name.padEnd(30).take(30)
        send(out, "0100", if (c.cancel) head + "0002" + name else head + "0000" + name + serial.takeLast(6))
    }

    // 0010: class 0, function 0 (3 manual), card present, magstripe mode, PAN, service code, no
    // PIN, PIN capable, track 2, track 1.
    private fun sendMagstripe(out: OutputStream) {
        val c = card
        val track2 = "${c.pan}=${c.expiry}${c.serviceCode}0000000"
        val track1 = "B${c.pan}^${c.name}^${c.expiry}${c.serviceCode}"
        val function = if (c.kind == TestCard.Kind.MANUAL) "3" else "0"
        send(out, "0010", "0" + function + "1" + "0" + pad(c.pan.length, 2) + c.pan + c.serviceCode + "0" + "1" +
            pad(track2.length, 4) + track2 + pad(track1.length, 4) + track1)
    }

    private fun send(out: OutputStream, code: String, body: String) {
        val message = object : OutgoingMessage(code, false) {
            override fun encode(): ByteArray = body.encodeToByteArray()
        }
        message.split(1024).forEach {
            Thread.sleep(200)
            write(out, it.bytes())
        }
    }

    private fun write(out: OutputStream, bytes: ByteArray) {
        out.write(bytes)
        out.flush()
    }

    private companion object {
        val DLE = FrameMarker.FRAME_START.value[0]
        val ETX = FrameMarker.FRAME_END.value[1]
        val ETB = FrameMarker.PARTIAL_FRAME_END.value[1]

        fun hex(text: String) = Base64Encoder.bytesToString(text.encodeToByteArray())

        // Tag, byte count in 2 hex characters, value in hex
        fun tlv(tag: String, value: String) = tag + "%02X".format(value.length / 2) + value
    }
}
