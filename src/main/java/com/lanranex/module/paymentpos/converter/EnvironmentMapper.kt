/*
 * Maps Environment and InternalEnvironment onto each other by constant name, so both enums must
 * keep identical names or valueOf throws IllegalArgumentException.
 */
package com.lanranex.module.paymentpos.converter

import com.lanranex.module.paymentpos.Environment
import com.lanranex.module.paymentpos.library.types.InternalEnvironment

object EnvironmentMapper {
    fun toPublic(internalEnvironment: InternalEnvironment): Environment =
        Environment.valueOf(internalEnvironment.name)

    fun toInternal(publicEnvironment: Environment): InternalEnvironment =
        InternalEnvironment.valueOf(publicEnvironment.name)
}
