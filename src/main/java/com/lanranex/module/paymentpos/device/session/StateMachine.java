package com.lanranex.module.paymentpos.device.session;

import com.lanranex.module.paymentpos.library.connection.session.message.response.Response;

/**
 * Lifecycle contract (start, stop, pause and resume), with setListener taking a Response.
 */
public interface StateMachine {
    public abstract void start();
    public abstract void setListener(Response listener);
    public abstract void stop();
    public abstract void pause();
    public abstract void resume();
}
