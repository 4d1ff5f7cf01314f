/*
 * Extends Message with four mutable slots: a date-time, an EmvConfigLoader result, an InitRequest
 * and a DeviceSoftware error value. Each has a plain getter and setter with no checks, and each
 * starts null until its setter runs, so readers must expect null.
 */
package com.lanranex.module.paymentpos.device.session2;

import java.util.HashMap;

import kotlinx.datetime.LocalDateTime;

import com.lanranex.module.paymentpos.connection.Message;
import com.lanranex.module.paymentpos.emv.config.DeviceSoftware;
import com.lanranex.module.paymentpos.emv.config.EmvConfigLoader;
import com.lanranex.module.paymentpos.emv.config.InitRequest;

/**
 * Per-payment state built on Message. The constructor passes extraConfiguration straight
 * to the parent constructor.
 */
public final class PaymentContext extends Message {
    public PaymentContext(HashMap<String, String> extraConfiguration) {
        super(extraConfiguration);
    }

    private LocalDateTime dateTime;

    public LocalDateTime getDateTime() {
        return dateTime;
    }

    public void setDateTime(LocalDateTime dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Setters overwrite with no check, so when several steps fill the same slot the last write
     * wins.
     */
    private EmvConfigLoader result;

    public EmvConfigLoader getResult() {
        return result;
    }

    public void setResult(EmvConfigLoader result) {
        this.result = result;
    }

    private InitRequest request;

    public InitRequest getRequest() {
        return request;
    }

    public void setRequest(InitRequest request) {
        this.request = request;
    }

    private DeviceSoftware error;

    public DeviceSoftware getError() {
        return error;
    }

    public void setError(DeviceSoftware error) {
        this.error = error;
    }

}
