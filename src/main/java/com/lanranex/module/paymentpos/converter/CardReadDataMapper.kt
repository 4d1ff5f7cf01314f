/*
 * Copies card-read data between the public CardReadData and the internal TerminalConfig, building
 * a new target object on every call. Only readingType is translated, through ReadingTypeMapper by
 * enum constant name; the other fields are assigned directly.
 */
package com.lanranex.module.paymentpos.converter

import com.lanranex.module.paymentpos.CardReadData
import com.lanranex.module.paymentpos.device.TerminalConfig

object CardReadDataMapper {
    fun toPublic(cardReadData: TerminalConfig): CardReadData = CardReadData().apply {
        readingType = ReadingTypeMapper.toPublic(cardReadData.readingType)
        isExpiredCard = cardReadData.isExpiredCard
        // The BIN property is spelled cardBIN publicly and cardBin internally.
        cardBIN = cardReadData.cardBin
        serviceCode = cardReadData.serviceCode
        track1 = cardReadData.track1
        track2 = cardReadData.track2
    }

    fun toInternal(cardReadData: CardReadData): TerminalConfig = TerminalConfig().apply {
        readingType = ReadingTypeMapper.toInternal(cardReadData.readingType)
        isExpiredCard = cardReadData.isExpiredCard
        cardBin = cardReadData.cardBIN
        serviceCode = cardReadData.serviceCode
        track1 = cardReadData.track1
        track2 = cardReadData.track2
    }
}
