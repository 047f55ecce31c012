/*
 * Puts one update zip in a dedicated server's DLC/update folder, starts the server and runs the
 * dlcmanager server console commands. The update is listed, the update command starts applying it,
 * and once notes.txt appears the list is empty and DLC/info/version.dc names 1.0.1.
 */
package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.TestGame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Job 26: the op commands on the dedicated server's console (hint, pending updates, update). */
class Job26ServerCommandsTest {
    @Test
    fun opCommandsOnTheServerConsole(@TempDir dir: Path) {
        // The target docs/ ends in a slash, so notes.txt is expected inside it as docs/notes.txt.
        TestGame.write(dir.resolve("DLC/update/u.zip"), TestGame.zip(mapOf("notes.txt" to "new", "update.json" to
            """{"version":{"platform":"server","base":"1.0.0","dlc_old":"1.0.0","dlc_new":"1.0.1"},
               "file":{"add":{"notes.txt":{"appliedTarget":"docs/"}}}}""")))
        TestGame.startServer(dir)

        assertTrue(TestGame.console("dlcmanager server").contains("Open DLC Manager on a client connected to this server"))
        assertTrue(TestGame.console("dlcmanager server updatemanager").contains("1 update(s) available."))
        assertTrue(TestGame.console("dlcmanager server update").contains("Applying update..."))
        val notes = dir.resolve("docs/notes.txt")
        // A 10 s deadline in nanoseconds; the loop polls every 50 ms, and the asserts below fail
        // if the file never appears.
        val end = System.nanoTime() + 10_000_000_000 // the update runs in the background
        while (!Files.exists(notes) && System.nanoTime() < end) Thread.sleep(50)
        assertTrue(TestGame.console("dlcmanager server updatemanager").contains("No updates available."))
        assertEquals("new", Files.readString(notes))
        assertTrue(Files.readString(dir.resolve("DLC/info/version.dc")).contains("1.0.1"))
    }
}
