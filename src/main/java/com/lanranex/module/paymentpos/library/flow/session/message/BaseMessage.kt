package com.lanranex.module.paymentpos.library.flow.session.message

/**
 * Root of the terminal messages.
 */
abstract class BaseMessage(code: String)
