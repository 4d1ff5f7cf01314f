/*
 * Pairs a date-time with a list of TransactionResponse entries; both fields start null, and the
 * setter keeps the list reference it is given.
 */
package com.lanranex.module.paymentpos.device;

import java.util.List;

import kotlinx.datetime.LocalDateTime;

public final class TransactionSchedule {
    private LocalDateTime dateTime;

    public LocalDateTime getDateTime() { return  dateTime; }

    public void setDateTime(LocalDateTime dateTime) { this.dateTime = dateTime; }

    private List<TransactionResponse> entries;

    public List<TransactionResponse> getEntries() {return entries; }

    public void setEntries(List<TransactionResponse> entries) { this.entries = entries; }
}
