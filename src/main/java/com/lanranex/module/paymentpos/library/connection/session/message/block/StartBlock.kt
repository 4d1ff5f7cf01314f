/*
 * Builds the start frame, which carries the code "01" and no data.
 */
package com.lanranex.module.paymentpos.library.connection.session.message.block

import com.lanranex.module.paymentpos.device.session.Frame

class StartBlock : Block() {
    override fun toFrame(): Frame = frame(CODE)

    companion object {
        const val CODE = "01"
    }
}
