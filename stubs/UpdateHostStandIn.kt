// Stands in for the update host that HostUpdateTask talks to (ECOTCG requests, SRVTCG answers):
// it serves the parameter files of stubs/files, or answers with its date when given one.
package stubs

import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.CRC32
import kotlin.concurrent.thread

/**
 * Answers a handshake with `SRVTCG#FILE#<n>` and then serves each file of [filesDir] (header
 * `FILE#<name>#<size>#<crc32>`, then the bytes), or with `SRVTCG#DATE#ddMMyyHHmmss` when [date]
 * is given. Each answer is written only after the client's message, as the client reads one
 * chunk per answer.
 */
class UpdateHostStandIn(
    private val port: Int,
    private val date: LocalDateTime? = null,
    private val filesDir: File = File("stubs/files")
) {
    private var server: ServerSocket? = null

    /** Handshakes received, in order. */
    val handshakes = ArrayList<String>()

    val boundPort: Int
        get() = server?.localPort ?: port

    fun start() {
        val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        server = socket
        thread(isDaemon = true, name = "update-host") {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { try { serve(client) } catch (e: Exception) { client.close() } }
            }
        }
    }

    fun stop() {
        server?.close()
    }

    private fun serve(client: Socket) {
        client.use {
            val input = it.getInputStream()
            val output = it.getOutputStream()
            fun write(bytes: ByteArray) {
                output.write(bytes)
                output.flush()
            }

            val handshake = readChunk(input) ?: return
            synchronized(handshakes) { handshakes.add(handshake) }
            if (!handshake.startsWith("ECOTCG#")) return

            if (date != null) {
                write("SRVTCG#DATE#${date.format(DateTimeFormatter.ofPattern("ddMMyyHHmmss"))}".encodeToByteArray())
            } else {
                val files = filesDir.listFiles { f -> f.isFile && f.name.endsWith(".ECO") }?.sortedBy { f -> f.name } ?: emptyList()
                write("SRVTCG#FILE#${files.size}".encodeToByteArray())
                for (file in files) {
                    if (readChunk(input) != "ECOTCG#OK#") return
                    val data = file.readBytes()
                    val crc = CRC32().apply { update(data) }.value
                    write("FILE#${file.name}#${data.size}#%08X".format(crc).encodeToByteArray())
                    if (readChunk(input) != "ECOTCG#OK#") return
                    write(data)
                }
            }
            if (readChunk(input) == "ECOTCG#FIN#") write("SRVTCG#FIN#".encodeToByteArray())
        }
    }

    private fun readChunk(input: InputStream): String? {
        val buffer = ByteArray(4096)
        val count = input.read(buffer)
        return if (count < 0) null else buffer.decodeToString(0, count)
    }
}
