package com.lanranex.module.paymentpos.library.connection.session.state

/**
 * What last happened on the link, as seen by a device session loop.
 */
enum class SessionEvent {
    WITHOUT_EVENT,
    OUTPUT_SEND,
    WAIT_OUTPUT_SENT,
    OUTPUT_SENT,
    WAIT_RECEIVE_INPUT,
    INPUT_RECEIVED,
    OUTPUT_ACCEPTED,
    ERROR_SENDING,
    TIMEOUT_DEVICE_MESSAGING,
    TIMEOUT_USER_INTERACTION,
    DEVICE_CONNECTION_EXCEPTION,
    UNKNOWN
}
