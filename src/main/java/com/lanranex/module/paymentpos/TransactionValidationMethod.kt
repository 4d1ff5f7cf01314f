/*
 * How the cardholder was verified, stored in TransactionResult.validationMethod.
 */
package com.lanranex.module.paymentpos

enum class TransactionValidationMethod {
    REQUEST_SIGNATURE,
    WITH_PIN_REQUEST_SIGNATURE,
    WITH_PIN_SIGNATURE_NOT_NECESSARY,
    WITH_PIN_NO_SIGNATURE_VERIFIED_BY_DEVICE,
    NO_PIN_NO_SIGNATURE
}
