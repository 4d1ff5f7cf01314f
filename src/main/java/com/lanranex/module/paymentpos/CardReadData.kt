/*
 * Mutable result of a card read given to Events.CardRead.onCardReadComplete; fields start as NONE,
 * false or empty strings.
 */
package com.lanranex.module.paymentpos

class CardReadData {
    var readingType: ReadingType = ReadingType.NONE
    var isExpiredCard: Boolean = false
    var cardBIN: String = ""
    var serviceCode: String = ""
    var track1: String = ""
    var track2: String = ""
}
