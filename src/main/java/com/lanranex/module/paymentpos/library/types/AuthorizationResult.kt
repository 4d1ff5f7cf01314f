/*
 * Outcome of an authorization: only ACCEPTED or DENIED, nothing more.
 */
package com.lanranex.module.paymentpos.library.types

enum class AuthorizationResult {
    ACCEPTED,
    DENIED
}
