package com.selladex.dlc_manager

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Job 1: the title "DLC Manager" button, a row toggle and Apply install a local DLC mod; toggling it off removes it.
 *  Apply under a type filter still selects an enabled resource pack of another type. */
class Job01LocalDlcApplyTest {
    @Test
    fun enableApplyThenDisable(@TempDir dir: Path) {
        TestGame.offlineConfig(dir)
        TestGame.write(dir.resolve("DLC/extra.jar"), "jar bytes")
        val state = dir.resolve("config/dlc_manager/state.dc")
        TestGame.startClient(dir)

        var out = TestGame.run("click DLC Manager", "screen")
        assertTrue(out.contains("row \"extra.jar\""), out)
        // A new row starts Disabled, so clicking that label enables it.
        out = TestGame.run("click Disabled", "click Apply", "screen")
        assertTrue(out.contains("Mod changes take effect after a restart"), out)
        TestGame.run("click Later")
        assertTrue(Files.readString(dir.resolve("mods/extra.jar")) == "jar bytes")
        assertTrue(Files.readString(state).contains(Regex("\"mod:DLC\\|extra.jar\"]\\s+enabled = true\\s+appliedTargets = \\[\"mods/extra.jar\"]")),
            Files.readString(state))

        TestGame.run("click DLC Manager", "click Enabled", "click Apply") // back to the loaded state: no restart asked
        assertFalse(Files.exists(dir.resolve("mods/extra.jar")))
        assertTrue(Files.readString(state).contains(Regex("\"mod:DLC\\|extra.jar\"]\\s+enabled = false")), Files.readString(state))

        TestGame.write(dir.resolve("DLC/look.zip"), TestGame.zip(mapOf("pack.mcmeta" to "{\"pack\":{}}", "assets/minecraft/lang/en_us.json" to "{}")))
        // Enabling look.zip under Resource Packs, then switching back to Mods before Apply, checks
        // that the filter does not narrow what Apply selects.
        TestGame.run("click DLC Manager", "click Resource Packs", "click Disabled", "click Mods", "click Apply", "click Later")
        // Selected packs are stored in options.txt with a file/ prefix.
        assertTrue(Files.readString(dir.resolve("options.txt")).contains("\"file/look.zip\""), Files.readString(dir.resolve("options.txt")))
    }
}
