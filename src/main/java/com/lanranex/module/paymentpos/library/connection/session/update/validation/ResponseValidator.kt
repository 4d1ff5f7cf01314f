package com.lanranex.module.paymentpos.library.connection.session.update.validation

import com.lanranex.module.paymentpos.library.connection.session.message.response.InputResponse

object ResponseValidator {
    /**
     * A start answer is valid when it names the terminal's label and model.
     */
    fun isValid(response: InputResponse): Boolean =
        !response.label.isNullOrEmpty() && !response.model.isNullOrEmpty()
}
