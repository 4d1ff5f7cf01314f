/*
 * Translates reading types by constant name between the public and internal enums;
 * CardReadDataMapper, TransactionResultMapper and the signature-information mapper all depend on
 * it.
 */
package com.lanranex.module.paymentpos.converter

import com.lanranex.module.paymentpos.ReadingType
import com.lanranex.module.paymentpos.library.types.InternalReadingType

object ReadingTypeMapper {
    fun toPublic(internalReadingType: InternalReadingType): ReadingType =
        ReadingType.valueOf(internalReadingType.name)

    fun toInternal(publicReadingType: ReadingType): InternalReadingType =
        InternalReadingType.valueOf(publicReadingType.name)
}
