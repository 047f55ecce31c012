/*
 * Builds a pack archive whose metadata/pack.dc carries an identifier, a version and a display
 * name, serves it, and names it in a remote `.dc` entry of type dlcpack. The pack manager, opened
 * with the "P" button, must then download the archive and list its metadata.
 */
package com.selladex.dlc_manager

import com.selladex.dlc_manager.client.screen.DlcPackManagerScreen
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Job 4: the pack manager's "Get Missing" downloads the DLC-pack archives that entries under `DLC/remote` name into DLC/pack. */
class Job04CompletePacksTest {
    @Test
    fun getMissingDownloadsPackArchive(@TempDir dir: Path) {
        val pack = TestGame.zip(mapOf("metadata/pack.dc" to
            "[basic]\nidentifier = \"my_pack\"\nversion = \"1.0.0\"\n[DisplayName]\nen_us = \"My Pack\"\n"))
        val url = TestGame.serve(mapOf("/mypack.zip" to pack))
        TestGame.offlineConfig(dir)
        TestGame.write(dir.resolve("DLC/remote/mypack.dc"), """
            [download]
            directUrl = "$url/mypack.zip"
            priority = "directurl"
            [basic]
            identifier = "my_pack"
            type = "dlcpack"
            file_name = "mypack.zip"
        """.trimIndent())
        TestGame.startClient(dir)

        // Get Missing leads first to a separate prompt screen, recognised by its title, before any
        // download starts.
        val prompt = TestGame.run("click P", "click Get Missing", "screen")
        assertTrue(prompt.contains("Missing DLC Packs"), prompt)
        assertTrue(TestGame.waitFor { TestGame.run("screen").contains("button \"Download\" active") })
        TestGame.run("click Download")

        assertTrue(TestGame.waitFor { TestGame.screen is DlcPackManagerScreen })
        assertArrayEquals(pack, Files.readAllBytes(dir.resolve("DLC/pack/mypack.zip")))
        val manager = TestGame.run("screen")
        // "My Pack" and "1.0.0" can only come from reading metadata/pack.dc inside the downloaded
        // archive.
        assertTrue(manager.contains("My Pack") && manager.contains("1.0.0"), manager)
        // Once nothing is missing, the Get Missing button must no longer appear in the pack
        // manager.
        assertFalse(manager.contains("Get Missing"), manager)
    }
}
