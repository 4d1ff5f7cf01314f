/*
 * Builds a file-data frame: code "06", then the data bytes unchanged. An empty array sends only
 * the code.
 */
package com.lanranex.module.paymentpos.library.connection.session.message.block

import com.lanranex.module.paymentpos.device.session.Frame

class FileDataBlock : Block() {
    var data: ByteArray = byteArrayOf()

    override fun toFrame(): Frame = frame(CODE, data)

    companion object {
        const val CODE = "06"
    }
}
