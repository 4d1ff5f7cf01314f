/*
 * Collects EMV terminal parameters through the add methods and writes them out as table-coded text
 * records. Shared values go into their own lists: TDOL, DDOL, TAC sets, limit sets, Expresspay
 * limits, contactless settings and UDOL. Each row in those lists is keyed by a 1-based index, and
 * the AID rows of tables 01 and 08 point at them by that index, with 99 meaning no row. serialize
 * writes tables 01 through 12 in a fixed order and picks each layout by ProtocolVersion, while
 * public keys go out only through serializePublicKeys. All state lives in the lists of one
 * instance and nothing is ever removed, so every row must be added before serializing.
 */
package com.lanranex.module.paymentpos.library.flow.session.parameters

import com.lanranex.module.paymentpos.library.flow.session.step.ProtocolVersion
import com.lanranex.module.paymentpos.library.util.FieldPadder

/**
 * One instance holds one parameter set. There is no reset or remove, so starting a new set means
 * creating a new instance.
 */
class EmvParametersSerializer {
    /**
     * Holds the table 01 rows from addAidProfile. Like every list here it only grows, so a row's
     * index field always equals its 1-based position in the list.
     */
    private val aidProfiles = mutableListOf<AidProfile>()
    /**
     * Holds the TDOL rows for table 02, which rows of both table 01 and table 08 can point at. A
     * TDOL string that is already present reuses the index of the first row that holds it.
     */
    private val tdolEntries = mutableListOf<TdolEntry>()
    private val ddolEntries = mutableListOf<DdolEntry>()
    /**
     * Holds the table 04 rows, one per addTerminalProfile call. Each row keeps an index, but
     * serializeTerminalProfiles never writes it.
     */
    private val terminalProfiles = mutableListOf<TerminalProfile>()
    private val tacEntries = mutableListOf<TacEntry>()
    /**
     * Holds the table 06 values, which serializeBinTable writes together as one single row.
     */
    private val binEntries = mutableListOf<BinEntry>()
    private val applicationEntries = mutableListOf<ApplicationEntry>()
    /**
     * Holds the table 08 rows from addFullAidProfile. Unless a public key was added, isConfigured
     * needs both this list and aidProfiles to be non-empty.
     */
    private val aidParameters = mutableListOf<AidParameters>()
    private val expresspayEntries = mutableListOf<ExpresspayEntry>()
    /**
     * Holds the table 10 rows. findOrAddContactless has no empty check, so every table 08 row
     * points at a real row here.
     */
    private val contactlessEntries = mutableListOf<ContactlessEntry>()
    private val udolEntries = mutableListOf<UdolEntry>()
    private val programIdRecords = mutableListOf<ProgramIdRecord>()
    /**
     * Holds the public keys. Only serializePublicKeys writes them; serialize never does.
     */
    private val capkEntries = mutableListOf<CapkEntry>()

    /**
     * This fills table 04 through appendTerminalProfile, not table 01 (aidProfiles). Rows are never
     * deduplicated, so calling it twice gives two 04 rows.
     */
    fun addTerminalProfile(
        countryCode: String,
        currencyCode: String,
        terminalType: String,
        terminalCapabilities: String,
        additionalCapabilities: String,
        commerceCategoryCode: String,
        transactionCategory: String,
        binLength: String
    ) {
        // Values are stored exactly as given. binLength is only parsed when serializing, so a
        // non-numeric value makes serialize throw later rather than fail here.
        appendTerminalProfile(
            countryCode,
            currencyCode,
            terminalType,
            terminalCapabilities,
            additionalCapabilities,
            commerceCategoryCode,
            transactionCategory,
            binLength
        )
    }

    /**
     * First resolves each shared value to a table index, then appends one table 01 row that refers
     * to them; the AID row itself is never deduplicated. Example: two profiles with the same TDOL,
     * DDOL and TAC strings both get index 1 for each, so only one row each is written in tables
     * 02, 03 and 05.
     */
    fun addAidProfile(
        tdol: String,
        ddol: String,
        tacDenied: String,
        tacOnline: String,
        tacDefault: String,
        terminalLimit: String,
        randomLimit: String,
        randomPercentage: String,
        randomMaximum: String,
        applicationVersion1: String,
        applicationVersion2: String,
        flag: String,
        label: String,
        aid: String,
        flag2: String
    ) {
        // Empty tdol is still stored here as a real entry (keepEmpty = true), so table 01 always
        // points at a TDOL row. An empty ddol, tac or application value gives 99 instead.
        appendAidProfile(
            findOrAddTdol(tdol, keepEmpty = true),
            findOrAddDdol(ddol),
            findOrAddTac(tacDenied, tacOnline, tacDefault),
            findOrAddApplicationEntry(
                terminalLimit,
                randomLimit,
                randomPercentage,
                randomMaximum
            ),
            applicationVersion1,
            applicationVersion2,
            flag,
            label,
            aid,
            flag2
        )
    }

    /**
     * Builds one table 08 row. Unlike addAidProfile, an empty tdol gives 99 here and creates no
     * TDOL row. Both Expresspay limit sets go through the same lookup, so equal sets give the same
     * index for expresspayIndex1 and expresspayIndex2. An empty field in one set gives 99 for that
     * set only.
     */
    fun addFullAidProfile(
        tdol: String,
        ddol: String,
        tacDenied: String,
        tacOnline: String,
        tacDefault: String,
        terminalLimit: String,
        randomLimit: String,
        randomPercentage: String,
        randomMaximum: String,
        terminalLimit1: String,
        onlineLimit1: String,
        cardholderVerificationLimit1: String,
        deviceFormat1: String,
        terminalLimit2: String,
        onlineLimit2: String,
        cardholderVerificationLimit2: String,
        deviceFormat2: String,
        terminalType: String,
        terminalCapabilities: String,
        additionalCapabilities: String,
        commerceCategoryCode: String,
        terminalQualifiers: String,
        udolDefault: String,
        applicationVersion1: String,
        applicationVersion2: String,
        flag: String,
        label: String,
        aid: String,
        flag2: String,
        terminalCapabilitiesWithoutCardholderVerification: String,
        additionalParameters: String,
        expresspayCapabilities: String,
        supportedFunctionalities: String,
        kernel: String
    ) {
        // terminalType, terminalCapabilities, additionalCapabilities and commerceCategoryCode as
        // passed here reach only table 10. The table 04 values come separately from
        // addTerminalProfile.
        appendAidParameters(
            findOrAddTdol(tdol, keepEmpty = false),
            findOrAddDdol(ddol),
            findOrAddTac(tacDenied, tacOnline, tacDefault),
            findOrAddApplicationEntry(
                terminalLimit,
                randomLimit,
                randomPercentage,
                randomMaximum
            ),
            findOrAddExpresspay(terminalLimit1, onlineLimit1, cardholderVerificationLimit1, deviceFormat1),
            findOrAddExpresspay(terminalLimit2, onlineLimit2, cardholderVerificationLimit2, deviceFormat2),
            findOrAddContactless(
                terminalType,
                terminalCapabilities,
                additionalCapabilities,
                commerceCategoryCode,
                terminalQualifiers,
                terminalCapabilitiesWithoutCardholderVerification,
                additionalParameters,
                expresspayCapabilities,
                supportedFunctionalities
            ),
            findOrAddUdol(udolDefault),
            applicationVersion1,
            applicationVersion2,
            flag,
            label,
            aid,
            flag2,
            kernel
        )
    }

    /**
     * Appends a table 12 row without any lookup, so an identical record added twice is written
     * twice.
     */
    fun addProgramIdRecord(
        terminalLimit: String,
        onlineLimit: String,
        cardholderVerificationLimit: String,
        programIdentifier: String,
        applicationIdentifier: String
    ) {
        appendProgramIdRecord(
            terminalLimit,
            onlineLimit,
            cardholderVerificationLimit,
            programIdentifier,
            applicationIdentifier
        )
    }

    /**
     * Each call adds one value to the single table 06 row, and that includes duplicates and empty
     * strings.
     */
    fun addBin(bin: String) {
        appendBin(bin)
    }

    /**
     * All four values are stored as given. The index string is the key index written into table A
     * and is separate from the entry's position in the list.
     */
    fun addPublicKey(rid: String, index: String, key: String, exponent: String) {
        appendCapkEntry(rid, index, key, exponent)
    }

    /**
     * Example: after only addAidProfile calls this is false, and adding one addFullAidProfile call
     * makes it true. A single addPublicKey makes it true with no AID rows at all. Terminal
     * profiles, BINs and program ID records don't count.
     */
    fun isConfigured(): Boolean {
        return (aidProfiles.isNotEmpty() && aidParameters.isNotEmpty()) ||
            capkEntries.isNotEmpty()
    }

    private fun appendAidProfile(
        tdolIndex: Int,
        ddolIndex: Int,
        tacIndex: Int,
        applicationIndex: Int,
        applicationVersion1: String,
        applicationVersion2: String,
        flag: String,
        label: String,
        aid: String,
        flag2: String
    ): Int {
        // The index is taken before the add, so it is size + 1 and the first row gets 1.
        val index = aidProfiles.size + 1
        aidProfiles += AidProfile(
            index,
            tdolIndex,
            ddolIndex,
            tacIndex,
            applicationIndex,
            applicationVersion1,
            applicationVersion2,
            flag,
            label,
            aid,
            flag2
        )
        return index
    }

    private fun findOrAddTdol(tdolData: String, keepEmpty: Boolean): Int {
        // With keepEmpty true, an empty string is matched and stored like any other value. At
        // most one empty TDOL row can exist.
        if (!keepEmpty && tdolData.isEmpty()) return 99
        // Linear search with exact string equality, where the first match wins. Since rows are
        // only appended, the first match is the oldest row with that value.
        val existing = tdolEntries.firstOrNull { it.tdolData == tdolData }
        if (existing != null) return existing.index
        // A new row's index is size + 1, and that is also its position, which keeps index and
        // place in step for serializeTdolTable.
        val index = tdolEntries.size + 1
        tdolEntries += TdolEntry(index, tdolData)
        return index
    }

    private fun findOrAddDdol(ddolData: String): Int {
        // An empty DDOL always means no DDOL: the method returns 99 and stores nothing.
        if (ddolData.isEmpty()) return 99
        val existing = ddolEntries.firstOrNull { it.ddolData == ddolData }
        if (existing != null) return existing.index
        val index = ddolEntries.size + 1
        ddolEntries += DdolEntry(index, ddolData)
        return index
    }

    private fun appendTerminalProfile(
        countryCode: String,
        currencyCode: String,
        terminalType: String,
        terminalCapabilities: String,
        additionalCapabilities: String,
        commerceCategoryCode: String,
        transactionCategory: String,
        binLength: String
    ): Int {
        // The returned index is ignored by addTerminalProfile and is never written to the output.
        val index = terminalProfiles.size + 1
        terminalProfiles += TerminalProfile(
            index,
            countryCode,
            currencyCode,
            terminalType,
            terminalCapabilities,
            additionalCapabilities,
            commerceCategoryCode,
            transactionCategory,
            binLength
        )
        return index
    }

    private fun findOrAddTac(tacDenial: String, tacOnline: String, tacDefault: String): Int {
        // One empty member is enough to return 99, so a TAC row is only stored when all three
        // values are present. It is matched on all three together. Example: ("A","B","") gives 99,
        // while ("A","B","C") added twice gives one row with index 1 both times.
        if (tacDenial.isEmpty() || tacOnline.isEmpty() || tacDefault.isEmpty()) return 99
        val existing = tacEntries.firstOrNull {
            it.tacDenial == tacDenial && it.tacOnline == tacOnline && it.tacDefault == tacDefault
        }
        if (existing != null) return existing.index
        val index = tacEntries.size + 1
        tacEntries += TacEntry(index, tacDenial, tacOnline, tacDefault)
        return index
    }

    private fun appendBin(data: String): Int {
        // There is no lookup here, so every call adds a row.
        val index = binEntries.size + 1
        binEntries += BinEntry(index, data)
        return index
    }

    private fun findOrAddApplicationEntry(
        genericLimit: String,
        genericRandomSelectionLimit: String,
        percentageToBeUsed: String,
        maximumRandomSelectionLimit: String
    ): Int {
        // If any one of the four values is empty the method returns 99, and no partial row is
        // stored.
        if (genericLimit.isEmpty() || genericRandomSelectionLimit.isEmpty() ||
            percentageToBeUsed.isEmpty() || maximumRandomSelectionLimit.isEmpty()
        ) {
            return 99
        }
        val existing = applicationEntries.firstOrNull {
            it.genericLimit == genericLimit &&
                it.genericRandomSelectionLimit == genericRandomSelectionLimit &&
                it.percentageToBeUsed == percentageToBeUsed &&
                it.maximumRandomSelectionLimit == maximumRandomSelectionLimit
        }
        if (existing != null) return existing.index
        val index = applicationEntries.size + 1
        applicationEntries += ApplicationEntry(
            index,
            genericLimit,
            genericRandomSelectionLimit,
            percentageToBeUsed,
            maximumRandomSelectionLimit
        )
        return index
    }

    private fun appendAidParameters(
        tdolIndex: Int,
        ddolIndex: Int,
        tacIndex: Int,
        applicationIndex: Int,
        expresspayIndex1: Int,
        expresspayIndex2: Int,
        contactlessIndex: Int,
        udolIndex: Int,
        applicationVersion1: String,
        applicationVersion2: String,
        flag: String,
        label: String,
        aid: String,
        flag2: String,
        kernel: String
    ): Int {
        // Same scheme as appendAidProfile: the first table 08 row gets index 1, and nothing is
        // deduplicated.
        val index = aidParameters.size + 1
        aidParameters += AidParameters(
            index,
            tdolIndex,
            ddolIndex,
            tacIndex,
            applicationIndex,
            expresspayIndex1,
            expresspayIndex2,
            contactlessIndex,
            udolIndex,
            applicationVersion1,
            applicationVersion2,
            flag,
            label,
            aid,
            flag2,
            kernel
        )
        return index
    }

    private fun findOrAddExpresspay(
        limit: String,
        onlineLimit: String,
        offlineLimitCVM: String,
        deviceCapabilities: String
    ): Int {
        // As with TAC, one empty member rejects the whole set with 99.
        if (limit.isEmpty() || onlineLimit.isEmpty() || offlineLimitCVM.isEmpty() || deviceCapabilities.isEmpty()) {
            return 99
        }
        val existing = expresspayEntries.firstOrNull {
            it.limit == limit &&
                it.onlineLimit == onlineLimit &&
                it.offlineLimitCVM == offlineLimitCVM &&
                it.deviceCapabilities == deviceCapabilities
        }
        if (existing != null) return existing.index
        val index = expresspayEntries.size + 1
        expresspayEntries += ExpresspayEntry(index, limit, onlineLimit, offlineLimitCVM, deviceCapabilities)
        return index
    }

    private fun findOrAddContactless(
        terminalType: String,
        terminalCapabilities: String,
        additionalCapabilities: String,
        commerceCategoryCode: String,
        terminalQualifiers: String,
        terminalCapabilitiesWithoutCardholderVerification: String,
        additionalParameters: String,
        expresspayCapabilities: String,
        supportedFunctionalities: String
    ): Int {
        // There is no empty check before the lookup, so this never returns 99. A set whose fields
        // are all empty is stored and matched like any other set.
        val existing = contactlessEntries.firstOrNull {
            it.terminalType == terminalType &&
                it.terminalCapabilities == terminalCapabilities &&
                it.additionalCapabilities == additionalCapabilities &&
                it.commerceCategoryCode == commerceCategoryCode &&
                it.terminalQualifiers == terminalQualifiers
        }
        if (existing != null) return existing.index
        val index = contactlessEntries.size + 1
        contactlessEntries += ContactlessEntry(
            index,
            terminalType,
            terminalCapabilities,
            additionalCapabilities,
            commerceCategoryCode,
            terminalQualifiers,
            terminalCapabilitiesWithoutCardholderVerification,
            additionalParameters,
            expresspayCapabilities,
            supportedFunctionalities
        )
        return index
    }

    private fun findOrAddUdol(data: String): Int {
        // An empty default UDOL gives 99, and no table 11 row is created.
        if (data.isEmpty()) return 99
        val existing = udolEntries.firstOrNull { it.data == data }
        if (existing != null) return existing.index
        val index = udolEntries.size + 1
        udolEntries += UdolEntry(index, data)
        return index
    }

    private fun appendProgramIdRecord(
        terminalLimit: String,
        onlineLimit: String,
        cardholderVerificationLimit: String,
        programIdentifier: String,
        applicationIdentifier: String
    ): Int {
        // Program ID rows are numbered the same way, starting at 1, but they are never looked up
        // or shared.
        val index = programIdRecords.size + 1
        programIdRecords += ProgramIdRecord(
            index,
            terminalLimit,
            onlineLimit,
            cardholderVerificationLimit,
            programIdentifier,
            applicationIdentifier
        )
        return index
    }

    private fun appendCapkEntry(rid: String, index: String, modulus: String, exponent: String): Int =
        (capkEntries.size + 1).also {
            capkEntries += CapkEntry(it, rid, index, modulus, exponent)
        }

    /**
     * Concatenates the tables in the fixed order 01 to 12. Only tables 01 and 08 write a header
     * row, and table 06 always writes one row. So even with no data added, the output still holds
     * those three rows. Public keys are left out; use serializePublicKeys for them.
     */
    fun serialize(specificationsVersion: ProtocolVersion): String =
        buildString {
            append(serializeAidTable(withHeader = true, specificationsVersion = specificationsVersion))
            append(serializeTdolTable())
            append(serializeDdolTable())
            append(serializeTerminalProfiles(specificationsVersion = specificationsVersion))
            append(serializeTacTable())
            append(serializeBinTable())
            append(serializeApplicationTable())
            append(serializeAidParameters(withHeader = true, specificationsVersion = specificationsVersion))
            append(serializeExpresspayTable())
            append(serializeContactlessTable(specificationsVersion = specificationsVersion))
            append(serializeUdolTable())
            append(serializeProgramIdTable(specificationsVersion = specificationsVersion))
        }

    private fun serializeAidTable(withHeader: Boolean, specificationsVersion: ProtocolVersion): String =
        buildString {
            val tableId = "01"
            // Only PUP_1_6 gets two length digits; every other version gets three. Example: under
            // PUP_1_8_4, a row of 40 characters is preceded by its length padded to three places.
            val lengthDigits = if (specificationsVersion == ProtocolVersion.PUP_1_6) 2 else 3
            // header row with empty data
            if (withHeader) appendLine(tableId, "", lengthDigits)
            aidProfiles.forEach { profile ->
                val row = buildString {
                    // Writes five index fields, each padded to two places by FieldPadder.pad. A
                    // value of 99 marks a missing DDOL, TAC or limit row.
                    append(FieldPadder.pad(profile.index, 2))
                    append(FieldPadder.pad(profile.tdolIndex, 2))
                    append(FieldPadder.pad(profile.ddolIndex, 2))
                    append(FieldPadder.pad(profile.tacIndex, 2))
                    append(FieldPadder.pad(profile.applicationIndex, 2))
                    append(profile.applicationVersion1)
                    append(profile.applicationVersion2)
                    // The ordinal comparison follows the declaration order of ProtocolVersion, so
                    // any constant declared after PUP_1_8_4 also gets the newer layout, and
                    // reordering the enum changes the output. Newer versions write flag2 and older
                    // ones write flag, never both.
                    if (specificationsVersion.ordinal >= ProtocolVersion.PUP_1_8_4.ordinal) {
                        append(profile.flag2)
                    } else {
                        append(profile.flag)
                    }
                    // Label and AID are written between @ markers as they are, without escaping.
                    append("@")
                    append(profile.label)
                    append("@")
                    append(profile.aid)
                    // Only newer versions close the row with a trailing @.
                    if (specificationsVersion.ordinal >= ProtocolVersion.PUP_1_8_4.ordinal) {
                        append("@")
                    }
                }
                appendLine(tableId, row, lengthDigits)
            }
        }

    private fun serializeTdolTable(): String =
        buildString {
            val tableId = "02"
            tdolEntries.forEach { entry ->
                val data = buildString {
                    append(FieldPadder.pad(entry.index, 2))
                    append(entry.tdolData)
                }
                // Table 02 uses three length digits, unlike the two used by tables 03, 04, 05, 07,
                // 09, 10, 11 and 12.
                appendLine(tableId, data, 3)
            }
        }

    private fun serializeDdolTable(): String =
        buildString {
            val tableId = "03"
            ddolEntries.forEach { entry ->
                val data = buildString {
                    // The index is written first, so a reader can match the ddolIndex stored in
                    // tables 01 and 08.
                    append(FieldPadder.pad(entry.index, 2))
                    append(entry.ddolData)
                }
                appendLine(tableId, data, 2)
            }
        }

    private fun serializeTerminalProfiles(specificationsVersion: ProtocolVersion): String =
        buildString {
            val tableId = "04"
            terminalProfiles.forEach { entry ->
                val data = buildString {
                    // The profile index is not written, so table 04 rows are told apart only by
                    // their order.
                    append(entry.countryCode)
                    append(entry.currencyCode)
                    append(entry.terminalType)
                    append(entry.terminalCapabilities)
                    append(entry.additionalCapabilities)
                    append(entry.commerceCategoryCode)
                    append(entry.transactionCategory)
                    // binLength is parsed here and not when it is added. An empty or non-numeric
                    // value makes toInt throw NumberFormatException and aborts the whole serialize
                    // call.
                    append(FieldPadder.pad(entry.binLength.toInt(), 2))
                    // Versions from PUP_1_8_4 on append four zero characters after the BIN length.
                    if (specificationsVersion.ordinal >= ProtocolVersion.PUP_1_8_4.ordinal) {
                        append("00")
                        append("00")
                    }
                }
                appendLine(tableId, data, 2)
            }
        }

    private fun serializeTacTable(): String =
        buildString {
            val tableId = "05"
            tacEntries.forEach { entry ->
                val data = buildString {
                    // The three TAC strings follow the index with no separator, so their widths
                    // come from the caller.
                    append(FieldPadder.pad(entry.index, 2))
                    append(entry.tacDenial)
                    append(entry.tacOnline)
                    append(entry.tacDefault)
                }
                appendLine(tableId, data, 2)
            }
        }

    private fun serializeBinTable(): String =
        buildString {
            val tableId = "06"
            // Unlike the other tables, all BINs form one row: first the count, then the values.
            // Example: the BINs 123456 and 654321 give the padded count 2, then 123456, a double
            // quote, then 654321. One BIN gets no separator, and no BINs give just the count.
            val data = buildString {
                append(FieldPadder.pad(binEntries.size, 2))
                binEntries.forEachIndexed { index, entry ->
                    append(entry.data)
                    // The separator goes between values only, never after the last one.
                    if (index < binEntries.size - 1) append("\"")
                }
            }
            appendLine(tableId, data, 3)
        }

    private fun serializeApplicationTable(): String =
        buildString {
            val tableId = "07"
            applicationEntries.forEach { entry ->
                val data = buildString {
                    // The four limit strings are written with no padding or separator after the
                    // index, so their widths come from the caller.
                    append(FieldPadder.pad(entry.index, 2))
                    append(entry.genericLimit)
                    append(entry.genericRandomSelectionLimit)
                    append(entry.percentageToBeUsed)
                    append(entry.maximumRandomSelectionLimit)
                }
                appendLine(tableId, data, 2)
            }
        }

    private fun serializeAidParameters(withHeader: Boolean, specificationsVersion: ProtocolVersion): String =
        buildString {
            val tableId = "08"
            // Uses the same length-digit rule as table 01: two digits for PUP_1_6 and three for
            // all other versions.
            val lengthDigits = if (specificationsVersion == ProtocolVersion.PUP_1_6) 2 else 3
            // header row with empty data
            if (withHeader) appendLine(tableId, "", lengthDigits)
            aidParameters.forEach { entry ->
                val data = buildString {
                    // Writes nine index fields of two places each. expresspayIndex1 and
                    // expresspayIndex2 may name the same table 09 row.
                    append(FieldPadder.pad(entry.index, 2))
                    append(FieldPadder.pad(entry.tdolIndex, 2))
                    append(FieldPadder.pad(entry.ddolIndex, 2))
                    append(FieldPadder.pad(entry.tacIndex, 2))
                    append(FieldPadder.pad(entry.applicationIndex, 2))
                    append(FieldPadder.pad(entry.expresspayIndex1, 2))
                    append(FieldPadder.pad(entry.expresspayIndex2, 2))
                    append(FieldPadder.pad(entry.contactlessIndex, 2))
                    append(FieldPadder.pad(entry.udolIndex, 2))
                    append(entry.applicationVersion1)
                    append(entry.applicationVersion2)
                    // Like table 01, the version decides between flag2 and flag.
                    if (specificationsVersion.ordinal >= ProtocolVersion.PUP_1_8_4.ordinal) {
                        append(entry.flag2)
                    } else {
                        append(entry.flag)
                    }
                    append("@")
                    append(entry.label)
                    append("@")
                    append(entry.aid)
                    // Newer versions add two @ and then the kernel, so an empty kernel still
                    // leaves @@ at the end of the row.
                    if (specificationsVersion.ordinal >= ProtocolVersion.PUP_1_8_4.ordinal) {
                        append("@")
                        append("@")
                        append(entry.kernel)
                    }
                }
                appendLine(tableId, data, lengthDigits)
            }
        }

    private fun serializeExpresspayTable(): String =
        buildString {
            val tableId = "09"
            expresspayEntries.forEach { entry ->
                val data = buildString {
                    // The index written here is the value that expresspayIndex1 or
                    // expresspayIndex2 in table 08 refers to.
                    append(FieldPadder.pad(entry.index, 2))
                    append(entry.limit)
                    append(entry.onlineLimit)
                    append(entry.offlineLimitCVM)
                    append(entry.deviceCapabilities)
                }
                appendLine(tableId, data, 2)
            }
        }

    private fun serializeContactlessTable(specificationsVersion: ProtocolVersion): String =
        buildString {
            val tableId = "10"
            contactlessEntries.forEach { entry ->
                val data = buildString {
                    append(FieldPadder.pad(entry.index, 2))
                    append(entry.terminalType)
                    append(entry.terminalCapabilities)
                    // From PUP_1_8_4 on, the capabilities without cardholder verification come
                    // right after terminalCapabilities.
                    if (specificationsVersion.ordinal >= ProtocolVersion.PUP_1_8_4.ordinal) {
                        append(entry.terminalCapabilitiesWithoutCardholderVerification)
                    }
                    append(entry.additionalCapabilities)
                    append(entry.commerceCategoryCode)
                    // From PUP_1_8_4 on, three extra fields replace terminalQualifiers, which only
                    // older versions write.
                    if (specificationsVersion.ordinal >= ProtocolVersion.PUP_1_8_4.ordinal) {
                        append(entry.additionalParameters)
                        append(entry.expresspayCapabilities)
                        append(entry.supportedFunctionalities)
                    } else {
                        append(entry.terminalQualifiers)
                    }
                }
                appendLine(tableId, data, 2)
            }
        }

    private fun serializeUdolTable(): String =
        buildString {
            val tableId = "11"
            udolEntries.forEach { entry ->
                val data = buildString {
                    // The index written here matches the udolIndex stored in table 08.
                    append(FieldPadder.pad(entry.index, 2))
                    append(entry.data)
                }
                appendLine(tableId, data, 2)
            }
        }

    private fun serializeProgramIdTable(specificationsVersion: ProtocolVersion): String =
        buildString {
            val tableId = "12"
            programIdRecords.forEach { entry ->
                val data = buildString {
                    append(FieldPadder.pad(entry.index, 2))
                    append(entry.terminalLimit)
                    append(entry.onlineLimit)
                    append(entry.cardholderVerificationLimit)
                    // An @ separates the limits from programIdentifier. The application identifier
                    // follows after a second @, but only from PUP_1_8_4 on.
                    append("@")
                    append(entry.programIdentifier)
                    if (specificationsVersion.ordinal >= ProtocolVersion.PUP_1_8_4.ordinal) {
                        append("@")
                        append(entry.applicationIdentifier)
                    }
                }
                appendLine(tableId, data, 2)
            }
        }

    /**
     * Kept separate from serialize so keys can be sent on their own. It returns an empty string
     * when no key was added.
     */
    fun serializePublicKeys(): String =
        buildString {
            append(serializeCapkTable())
        }

    private fun serializeCapkTable(): String =
        buildString {
            // Table A rows don't use appendLine. They end with no double quote and carry a fixed
            // 00 after the table id.
            val tableId = "A"
            capkEntries.forEach { entry ->
                val payload = buildString {
                    append(entry.rid)
                    append(entry.index)
                    // formatted key length without its first four characters
                    append(FieldPadder.formatNumber(entry.modulus.length).substring(4))
                    // The key and exponent are written as given, and the length fields before them
                    // are what lets a reader split them.
                    append(entry.modulus)
                    // The exponent length is written as a plain decimal with no padding. Example:
                    // a two-character exponent adds 2, and a six-character one adds 6, before the
                    // exponent itself.
                    append(entry.exponent.length)
                    append(entry.exponent)
                }
                append(tableId)
                append("00")
                // The length counts the # plus the payload, hence the + 1. Example: a
                // 300-character payload gives 301, padded to four places.
                append(FieldPadder.pad(payload.length + 1, 4))
                append("#")
                append(payload)
            }
        }

    /**
     * Each record is the table id, then the data length padded to lengthDigits, then the data,
     * then a double quote. The length counts only the data, not the id or the terminator. Example:
     * 12 characters of data give a length field holding 12.
     */
    private fun StringBuilder.appendLine(tableId: String, data: String, lengthDigits: Int) {
        append(tableId)
        append(FieldPadder.pad(data.length, lengthDigits))
        append(data)
        append("\"")
    }

    private fun StringBuilder.appendNumberedLine(tableId: String, data: String, number: Int) {
        append(tableId)
        append(FieldPadder.pad(number, 2))
        append(data)
        append("\"")
    }
}

/**
 * One table 01 row. Its four Int references are 1-based indexes into the TDOL, DDOL, TAC and limit
 * lists, or 99. The tdolIndex here is never 99 because addAidProfile keeps empty TDOLs.
 */
private data class AidProfile(
    val index: Int, val tdolIndex: Int, val ddolIndex: Int, val tacIndex: Int, val applicationIndex: Int,
    val applicationVersion1: String, val applicationVersion2: String, val flag: String, val label: String,
    val aid: String, val flag2: String
)

/**
 * A TDOL row: its 1-based index plus the data string that lookups compare.
 */
private data class TdolEntry(val index: Int, val tdolData: String)

private data class DdolEntry(val index: Int, val ddolData: String)

/**
 * One table 04 row. binLength stays a String until serializeTerminalProfiles parses it.
 */
private data class TerminalProfile(
    val index: Int, val countryCode: String, val currencyCode: String, val terminalType: String,
    val terminalCapabilities: String, val additionalCapabilities: String, val commerceCategoryCode: String,
    val transactionCategory: String, val binLength: String
)

/**
 * A TAC row is stored only when all three strings are non-empty.
 */
private data class TacEntry(val index: Int, val tacDenial: String, val tacOnline: String, val tacDefault: String)

/**
 * Its index is kept, but table 06 writes only the count and the values.
 */
private data class BinEntry(val index: Int, val data: String)

/**
 * A limit row is stored only when all four strings are non-empty.
 */
private data class ApplicationEntry(
    val index: Int, val genericLimit: String, val genericRandomSelectionLimit: String,
    val percentageToBeUsed: String, val maximumRandomSelectionLimit: String
)

/**
 * One table 08 row with eight references, each a 1-based index or 99. contactlessIndex is the
 * exception and is never 99.
 */
private data class AidParameters(
    val index: Int, val tdolIndex: Int, val ddolIndex: Int, val tacIndex: Int, val applicationIndex: Int,
    val expresspayIndex1: Int, val expresspayIndex2: Int, val contactlessIndex: Int, val udolIndex: Int,
    val applicationVersion1: String, val applicationVersion2: String, val flag: String, val label: String,
    val aid: String, val flag2: String, val kernel: String
)

/**
 * An Expresspay row is stored only when all four strings are non-empty.
 */
private data class ExpresspayEntry(
    val index: Int, val limit: String, val onlineLimit: String, val offlineLimitCVM: String, val deviceCapabilities: String
)

/**
 * terminalQualifiers is written only for versions before PUP_1_8_4, and the last four fields only
 * from PUP_1_8_4 on.
 */
private data class ContactlessEntry(
    val index: Int, val terminalType: String, val terminalCapabilities: String, val additionalCapabilities: String,
    val commerceCategoryCode: String, val terminalQualifiers: String,
    val terminalCapabilitiesWithoutCardholderVerification: String, val additionalParameters: String,
    val expresspayCapabilities: String, val supportedFunctionalities: String
)

/**
 * A UDOL row, stored only for a non-empty default UDOL.
 */
private data class UdolEntry(val index: Int, val data: String)

/**
 * One table 12 row. applicationIdentifier is written only from PUP_1_8_4 on.
 */
private data class ProgramIdRecord(
    val index: Int, val terminalLimit: String, val onlineLimit: String, val cardholderVerificationLimit: String,
    val programIdentifier: String, val applicationIdentifier: String
)

/** index is the key index String written into table A; position is the 1-based place in the list. */
private data class CapkEntry(
    val position: Int, val rid: String, val index: String, val modulus: String, val exponent: String
)
