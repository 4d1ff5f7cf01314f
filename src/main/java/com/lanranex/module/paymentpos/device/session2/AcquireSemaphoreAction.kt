/*
 * Suspends until the session's semaphore grants a permit, then returns true.
 */
package com.lanranex.module.paymentpos.device.session2

import kotlinx.coroutines.CoroutineScope

internal class AcquireSemaphoreAction(private val session: DeviceSession) {

    suspend fun runSuspend(scope: CoroutineScope): Boolean {
        session.semaphore.acquire()
        return true
    }
}
