package com.lanranex.module.paymentpos.device.session;

import com.lanranex.module.paymentpos.library.connection.session.message.response.Response;

/**
 * The communicator's events: a block sent, a response received, a block accepted, a failed send;
 * resume is never called.
 */
public interface StateMachine {
    public abstract void onSent();
    public abstract void onResponse(Response response);
    public abstract void onAccepted();
    public abstract void onSendFailed();
    public abstract void resume();
}
