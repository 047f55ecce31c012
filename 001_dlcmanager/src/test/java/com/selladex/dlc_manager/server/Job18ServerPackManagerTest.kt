package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.TestGame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Job 18: a pack imported from a URL into the server is installed there; deleting it uninstalls it first. */
class Job18ServerPackManagerTest {
    @Test
    fun packImportedFromUrlIsInstalledOnTheServerAndDeleted(@TempDir dir: Path) {
        val server = dir.resolve("server")
        // The served zip carries pack.dc metadata (identifier mypack, version 1.2.0) and a
        // config/packed.txt that installing writes over the server's copy.
        val url = TestGame.serve(mapOf("/mypack.zip" to TestGame.zip(mapOf(
            "metadata/pack.dc" to "[basic]\nidentifier = \"mypack\"\nversion = \"1.2.0\"\nplatform = \"universal\"\n[DisplayName]\nen_us = \"My Pack\"\n",
            "config/packed.txt" to "packed"))))
        TestGame.write(server.resolve("config/packed.txt"), "original")
        RemoteServer.openTools(dir.resolve("client"), RemoteServer.start(server))
        TestGame.run("click DLC Packs")
        // An empty, loaded list before importing, so the row found later is the imported pack.
        RemoteServer.waitForText("Packs: 0")
        TestGame.run("click Import from URL", "type $url/mypack.zip", "click Download")
        assertTrue(RemoteServer.waitForText("My Pack").contains("1.2.0"))
        assertTrue(Files.isRegularFile(server.resolve("DLC/pack/mypack.zip")))

        // The row's Install button is drawn, not a widget: press the right-hand column from the top until it toggles
        val x = TestGame.screen!!.field_22789 - 69.0
        // Tries every 2 px from y=34 to 200 and stops once Apply turns active, which shows a row
        // was toggled. If none toggles, the loop ends and the Apply click below still runs.
        for (y in 34..200 step 2) {
            TestGame.client.mouseClick(x, y.toDouble(), 0)
            if (TestGame.run("screen").contains("\"Apply\" active")) break
        }
        TestGame.run("click Apply")
        RemoteServer.waitForText("Restart the server")
        TestGame.run("click Later")
        assertTrue(RemoteServer.waitForText("Uninstall").contains("My Pack"))
        assertEquals("packed", Files.readString(server.resolve("config/packed.txt")))
        assertFalse(Files.exists(dir.resolve("client/config/packed.txt")) || Files.exists(dir.resolve("client/DLC/pack/mypack.zip")))

        // Delete on the installed pack's row (pressed where its label is drawn) uninstalls it first, restoring what it displaced
        val delete = Regex("(\\d+),(\\d+) \\| Delete").find(TestGame.run("screen"))!!.groupValues
        TestGame.run("click ${delete[1]} ${delete[2]}", "click Yes")
        RemoteServer.waitForText("Uninstalled and deleted")
        assertEquals("original", Files.readString(server.resolve("config/packed.txt")))
        // Both the extracted folder and the zip are gone.
        assertFalse(Files.exists(server.resolve("DLC/tmp/pack/mypack")) || Files.exists(server.resolve("DLC/pack/mypack.zip")))
    }
}
