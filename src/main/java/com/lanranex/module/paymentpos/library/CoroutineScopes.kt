package com.lanranex.module.paymentpos.library

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * One shared background scope. SupervisorJob keeps it alive when one of its coroutines fails,
 * for example a listener that throws.
 */
object CoroutineScopes {
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
