/*
 * InternalEnvironment is only a second name for Environment, the same type.
 */
package com.lanranex.module.paymentpos.library.types

import com.lanranex.module.paymentpos.Environment

typealias InternalEnvironment = Environment
