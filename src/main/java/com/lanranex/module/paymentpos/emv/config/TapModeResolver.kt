/*
 * Decides, after a contactless attempt, whether the payment should be retried and by which tap
 * method. It reads the protocol response and, for one card brand, the card's 9F6E tag value.
 * needsRetry and resolveTapMode share the tap entry codes '0195' and '0196' and the
 * decodeTapCapability helper, which reads bits from the first two bytes of that tag. The object
 * holds no state, so the two calls can come in any order.
 */
package com.lanranex.module.paymentpos.emv.config

import com.lanranex.module.paymentpos.channel.protocol.DelcoProtocol
import com.lanranex.module.paymentpos.channel.protocol.model.ApprovalStatus
import com.lanranex.module.paymentpos.channel.protocol.model.CvmType
import com.lanranex.module.paymentpos.channel.protocol.model.EntryModeType
import com.lanranex.module.paymentpos.library.util.CodeMapper
import com.lanranex.module.paymentpos.library.flow.session.step.TapCapability
import com.lanranex.module.paymentpos.message.TapModeMessage.Method
import com.lanranex.module.paymentpos.messages.PaymentResponse
import com.lanranex.module.paymentpos.messages.PosMessage

object TapModeResolver{

    /**
     * Returns true only when approval is present and DENIED, the tap entry code is '0195' or
     * '0196', and a CVM result of type NONE is present; every other case returns false.
     */
    fun needsRetry(delcoProtocol: DelcoProtocol, response: PosMessage?): Boolean {
        if(delcoProtocol.response?.approval?.isPresent == true &&
            delcoProtocol.response?.approval?.status == ApprovalStatus.DENIED &&
            delcoProtocol.response?.tapEntry?.isPresent == true
        ){
            val retryCodes = setOf("0195", "0196")
            if(retryCodes.contains(delcoProtocol.response?.tapEntry?.code)){
                if(delcoProtocol.cvm?.cvmResult?.isPresent == true &&
                    delcoProtocol.cvm?.cvmResult?.type == CvmType.NONE){
                    if(delcoProtocol.response?.tapEntry?.code == "0196") return true
                    // For '0195' with this brand, the method retries unless the tag decodes to
                    // NONE; a response that is not a PaymentResponse gives a null tag, which
                    // decodes to TAP_CHIP and so retries.
                    if(delcoProtocol.response?.card?.brand == "VISA"){
                        val tag9f6eValue = (response as? PaymentResponse)?.getTagValue("9F6E")
                        val capabilities = decodeTapCapability(tag9f6eValue)
                        return capabilities != TapCapability.NONE
                    }
                    return true
                }
            }
        }
        return false
    }

    private fun decodeTapCapability(byteData: String?): TapCapability {
        // A missing tag, or one shorter than four characters, is read as TAP_CHIP, not NONE.
        if(byteData == null) return TapCapability.TAP_CHIP
        if(byteData.length < 4) return TapCapability.TAP_CHIP

        val specCompatibility = byteData.substring(0, 4)

        // Only the first four hex characters, that is two bytes, are decoded.
        val bytes = CodeMapper.hexToBytes(specCompatibility)
        val byte1 = bytes[0]
        val byte2 = bytes[1]

        // byte1: bits b5b4b3b2b1
        val b5 = (byte1.toUInt() shr 4) and 1u
        val b4 = (byte1.toUInt() shr 3) and 1u
        val b3 = (byte1.toUInt() shr 2) and 1u
        val b2 = (byte1.toUInt() shr 1) and 1u
        val b1 = byte1.toUInt() and 1u

        // byte2: bits b8 and b2
        val b8 = (byte2.toUInt() shr 7) and 1u
        val byte2B2 = (byte2.toUInt() shr 1) and 1u

        // When all five low bits of byte1 are clear, the result is TAP_CHIP whatever byte2 holds.
        // For example, '0180' sets b1 and then b8, giving TAP_REPEAT, while '0100' gives NONE.
        if (b1.toInt() == 0  &&
            b2.toInt() == 0  &&
            b3.toInt() == 0  &&
            b4.toInt() == 0  &&
            b5.toInt() == 0) {
            return TapCapability.TAP_CHIP
        }

        if (byte2B2.toInt() == 1 || b8.toInt() == 1) {
            return TapCapability.TAP_REPEAT
        }

        return TapCapability.NONE
    }

    /**
     * Approval and CVM are not re-checked here; the entry code alone decides: '0196' gives
     * TAP_WITH_PIN, '0195' depends on brand and entry mode, and any other or null code gives
     * TAP_REPEAT.
     */
    fun resolveTapMode(delcoProtocol: DelcoProtocol, response: PosMessage?): Method{
        val tapEntryCode =  delcoProtocol.response?.tapEntry?.code
        return when {
            tapEntryCode == "0196" -> {
                Method.TAP_WITH_PIN
            }
            tapEntryCode == "0195" -> {
                // With '0195', every other brand gets TAP_CHIP.
                if(delcoProtocol.response?.card?.brand == "VISA"){
                    when(delcoProtocol.response?.card?.entryMode){
                        EntryModeType.CONTACTLESS_MAGSTRIPE, EntryModeType.NFC_MAGSTRIPE ->{
                            Method.TAP_CHIP
                        }
                        EntryModeType.CONTACTLESS_CHIP, EntryModeType.NFC_CHIP ->{
                            val cardCapability = (response as? PaymentResponse)?.getTagValue("9F6E")
                            val capabilities = decodeTapCapability(cardCapability)
                            // NONE falls into else and maps to TAP_REPEAT here, while needsRetry
                            // treats NONE as no retry.
                            when(capabilities){
                                TapCapability.TAP_CHIP -> Method.TAP_CHIP
                                TapCapability.TAP_REPEAT -> Method.TAP_REPEAT
                                else -> Method.TAP_REPEAT
                            }
                        }
                        else -> {
                            Method.TAP_REPEAT
                        }
                    }
                } else {
                    Method.TAP_CHIP
                }
            }
            else ->{
                Method.TAP_REPEAT
            }
        }
    }
}
