package com.lanranex.module.paymentpos

/**
 * Library status, environment, stored commerce data and, while a device is held, its data.
 */
class Information(val status: LibraryStatus, val environment: Environment) {
    var commerceName: String? = null
    var commerceAddress: String? = null
    var commerceNumber: String? = null
    var commerceCurrency: Currency? = null
    var deviceType: DeviceType? = null
    var deviceName: String? = null
    var deviceSerialNumber: String? = null
    var deviceManufacturer: String? = null
    var deviceManufacturerName: String? = null
    var deviceModel: String? = null
    var deviceModelName: String? = null
    var deviceSoftwareName: String? = null
    var deviceSoftwareVersion: String? = null
}
