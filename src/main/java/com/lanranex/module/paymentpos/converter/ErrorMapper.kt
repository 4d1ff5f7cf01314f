/*
 * Builds a public Error from an internal DeviceError, copying its code and message unchanged.
 */
package com.lanranex.module.paymentpos.converter

import com.lanranex.module.paymentpos.Error
import com.lanranex.module.paymentpos.library.types.DeviceError

object ErrorMapper {
    fun toPublic(internalError: DeviceError): Error = Error(internalError.code, internalError.message)
}
