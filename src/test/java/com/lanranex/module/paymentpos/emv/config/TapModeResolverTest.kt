/*
 * Checks TapModeResolver's two decisions on a contactless tap the host has answered: whether to
 * retry it (needsRetry) and in which mode (resolveTapMode). host builds a DelcoProtocol answer
 * from a denied, no-CVM default, and each test varies its approval, tap code, brand, entry mode or
 * CVM result. card builds the terminal's card-data message, parsed through PosMessage.create, and
 * can carry tag 9F6E. For VISA, the 9F6E value in that card data changes both outcomes.
 */
package com.lanranex.module.paymentpos.emv.config

import com.lanranex.module.paymentpos.channel.protocol.DelcoProtocol
import com.lanranex.module.paymentpos.channel.protocol.model.ApprovalStatus
import com.lanranex.module.paymentpos.channel.protocol.model.CvmType
import com.lanranex.module.paymentpos.channel.protocol.model.EntryModeType
import com.lanranex.module.paymentpos.library.flow.session.step.ProtocolVersion
import com.lanranex.module.paymentpos.message.OutgoingMessage
import com.lanranex.module.paymentpos.message.TapModeMessage.Method
import com.lanranex.module.paymentpos.messages.PaymentResponse
import com.lanranex.module.paymentpos.messages.PosMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TapModeResolverTest {

    /** The host's answer to a tap: denied with a tap entry code and no CVM, as the retry needs. */
    private fun host(
        code: String, brand: String = "MASTERCARD", entry: EntryModeType = EntryModeType.CONTACTLESS_CHIP,
        status: ApprovalStatus = ApprovalStatus.DENIED, cvmType: CvmType = CvmType.NONE, cvmPresent: Boolean = true
    ) = DelcoProtocol().apply {
        // Every part is marked present; the tests clear isPresent to show that a missing part
        // stops the retry.
        response.approval.isPresent = true
        response.approval.status = status
        response.tapEntry.isPresent = true
        response.tapEntry.code = code
        response.card.brand = brand
        response.card.entryMode = entry
        cvm.cvmResult.isPresent = cvmPresent
        cvm.cvmResult.type = cvmType
    }

    /** The terminal's contactless card data (0100), with tag 9F6E when given. */
    private fun card(tag9f6e: String?): PosMessage {
        // The 9F6E length byte is half the hex-string length, so "0100" becomes 9F6E020100.
        val tags = "9F3403" + "1F0302" + (tag9f6e?.let { "9F6E" + "%02X".format(it.length / 2) + it } ?: "")
        val body = "2" + "16" + "4761739001010010" + "001" + "0" + "0" + tags.length.toString().padStart(4, '0') + tags +
            "0002" + "STANDIN/TEST CARD".padEnd(30)
        // 1024 exceeds the message size, so the message becomes a single frame that is joined and
        // parsed like a received one.
        val frames = object : OutgoingMessage(PaymentResponse.MESSAGE_TYPE, false) {
            override fun encode() = body.encodeToByteArray()
        }.split(1024)
        return PosMessage.create(frames, ProtocolVersion.PUP_1_6) as PaymentResponse
    }

    @Test
    fun `a denied tap with code 0195 or 0196 and no CVM is retried`() {
        // With 0196, a 9F6E value of 0100 does not stop the retry, unlike with 0195 below.
        assertTrue(TapModeResolver.needsRetry(host("0196", brand = "VISA"), card("0100")))
        // A non-VISA brand needs no card data, so null is passed.
        assertTrue(TapModeResolver.needsRetry(host("0195"), null))
        // VISA: 9F6E decides; missing or short decodes to TAP_CHIP, low bits clear too
        assertTrue(TapModeResolver.needsRetry(host("0195", brand = "VISA"), card(null)))
        assertTrue(TapModeResolver.needsRetry(host("0195", brand = "VISA"), card("0000")))
        assertTrue(TapModeResolver.needsRetry(host("0195", brand = "VISA"), card("0180")))
        assertTrue(TapModeResolver.needsRetry(host("0195", brand = "VISA"), card("0102")))
        // For VISA with 0195, only 0100 stops the retry among these values; 0000, 0180, 0102 and a
        // missing tag all retry.
        assertFalse(TapModeResolver.needsRetry(host("0195", brand = "VISA"), card("0100")))
    }

    @Test
    fun `no retry without denial, retry code or an absent CVM`() {
        assertFalse(TapModeResolver.needsRetry(host("0195", status = ApprovalStatus.ACCEPTED), null))
        assertFalse(TapModeResolver.needsRetry(host("0195").apply { response.approval.isPresent = false }, null))
        assertFalse(TapModeResolver.needsRetry(host("0195").apply { response.tapEntry.isPresent = false }, null))
        assertFalse(TapModeResolver.needsRetry(host("0197"), null))
        // A retry needs a CVM result that is present and of type NONE; TAP_CHIP or an absent
        // result stops it.
        assertFalse(TapModeResolver.needsRetry(host("0196", cvmType = CvmType.TAP_CHIP), null))
        assertFalse(TapModeResolver.needsRetry(host("0196", cvmPresent = false), null))
        // A default DelcoProtocol has none of these parts present and is not retried.
        assertFalse(TapModeResolver.needsRetry(DelcoProtocol(), null))
    }

    @Test
    fun `tap mode follows the code, then for VISA the entry mode and 9F6E`() {
        // 0196 gives TAP_WITH_PIN even for VISA, without reading card data.
        assertEquals(Method.TAP_WITH_PIN, TapModeResolver.resolveTapMode(host("0196", brand = "VISA"), null))
        assertEquals(Method.TAP_CHIP, TapModeResolver.resolveTapMode(host("0195"), null))
        // Positional arguments are code, brand and entry mode. NFC_MAGSTRIPE with no card data
        // gives TAP_CHIP.
        assertEquals(Method.TAP_CHIP, TapModeResolver.resolveTapMode(host("0195", "VISA", EntryModeType.NFC_MAGSTRIPE), null))
        assertEquals(Method.TAP_CHIP, TapModeResolver.resolveTapMode(host("0195", "VISA", EntryModeType.NFC_CHIP), card("0000")))
        // With the default CONTACTLESS_CHIP entry mode, 9F6E values 0180 and 0100 both give
        // TAP_REPEAT. NFC_CHIP with 0000 gives TAP_CHIP, and CHIP with 0000 gives TAP_REPEAT.
        assertEquals(Method.TAP_REPEAT, TapModeResolver.resolveTapMode(host("0195", "VISA"), card("0180")))
        assertEquals(Method.TAP_REPEAT, TapModeResolver.resolveTapMode(host("0195", "VISA"), card("0100")))
        assertEquals(Method.TAP_REPEAT, TapModeResolver.resolveTapMode(host("0195", "VISA", EntryModeType.CHIP), card("0000")))
        // Approval and CVM do not matter here; any other code repeats the tap
        assertEquals(Method.TAP_WITH_PIN, TapModeResolver.resolveTapMode(host("0196", status = ApprovalStatus.ACCEPTED), null))
        // A default protocol carries no tap code and gets TAP_REPEAT.
        assertEquals(Method.TAP_REPEAT, TapModeResolver.resolveTapMode(DelcoProtocol(), null))
    }
}
