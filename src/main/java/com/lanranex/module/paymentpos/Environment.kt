/*
 * Deployment environments; Information takes one as its environment at construction.
 */
package com.lanranex.module.paymentpos

enum class Environment {
    DEVELOPMENT,
    TEST,
    PRODUCTION
}
