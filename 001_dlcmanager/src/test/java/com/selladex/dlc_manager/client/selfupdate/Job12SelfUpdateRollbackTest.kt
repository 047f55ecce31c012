/*
 * Lays out on disk what a finished self-update leaves, a backup of the 1.0.0 jar and a history
 * file naming both versions and file names, starts the client as if the 1.1.0 jar were running,
 * and checks that Rollback in the update manager restores the old jar under its old name in mods,
 * removes the running jar and deletes the history.
 */
package com.selladex.dlc_manager.client.selfupdate

import com.selladex.dlc_manager.TestGame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/**
 * Job 12, rollback: after a self-update and a restart (the 1.1.0 jar runs, the 1.0.0 jar is kept as a backup and the
 * history records the step), the update manager's "Rollback" row puts the 1.0.0 jar back.
 */
class Job12SelfUpdateRollbackTest {
    @Test
    fun managerRollbackRestoresThePreviousJar(@TempDir dir: Path) {
        TestGame.write(dir.resolve("config/dlc_manager/config.dc"), "[ui]\nisSelfUpdateAutoCheckOn = false\n")
        val selfUpdate = dir.resolve("DLC/tmp/selfupdate")
        TestGame.write(selfUpdate.resolve("dlc_manager-1.0.0.jar.1700000000000.bak"), "old jar")
        // backupFile is relative to the DLC folder and resolves to the backup written just above;
        // oldFileName is the name the restored jar takes in mods.
        TestGame.write(
            selfUpdate.resolve("self_update_history.dc"),
            """
            oldVersion = "1.0.0"
            newVersion = "1.1.0"
            backupFile = "tmp/selfupdate/dlc_manager-1.0.0.jar.1700000000000.bak"
            oldFileName = "dlc_manager-1.0.0.jar"
            newFileName = "dlc_manager-1.1.0.jar"
            """.trimIndent()
        )
        val running = startClientWithModJar(dir, "dlc_manager-1.1.0.jar")

        val manager = TestGame.run("click U", "screen")
        assertTrue(manager.contains("1.0.0 -> 1.1.0") && manager.contains("\"Rollback\""), manager)
        TestGame.run("click Rollback", "click Yes")
        // Rollback finishes in the background, so the client is ticked until the result line is on
        // screen.
        assertTrue(TestGame.waitFor { TestGame.run("screen").contains("Rollback finished.") }, TestGame.run("screen"))
        assertEquals("old jar", Files.readString(dir.resolve("mods/dlc_manager-1.0.0.jar")))
        assertFalse(Files.exists(running))
        assertFalse(Files.exists(selfUpdate.resolve("self_update_history.dc")))
    }
}
