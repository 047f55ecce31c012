package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.TestGame
import net.minecraft.class_410
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Job 7: the title "P" button's pack manager installs a chosen version, upgrades, reorders, uninstalls and deletes. */
class Job07PackManagerTest {
    private fun pack(id: String, version: String, file: String, text: String) = TestGame.zip(
        mapOf("metadata/pack.dc" to "[basic]\nidentifier = \"$id\"\nversion = \"$version\"\n", file to text)
    )

    // The pack rows draw their own buttons; with a 427x480 window no row scrolls. Row n spans y = 54 + 80n .. 134 + 80n:
    // ▲/▼ at x 27, the version button at x 140 (its drop-down options 18 px apart below it), Install/Delete at x 368.
    private fun clickAt(x: Int, y: Int) {
        // A press and a release make one click. The short wait lets the screen act on it before
        // the next click.
        TestGame.client.mouseClick(x.toDouble(), y.toDouble(), 0)
        TestGame.client.mouseRelease(x.toDouble(), y.toDouble(), 0)
        TestGame.run("wait 0.05")
    }

    private fun applyAndRestartLater(vararg confirm: String) {
        TestGame.run("click Apply", *confirm)
        // waitFor rather than a single check: the class_410 screen appears only once Apply has
        // finished.
        assertTrue(TestGame.waitFor { TestGame.screen is class_410 }, TestGame.run("screen"))
        assertTrue(TestGame.run("screen").contains("Restart the game"))
        TestGame.run("click Later")
    }

    @Test
    fun installVersionReorderUninstallDelete(@TempDir dir: Path) {
        TestGame.offlineConfig(dir)
        val packDir = dir.resolve("DLC/pack")
        TestGame.write(packDir.resolve("a.zip"), pack("my_pack", "1.0.0", "config/mypack.txt", "v1"))
        TestGame.write(packDir.resolve("b.zip"), pack("my_pack", "1.1.0", "config/mypack.txt", "v2"))
        TestGame.write(packDir.resolve("other.zip"), pack("other", "1.0.0", "config/other.txt", "o"))
        TestGame.startClient(dir)
        TestGame.client.resizeWindow(427, 480)
        assertTrue(TestGame.run("click P").contains("DlcPackManagerScreen"))
        val installed = dir.resolve("config/mypack.txt")
        val meta = dir.resolve("DLC/tmp/pack/my_pack/meta.dc")

        // Version: pick 1.0.0 (second option) from my_pack's drop-down, install it.
        clickAt(140, 96)
        // The options start below the button at 96: 116 is the first and 134 the second, 18 px
        // apart.
        clickAt(140, 134)
        // Row 0 (y 54..134) holds my_pack, so y 82 hits its Install button.
        clickAt(368, 82)
        applyAndRestartLater()
        assertEquals("v1", Files.readString(installed))
        assertTrue(Files.readString(meta).contains("version = \"1.0.0\""))

        // Upgrade: pick 1.1.0 (first option); the replacement is confirmed.
        clickAt(140, 96)
        // 116 is the first option, which is 1.1.0 here.
        clickAt(140, 116)
        clickAt(368, 82)
        applyAndRestartLater("click Yes")
        assertEquals("v2", Files.readString(installed))
        assertTrue(Files.readString(meta).contains("version = \"1.1.0\""))

        // Reorder: move my_pack down; the order is saved at once.
        clickAt(27, 102)
        // This is read straight after the click with no Apply. Entries are
        // archive#identifier@version, and my_pack's entry names b.zip because 1.1.0 came from it.
        val order = Files.readAllLines(dir.resolve("config/dlc_manager/order.dc")).filter { it.isNotBlank() }
        assertEquals(listOf("other.zip#other@1.0.0", "b.zip#my_pack@1.1.0"), order)

        // Uninstall my_pack (now the second row): its file and record go.
        clickAt(368, 82 + 80)
        // The click at 82 + 80 is the same button one row down (row 1 spans 134..214). It only
        // marks the pack until Apply.
        assertTrue(TestGame.run("screen").contains("Will uninstall"))
        applyAndRestartLater()
        assertFalse(Files.exists(installed))
        assertFalse(Files.exists(meta))

        // Delete the other archive (first row), confirmed.
        clickAt(368, 102)
        // At x 368, y 102 is row 0's Delete, below Install at y 82. other.zip sits in row 0 now.
        TestGame.run("click Yes")
        assertFalse(Files.exists(packDir.resolve("other.zip")))
        // a.zip and b.zip are both my_pack, so the count is per identifier: two archives, one
        // pack.
        assertTrue(TestGame.run("screen").contains("Packs: 1"))
    }

    /** A `[modpack]` version list written across lines keeps its restriction. */
    @Test
    fun versionListAcrossLinesKeepsItsRestriction(@TempDir dir: Path) {
        val file = TestGame.write(dir.resolve("pack.dc"),
            "[basic]\nidentifier = \"p\"\nversion = \"1.0.0\"\n[modpack]\nbase = [\n  \"2.0.x\"\n]\n")
        // An array opened on one line and closed two lines later must still give one entry.
        assertEquals(listOf("2.0.x"), DlcPackMetadata.read(file).metadata!!.baseVersions)
    }
}
