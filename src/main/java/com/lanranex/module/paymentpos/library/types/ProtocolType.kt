/*
 * The two terminal protocols the library names: DISPEXT and PUP.
 */
package com.lanranex.module.paymentpos.library.types

enum class ProtocolType {
    DISPEXT,
    PUP
}
