package com.lanranex.module.paymentpos.host.update

import kotlinx.datetime.LocalDateTime

/**
 * What an update host answered: a date, files to load, a lock, or an error.
 */
sealed class UpdateResult

class DateResult(val dateTime: LocalDateTime) : UpdateResult()

class LockResult : UpdateResult()

class ErrorResult(val error: ErrorType) : UpdateResult()

class FileResult(val kind: UpdateKind, val fileCount: Int) : UpdateResult() {
    enum class UpdateKind { PARAMETERS, SOFTWARE }

    val files = ArrayList<FileChunk>()
    var remaining = fileCount

    fun addFile(file: FileChunk) {
        files.add(file)
    }

    fun findFile(name: String): FileChunk? = files.firstOrNull { it.name == name }
}
