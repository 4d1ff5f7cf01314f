/*
 * Builds an EMV parameter store from an update result: when the update is of the PARAMETERS kind,
 * the constructor parses up to five '#'-separated text files from it and feeds each record into
 * one shared EmvParametersSerializer. The public calls then expose that store as a key dump, a
 * readiness check and a per-version serialization. Each loader looks up its file by name and
 * silently skips it when it is absent or empty. It drops any record with too few fields rather
 * than failing. All parsing happens in init, and an update of any other kind leaves the store
 * untouched.
 */
package com.lanranex.module.paymentpos.emv.config

import com.lanranex.module.paymentpos.library.flow.session.parameters.EmvParametersSerializer
import com.lanranex.module.paymentpos.host.update.FileResult
import com.lanranex.module.paymentpos.library.flow.session.step.ProtocolVersion

class EmvConfigLoader(updateResultFiles: FileResult) {

    /**
     * Every loader below writes to this store, and the public getters read from it; nothing in
     * this class adds to it after init.
     */
    val paramStore = EmvParametersSerializer()

    init {
        // Loading runs in a fixed order: terminal profile, contact AIDs, contactless AIDs, program
        // identifiers, reserved BINs, then public keys.
        if (updateResultFiles.kind == FileResult.UpdateKind.PARAMETERS) {
            loadEmvParams(updateResultFiles)
            loadAids(updateResultFiles)
            loadClessAids(updateResultFiles)
            loadClessIdentifiers(updateResultFiles)
            addReservedBins()
            loadEmvKeys(updateResultFiles)
        }
    }

    /**
     * The dump holds only the serialized public keys, not the profiles or AIDs.
     */
    fun getDump() : String {
        return paramStore.serializePublicKeys()
    }

    fun isLoaded() : Boolean {
        return paramStore.isConfigured()
    }

    /**
     * Serialization is delegated per protocol version, so the same loaded records can be emitted
     * for different specification versions.
     */
    fun getParamsFor(specificationsVersion: ProtocolVersion) : String{
        return paramStore.serialize(specificationsVersion)
    }

    private fun addReservedBins(){
        // These single-digit BINs are registered whatever the update files contain.
        listOf("6","7","8","9").forEach { bin ->
            paramStore.addBin(bin)
        }
    }

    private fun loadEmvParams(file : FileResult){
        file.findFile("EMVPARAM.ECO")?.apply {
            val content = this.data.decodeToString()
            if (content.isNotEmpty()) {
                // EMVPARAM.ECO is read as a single record; only fields 0 to 5 are used, though at
                // least eight fields are required.
                val values = content.split("#")
                if (values.size >= 8){
                    // Strips leading zeros but keeps the last digit, so '0076' becomes '76' and
                    // '000' becomes '0'.
                    val countryCode = values[3].replaceFirst(Regex("^0+(?!$)"), "")
                    val currencyCode = values[5].replaceFirst(Regex("^0+(?!$)"), "")

                    // Transaction category and BIN length are fixed values here, not read from the
                    // file.
                    paramStore.addTerminalProfile(
                        countryCode = countryCode,
                        currencyCode = currencyCode,
                        terminalType = values[0],
                        terminalCapabilities = values[1],
                        additionalCapabilities = values[2],
                        commerceCategoryCode = values[4],
                        transactionCategory = "R",
                        binLength = "6"
                    )
                }
            }
        }
    }

    private fun loadAids(file : FileResult) {
        file.findFile("EMVAID.ECO")?.apply {
            val content = this.data.decodeToString()
            if (content.isNotEmpty()) {
                // Records are split on CRLF; a trailing empty line becomes a one-field list and is
                // dropped by the size check.
                val lines = content.split("\r\n")
                for (line in lines) {
                    val values = line.split("#")
                    if (values.size >= 16) {
                        // Limits are left-padded to ten characters, so '1500' becomes
                        // '0000001500', and a longer value keeps only its last ten characters. The
                        // AID is the hex string in field 1 cut to the byte count in field 0, so
                        // '07' keeps the first 14 characters. Fields 16 and 17 are optional and
                        // default to '00'.
                        paramStore.addAidProfile(
                            tdol = values[7],
                            ddol = if (values[5].isNotEmpty()) values[5] else "9F3704",
                            tacDenied = values[9],
                            tacOnline = values[10],
                            tacDefault = values[8],
                            terminalLimit = ("0000000000" + values[11]).substring(values[11].length),
                            randomLimit = ("0000000000" + values[14]).substring(values[14].length),
                            randomPercentage = values[12],
                            randomMaximum = values[13],
                            applicationVersion1 = values[2],
                            applicationVersion2 = "0000",
                            flag = if (16 <= values.lastIndex) values[16] else "00",
                            label = values[15],
                            aid = values[0].let{ item ->
                                values[1].substring(0, item.toInt() * 2)
                            },
                            flag2 = if (17 <= values.lastIndex) values[17] else "00"
                        )
                    }
                }
            }
        }
    }

    private fun loadClessAids(file : FileResult){
        file.findFile("CLESAID.ECO")?.apply {
            val content = this.data.decodeToString()
            if (content.isNotEmpty()) {
                val lines = content.split("\r\n")
                for (line in lines) {
                    val values = line.split("#")
                    // Contactless records need 31 fields; fields 31 to 36 are optional, and each
                    // gets a fixed default when absent.
                    if (values.size >= 31) {
                        // Field 3, or '00' when it is empty, fills both the flag and the kernel
                        // fallback, so a record without field 36 uses the same value for both.
                        val defaultTornId = if (values[3].isNotEmpty()) values[3] else "00"
                        // Unlike the contact loader, the AID is taken whole from field 1, and the
                        // DDOL is passed through even when empty; limits are padded the same
                        // ten-character way.
                        paramStore.addFullAidProfile(
                            tdol = values[7],
                            ddol = values[5],
                            tacDenied = values[11],
                            tacOnline = values[12],
                            tacDefault = values[10],
                            terminalLimit = ("0000000000" + values[13]).substring(values[13].length),
                            randomLimit = ("0000000000" + values[16]).substring(values[16].length),
                            randomPercentage = values[14],
                            randomMaximum = values[15],
                            terminalLimit1 = values[22],
                            onlineLimit1 = values[23],
                            cardholderVerificationLimit1 = values[24],
                            deviceFormat1 = values[25],
                            terminalLimit2 = values[26],
                            onlineLimit2 = values[27],
                            cardholderVerificationLimit2 = values[28],
                            deviceFormat2 = values[29],
                            terminalType = values[17],
                            terminalCapabilities = values[18],
                            additionalCapabilities = values[19],
                            commerceCategoryCode = values[20],
                            terminalQualifiers = values[21],
                            udolDefault = values[9],
                            applicationVersion1 = values[2],
                            applicationVersion2 = "0000",
                            flag = defaultTornId,
                            label = values[30],
                            aid = values[1],
                            flag2 = if (31 <= values.lastIndex) values[31] else "0100000000000000",
                            terminalCapabilitiesWithoutCardholderVerification = if (32 <= values.lastIndex) values[32] else "E00808",
                            additionalParameters = if (33 <= values.lastIndex) values[33] else "00000000",
                            expresspayCapabilities = if (34 <= values.lastIndex) values[34] else "00",
                            supportedFunctionalities = if (35 <= values.lastIndex) values[35] else "0000",
                            kernel = if (36 <= values.lastIndex) values[36] else defaultTornId
                        )
                    }
                }
            }
        }
    }

    private fun loadClessIdentifiers(file : FileResult) {
        file.findFile("CLESIDP.ECO")?.apply {
            val content = this.data.decodeToString()
            if (content.isNotEmpty()) {
                val lines = content.split("\r\n")
                for (line in lines) {
                    val values = line.split("#")
                    // Four fields are required; a fifth, when present, replaces the default
                    // application identifier.
                    if (values.size >= 4) {
                        paramStore.addProgramIdRecord(
                            terminalLimit = values[0],
                            onlineLimit = values[1],
                            cardholderVerificationLimit = values[2],
                            programIdentifier = values[3],
                            applicationIdentifier = if(values.size >= 5) values[4] else "A0000000031010"
                        )
                    }
                }
            }
        }
    }


    private fun loadEmvKeys(file : FileResult){
        file.findFile("EMVPKEY.ECO")?.apply {
            val content = this.data.decodeToString()
            if (content.isNotEmpty()) {
                val lines = content.split("\r\n")
                for (line in lines){
                    val values = line.split("#")
                    // Fields 2 and 4 are never read; field 3 supplies the exponent and field 5 the
                    // modulus.
                    if(values.size >= 6){
                        // The modulus loses its leading zeros under the same keep-one-digit rule
                        // as the country and currency codes.
                        paramStore.addPublicKey(
                            rid = values[0],
                            index = values[1],
                            exponent = values[3],
                            key = values[5].replaceFirst(Regex("^0+(?!$)"), ""),
                        )
                    }
                }
            }
        }
    }
}
