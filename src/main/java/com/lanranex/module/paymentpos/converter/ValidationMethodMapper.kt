package com.lanranex.module.paymentpos.converter

import com.lanranex.module.paymentpos.TransactionValidationMethod
import com.lanranex.module.paymentpos.library.types.CardholderVerification

/**
 * Converts between the library's internal validation method enumeration and the public
 * API enumeration.
 */
object ValidationMethodMapper {

    /**
     * Translates the internal validation method into the corresponding public enum value.
     * Both enums share the same names, so the conversion goes through the name string.
     *
     * @param internalTransactionValidationMethod The internal validation method.
     * @return The corresponding public enum instance.
     */
    fun toPublicValidationMethod(
        internalTransactionValidationMethod: CardholderVerification
    ): TransactionValidationMethod {

        // Enum valueOf throws IllegalArgumentException when no constant has the same name, so
        // every CardholderVerification constant needs a TransactionValidationMethod constant
        // spelled exactly the same.
        return TransactionValidationMethod.valueOf(
            internalTransactionValidationMethod.name
        )
    }

    /**
     * Translates the public validation method back into the internal representation.
     *
     * @param publicTransactionValidationMethod The public validation method.
     * @return The corresponding internal enum instance.
     */
    fun toInternalValidationMethod(
        publicTransactionValidationMethod: TransactionValidationMethod
    ): CardholderVerification {

        // The mapping is by name only, so renaming or adding a constant on either side without
        // matching the other makes this throw.
        return CardholderVerification.valueOf(
            publicTransactionValidationMethod.name
        )
    }
}
