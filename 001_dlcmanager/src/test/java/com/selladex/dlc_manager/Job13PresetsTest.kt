/*
 * Seeds an applied peace.jar with its config file and an unapplied pvp.jar. It then defines a
 * preset under DLC/preset that depends on pvp.jar and conflicts with peace.jar and
 * config/peace.cfg, turns the preset on and applies.
 */
package com.selladex.dlc_manager

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Job 13: turning a preset on in the manager's Preset screen and applying enables, disables and moves what it names. */
class Job13PresetsTest {
    @Test
    fun presetSwitchesItsDlcOnApply(@TempDir dir: Path) {
        TestGame.offlineConfig(dir)
        TestGame.write(dir.resolve("DLC/pvp.jar"), "pvp")
        TestGame.write(dir.resolve("DLC/peace.jar"), "peace")
        TestGame.write(dir.resolve("mods/peace.jar"), "peace")
        TestGame.write(dir.resolve("config/peace.cfg"), "calm")
        TestGame.write(dir.resolve("config/dlc_manager/state.dc"),
            "[DLC]\n  [\"mod:DLC|peace.jar\"]\n    enabled = true\n    appliedTargets = [\"mods/peace.jar\"]\n")
        TestGame.write(dir.resolve("DLC/preset/pvp.dc"), """
            [basic]
            identifier = "pvp"
            [dependencies]
            "pvp.jar"
            [conflicts]
            "peace.jar"
            "config/peace.cfg"
            [DisplayName]
            en_us = "PvP preset"
        """.trimIndent())
        TestGame.startClient(dir)

        val out = TestGame.run("click DLC Manager", "click Presets", "screen")
        assertTrue(out.contains("| PvP preset"), out)
        TestGame.run("click 2", "click Back", "click Apply", "click Later") // 2: the preset's checkbox

        assertTrue(Files.exists(dir.resolve("mods/pvp.jar")))
        assertFalse(Files.exists(dir.resolve("mods/peace.jar")))
        assertFalse(Files.exists(dir.resolve("config/peace.cfg")))
        // A preset moves its conflicting path to DLC/tmp/disabled, unlike a DLC conflict in
        // DependencyConflictRulesTest, which goes to DLC/tmp/conflicts.
        assertTrue(Files.readString(dir.resolve("DLC/tmp/disabled/config/peace.cfg")) == "calm")
        // The preset's on state is saved in state.dc as pvp = "On", the same form the GENERIC
        // format test reads under [presets].
        assertTrue(Files.readString(dir.resolve("config/dlc_manager/state.dc")).contains("pvp = \"On\""))
    }
}
