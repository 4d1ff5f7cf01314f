/*
 * Two modes: standard, or a transaction without a card read.
 */
package com.lanranex.module.paymentpos.library.types;

public enum TransactionMode {
    STANDARD,
    WITHOUT_CARD_READ
}
