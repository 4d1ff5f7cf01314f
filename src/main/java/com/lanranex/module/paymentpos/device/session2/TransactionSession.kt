/*
 * Message subclass, built with null passed to its parent, that carries a reading type (initially
 * NONE) and an optional response.
 */
package com.lanranex.module.paymentpos.device.session2

import com.lanranex.module.paymentpos.connection.Message
import com.lanranex.module.paymentpos.messages.PosMessage
import com.lanranex.module.paymentpos.library.types.InternalReadingType

class TransactionSession: Message(null) {

    var readingType = InternalReadingType.NONE
    var response: PosMessage? = null
}
