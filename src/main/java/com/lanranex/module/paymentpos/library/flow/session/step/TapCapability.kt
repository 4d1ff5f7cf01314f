/*
 * Three constants with no attached values, so only their names and ordinals tell them apart.
 */
package com.lanranex.module.paymentpos.library.flow.session.step

enum class TapCapability {
    TAP_CHIP,
    TAP_REPEAT,
    NONE,
}
