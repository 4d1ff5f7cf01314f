package com.lanranex.module.paymentpos.emv.config

import com.lanranex.module.paymentpos.host.update.FileChunk
import com.lanranex.module.paymentpos.host.update.FileResult
import com.lanranex.module.paymentpos.library.flow.session.step.ProtocolVersion.PUP_1_6
import com.lanranex.module.paymentpos.library.flow.session.step.ProtocolVersion.PUP_1_8_4
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The update host stand-in's parameter files (stubs/files) loaded as HostUpdateTask hands them over. */
class EmvConfigLoaderTest {

    private val all = listOf("EMVPARAM.ECO", "EMVAID.ECO", "CLESAID.ECO", "CLESIDP.ECO", "EMVPKEY.ECO")

    private fun files(names: List<String>, kind: FileResult.UpdateKind = FileResult.UpdateKind.PARAMETERS) =
        FileResult(kind, names.size).apply {
            for (name in names) {
                val data = File("stubs/files", name).readBytes()
                addFile(FileChunk(name, data.size, "").apply { append(data, data.size) })
            }
        }

    /** A table row as the terminal reads it: id, length, data, closing quote. */
    private fun row(id: String, data: String, digits: Int = 2) = id + data.length.toString().padStart(digits, '0') + data + "\""

    @Test
    fun `all files give the tables, laid out for each protocol version`() {
        val loader = EmvConfigLoader(files(all))
        assertTrue(loader.isLoaded())
        val v16 = loader.getParamsFor(PUP_1_6)
        val v184 = loader.getParamsFor(PUP_1_8_4)

        // empty header rows; table 01 has a 3-digit length from PUP 1.8.4 on
        assertTrue(v16.startsWith(row("01", "")))
        assertTrue(v184.startsWith(row("01", "", 3)))
        // contact AID: tdol, ddol (9F3704 when empty), tac, limits indexes; flag before 1.8.4, flag2 and a closing "@" after
        val visa = "01" + "01" + "01" + "01" + "01" + "008C" + "0000"
        assertTrue(row("01", visa + "00@VISA CREDITO@A0000000031010") in v16)
        assertTrue(row("01", visa + "01@VISA CREDITO@A0000000031010@", 3) in v184)
        assertTrue(row("01", "02" + "01" + "01" + "02" + "01" + "0002" + "0000" + "00@MASTERCARD@A0000000041010") in v16)
        assertTrue(row("03", "01" + "9F3704") in v16)
        // terminal profile: country and currency codes without leading zeros, two "00" fields more from 1.8.4 on
        val terminal = "724" + "978" + "22" + "E0F8C8" + "6000F0A001" + "5999" + "R" + "06"
        assertTrue(row("04", terminal) in v16)
        assertTrue(row("04", terminal + "0000") in v184)
        // the four reserved BINs
        assertTrue(row("06", "04" + "6\"7\"8\"9", 3) in v16)
        // contactless AID: no TDOL (99), its own limits row, kernel after "@@" from 1.8.4 on
        val ctls = "01" + "99" + "01" + "01" + "02" + "01" + "01" + "01" + "01" + "008C" + "0000"
        assertTrue(row("08", ctls + "00@VISA CTLS@A0000000031010") in v16)
        assertTrue(row("08", ctls + "0100000000000000@VISA CTLS@A0000000031010@@03", 3) in v184)
        assertTrue(row("07", "02" + "0000005000" + "0000000000" + "00" + "00") in v16)
        assertTrue(row("10", "01" + "22" + "E0F8C8" + "6000F0A001" + "5999" + "36004000") in v16)
        assertTrue(row("10", "01" + "22" + "E0F8C8" + "E00808" + "6000F0A001" + "5999" + "00000000" + "00" + "0000") in v184)
        // program id row: application id only from 1.8.4 on
        val program = "01" + "000000010000" + "000000000000" + "000000002000" + "@0102030405"
        assertTrue(row("12", program) in v16)
        assertTrue(row("12", "$program@A0000000031010") in v184)
        // the keys go in the dump only
        assertFalse(Regex("A00\\d{4}#").containsMatchIn(v16))
    }

    @Test
    fun `public keys are dumped as table A entries`() {
        val dump = EmvConfigLoader(files(all)).getDump()
        val entries = Regex("A00(\\d{4})#").findAll(dump).toList()
        assertEquals(2, entries.size)
        assertEquals(0, entries[0].range.first)
        // each length counts its payload plus the "#"
        assertEquals(entries[1].range.first - entries[0].range.last, entries[0].groupValues[1].toInt())
        assertTrue(dump.startsWith("A00000000392", entries[0].range.last + 1))
        assertTrue(dump.startsWith("A00000000405", entries[1].range.last + 1))
        assertTrue(dump.endsWith("203"))
        // a key line with fewer than six fields is skipped
        val keys = File("stubs/files", "EMVPKEY.ECO").readBytes() + "\r\nA000000004#06#01#03".encodeToByteArray()
        val withShortLine = FileResult(FileResult.UpdateKind.PARAMETERS, 1)
            .apply { addFile(FileChunk("EMVPKEY.ECO", keys.size, "").apply { append(keys, keys.size) }) }
        assertEquals(dump, EmvConfigLoader(withShortLine).getDump())
    }

    @Test
    fun `missing files or a software update leave the terminal without parameters`() {
        assertTrue(EmvConfigLoader(files(all - "EMVPKEY.ECO")).isLoaded())
        assertTrue(EmvConfigLoader(files(listOf("EMVPKEY.ECO"))).isLoaded())
        assertFalse(EmvConfigLoader(files(all - "EMVPKEY.ECO" - "CLESAID.ECO")).isLoaded())
        assertFalse(EmvConfigLoader(files(all - "EMVPKEY.ECO" - "EMVAID.ECO")).isLoaded())
        assertFalse(EmvConfigLoader(files(emptyList())).isLoaded())
        assertFalse(EmvConfigLoader(files(all, FileResult.UpdateKind.SOFTWARE)).isLoaded())
    }
}
