/*
 * Checks that the title screen's DLC Manager button opens DlcMaLiLibScreen on a client started
 * with no config written.
 */
package com.selladex.dlc_manager

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class SmokeTest {
    @Test
    fun titleScreenOpensManager(@TempDir dir: Path) {
        TestGame.startClient(dir)
        val out = TestGame.run("screen", "click DLC Manager", "screen")
        assertTrue(out.contains("DlcMaLiLibScreen"), out)
    }
}
