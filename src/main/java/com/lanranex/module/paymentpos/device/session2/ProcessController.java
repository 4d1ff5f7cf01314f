/*
 * Callback contract with five notifications (message sent, message received, error, device event
 * and failure), each returning nothing.
 */
package com.lanranex.module.paymentpos.device.session2;

import com.lanranex.module.paymentpos.messages.PosMessage;
import com.lanranex.module.paymentpos.library.flow.session.step.DeviceEventType;

public interface ProcessController {

    void onMessageSent();
    void onMessage(PosMessage message);
    void onError();
    void onEvent(DeviceEventType type);
    void onFailed();

}
