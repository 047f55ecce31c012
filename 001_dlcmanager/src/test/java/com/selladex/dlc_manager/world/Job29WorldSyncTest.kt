package com.selladex.dlc_manager.world

import com.selladex.dlc_manager.TestGame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Job 29: when the server has started, its world's datapacks folder follows the data-pack DLCs. */
class Job29WorldSyncTest {
    @Test
    fun startedServerWorldGetsEnabledDataPacksOnly(@TempDir dir: Path) {
        val pack = TestGame.zip(mapOf("pack.mcmeta" to "{}", "data/x/function/a.mcfunction" to "say hi"))
        TestGame.write(dir.resolve("DLC/on.zip"), pack)
        TestGame.write(dir.resolve("DLC/off.zip"), pack)
        // on.zip's state entry is enabled with this applied target. off.zip has no entry, so it
        // counts as disabled.
        TestGame.write(dir.resolve("datapacks/on.zip"), pack) // where Apply put the enabled one
        TestGame.write(dir.resolve("config/dlc_manager/state.dc"),
            "[DLC]\n  [\"data_pack:DLC|on.zip\"]\n    enabled = true\n    appliedTargets = [\"datapacks/on.zip\"]\n")
        val world = dir.resolve("world/datapacks")
        TestGame.write(world.resolve("off.zip"), pack) // left from when it was enabled
        TestGame.write(world.resolve("by-hand.zip"), "x") // not a DLC: left alone

        TestGame.startServer(dir)

        // Sorted so the order files are listed in does not matter. off.zip is gone, by-hand.zip is
        // kept and on.zip is added.
        assertEquals(listOf("by-hand.zip", "on.zip"), Files.list(world).use { files -> files.map { it.fileName.toString() }.sorted().toList() })
        // Compared as lists, because assertEquals compares arrays by identity.
        assertEquals(pack.toList(), Files.readAllBytes(world.resolve("on.zip")).toList())
    }
}
