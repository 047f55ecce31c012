package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.TestGame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class Job16ServerToggleApplyTest {
    @Test
    fun enabledModIsAppliedOnTheServerWhichRestarts(@TempDir dir: Path) {
        val server = ServerGame.prepare(dir)
        TestGame.write(server.resolve("DLC/foo.jar"), "foo")
        ServerGame.openTools(server)
        TestGame.run("click DLC")
        ServerGame.waitForText("\"Disabled\"")
        TestGame.run("click Disabled", "click Apply")
        val prompt = ServerGame.waitForText("Restart the server")
        assertEquals("foo", Files.readString(server.resolve("mods/foo.jar")))
        assertTrue(Files.readString(server.resolve("config/dlc_manager/state.dc")).contains("enabled = true"))
        TestGame.run("click gui.yes")
        assertTrue(TestGame.waitFor { !TestGame.server.method_3806() }, prompt)
        assertTrue(TestGame.run("screen").contains("\"Enabled\""))
    }
}
