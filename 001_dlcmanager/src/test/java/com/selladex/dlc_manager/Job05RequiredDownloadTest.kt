/*
 * Places a flat required entry, with no section headers, under DLC/required and expects the
 * startup prompt to appear on its own. After the download, the file must exist both in
 * DLC/required and in the appliedTarget folder mods. The same entry file is then read back to
 * check that Uninstall writes a UserRemoved flag into it and that a later Download clears it.
 */
package com.selladex.dlc_manager

import com.selladex.dlc_manager.client.screen.DlcRequiredDownloadScreen
import net.minecraft.class_410
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/**
 * Job 5: the startup prompt downloads a missing required file and installs it into its target folder; the manager's
 * "Required Files" screen uninstalls it (remembering the user's choice) and installs it again.
 */
class Job05RequiredDownloadTest {
    @Test
    fun requiredFileIsDownloadedInstalledAndUninstalled(@TempDir dir: Path) {
        val jar = "required mod".toByteArray()
        val url = TestGame.serve(mapOf("/req.jar" to jar))
        TestGame.offlineConfig(dir)
        val entry = TestGame.write(dir.resolve("DLC/required/req.dc"), """
            directUrl = "$url/req.jar"
            priority = "directurl"
            identifier = "req"
            file_name = "req.jar"
            appliedTarget = "mods"
            [DisplayName]
            en_us = "Req Mod"
        """.trimIndent())
        val installed = dir.resolve("mods/req.jar")
        TestGame.startClient(dir)

        // The prompt screen can appear before its Download button is enabled, so both conditions
        // are polled together.
        assertTrue(TestGame.waitFor { TestGame.screen is DlcRequiredDownloadScreen && TestGame.run("screen").contains("\"Download\" active") })
        val prompt = TestGame.run("screen", "click Download")
        assertTrue(prompt.contains("- Req Mod"), prompt)
        // Completion is detected by the screen switching to class_410, which the later "click
        // Later" dismisses.
        assertTrue(TestGame.waitFor { TestGame.screen is class_410 })
        assertArrayEquals(jar, Files.readAllBytes(dir.resolve("DLC/required/req.jar")))
        assertArrayEquals(jar, Files.readAllBytes(installed))

        val manager = TestGame.run("click Later", "click DLC Manager", "click Required Files", "click Uninstall", "screen")
        // After Uninstall the entry is still listed, with Download active again.
        assertTrue(manager.contains("Req Mod") && manager.contains("button \"Download\" active"), manager)
        assertFalse(Files.exists(installed))
        assertTrue(Files.readString(entry).contains("UserRemoved = true"))

        TestGame.run("click Download")
        assertTrue(TestGame.waitFor { TestGame.run("screen").contains("button \"Uninstall\" active") })
        assertArrayEquals(jar, Files.readAllBytes(installed))
        // Reinstalling clears the flag, so the earlier choice no longer holds the file back.
        assertFalse(Files.readString(entry).contains("UserRemoved = true"))
    }
}
