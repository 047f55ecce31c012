/*
 * Serves one jar through TestGame's HTTP helper and describes it with a remote `.dc` entry under
 * DLC/remote/mods. The test checks that the title button opens a missing-download prompt before
 * the manager, and that after the download the file sits in DLC/mods and the manager lists it by
 * display name.
 */
package com.selladex.dlc_manager

import com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Job 3: the title "DLC Manager" button first offers the missing remote DLC; Download fetches it from its direct URL. */
class Job03RemoteDownloadTest {
    @Test
    fun titleButtonDownloadsMissingRemoteDlc(@TempDir dir: Path) {
        val jar = "remote mod".toByteArray()
        val url = TestGame.serve(mapOf("/files/foo.jar" to jar))
        TestGame.offlineConfig(dir)
        TestGame.write(dir.resolve("DLC/remote/mods/foo.dc"), """
            [download]
            directUrl = "$url/files/foo.jar"
            priority = "directurl"
            [basic]
            identifier = "foo"
            type = "mod"
            file_name = "foo.jar"
            [DisplayName]
            en_us = "Foo Mod"
        """.trimIndent())
        TestGame.startClient(dir)

        val prompt = TestGame.run("click DLC Manager", "screen")
        assertTrue(prompt.contains("Download Missing DLC") && prompt.contains("Foo Mod"), prompt)
        // The Download button becomes active asynchronously, so the test polls the screen dump
        // until it does.
        assertTrue(TestGame.waitFor { TestGame.run("screen").contains("button \"Download\" active") })
        TestGame.run("click Download")

        assertTrue(TestGame.waitFor { TestGame.screen is DlcMaLiLibScreen })
        // A byte-for-byte comparison shows that the stored file is exactly the served body.
        assertArrayEquals(jar, Files.readAllBytes(dir.resolve("DLC/mods/foo.jar")))
        val manager = TestGame.run("screen")
        assertTrue(manager.contains("row \"Foo Mod\""), manager)
    }
}
