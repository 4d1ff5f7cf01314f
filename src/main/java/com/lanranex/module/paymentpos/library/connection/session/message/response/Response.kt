/*
 * Decodes a received frame's payload as text and picks the response type from its first two
 * characters. The rest of the text holds that type's fields.
 */
package com.lanranex.module.paymentpos.library.connection.session.message.response

import com.lanranex.module.paymentpos.device.session.Frame

/**
 * A DISPEXT block received from the terminal, picked by the 2-character code that starts its payload.
 */
abstract class Response {
    enum class Status { CORRECT, INCORRECT }

    companion object {
        fun fromFrame(frame: Frame): Response? {
            val text = frame.payload.decodeToString()
            // A payload shorter than two characters, including an empty one, yields null, as does
            // an unknown code.
            if (text.length < 2) return null
            val fields = text.substring(2)
            return when (text.substring(0, 2)) {
                AckResponse.CODE -> AckResponse()
                // Missing fields become null: "82T1#Desk" gives label T1, description Desk and
                // model null.
                InputResponse.CODE -> fields.split("#").let {
                    InputResponse(it.getOrNull(0), it.getOrNull(1), it.getOrNull(2))
                }
                ValidationResponse.CODE -> ValidationResponse(
                    if (fields == "0") Status.CORRECT else Status.INCORRECT
                )
                else -> null
            }
        }
    }
}
