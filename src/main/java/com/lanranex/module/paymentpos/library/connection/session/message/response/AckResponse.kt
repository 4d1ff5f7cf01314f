/*
 * Response.fromFrame returns this type for code "81"; it carries no fields.
 */
package com.lanranex.module.paymentpos.library.connection.session.message.response

class AckResponse : Response() {
    companion object {
        const val CODE = "81"
    }
}
