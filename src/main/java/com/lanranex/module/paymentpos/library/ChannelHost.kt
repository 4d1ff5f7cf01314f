package com.lanranex.module.paymentpos.library

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Named one-shot timers. A timer that runs out calls [Listener.onTimeout] with its name; starting a
 * name again replaces its running timer.
 */
class ChannelHost(private val listener: Listener) {
    interface Listener {
        fun onTimeout(type: String)
    }

    private val timers = HashMap<String, Job>()

    @Synchronized
    fun start(name: String, seconds: Int) {
        timers[name]?.cancel()
        timers[name] = CoroutineScopes.scope.launch {
            delay(seconds * 1000L)
            listener.onTimeout(name)
        }
    }

    @Synchronized
    fun cancel(name: String) {
        timers.remove(name)?.cancel()
    }

    @Synchronized
    fun reset() {
        timers.values.forEach { it.cancel() }
        timers.clear()
    }
}
