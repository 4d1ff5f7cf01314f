package com.lanranex.module.paymentpos.library.connection.session.update

import com.lanranex.module.paymentpos.host.update.FileResult
import kotlin.math.min

/**
 * Cursor over the files of a host update: the current file and how much of it has been sent.
 */
class UpdateRequest(val source: FileResult) {
    private var current = 0
    private var offset = 0

    val kind: FileResult.UpdateKind
        get() = source.kind

    val fileCount: Int
        get() = source.files.size

    /** 1-based number of the current file. */
    val fileIndex: Int
        get() = current + 1

    val fileName: String
        get() = source.files[current].name

    /** The host sends no path, so files go by name only. */
    val filePath: String
        get() = ""

    val fileSize: Int
        get() = source.files[current].size

    /**
     * The next piece of the current file; reading it moves the cursor past the piece.
     */
    val data: ByteArray
        get() {
            val bytes = source.files[current].data
            val end = min(offset + PIECE_SIZE, bytes.size)
            val piece = bytes.copyOfRange(offset, end)
            offset = end
            return piece
        }

    // Every FileResult carries its kind.
    fun hasKind(): Boolean = true

    fun hasFiles(): Boolean = current < source.files.size

    fun hasData(): Boolean = hasFiles() && offset < source.files[current].data.size

    fun hasMoreData(): Boolean = hasData()

    /**
     * True when another file follows; the cursor then moves to it, ready for its header.
     */
    fun hasMoreFiles(): Boolean {
        if (current + 1 >= source.files.size) return false
        current++
        offset = 0
        return true
    }

    companion object {
        private const val PIECE_SIZE = 512
    }
}
