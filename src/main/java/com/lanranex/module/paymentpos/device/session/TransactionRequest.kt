/*
 * Holds a transaction request's string parameters, keeping the caller's own map rather than a
 * copy.
 */
package com.lanranex.module.paymentpos.device.session

import java.util.HashMap

class TransactionRequest(val parameters: HashMap<String, String>)
