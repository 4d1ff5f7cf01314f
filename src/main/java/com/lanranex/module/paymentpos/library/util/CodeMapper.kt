package com.lanranex.module.paymentpos.library.util

object CodeMapper {

    /** Two hex characters per byte, either case. */
    fun hexToBytes(hex: String): ByteArray = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** Hex to text, one ISO-8859-1 character per byte. */
    fun decode(hex: String): String = String(hexToBytes(hex), Charsets.ISO_8859_1)
}
