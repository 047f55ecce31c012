/*
 * Drives a headless client through TestGame. Each test seeds a temp game directory with DLC jars,
 * copies in mods, a state.dc recording what was applied, and info `.dc` entries, then starts the
 * client and clicks through the manager by label. The toggle and state helpers parse the text dump
 * that the "screen" command returns, and results are checked both on screen and on disk.
 */
package com.selladex.dlc_manager

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/**
 * Enabling a DLC with a conflict and a dependency: a declined conflict prompt leaves it off; accepting disables the
 * conflicting DLC and prompts for the dependency; Apply moves the conflicting path aside, and disabling moves it back.
 */
class DependencyConflictRulesTest {
    @Test
    fun conflictsAndDependenciesOnEnable(@TempDir dir: Path) {
        TestGame.offlineConfig(dir)
        listOf("main", "lib", "rival").forEach { TestGame.write(dir.resolve("DLC/$it.jar"), it) }
        // rival.jar starts enabled and applied: its mods copy exists and state.dc lists it with
        // appliedTargets, so enabling main has something to disable.
        TestGame.write(dir.resolve("mods/rival.jar"), "rival")
        TestGame.write(dir.resolve("config/old.cfg"), "old")
        TestGame.write(dir.resolve("config/dlc_manager/state.dc"),
            "[DLC]\n  [\"mod:DLC|rival.jar\"]\n    enabled = true\n    appliedTargets = [\"mods/rival.jar\"]\n")
        // main depends on lib.jar and conflicts with both another DLC and a plain config path; the
        // conflict prompt is expected before the dependency prompt.
        TestGame.write(dir.resolve("DLC/info/main.dc"), """
            [basic]
            identifier = "main"
            type = "mod"
            file_name = "main.jar"
            [dependencies]
            "lib.jar"
            [conflicts]
            "rival.jar"
            "config/old.cfg"
            [DisplayName]
            en_us = "Main pack"
        """.trimIndent())
        TestGame.startClient(dir)

        TestGame.run("click DLC Manager")
        var out = toggle("Main pack")
        assertTrue(out.contains("Enabling this item will disable rival.jar"), out)
        out = TestGame.run("click No", "screen")
        // Declining must leave both rows as they were: main still Disabled and rival still
        // Enabled.
        assertEquals(listOf("Disabled", "Enabled"), listOf(state(out, "Main pack"), state(out, "rival.jar")), out)

        out = toggle("Main pack") + TestGame.run("click Disable Conflicts", "screen")
        assertTrue(out.contains("This item needs lib.jar"), out)
        out = TestGame.run("click Enable Dependencies", "screen")
        assertEquals(listOf("Enabled", "Enabled", "Disabled"), listOf("Main pack", "lib.jar", "rival.jar").map { state(out, it) }, out)
        // Later dismisses the restart prompt that mod changes bring up.
        TestGame.run("click Apply", "click Later")
        assertTrue(Files.exists(dir.resolve("mods/main.jar")) && Files.exists(dir.resolve("mods/lib.jar")))
        assertFalse(Files.exists(dir.resolve("mods/rival.jar")) || Files.exists(dir.resolve("config/old.cfg")))
        // The conflicting config file is not deleted; it is moved under DLC/tmp/conflicts with its
        // relative path kept.
        assertEquals("old", Files.readString(dir.resolve("DLC/tmp/conflicts/config/old.cfg")))

        TestGame.run("click DLC Manager")
        toggle("Main pack")
        TestGame.run("click Apply", "click Later")
        // Disabling main reverses both moves: its jar leaves mods, and old.cfg returns from the
        // conflicts folder with its content intact.
        assertFalse(Files.exists(dir.resolve("mods/main.jar")))
        assertEquals("old", Files.readString(dir.resolve("config/old.cfg")))
    }

    /** Disabling an item also disables the hidden dependencies that only it needed, a hidden one's own included. */
    @Test
    fun hiddenDependenciesLeaveWithTheirItem(@TempDir dir: Path) {
        TestGame.offlineConfig(dir)
        val names = listOf("main", "liba", "libb")
        names.forEach { TestGame.write(dir.resolve("DLC/$it.jar"), it); TestGame.write(dir.resolve("mods/$it.jar"), it) }
        // All three start enabled and applied, so disabling main alone must cascade through liba
        // to libb.
        TestGame.write(dir.resolve("config/dlc_manager/state.dc"), "[DLC]\n" + names.joinToString("") {
            "  [\"mod:DLC|$it.jar\"]\n    enabled = true\n    appliedTargets = [\"mods/$it.jar\"]\n" })
        val basic = { name: String -> "[basic]\nidentifier = \"$name\"\ntype = \"mod\"\nfile_name = \"$name.jar\"\n" }
        TestGame.write(dir.resolve("DLC/info/main.dc"), basic("main") + "[dependencies]\n\"liba\"\n[DisplayName]\nen_us = \"Main pack\"\n")
        // The chain main → liba → libb runs through hidden entries only, and neither liba nor libb
        // is ever toggled directly.
        TestGame.write(dir.resolve("DLC/info/liba.dc"), basic("liba") + "isHidden = true\n[dependencies]\n\"libb\"\n")
        TestGame.write(dir.resolve("DLC/info/libb.dc"), basic("libb") + "isHidden = true\n")
        TestGame.startClient(dir)

        TestGame.run("click DLC Manager")
        toggle("Main pack")
        TestGame.run("click Apply", "click Later")
        assertEquals(emptyList<String>(), names.filter { Files.exists(dir.resolve("mods/$it.jar")) })
    }

    /** Clicks the toggle that follows the row [label] on the manager screen; returns the screen after it. */
    private fun toggle(label: String): String {
        // Dump lines look like `N. row "label"`, and the toggle is taken to be widget N+1. The !!
        // on find makes the test fail when no row matches.
        val row = Regex("""(\d+)\. row "$label""").find(TestGame.run("screen"))!!.groupValues[1].toInt()
        return TestGame.run("click ${row + 1}", "screen")
    }

    /** The toggle label ("Enabled"/"Disabled") of the row [label] in the last screen listing of [out]. */
    private fun state(out: String, label: String) =
        Regex("""row "$label[^"]*" active\s+\d+\. button "(\w+)"""").findAll(out).last().groupValues[1]
}
