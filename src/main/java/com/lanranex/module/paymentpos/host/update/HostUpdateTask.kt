/*
 * Runs a terminal's update session against configured hosts. setup fills the endpoint list from
 * settings, and connect drives a step loop: connect, handshake, optional file download, then a
 * finish exchange. The handshake stores the server's reply in result, and the loop reads that
 * value to choose the next step; downloadFiles then updates the FileResult in place. On any
 * failure or exception the connection is closed and result is replaced by an error for the step
 * that was reached.
 */
package com.lanranex.module.paymentpos.host.update

import com.lanranex.module.paymentpos.library.AppSettings
import com.lanranex.module.paymentpos.device.TerminalConnection
import com.lanranex.module.paymentpos.channel.Endpoint
import com.lanranex.module.paymentpos.channel.MessageChannel
import com.lanranex.module.paymentpos.library.types.ConfigKey
import com.lanranex.module.paymentpos.library.types.ProtocolType
import com.lanranex.module.paymentpos.library.format.DateFormatter

class HostUpdateTask(
    private val device: TerminalConnection,
    private val deviceProtocolType: ProtocolType,
    private val secure: Boolean
) : MessageChannel() {

    /**
     * Resultado publicado después de que la conexión se completó o falló.
     */
    var result: UpdateResult? = null
        private set

    override fun setup() {
        // reads the keys UPDATE_HOST_IP_1..UPDATE_HOST_IP_5, all sharing UPDATE_HOST_PORT
        for (i in 1..5) {
            // Checks five numbered IP keys. A slot is skipped when its IP or the shared port is
            // empty, and a non-numeric port makes toInt throw.
            val ip = AppSettings.getString("${ConfigKey.UPDATE_HOST_IP.name}_$i")
            val port = AppSettings.getString(ConfigKey.UPDATE_HOST_PORT.name)
            if (ip.isNotEmpty() && port.isNotEmpty()) {
                endpoints.add(Endpoint(ip, port.toInt()))
            }
        }
    }

    /**
     * Connects to an update host and runs the update protocol.
     * On failure [result] describes the step that failed.
     *
     * @return true if the update completed successfully
     */
    override suspend fun connect(): Boolean {
        var running = true
        // 0: connect, 1: handshake, 2: file download, 99: finish exchange
        var step = 0
        var success = false
        try {
            while (running) {
                when (step) {
                    // If this fails, the loop stops with step still 0, which setResultForStep maps
                    // to UNABLE_TO_CONNECT.
                    0 -> if (connectAny()) step++ else running = false
                    1 -> if (performHandshake()) {
                        // A DateResult goes straight to the finish exchange. A LockResult, or a
                        // reply that set nothing new, stops the loop as a failure, so
                        // setResultForStep overwrites that result with a protocol error.
                        when (result) {
                            is DateResult -> step = 99
                            is FileResult -> step++
                            else -> running = false
                        }
                    } else running = false
                    2 -> if (downloadFiles()) step = 99 else running = false
                    99 -> {
                        running = false
                        // success becomes true only here, when the finish exchange completes.
                        success = sendFinish()
                    }
                }
            }
        } catch (e: Exception) {
            // The step that threw is kept, so the error below matches the stage that failed.
            success = false
        }
        close()
        if (!success) setResultForStep(step)
        return success
    }

    private suspend fun performHandshake(): Boolean {
        // Fields are joined with '#'. The last flag is "1#" when either the settings or the
        // constructor ask for a secure update.
        val headerFrame = StringBuilder("ECOTCG#")
        headerFrame.append("${device.serialNumber}").append("#")
        headerFrame.append("${device.softwareVersion}").append("#")
        headerFrame.append("${device.manufacturer}|${device.model}").append("#")
        headerFrame.append(if (deviceProtocolType === ProtocolType.PUP) "FINANPUP#" else "FINANEMV#")
        headerFrame.append("E#")
        headerFrame.append("0#")
        headerFrame.append("#")
        headerFrame.append(if (AppSettings.isSecureUpdate() || this.secure) "1#" else "0#")
        if( !sendText(headerFrame.toString())) return false

        val prompt = receiveText()
        if( !prompt.startsWith("SRVTCG")) return false

        // For example, "SRVTCG#FILE#3" splits into ["SRVTCG","FILE","3"] and yields a parameters
        // FileResult with 3 files. Missing fields throw, and connect catches that. An unknown
        // command still returns true.
        val commandParts = prompt.split("#")
        when (commandParts[1]) {
            "DATE" -> {
                val serverDate = DateFormatter.parse(commandParts[2], "ddMMyyHHmmss")
                result = DateResult(serverDate)
            }
            "FILE" -> {
                val fileCount = commandParts[2].toInt()
                result = FileResult(FileResult.UpdateKind.PARAMETERS, fileCount)
            }
            "LOCK" -> {
                result = LockResult()
            }
            "SFTW" -> {
                val fileCount = commandParts[2].toInt()
                result = FileResult(FileResult.UpdateKind.SOFTWARE, fileCount)
            }
        }
        return true
    }

    private suspend fun downloadFiles(): Boolean {
        val updateResult = result as FileResult
        val ack = "ECOTCG#OK#"
        // The count is fixed when the loop starts. For each file, an ack requests a header, fields
        // 1 to 3 of that header build the FileChunk, and a second ack requests the data.
        repeat(updateResult.remaining) {
            if(!sendText(ack)) return false

            val head = receiveText()
            if (head.isEmpty()) return false

            val parts = head.split("#")
            val file = FileChunk(parts[1], parts[2].toInt(), parts[3])

            if(!sendText(ack)) return false

            var offset = 0
            // offset counts the bytes received, so the last chunk may take it past file.size.
            while (offset < file.size) {
                val chunk = receive()
                if( chunk == null || chunk.isEmpty()) return false
                file.append(chunk, chunk.size)
                offset += chunk.size
            }
            if (!file.isValid()) return false
            updateResult.addFile(file)
            // remaining tracks how many files are still due.
            updateResult.remaining--
        }
        return true
    }

    private suspend fun sendFinish(): Boolean {
        if(!sendText("ECOTCG#FIN#")) return false
        // Only this exact reply counts as a completed finish.
        if( receiveText() == "SRVTCG#FIN#") return true

        return false
    }

    private fun setResultForStep(step: Int) {
        when (step) {
            0 -> result = ErrorResult(ErrorType.UNABLE_TO_CONNECT)
            1, 2, 99 -> result = ErrorResult(ErrorType.PERFORMING_PROTOCOL)
        }
    }

}
