/*
 * Checks the first title screen's startup sequence: a jar present in both DLC and mods is recorded
 * as enabled in state.dc, the required entry lib opens the required-download prompt, and skipping
 * it leaves a SKIP marker in DLC/required and moves on to the notice.
 */
package com.selladex.dlc_manager

import com.selladex.dlc_manager.client.screen.DlcRequiredDownloadScreen
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Job 20: the first title screen syncs state.dc with what is installed, then prompts: required downloads, then the notice. */
class Job20StartupChecksTest {
    @Test
    fun startupSyncsStateAndChainsPrompts(@TempDir dir: Path) {
        TestGame.offlineConfig(dir)
        TestGame.write(dir.resolve("DLC/extra.jar"), "jar")
        TestGame.write(dir.resolve("mods/extra.jar"), "jar") // installed by hand, unknown to state.dc
        TestGame.write(dir.resolve("DLC/required/lib.dc"), """
            [download]
            directUrl = "http://127.0.0.1:9/lib.jar"
            [basic]
            identifier = "lib"
            file_name = "lib.jar"
            appliedTarget = "mods"
            isEnabled = true
            [DisplayName]
            en_us = "Core library"
        """.trimIndent())
        TestGame.write(dir.resolve("DLC/info/notice.dc"),
            "isNoticeEnabled = true\nShowFrequency = \"perlaunchgame\"\n[Title]\nen_us = \"Server news\"\n")
        TestGame.startClient(dir)

        // The client is ticked until the prompt is open and lists the entry's display name, since
        // the check can finish after startClient returns.
        assertTrue(TestGame.waitFor { TestGame.screen is DlcRequiredDownloadScreen && TestGame.run("screen").contains("| - Core library") })
        val state = Files.readString(dir.resolve("config/dlc_manager/state.dc"))
        // The regex takes the quoted key at the end of a section header, then any whitespace, then
        // enabled = true, so the flag must sit in extra.jar's own section.
        assertTrue(state.contains(Regex("\"mod:DLC\\|extra.jar\"]\\s+enabled = true")), state)

        val out = TestGame.run("click Skip", "screen")
        assertTrue(out.contains("DlcNoticeScreen") && out.contains("| Server news"), out)
        assertTrue(Files.exists(dir.resolve("DLC/required/SKIP")))
    }
}
