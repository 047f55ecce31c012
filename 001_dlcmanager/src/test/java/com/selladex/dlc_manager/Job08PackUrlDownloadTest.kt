/*
 * Serves a pack archive at a nested path, opens the pack manager with "P", types the URL into the
 * import form and downloads. The archive must land in DLC/pack under the URL's last segment, and
 * the manager must report the import and show the pack's name and version.
 */
package com.selladex.dlc_manager

import com.selladex.dlc_manager.client.screen.DlcPackManagerScreen
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Job 8: pack manager → "Import from URL" downloads the archive into DLC/pack and lists it. */
class Job08PackUrlDownloadTest {
    @Test
    fun importFromUrlDownloadsPack(@TempDir dir: Path) {
        val pack = TestGame.zip(mapOf("metadata/pack.dc" to
            "[basic]\nidentifier = \"url_pack\"\nversion = \"2.1.0\"\n[DisplayName]\nen_us = \"Url Pack\"\n"))
        val url = TestGame.serve(mapOf("/packs/urlpack.zip" to pack))
        TestGame.offlineConfig(dir)
        TestGame.startClient(dir)

        val form = TestGame.run("click P", "click Import from URL", "type $url/packs/urlpack.zip", "screen")
        // The dump shows the field's content as text=..., confirming that the typed URL reached
        // the field before Download.
        assertTrue(form.contains("text=\"$url/packs/urlpack.zip\""), form)
        TestGame.run("click Download")

        assertTrue(TestGame.waitFor { TestGame.screen is DlcPackManagerScreen })
        assertArrayEquals(pack, Files.readAllBytes(dir.resolve("DLC/pack/urlpack.zip")))
        val manager = TestGame.run("screen")
        assertTrue(manager.contains("Imported urlpack.zip.") && manager.contains("Url Pack") && manager.contains("2.1.0"), manager)
    }
}
