package com.lanranex.module.paymentpos.library.types

/**
 * Keys of the settings store; values are stored under [name].
 */
enum class ConfigKey {
    API_TOKEN,
    COMMERCE_ADDRESS,
    COMMERCE_CURRENCY,
    COMMERCE_NAME,
    COMMERCE_NUMBER,
    DEVICE_SERIAL_NUMBER,
    EMV_APPLICATION_VERSION,
    EMV_TERMINAL_CAPABILITIES,
    EMV_TERMINAL_TYPE,
    ENVIRONMENT,
    LANGUAGE,
    PIN_ONLINE_BOX,
    PUP_MAGSTRIPE_PIN_ONLINE,
    UPDATE_HOST_IP,
    UPDATE_HOST_PORT,
    WEB_API_URL
}
