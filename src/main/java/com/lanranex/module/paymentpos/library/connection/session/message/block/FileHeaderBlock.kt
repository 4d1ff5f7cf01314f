/*
 * Builds the file header frame: code "05", then name#path#size. With an empty path, a 300-byte
 * file a.bin gives "05a.bin##300".
 */
package com.lanranex.module.paymentpos.library.connection.session.message.block

import com.lanranex.module.paymentpos.device.session.Frame

/**
 * Announces the next file as name#path#size.
 */
class FileHeaderBlock : Block() {
    var fileName: String = ""
    var filePath: String = ""
    var fileSize: Int = 0

    override fun toFrame(): Frame = frame(CODE, "$fileName#$filePath#$fileSize".encodeToByteArray())

    companion object {
        const val CODE = "05"
    }
}
