/*
 * Opens the manager's Settings screen on a running client, edits Parallel Downloads and checks
 * that config.dc then holds the new value and still keeps isUpdateManagerOn from the offline
 * defaults written before startup.
 */
package com.selladex.dlc_manager

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Job 14: the manager's Settings button opens the config screen; an edited value is saved to config.dc. */
class Job14ClientConfigTest {
    @Test
    fun editedValueIsSaved(@TempDir dir: Path) {
        TestGame.offlineConfig(dir, "[ui]\nisConfigButtonShown = true\n")
        TestGame.startClient(dir)

        var out = TestGame.run("click DLC Manager", "click Settings", "click Downloads", "screen")
        assertTrue(out.contains("9. row \"Parallel Downloads 5\"") && out.contains("11. text field \"\" active text=\"5\""), out)
        // Backspace removes the field's one character, 5, so typing 3 leaves the text exactly 3.
        out = TestGame.run("click 11", "key backspace", "type 3", "click Save", "screen")
        assertTrue(out.contains("Screen: com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen"), out)

        val config = Files.readString(dir.resolve("config/dlc_manager/config.dc"))
        assertTrue(config.contains("maxConcurrentDownloads = 3"), config)
        assertTrue(config.contains("isUpdateManagerOn = false"), config)
    }
}
