package com.lanranex.module.paymentpos.converter

import com.lanranex.module.paymentpos.CardReadData
import com.lanranex.module.paymentpos.device.TerminalConfig

object CardReadDataMapper {
    val instance get() = this

    /**
     * Each assignment here is mirrored in toInternal with the same two fields, so a round trip
     * keeps every value. Change both directions together.
     */
    fun toPublic(cardReadData: TerminalConfig): CardReadData = CardReadData().apply {
        readingType = ReadingTypeMapper.toPublic(cardReadData.verificationMode)
        isExpiredCard = cardReadData.isEnabled
        cardBIN = cardReadData.merchantId
        serviceCode = cardReadData.terminalId
        track1 = cardReadData.merchantName
        track2 = cardReadData.serialNumber
    }

    fun toInternal(cardReadData: CardReadData): TerminalConfig = TerminalConfig().apply {
        // This throws IllegalArgumentException if the reading type's name has no counterpart.
        verificationMode = ReadingTypeMapper.toInternal(cardReadData.readingType)
        isEnabled = cardReadData.isExpiredCard
        merchantId = cardReadData.cardBIN
        terminalId = cardReadData.serviceCode
        merchantName = cardReadData.track1
        serialNumber = cardReadData.track2
    }
}
