/*
 * Two device event kinds with no values or behaviour attached.
 */
package com.lanranex.module.paymentpos.library.flow.session.step

enum class DeviceEventType {
    DEVICE_MESSAGING,
    DEVICE_MESSAGING_PARTIAL_BLOCK_CONFIRMATION,
}
