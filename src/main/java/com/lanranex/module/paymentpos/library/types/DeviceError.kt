/*
 * Device failures, each with a numeric code and a readable message; codes 1 to 7 name specific
 * failures, and 99 is the catch-all UNMANAGED_ERROR.
 */
package com.lanranex.module.paymentpos.library.types

enum class DeviceError(val code: Int, val message: String) {
    DEVICE_BUSY(1, "Device busy"),
    DEVICE_CHANGED(2, "Device changed"),
    DEVICE_OPERATION_CANCELLED(3, "Operation cancelled"),
    DEVICE_PROTOCOL_ERROR(4, "Device protocol error"),
    DEVICE_UNABLE_TO_COMMUNICATE(5, "Unable to communicate with the device"),
    DEVICE_UPDATE_FAILED(6, "Device update failed"),
    DEVICE_UPDATE_NEEDED(7, "Device update needed"),
    UNMANAGED_ERROR(99, "Unmanaged error")
}
