package com.selladex.dlc_manager

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Job 2: on joining a world, an enabled DLC resource pack that went missing is copied back and selected again. */
class Job02ResourcePackReselectTest {
    @Test
    fun joiningReselectsEnabledPack(@TempDir dir: Path) {
        TestGame.offlineConfig(dir)
        val pack = TestGame.zip(mapOf("pack.mcmeta" to "{\"pack\":{}}", "assets/minecraft/lang/en_us.json" to "{}"))
        TestGame.write(dir.resolve("DLC/look.zip"), pack)
        TestGame.write(dir.resolve("resourcepacks/look.zip"), pack)
        TestGame.write(dir.resolve("options.txt"), "resourcePacks:[\"vanilla\",\"file/look.zip\"]\n")
        // state.dc already records the pack as enabled and applied, so joining must restore both
        // the file and the selection.
        TestGame.write(dir.resolve("config/dlc_manager/state.dc"),
            "[DLC]\n  [\"resource_pack:DLC|look.zip\"]\n    enabled = true\n    appliedTargets = [\"resourcepacks/look.zip\"]\n")
        TestGame.startClient(dir)

        // The player removes the pack from the resourcepacks folder; the game drops it from the selection.
        Files.delete(dir.resolve("resourcepacks/look.zip"))
        TestGame.client.method_1520().method_14445()
        TestGame.client.field_1690.field_1887 = mutableListOf("vanilla")
        TestGame.client.field_1690.method_1640()

        // Restoration completes after the join command returns, so options.txt is polled rather
        // than read once.
        TestGame.run("join")
        val options = dir.resolve("options.txt")
        assertTrue(TestGame.waitFor { Files.readString(options).contains("\"file/look.zip\"") }, Files.readString(options))
        assertTrue(Files.exists(dir.resolve("resourcepacks/look.zip")))
    }
}
