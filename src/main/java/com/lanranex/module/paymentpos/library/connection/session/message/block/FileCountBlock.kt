/*
 * Builds the file-count frame: code "04", then the count as at least four zero-padded digits, so 7
 * is sent as "0007".
 */
package com.lanranex.module.paymentpos.library.connection.session.message.block

import com.lanranex.module.paymentpos.device.session.Frame

class FileCountBlock : Block() {
    var count: Int = 0

    override fun toFrame(): Frame = frame(CODE, "%04d".format(count).encodeToByteArray())

    companion object {
        const val CODE = "04"
    }
}
