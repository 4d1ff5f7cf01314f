/*
 * Extension shorthands that pass straight through to the byte, hex and padding helpers of the util
 * package.
 */
package com.lanranex.module.paymentpos.library.utils

import com.lanranex.module.paymentpos.library.util.Base64Encoder
import com.lanranex.module.paymentpos.library.util.CodeMapper
import com.lanranex.module.paymentpos.library.util.FieldPadder
import com.lanranex.module.paymentpos.library.util.toByteArray

/**
 * Never truncates: 7 with length 4 gives "0007", while 12345 with length 4 stays "12345".
 */
fun Int.toFixedLengthString(length: Int): String = FieldPadder.pad(this, length)

fun String.hexToBytes(): ByteArray = CodeMapper.hexToBytes(this)

/**
 * Big-endian and unsigned, keeping the low 16 bits: bytes 0x01 0x02 give 258.
 */
fun ByteArray.toShortValue(): Short = Base64Encoder.bytesToShort(this)

fun Short.toBytes(): ByteArray = toByteArray()

/** Upper case. */
fun ByteArray.toHexString(): String = Base64Encoder.bytesToString(this)
