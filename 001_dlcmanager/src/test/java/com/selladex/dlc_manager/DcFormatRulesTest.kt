/*
 * Writes `.dc` text files through TestGame, parses them with DlcDcConfigIO into Gson JSON objects
 * and compares each with an expected JSON literal. It then writes the object back and reads it
 * again to prove the round trip. Two layouts share one temp directory: DLC_STRUCTURED folds
 * headers such as [basic] and [DisplayName] into one flat entry, while GENERIC nests each header's
 * keys under an object.
 */
package com.selladex.dlc_manager

import com.google.gson.JsonParser
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcDcConfigIO.Layout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** The `.dc` format: comments, sections, lists, multi-line strings, relations; what is written reads back the same. */
class DcFormatRulesTest {
    /**
     * Three double quotes, spliced into the raw strings below because a Kotlin raw string cannot
     * contain them literally; they open and close the `.dc` multi-line values.
     */
    private val q = "\"\"\""

    @Test
    fun readsAndWritesBothLayouts(@TempDir dir: Path) {
        // Markers inside quoted values, such as the "#top" fragment and an escaped quote, must
        // survive, while trailing // and # comments are dropped and the two-line directUrl array
        // joins into one list.
        val remote = TestGame.write(dir.resolve("DLC/remote/foo.dc"), """
            # a remote entry
            [download]
            directUrl = ["http://127.0.0.1:8000/foo.jar", // first mirror
              "http://127.0.0.1:8001/foo.jar"]
            priority = "directurl" # only direct
            [basic]
            identifier = "foo"
            isEnabled = true
            RedirectUrl = "https://example.org/#top"
            note = "say \"hi\""
            [dependencies]
            "bar"
            [dependencies.lib]
              [basic]
              identifier = "lib"
            [conflicts]
            "config/old/*.cfg"
            [DisplayName]
            en_us = "Foo"
            [tip]
            en_us = ${q}Line one
            Line two$q
        """.trimIndent())
        val entry = DlcDcConfigIO.read(remote, Layout.DLC_STRUCTURED)!!
        // Bare strings under [dependencies] and [conflicts] become keys that map to themselves.
        // The nested [dependencies.lib] entry gains empty dependencies and conflicts strings plus
        // empty DisplayName and tip objects.
        assertEquals(JsonParser.parseString("""{"directUrl":["http://127.0.0.1:8000/foo.jar","http://127.0.0.1:8001/foo.jar"],
            "priority":"directurl","identifier":"foo","isEnabled":true,"RedirectUrl":"https://example.org/#top","note":"say \"hi\"",
            "dependencies":{"bar":"bar","lib":{"identifier":"lib","dependencies":"","conflicts":"","DisplayName":{},"tip":{}}},
            "conflicts":{"config/old/*.cfg":"config/old/*.cfg"},"DisplayName":{"en_us":"Foo"},"tip":{"en_us":"Line one\nLine two"}}"""), entry)
        DlcDcConfigIO.write(remote, entry, Layout.DLC_STRUCTURED)
        assertEquals(entry, DlcDcConfigIO.read(remote, Layout.DLC_STRUCTURED))

        val info = dir.resolve("DLC/info/foo.dc") // info files keep no download keys
        DlcDcConfigIO.write(info, entry, Layout.DLC_STRUCTURED)
        assertFalse(Files.readString(info).contains("[download]"))
        // deepCopy builds the expected object with directUrl and priority stripped without
        // mutating the entry asserted above.
        assertEquals(entry.deepCopy().apply { remove("directUrl"); remove("priority") }, DlcDcConfigIO.read(info, Layout.DLC_STRUCTURED))

        val state = TestGame.write(dir.resolve("config/dlc_manager/state.dc"), """
            top = 1 // comment
            [server]
            serverPassword = "p#ss//word"
            [servers.main]
            list = [1, 2,
              3]
            [DLC]
              ["mod:DLC|a.jar"]
                enabled = true
                appliedTargets = ["mods/a.jar"]
            [presets]
            pvp = "On"
            text = ${q}a
            b$q
        """.trimIndent())
        // GENERIC keeps the nesting: [servers.main] becomes servers → main, and the quoted
        // "mod:DLC|a.jar" under [DLC] stays one object key despite its colon and bar.
        val generic = DlcDcConfigIO.read(state, Layout.GENERIC)!!
        assertEquals(JsonParser.parseString("""{"top":1,"server":{"serverPassword":"p#ss//word"},"servers":{"main":{"list":[1,2,3]}},
            "DLC":{"mod:DLC|a.jar":{"enabled":true,"appliedTargets":["mods/a.jar"]}},"presets":{"pvp":"On","text":"a\nb"}}"""), generic)
        DlcDcConfigIO.write(state, generic, Layout.GENERIC)
        assertEquals(generic, DlcDcConfigIO.read(state, Layout.GENERIC))
    }
}
