/*
 * Adds an Int extension that passes the value and the width to FieldPadder.pad.
 */
package com.lanranex.module.paymentpos.library.format

import com.lanranex.module.paymentpos.library.util.FieldPadder

fun Int.pad(width: Int): String = FieldPadder.pad(this, width)
