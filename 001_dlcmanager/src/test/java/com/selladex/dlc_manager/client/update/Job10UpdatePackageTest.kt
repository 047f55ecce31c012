/*
 * Builds an update package zip whose update.json moves the DLC version from 1.0.0 to 1.1.0,
 * replacing config/a.txt and adding config/b.txt, serves it over loopback HTTP and imports it
 * through the update manager's Import from URL. Applying it is checked through both files'
 * contents and the dlc entry in version.dc; rolling back from the manager's history row must
 * restore the old text of a.txt, remove b.txt and set the version back to 1.0.0.
 */
package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.TestGame
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Job 10: the title "U" button's update manager imports a package from a URL, applies it 1.0.0 -> 1.1.0, rolls it back. */
class Job10UpdatePackageTest {
    @Test
    fun importApplyRollBack(@TempDir dir: Path) {
        TestGame.write(dir.resolve("config/dlc_manager/config.dc"), "[ui]\nisSelfUpdateAutoCheckOn = false\n")
        val a = TestGame.write(dir.resolve("config/a.txt"), "old")
        val b = dir.resolve("config/b.txt")
        val version = dir.resolve("DLC/info/version.dc")
        // a.txt carries override: true and replaces the existing text old; b.txt has no flag and
        // is a new file.
        val update = TestGame.zip(
            mapOf(
                "update.json" to """
                    {"version": {"platform": "universal", "base": "1.0.0", "dlc_old": "1.0.0", "dlc_new": "1.1.0"},
                     "file": {"add": {"files/a.txt": {"appliedTarget": "config/a.txt", "override": true},
                                      "files/b.txt": {"appliedTarget": "config/b.txt"}}},
                     "changelog": "Adds b.txt"}
                """.trimIndent(),
                "files/a.txt" to "new",
                "files/b.txt" to "bee"
            )
        )
        val url = TestGame.serve(mapOf("/up.zip" to update)) + "/up.zip"
        TestGame.startClient(dir)

        // Import: the package is downloaded into <dlcRoot>/update and offered.
        TestGame.run("click U", "click Import from URL", "type $url", "click Download")
        assertTrue(TestGame.waitFor { TestGame.screen is DlcUpdatePromptScreen }, TestGame.run("screen"))
        assertTrue(Files.exists(dir.resolve("DLC/update/up.zip")))
        assertTrue(TestGame.run("screen").contains("| - 1.0.0 -> 1.1.0"))

        // Apply.
        TestGame.run("click Update", "click Yes")
        // Applying finishes in the background, so the client is ticked until the status line
        // appears.
        assertTrue(TestGame.waitFor { TestGame.run("screen").contains("Update applied.") })
        assertEquals("new", Files.readString(a))
        assertEquals("bee", Files.readString(b))
        assertTrue(Files.readString(version).contains("dlc = \"1.1.0\""))

        // Roll back from the manager's history row.
        val manager = TestGame.run("click Later", "screen")
        // Later leaves the prompt for the manager, whose screen now reports the applied version.
        assertTrue(manager.contains("DLC version: 1.1.0"), manager)
        TestGame.run("click Rollback", "click Yes")
        assertTrue(TestGame.waitFor { TestGame.run("screen").contains("Rollback finished.") })
        assertTrue(Files.readString(version).contains("dlc = \"1.0.0\""))
        assertEquals("old", Files.readString(a))
        // b.txt did not exist before the update, so rolling back deletes it instead of restoring
        // earlier content.
        assertFalse(Files.exists(b))
    }
}
