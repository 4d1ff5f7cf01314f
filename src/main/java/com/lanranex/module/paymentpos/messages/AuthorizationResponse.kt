package com.lanranex.module.paymentpos.messages

import com.lanranex.module.paymentpos.library.flow.session.step.ProtocolVersion
import com.lanranex.module.paymentpos.library.util.Base64Encoder
import com.lanranex.module.paymentpos.library.util.BitmapUtil
import com.lanranex.module.paymentpos.library.util.CodeMapper

/**
 * Authorization response (2010)
 */
class AuthorizationResponse(data: ByteArray) : PosMessage(MESSAGE_TYPE, data) {

    companion object {
        const val MESSAGE_TYPE = "2010"
    }

    // Core fields
    val terminalId = data.decodeToString(0, 11)  // 11
    /**
     * 8 digits fit in an Int, since 99,999,999 is below 2^31.
     */
    val amount = data.decodeToString(11, 19).toInt()  // 8
    val currencyCode = data.decodeToString(19, 22)  // 3
    val countryCode = data.decodeToString(22, 25)  // 3
    val merchantCategory = data.decodeToString(25, 28)  // 3
    val transactionType = data.decodeToString(28, 30)  // 2
    val processingCode = data.decodeToString(30, 32)  // 2
    val bitmap = data.decodeToString(32, 36)  // 4
    val timestamp = data.decodeToString(36, 44)  // 8
    val responseCode = data.decodeToString(44, 48)  // 4


    // Protocol version and tags
    val protocolVersionCode: String = run {
        val versionCode = data.decodeToString(48, 50)
        if (versionCode == "18") {
            // Code "18" is read with 3 characters
            data.decodeToString(48, 51)
        } else {
            versionCode
        }
    }
    val protocolVersion = ProtocolVersion.fromValue(protocolVersionCode)

    // Offset by protocolVersionCode.length, which is 2 or 3
    val tagCount = data.decodeToString(48 + protocolVersionCode.length, 50 + protocolVersionCode.length).toInt()  // 2

    /**
     * The tag count is used only as the initial capacity, not as a limit.
     */
    val tags = HashMap<String, String>(tagCount)

    // Checksum
    val checksum: String  // 1

    init {
        // The tag block begins after the 2-digit count: at 52 for a 2-character version code, or 53
        // for "18".
        var currentIndex = 50 + protocolVersionCode.length

        repeat(tagCount) {
            // Each tag is a 2-character key, a 3-digit length and then the value. For example,
            // "AB005hello" moves the index 10 characters.
            val tagKey = data.decodeToString(currentIndex, currentIndex + 2)
            currentIndex += 2
            val tagLength = data.decodeToString(currentIndex, currentIndex + 3).toInt()
            currentIndex += 3
            val tagValue = data.decodeToString(currentIndex, currentIndex + tagLength)
            // A repeated key overwrites the earlier value.
            tags[tagKey] = tagValue
            currentIndex += tagLength
        }

        // The single checksum character follows the last tag. With zero tags, it comes straight
        // after the count.
        checksum = data.decodeToString(currentIndex, currentIndex + 1)
    }

    // Helper functions to check bitmap
    fun isBit11Set() = isBitSet(11)
    fun isBit12Set() = isBitSet(12)
    fun isBit13Set() = isBitSet(13)
    fun isBit14Set() = isBitSet(14)
    fun isBit15Set() = isBitSet(15)
    fun isBit16Set() = isBitSet(16)

    private fun isBitSet(bit: Int): Boolean {
        if (bitmap.isEmpty()) return false

        // Convert hex string to bytes
        val bytes = CodeMapper.hexToBytes(bitmap)
        // Four hex characters give 2 bytes. Any other bitmap length reports every bit as unset.
        if (bytes.size != 2) return false // Bitmap should be 2 bytes (16 bits)

        // Use BitmapUtil to check if the bit is set
        return BitmapUtil.isBitSet(Base64Encoder.bytesToShort(bytes), bit)
    }
}
