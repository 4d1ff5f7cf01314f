/*
 * Model that DelcoProtocol decodes the host's JSON answer into. Its Json instance ignores unknown
 * keys, and any property missing from the answer keeps its default, so absent statuses read
 * DENIED, absent flags false and absent strings empty.
 */
package com.lanranex.module.paymentpos.channel.protocol.model

import kotlinx.serialization.Serializable

/**
 * The authorization host's answer: [response] and [cvm] of DelcoProtocol.
 */
@Serializable
class DelcoAnswer {
    var response = DelcoResponse()
    var cvm = DelcoCvm()
}

@Serializable
class DelcoResponse {
    var header = ResponseHeader()
    var card = ResponseCard()
    var authorization = AuthorizationFields()
    var approval = ApprovalFields()
    var tapEntry = TapEntryFields()
}

@Serializable
class ResponseHeader {
    /**
     * Defaults to DENIED, so an answer that omits the status is read as a denial.
     */
    var approvalStatus = ApprovalStatus.DENIED
}

@Serializable
class ResponseCard {
    var stan = ""
    var terminalId = ""
    var brand = ""
    /**
     * Nullable, so an answer without an entry mode decodes to null rather than to
     * EntryModeType.NONE.
     */
    var entryMode: EntryModeType? = null
}

@Serializable
class AuthorizationFields {
    var acceptanceCode = ""
    var errorMessage = ""
}

@Serializable
class ApprovalFields {
    /**
     * The isPresent flags here and in TapEntryFields and CvmResultFields default to false when the
     * answer omits them.
     */
    var isPresent = false
    var status = ApprovalStatus.DENIED
}

@Serializable
class TapEntryFields {
    var isPresent = false
    var code = ""
}

@Serializable
class DelcoCvm {
    var cvmResult = CvmResultFields()
}

@Serializable
class CvmResultFields {
    var isPresent = false
    var type = CvmType.NONE
}
