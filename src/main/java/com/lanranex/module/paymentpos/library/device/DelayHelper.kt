package com.lanranex.module.paymentpos.library.device

object DelayHelper {
    private var currentId = 0

    /** A new sequence gets the next id; a request that continues the sequence keeps the current one. */
    fun nextId(isFirstInSequence: Boolean): String {
        if (isFirstInSequence) currentId++
        return currentId.toString()
    }

    suspend fun delay() {
        kotlinx.coroutines.delay(1000)
    }
}
