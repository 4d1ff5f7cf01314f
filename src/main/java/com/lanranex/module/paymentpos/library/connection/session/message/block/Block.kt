package com.lanranex.module.paymentpos.library.connection.session.message.block

import com.lanranex.module.paymentpos.device.session.Frame

/**
 * A DISPEXT block sent to the terminal. The payload starts with the block's 2-character code.
 */
abstract class Block {
    abstract fun toFrame(): Frame

    protected fun frame(code: String, data: ByteArray = byteArrayOf()): Frame =
        Frame(code.encodeToByteArray() + data)
}
