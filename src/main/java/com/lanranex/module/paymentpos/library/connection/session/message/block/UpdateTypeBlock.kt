/*
 * Builds the update-type frame: code "03", then the constant's name, so SOFTWARE is sent as
 * "03SOFTWARE".
 */
package com.lanranex.module.paymentpos.library.connection.session.message.block

import com.lanranex.module.paymentpos.device.session.Frame

class UpdateTypeBlock : Block() {
    /**
     * Renaming a constant changes the bytes sent to the terminal.
     */
    enum class Kind { PARAMETERS, SOFTWARE }

    var kind: Kind = Kind.PARAMETERS

    override fun toFrame(): Frame = frame(CODE, kind.name.encodeToByteArray())

    companion object {
        const val CODE = "03"
    }
}
