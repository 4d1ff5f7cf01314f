/*
 * Internal counterpart listing the same eight constants as ReadingType.
 */
package com.lanranex.module.paymentpos.library.types;

public enum InternalReadingType {
    MAGSTRIPE,
    MANUAL,
    CHIP,
    CONTACTLESS_CHIP,
    CONTACTLESS_MAGSTRIPE,
    NFC_MAGSTRIPE,
    NFC_CHIP,
    NONE
}
