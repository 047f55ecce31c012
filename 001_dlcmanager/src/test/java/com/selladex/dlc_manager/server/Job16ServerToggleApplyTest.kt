/*
 * Enables foo.jar through a remote client's server tools and applies it. The test checks that only
 * the server's mods folder and state.dc change, and that confirming the restart stops the server.
 */
package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.TestGame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class Job16ServerToggleApplyTest {
    @Test
    fun enabledModIsAppliedOnTheServerWhichRestarts(@TempDir dir: Path) {
        val server = dir.resolve("server")
        TestGame.write(server.resolve("DLC/foo.jar"), "foo")
        RemoteServer.openTools(dir.resolve("client"), RemoteServer.start(server))
        TestGame.run("click DLC")
        RemoteServer.waitForText("\"Disabled\"")
        TestGame.run("click Disabled", "click Apply")
        val prompt = RemoteServer.waitForText("Restart the server")
        assertEquals("foo", Files.readString(server.resolve("mods/foo.jar")))
        assertTrue(Files.readString(server.resolve("config/dlc_manager/state.dc")).contains("enabled = true"))
        assertFalse(Files.exists(dir.resolve("client/mods/foo.jar")))
        TestGame.run("click gui.yes")
        // running turns false once the restart request stops the server; prompt is the failure
        // message if the wait runs out.
        assertTrue(TestGame.waitFor { !RemoteServer.running }, prompt)
        assertTrue(TestGame.run("screen").contains("\"Enabled\""))
    }
}
