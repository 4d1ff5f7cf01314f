package com.lanranex.module.paymentpos.library.flow.session.step

/**
 * PUP versions in ascending order: callers compare them with >= and by ordinal.
 */
enum class ProtocolVersion(val value: String) {
    PUP_1_6("16"),
    PUP_1_8_4("184");

    companion object {
        /**
         * Unknown codes fall back to PUP_1_6, the session default.
         */
        fun fromValue(value: String) = values().associateBy(ProtocolVersion::value)[value] ?: PUP_1_6
    }
}
