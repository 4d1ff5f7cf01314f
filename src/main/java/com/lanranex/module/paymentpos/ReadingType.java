/*
 * Enumerates the reading types, with NONE as a distinct value.
 */
package com.lanranex.module.paymentpos;

public enum ReadingType {
    MAGSTRIPE,
    MANUAL,
    CHIP,
    CONTACTLESS_CHIP,
    CONTACTLESS_MAGSTRIPE,
    NFC_MAGSTRIPE,
    NFC_CHIP,
    NONE
}
