/*
 * Tests the pure functions of TransactionCvmMapper. resolveCvmResult picks a cardholder
 * verification from the operation, the reading type, the CVM result as a hex string and the svc
 * flag. requiresSignature, toReceiptCode and the rest build on these inputs or map enums. No
 * settings, files or network are involved, so the cases can run in any order.
 */
package com.lanranex.module.paymentpos.library.device

import com.lanranex.module.paymentpos.channel.protocol.model.DelcoOperationType
import com.lanranex.module.paymentpos.device.TransactionResponse
import com.lanranex.module.paymentpos.library.types.CardholderVerification
import com.lanranex.module.paymentpos.library.types.CardholderVerification.*
import com.lanranex.module.paymentpos.library.types.InternalReadingType
import com.lanranex.module.paymentpos.library.types.InternalReadingType.*
import com.lanranex.module.paymentpos.library.types.TransactionType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TransactionCvmMapperTest {

    /**
     * Defaults to a SALE with svc false, so most cases vary only the reading and the CVMR.
     */
    private fun cvm(reading: InternalReadingType, cvmr: String, svc: Boolean = false, type: TransactionType = TransactionType.SALE) =
        TransactionCvmMapper.resolveCvmResult(type, reading, cvmr, svc)

    @Test
    fun `chip CVM code is the first byte masked with 3F`() {
        // Worked masks: 0x42 & 0x3F = 0x02 (PIN), 0x43 & 0x3F = 0x03 (PIN and signature), 0x5E &
        // 0x3F = 0x1E (signature), while 0x1F and 0x3F give no verification. Input shorter than
        // six hex digits, or a code that is not known, falls back to REQUEST_SIGNATURE.
        assertEquals(WITH_PIN_SIGNATURE_NOT_NECESSARY, cvm(CHIP, "420300"))   // 0x42 -> 02 PIN
        assertEquals(WITH_PIN_SIGNATURE_NOT_NECESSARY, cvm(CHIP, "010000"))   // plaintext PIN
        assertEquals(WITH_PIN_REQUEST_SIGNATURE, cvm(CHIP, "430300"))         // PIN and signature
        assertEquals(REQUEST_SIGNATURE, cvm(CHIP, "5E0300"))                  // 0x5E -> 1E signature
        assertEquals(NO_PIN_NO_SIGNATURE, cvm(CHIP, "1F0302"))                // no CVM
        assertEquals(NO_PIN_NO_SIGNATURE, cvm(CONTACTLESS_CHIP, "3F0000"))
        assertEquals(REQUEST_SIGNATURE, cvm(CHIP, "42"))                      // shorter than 3 bytes
        assertEquals(REQUEST_SIGNATURE, cvm(CHIP, "000000"))                  // unknown code
    }

    @Test
    fun `device verification counts only for contactless and NFC chip readings`() {
        // "30FF02" means device verification only for a contactless or NFC chip reading; a plain
        // chip reading resolves the same bytes to PIN with no signature.
        assertEquals(WITH_PIN_NO_SIGNATURE_VERIFIED_BY_DEVICE, cvm(CONTACTLESS_CHIP, "30FF02"))
        assertEquals(WITH_PIN_NO_SIGNATURE_VERIFIED_BY_DEVICE, cvm(NFC_CHIP, "30FF02"))
        assertEquals(WITH_PIN_SIGNATURE_NOT_NECESSARY, cvm(CHIP, "30FF02"))
        // Changing only the last byte to 01 drops the device match and falls back to a signature.
        assertEquals(REQUEST_SIGNATURE, cvm(CONTACTLESS_CHIP, "30FF01"))
        // 0x70 masks to 0x30 too, but the full prefix does not match
        assertEquals(REQUEST_SIGNATURE, cvm(CONTACTLESS_CHIP, "70FF02"))
    }

    @Test
    fun `contactless magstripe compares raw prefixes without the mask`() {
        // Without the mask, "5E0300" and "420300" match nothing and fall back to
        // REQUEST_SIGNATURE, while "1F0302" and "020000" match as given. "30FF02" means device
        // verification for NFC_MAGSTRIPE only; CONTACTLESS_MAGSTRIPE gets PIN instead.
        assertEquals(NO_PIN_NO_SIGNATURE, cvm(CONTACTLESS_MAGSTRIPE, "1F0302"))
        assertEquals(REQUEST_SIGNATURE, cvm(CONTACTLESS_MAGSTRIPE, "5E0300"))
        assertEquals(REQUEST_SIGNATURE, cvm(NFC_MAGSTRIPE, "420300"))
        assertEquals(WITH_PIN_SIGNATURE_NOT_NECESSARY, cvm(NFC_MAGSTRIPE, "020000"))
        assertEquals(WITH_PIN_NO_SIGNATURE_VERIFIED_BY_DEVICE, cvm(NFC_MAGSTRIPE, "30FF02"))
        assertEquals(WITH_PIN_SIGNATURE_NOT_NECESSARY, cvm(CONTACTLESS_MAGSTRIPE, "30FF02"))
        assertEquals(REQUEST_SIGNATURE, cvm(NFC_MAGSTRIPE, "1F"))
    }

    @Test
    fun `manual and magstripe ignore the CVMR and non-payment operations carry no verification`() {
        // For a SALE, MANUAL and NONE always ask for a signature. MAGSTRIPE ignores the CVMR and
        // follows svc: true gives PIN, false gives a signature.
        assertEquals(REQUEST_SIGNATURE, cvm(MANUAL, "1F0302", svc = true))
        assertEquals(WITH_PIN_SIGNATURE_NOT_NECESSARY, cvm(MAGSTRIPE, "5E0300", svc = true))
        assertEquals(REQUEST_SIGNATURE, cvm(MAGSTRIPE, "1F0302", svc = false))
        assertEquals(REQUEST_SIGNATURE, cvm(NONE, "1F0302"))
        // A REVERSAL gives no verification even for a manual reading, while
        // PREAUTHORIZATION_SUBSTITUTION still resolves the chip CVM like a payment.
        assertEquals(NO_PIN_NO_SIGNATURE, cvm(MANUAL, "5E0300", type = TransactionType.REVERSAL))
        assertEquals(WITH_PIN_SIGNATURE_NOT_NECESSARY, cvm(CHIP, "420300", type = TransactionType.PREAUTHORIZATION_SUBSTITUTION))
    }

    @Test
    fun `a signature is needed only when the verification asks for one`() {
        // A signature is needed exactly for the REQUEST_SIGNATURE and WITH_PIN_REQUEST_SIGNATURE
        // outcomes of the CVMRs above.
        fun needs(reading: InternalReadingType, cvmr: String) =
            TransactionCvmMapper.requiresSignature(TransactionType.SALE, reading, cvmr, false)
        assertTrue(needs(CHIP, "5E0300"))
        assertTrue(needs(CHIP, "430300"))
        assertFalse(needs(CHIP, "420300"))
        assertFalse(needs(CHIP, "1F0302"))
        assertFalse(needs(CONTACTLESS_CHIP, "30FF02"))
    }

    @Test
    fun `contactless PAN rule needs a contactless or NFC reading of a PAN starting with 4`() {
        // All four contactless or NFC readings qualify; contact readings and a PAN starting with 5
        // do not.
        for (reading in listOf(CONTACTLESS_CHIP, CONTACTLESS_MAGSTRIPE, NFC_CHIP, NFC_MAGSTRIPE))
            assertTrue(TransactionCvmMapper.isContactlessPan(reading, "4761739001010010"), reading.name)
        assertFalse(TransactionCvmMapper.isContactlessPan(CHIP, "4761739001010010"))
        assertFalse(TransactionCvmMapper.isContactlessPan(MAGSTRIPE, "4761739001010010"))
        assertFalse(TransactionCvmMapper.isContactlessPan(CONTACTLESS_CHIP, "5413330089020011"))
    }

    @Test
    fun `receipt code is operation, entry mode and verification`() {
        // Worked codes: REFUND → D, SALE, PREAUTHORIZATION and REVERSAL → O. CHIP and
        // CONTACTLESS_CHIP → C, NFC_MAGSTRIPE → B, MANUAL → M, NONE → *. Then PIN → P, signature →
        // F, PIN and signature → PF, none → *. The REVERSAL case shows a device-verified method
        // giving * there, so the code can be three or four characters long.
        fun code(type: TransactionType, reading: InternalReadingType, verification: CardholderVerification) =
            TransactionCvmMapper.toReceiptCode(TransactionResponse().apply {
                transactionType = type; readingType = reading; verificationMethod = verification
            })
        assertEquals("DCP", code(TransactionType.REFUND, CHIP, WITH_PIN_SIGNATURE_NOT_NECESSARY))
        assertEquals("OCF", code(TransactionType.SALE, CONTACTLESS_CHIP, REQUEST_SIGNATURE))
        assertEquals("OBPF", code(TransactionType.PREAUTHORIZATION, NFC_MAGSTRIPE, WITH_PIN_REQUEST_SIGNATURE))
        assertEquals("OM*", code(TransactionType.SALE, MANUAL, NO_PIN_NO_SIGNATURE))
        assertEquals("O**", code(TransactionType.REVERSAL, NONE, WITH_PIN_NO_SIGNATURE_VERIFIED_BY_DEVICE))
    }

    @Test
    fun `every operation maps to the Delco operation of the same meaning`() {
        // valueOf throws when no DelcoOperationType has that name, so this loop also requires a
        // counterpart for every TransactionType entry.
        for (type in TransactionType.entries)
            assertEquals(DelcoOperationType.valueOf(type.name), TransactionCvmMapper.toDelcoOperationType(type))
    }
}
