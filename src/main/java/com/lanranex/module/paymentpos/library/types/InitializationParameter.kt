package com.lanranex.module.paymentpos.library.types

/**
 * Keys accepted in the initialization parameters map, by name.
 */
enum class InitializationParameter {
    LANGUAGE
}
