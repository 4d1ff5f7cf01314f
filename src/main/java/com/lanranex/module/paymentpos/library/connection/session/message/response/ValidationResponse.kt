package com.lanranex.module.paymentpos.library.connection.session.message.response

/**
 * The terminal's verdict on the transferred files: "0" is CORRECT, anything else INCORRECT.
 */
class ValidationResponse(val status: Status) : Response() {
    companion object {
        const val CODE = "83"
    }
}
