package com.lanranex.module.paymentpos.emv.config

import com.lanranex.module.paymentpos.library.flow.session.parameters.EmvParametersSerializer
import com.lanranex.module.paymentpos.host.update.FileResult
import com.lanranex.module.paymentpos.library.flow.session.step.ProtocolVersion

/**
 * Loads nothing unless the update kind is PARAMETERS. Otherwise paramStore stays as constructed.
 * Each loader silently skips its file when it is absent or decodes to an empty string.
 */
class EmvConfigLoader(updateResultFiles: FileResult) {

    val paramStore = EmvParametersSerializer()

    init {
        if (updateResultFiles.kind == FileResult.UpdateKind.PARAMETERS) {
            loadEmvParams(updateResultFiles)
            loadAids(updateResultFiles)
            loadClessAids(updateResultFiles)
            loadClessIdentifiers(updateResultFiles)
            addReservedTags()
            loadEmvKeys(updateResultFiles)
        }
    }

    /**
     * Serializes only the public keys, not the terminal or AID profiles.
     */
    fun getDump() : String {
        return paramStore.serializePublicKeys()
    }

    fun isLoaded() : Boolean {
        return paramStore.isConfigured()
    }

    fun getParamsFor(specificationsVersion: ProtocolVersion) : String{
        return paramStore.serialize(specificationsVersion)
    }

    /**
     * These four BINs are added on every parameters load, whatever the files contain.
     */
    private fun addReservedTags(){
        listOf("6","7","8","9").forEach { bin ->
            paramStore.addBin(bin)
        }
    }

    /**
     * EMVPARAM.ECO holds a single '#'-separated record. It needs at least 8 fields, though only
     * fields 0 to 5 are read.
     */
    private fun loadEmvParams(file : FileResult){
        val EMVPARAM = file.findFile("EMVPARAM.ECO")
        EMVPARAM?.apply {
            val content = this.data.decodeToString()
            if (content.isNotEmpty()) {
                val values = content.split("#")
                if (values.size >= 8){
                    // Strips leading zeros but keeps at least one digit: "0042" becomes "42" and
                    // "000" becomes "0".
                    val emvAppVersion = values[3].replaceFirst(Regex("^0+(?!$)"), "")
                    val contactlessAppVersion = values[5].replaceFirst(Regex("^0+(?!$)"), "")

                    // The contactless limit and the offline maximum are fixed values here, not
                    // taken from the file.
                    paramStore.addTerminalProfile(
                        emvAppVersion = emvAppVersion,
                        contactlessAppVersion = contactlessAppVersion,
                        terminalType = values[0],
                        terminalCapabilities = values[1],
                        additionalCapabilities = values[2],
                        transactionTypeCapabilities = values[4],
                        contactlessTransactionLimit = "R",
                        maxAmountOfflineApproval = "6"
                    )
                }
            }
        }
    }

    private fun loadAids(file : FileResult) {
        val EMVAID = file.findFile("EMVAID.ECO")
        EMVAID?.apply {
            val content = this.data.decodeToString()
            if (content.isNotEmpty()) {
                // Records are CRLF-separated. A record with too few fields, such as an empty
                // trailing line, is skipped.
                val lines = content.split("\r\n")
                for (line in lines) {
                    val values = line.split("#")
                    // Fields 0 to 15 are required. Fields 16 and 17 are optional and default to
                    // "00".
                    if (values.size >= 16) {
                        // The online and default TACs are left-padded with zeros to 10 characters,
                        // so "1500" becomes "0000001500"; longer values keep their last 10
                        // characters. Field 0 is a byte count that takes that many hex pairs from
                        // field 1, so "3" takes 6 characters. A non-numeric count or a too-short
                        // field 1 throws, which aborts the constructor.
                        paramStore.addAidProfile(
                            aid = values[7],
                            sessionTag = if (values[5].isNotEmpty()) values[5] else "9F3704",
                            terminalType = values[9],
                            terminalCapabilities = values[10],
                            tacDenial = values[8],
                            tacOnline = ("0000000000" + values[11]).substring(values[11].length),
                            tacDefault = ("0000000000" + values[14]).substring(values[14].length),
                            floorLimit = values[12],
                            randomSelectionThreshold = values[13],
                            additionalCapabilities = values[2],
                            codeLanguage = "0000",
                            riskManagementData = if (16 <= values.lastIndex) values[16] else "00",
                            mode = values[15],
                            networkManagementTable = values[0].let{ item ->
                                values[1].substring(0, item.toInt() * 2)
                            },
                            terminalTacTableProcess = if (17 <= values.lastIndex) values[17] else "00"
                        )
                    }
                }
            }
        }
    }

    private fun loadClessAids(file : FileResult){
        val CLESAID = file.findFile("CLESAID.ECO")
        CLESAID?.apply {
            val content = this.data.decodeToString()
            if (content.isNotEmpty()) {
                val lines = content.split("\r\n")
                for (line in lines) {
                    val values = line.split("#")
                    // Fields 0 to 30 are required. Fields 31 to 36 are optional, each with its own
                    // default.
                    if (values.size >= 31) {
                        // Becomes "00" when field 3 is empty, and is also the fallback for
                        // ntaTorn.
                        val defaultTornId = if (values[3].isNotEmpty()) values[3] else "00"
                        // The transaction limit and field 16 use the same 10-character zero
                        // padding as the contact AIDs.
                        paramStore.addContactlessAidProfile(
                            aid = values[7],
                            sessionTag = values[5],
                            terminalCapabilities = values[11],
                            signalCouplingTerminalTypes = values[12],
                            terminalType = values[10],
                            transactionLimit = ("0000000000" + values[13]).substring(values[13].length),
                            cvm13 = ("0000000000" + values[16]).substring(values[16].length),
                            cvmLimit = values[14],
                            defaultCvm = values[15],
                            tacDenial = values[22],
                            tacOnline = values[23],
                            tacDefault = values[24],
                            mobileMSCCapabilities = values[25],
                            mobileEMVCapabilities = values[26],
                            mobileCVMRequiredLimit = values[27],
                            terminalRiskTable = values[28],
                            issuerAuthData = values[29],
                            riskManagementData = values[17],
                            outcomeToOnline = values[18],
                            mode = values[19],
                            cardDataFlow = values[20],
                            timeout = values[21],
                            name = values[9],
                            networkDraftTable = values[2],
                            codeLanguage = "0000",
                            defaultTornId = defaultTornId,
                            additionalData = values[30],
                            networkManagementTable = values[1],
                            terminalTacTableProcess = if (31 <= values.lastIndex) values[31] else "0100000000000000",
                            tacCharacterTable = if (32 <= values.lastIndex) values[32] else "E00808",
                            torn = if (33 <= values.lastIndex) values[33] else "00000000",
                            signalCouplingIdentifier = if (34 <= values.lastIndex) values[34] else "00",
                            paymentProgram = if (35 <= values.lastIndex) values[35] else "0000",
                            ntaTorn = if (36 <= values.lastIndex) values[36] else defaultTornId
                        )
                    }
                }
            }
        }
    }

    private fun loadClessIdentifiers(file : FileResult) {
        val CLESIDP = file.findFile("CLESIDP.ECO")
        CLESIDP?.apply {
            val content = this.data.decodeToString()
            if (content.isNotEmpty()) {
                val lines = content.split("\r\n")
                for (line in lines) {
                    val values = line.split("#")
                    // Four fields are required. The fifth, the server id, is optional.
                    if (values.size >= 4) {
                        paramStore.addProgramIdEntry(
                            directroyServer = values[0],
                            scriptRepetition = values[1],
                            ird = values[2],
                            mapping = values[3],
                            idServer = if(values.size >= 5) values[4] else "A0000000031010"
                        )
                    }
                }
            }
        }
    }


    private fun loadEmvKeys(file : FileResult){
        val EMVPKEY = file.findFile("EMVPKEY.ECO")
        EMVPKEY?.apply {
            val content = this.data.decodeToString()
            if (content.isNotEmpty()) {
                val lines = content.split("\r\n")
                for (line in lines){
                    val values = line.split("#")
                    if(values.size >= 4){
                        // The modulus loses its leading zeros under the same keep-one-digit rule
                        // as the version fields.
                        paramStore.addPublicKey(
                            rid = values[0],
                            index = values[1],
                            algorithm = values[3],
                            modulus = values[5].replaceFirst(Regex("^0+(?!$)"), ""),
                        )
                    }
                }
            }
        }
    }
}
