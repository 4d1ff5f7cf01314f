/*
 * Names three phases: initialization, transaction and card read.
 */
package com.lanranex.module.paymentpos.library.flow.session.step;

public enum TransactionPhase {
    INITIALIZATION,
    TRANSACTION,
    CARD_READ
}
