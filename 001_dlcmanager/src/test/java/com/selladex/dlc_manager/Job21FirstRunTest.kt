package com.selladex.dlc_manager

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Job 21: with ShowOnFirstRun on, the first title screen opens the manager once and leaves the marker. */
class Job21FirstRunTest {
    @Test
    fun managerOpensOnFirstRun(@TempDir dir: Path) {
        TestGame.offlineConfig(dir, "[ui]\nShowOnFirstRun = true\n")
        TestGame.write(dir.resolve("DLC/extra.jar"), "jar")
        // No click is made, so the manager must already be open when startup finishes.
        val out = TestGame.startClient(dir) + TestGame.run("screen")

        assertTrue(out.contains("Screen: com.selladex.dlc_manager.client.screen.DlcMaLiLibScreen") && out.contains("row \"extra.jar\""), out)
        assertTrue(Files.exists(dir.resolve("DLC/ShownOnFirstRun")))
    }
}
