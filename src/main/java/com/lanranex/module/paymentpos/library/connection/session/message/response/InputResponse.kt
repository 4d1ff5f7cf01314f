package com.lanranex.module.paymentpos.library.connection.session.message.response

/**
 * The terminal's answer to the start block: label#description#model.
 */
class InputResponse(val label: String?, val description: String?, val model: String?) : Response() {
    companion object {
        const val CODE = "82"
    }
}
