/*
 * Builds terminal answers as plain text, wraps each in an OutgoingMessage and splits it into
 * frames. PosMessage.create then parses the frames for a protocol version, and the tests check the
 * class and fields it returns. Bodies are fixed-width fields joined in order, with length-prefixed
 * parts built by tlv and len. The shared PAN, tag block and 30-character name are reused across
 * bodies. PUP_1_8_4 changes the layout of several answers, so some cases parse the same data under
 * both versions.
 */
package com.lanranex.module.paymentpos.messages

import com.lanranex.module.paymentpos.device.session2.Frame
import com.lanranex.module.paymentpos.library.flow.session.step.ProtocolVersion
import com.lanranex.module.paymentpos.library.flow.session.step.ProtocolVersion.PUP_1_6
import com.lanranex.module.paymentpos.library.flow.session.step.ProtocolVersion.PUP_1_8_4
import com.lanranex.module.paymentpos.message.OutgoingMessage
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Terminal answers parsed from frames, as DeviceMessagingSession hands them to the factory. */
class PosMessageFactoryTest {

    /**
     * encode() is overridden to return the body as given, so the frames carry exactly the test
     * text after the code; create returns null when it cannot parse them.
     */
    private fun receive(code: String, body: String, version: ProtocolVersion = PUP_1_6): PosMessage? {
        val frames = object : OutgoingMessage(code, false) {
            override fun encode() = body.encodeToByteArray()
        }.split(1024)
        return PosMessage.create(frames, version)
    }

    /**
     * reified keeps T at run time, so T::class.java can be checked; the message comes back already
     * cast.
     */
    private inline fun <reified T : PosMessage> parse(code: String, body: String, version: ProtocolVersion = PUP_1_6): T =
        assertInstanceOf(T::class.java, receive(code, body, version))

    /**
     * tlv gives tag, byte count in two hex digits, then value: tlv("9F34", "420300") is
     * "9F3403420300". len gives a zero-padded character count: len(pan, 2) is "16" and len(tags)
     * is "0046".
     */
    private fun tlv(tag: String, value: String) = tag + "%02X".format(value.length / 2) + value
    private fun len(text: String, width: Int = 4) = text.length.toString().padStart(width, '0')

    private val pan = "4761739001010010"
    private val tags = tlv("9F34", "420300") + tlv("9F27", "80") + tlv("5F34", "01") + tlv("4F", "A0000000031010")
    /**
     * Padded to 30 characters, so it fills its fixed-width field exactly.
     */
    private val name = "STANDIN/TEST CARD".padEnd(30)

    @Test
    fun `each answer code gives the class whose code it is, with its status`() {
        // 0001 and 0006 both count as idle, while 0009 does not.
        assertTrue(parse<IdleStatusResponse>("2011", "0001").isIdle())
        assertTrue(parse<IdleStatusResponse>("2011", "0006").isIdle())
        assertFalse(parse<IdleStatusResponse>("2011", "0009").isIdle())
        assertEquals(ReadStatusResponse.ReadStatus.WAITING_READ, parse<ReadStatusResponse>("1010", "0000").status)
        assertEquals(ReadStatusResponse.ReadStatus.WRONG_AMOUNT, parse<ReadStatusResponse>("1010", "0002").status)
        assertEquals(OperatingStatusResponse.OperatingStatus.UNKNOWN, parse<OperatingStatusResponse>("1013", "0002").status)
        assertEquals(ReadResultMessage.ReadStatus.WAITING_READ, parse<ReadResultMessage>("1011", "0000").status)
        assertEquals(ScaMessage.ScaStatus.SCA_WILL_BE_PERFORMED, parse<ScaMessage>("1014", "0000").status)
        assertEquals(UpdateResultMessage.UpdateResult.UPDATE_OK, parse<UpdateResultMessage>("3010", "0001").status)
        // Re-encoding each parsed message starts with the code it was parsed from.
        for (code in listOf("2011", "1010", "1013", "1011", "1014", "3010"))
            assertEquals(code, receive(code, "0000")!!.encode().take(4))
    }

    @Test
    fun `unknown code, truncated body or no frame gives null`() {
        // "2000" and "9999" are not handled, a two-character 2011 body is too short, and a 0100
        // body that stops after the PAN is incomplete.
        assertNull(receive("2000", "0001"))
        assertNull(receive("9999", "0001"))
        assertNull(receive("2011", "00"))
        assertNull(receive("0100", "3" + "16" + pan))
        assertNull(PosMessage.create(emptyList<Frame>(), PUP_1_6))
    }

    @Test
    fun `authorization response reads the protocol version and the tags`() {
        // "00001500" is read as the amount 1500; the version code follows this head.
        val head = "STANDIN0001" + "00001500" + "978" + "724" + "000" + "00" + "00" + "0020" + "20250101" + "0000"
        // After "16" comes the tag count "02", then each tag as a two-character name, a
        // three-digit length and the value ("CD000" is an empty value), and finally the checksum.
        val v16 = parse<AuthorizationResponse>("2010", head + "16" + "02" + "AB003xyz" + "CD000" + "7")
        assertEquals("STANDIN0001", v16.terminalId)
        assertEquals(1500, v16.amount)
        assertEquals("16", v16.protocolVersionCode)
        assertEquals(PUP_1_6, v16.protocolVersion)
        assertEquals(mapOf("AB" to "xyz", "CD" to ""), v16.tags)
        assertEquals("7", v16.checksum)
        // "18" is read with 3 characters, which shifts the tag block by one
        val v184 = parse<AuthorizationResponse>("2010", head + "184" + "01" + "AB002hi" + "9")
        assertEquals("184", v184.protocolVersionCode)
        assertEquals(PUP_1_8_4, v184.protocolVersion)
        assertEquals(mapOf("AB" to "hi"), v184.tags)
        assertEquals("9", v184.checksum)
    }

    @Test
    fun `card data 0100 reads its tag list and, if accepted, the merchant block of its version`() {
        // Card type "3" (chip), the PAN with its length, trace "007", confirmed flag "1", key
        // index "2", then the tag block with its four-digit length.
        val head = "3" + len(pan, 2) + pan + "007" + "1" + "2" + len(tags) + tags
        // After result "0000" (accepted) come the name, the 6-character terminal id, the
        // 16-character merchant id, the date "24", the one-character response code "A" read as 10,
        // and the auth code.
        val chip = parse<PaymentResponse>("0100", head + "0000" + name + "ST0001" + "MERCHANT00000001" + "24" + "A" + "12")
        assertEquals(PaymentResponse.CardType.CHIP, chip.type)
        assertFalse(chip.isContactless)
        assertEquals(pan, chip.name)
        assertEquals("007", chip.traceNumber)
        assertTrue(chip.confirmed)
        assertEquals(2, chip.keyIndex)
        assertEquals(mapOf("9F34" to "420300", "9F27" to "80", "5F34" to "01", "4F" to "A0000000031010"), chip.tags)
        // A tag that is not in the block reads as an empty string, not null.
        assertEquals("", chip.getTagValue("9F6E"))
        assertEquals(PaymentResponse.ResultCode.ACCEPTED, chip.result)
        assertEquals(name, chip.merchantName)
        assertEquals("ST0001", chip.terminalId)
        assertEquals("MERCHANT00000001", chip.merchantId)
        assertEquals("24", chip.transactionDate)
        assertEquals(10.toShort(), chip.responseCode)
        assertEquals("12", chip.authCode)

        // PUP 1.8.4 splits the rest in three "@" sections and adds currency and PIX selection
        val v184 = parse<PaymentResponse>("0100", head + "0000" + name + "ST0001" + "@MERCHANT00000001" + "24" + "A" + "12" + "@" + "EU" + "1", PUP_1_8_4)
        assertEquals("MERCHANT00000001", v184.merchantId)
        assertEquals("12", v184.authCode)
        assertEquals("EU", v184.currencyCode)
        assertEquals(PaymentResponse.PixSelection.PROPRIETARY_PIX_SELECTED, v184.proprietaryPixSelection)
        // a middle section too short for the merchant block leaves the auth code unread
        val short = parse<PaymentResponse>("0100", head + "0000" + name + "ST0001" + "@" + "@" + "EU" + "1", PUP_1_8_4)
        assertNull(short.authCode)
        assertEquals("EU", short.currencyCode)
        assertEquals("1", short.status)

        // a cancelled contactless read ends after the name
        val cancelled = parse<PaymentResponse>("0100", "2" + head.drop(1) + "0002" + name)
        assertTrue(cancelled.isContactless)
        assertEquals(PaymentResponse.ResultCode.CANCELLED, cancelled.result)
        assertNull(cancelled.terminalId)
    }

    @Test
    fun `track data 0010 reads magstripe, manual and contactless reads and the 1_8_4 result code`() {
        val track2 = "$pan=2812201" + "0000000"
        val track1 = "B$pan^STANDIN/TEST CARD^2812201"
        // The PAN, three more fields, then each track prefixed with its four-digit length.
        val fields = len(pan, 2) + pan + "201" + "0" + "1" + len(track2) + track2 + len(track1) + track1
        // The four single-character codes in front select the modes; "0", "0", "1", "0" is a
        // normal magstripe swipe, and a second code of "3" makes it manual.
        val swiped = parse<CardTransactionMessage>("0010", "0" + "0" + "1" + "0" + fields)
        assertEquals(CardTransactionMessage.EntryMode.MAGSTRIPE, swiped.entryMode)
        assertEquals(CardTransactionMessage.CardMode.MAGSTRIPE, swiped.cardMode)
        assertEquals(CardTransactionMessage.ReadMode.NORMAL, swiped.readMode)
        assertEquals(pan, swiped.name)
        assertFalse(swiped.hasPin)
        assertEquals(track2, swiped.secondaryData)
        assertEquals(track1, swiped.additionalData)
        assertNull(swiped.resultCode)
        assertNull(swiped.terminalId)
        assertEquals(CardTransactionMessage.EntryMode.MANUAL, parse<CardTransactionMessage>("0010", "0" + "3" + "1" + "0" + fields).entryMode)

        // 27 characters after a magstripe's tracks: terminal id, merchant, date, response code, auth code
        val online = parse<CardTransactionMessage>("0010", "0" + "0" + "1" + "0" + fields + "ST0001" + "MERCHANT00000001" + "24" + "B" + "34")
        assertEquals("ST0001", online.terminalId)
        assertEquals("MERCHANT00000001", online.merchantId)
        assertEquals(11.toShort(), online.responseCode)
        assertEquals("34", online.authCode)
        // 41 for a contactless one: the 9F34 block and a counter come before the response code
        val tapped = parse<CardTransactionMessage>("0010", "1" + "0" + "1" + "1" + fields + "ST0001" + "MERCHANT00000001" + "24" + "9F3403420300" + "07" + "B" + "34")
        assertEquals(CardTransactionMessage.CardMode.CONTACTLESS_MAGSTRIPE, tapped.cardMode)
        assertEquals(CardTransactionMessage.ReadMode.FALLBACK, tapped.readMode)
        assertEquals("420300", tapped.emvData)
        assertEquals("07", tapped.emvCounter)
        assertEquals("34", tapped.authCode)
        // a block without the 9F34 tag is rebuilt at its full width
        val untagged = parse<CardTransactionMessage>("0010", "1" + "0" + "1" + "1" + fields + "ST0001" + "MERCHANT00000001" + "24" + "9F2701800000" + "07" + "B" + "34")
        assertEquals("", untagged.emvData)
        untagged.complete()
        val rebuilt = parse<CardTransactionMessage>("0010", untagged.rawData)
        assertEquals("07", rebuilt.emvCounter)
        assertEquals("34", rebuilt.authCode)

        // Under 1.8.4, "4" selects NFC_MAGSTRIPE, and the tracks are followed by length-prefixed
        // extra data ("0003abc") and a four-digit result code.
        val v184 = parse<CardTransactionMessage>("0010", "0" + "0" + "1" + "4" + fields + "0003" + "abc" + "0002", PUP_1_8_4)
        assertEquals(CardTransactionMessage.CardMode.NFC_MAGSTRIPE, v184.cardMode)
        assertEquals("abc", v184.extraData)
        assertEquals(CardTransactionMessage.ResultCode.OPERATION_CANCELLED, v184.resultCode)
    }

    @Test
    fun `transaction result 0101 reads the auth code only when accepted, and the signature`() {
        // PAN with its length, two one-character fields, then the same tag block as the card data
        // answer.
        val head = len(pan, 2) + pan + "0" + "1" + len(tags) + tags
        val reference = "RECEIPT 0001".padEnd(30)
        // Accepted ("0000"), so the six characters after the reference are the auth code; the
        // final "0" leaves the signature type null.
        val accepted = parse<TransactionResponse>("0101", head + "0000" + reference + "A1B2C3" + "0")
        assertEquals(pan, accepted.cardData)
        assertEquals(TransactionResponse.TransactionStatus.ACCEPTED, accepted.status)
        assertEquals(reference, accepted.referenceNumber)
        assertEquals("A1B2C3", accepted.authCode)
        assertEquals("420300", accepted.getTagValue("9F34"))
        assertNull(accepted.signatureType)

        // Denied ("0004"), so "@" takes the auth code's place and authCode stays null; the
        // signature fields follow, and the hex image text is turned into bytes, two hex digits per
        // byte.
        val denied = parse<TransactionResponse>("0101", head + "0004" + reference + "@" + "0002" + "0010" + "01" + "CAFEBABE")
        assertEquals(TransactionResponse.TransactionStatus.DENIED, denied.status)
        assertNull(denied.authCode)
        assertEquals(PosMessage.SignatureField.SignatureType.SIGNATURE_DIGITALIZED, denied.signatureType)
        assertEquals(PosMessage.SignatureField.ImageFormat.BMP, denied.imageFormat)
        assertArrayEquals(byteArrayOf(0xCA.toByte(), 0xFE.toByte(), 0xBA.toByte(), 0xBE.toByte()), denied.imageData)
    }
}
