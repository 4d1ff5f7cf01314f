/*
 * Enums shared by the request and answer models, written to and read from JSON by constant name,
 * so renaming a constant changes the wire text.
 */
package com.lanranex.module.paymentpos.channel.protocol.model

import kotlinx.serialization.Serializable

/**
 * Operation types of the authorization host. PUP marks a request that only carries terminal data.
 */
@Serializable
enum class DelcoOperationType {
    SALE,
    REFUND,
    PREAUTHORIZATION,
    PREAUTHORIZATION_CONFIRMATION,
    PREAUTHORIZATION_CANCELLATION,
    PREAUTHORIZATION_SUBSTITUTION,
    REVERSAL,
    PUP
}

@Serializable
enum class ApprovalStatus { ACCEPTED, DENIED }

@Serializable
enum class CvmType { NONE, TAP_WITH_PIN, TAP_REPEAT, TAP_CHIP }

@Serializable
enum class EntryModeType {
    MAGSTRIPE,
    MANUAL_PRESENT,
    CHIP,
    CONTACTLESS_CHIP,
    CONTACTLESS_MAGSTRIPE,
    NFC_MAGSTRIPE,
    NFC_CHIP,
    NONE
}

@Serializable
enum class ErrorType { CHIP_ERROR, TERMINAL_ERROR, ERRONEOUS_CRYPTOGRAM }

@Serializable
enum class ReceiptStatus { SUPPORTED, NOT_SUPPORTED }

@Serializable
enum class DelcoDeviceType { PHYSICAL }
