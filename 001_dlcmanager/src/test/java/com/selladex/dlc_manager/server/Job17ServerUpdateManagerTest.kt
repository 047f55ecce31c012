package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.TestGame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class Job17ServerUpdateManagerTest {
    @Test
    fun updateFromUrlIsAppliedAndRolledBackOnTheServer(@TempDir dir: Path) {
        val server = ServerGame.prepare(dir)
        val url = TestGame.serve(mapOf("/up.zip" to TestGame.zip(mapOf(
            "update.json" to """{"version":{"platform":"universal","dlc":"1.0.0","dlc_new":"1.0.1"},
                "file":{"add":{"files/extra.txt":{"appliedTarget":"config/extra.txt"}}}}""",
            "files/extra.txt" to "extra"))))
        ServerGame.openTools(server)
        TestGame.run("click Updates", "click Import from URL", "type $url/up.zip", "click Download")
        ServerGame.waitForText("DLC 1.0.0 -> 1.0.1")
        assertTrue(Files.isRegularFile(server.resolve("DLC/update/up.zip")))

        TestGame.run("click Update", "click Yes")
        ServerGame.waitForText("Restart the server")
        TestGame.run("click Later")
        assertTrue(ServerGame.waitForText("\"Rollback\"").contains("DLC version: 1.0.1"))
        assertEquals("extra", Files.readString(server.resolve("config/extra.txt")))
        assertTrue(Files.readString(server.resolve("DLC/info/version.dc")).contains("1.0.1"))

        TestGame.run("click Rollback", "click Yes")
        ServerGame.waitForText("Restart the server")
        TestGame.run("click Later")
        // Rolled back, the step stays listed to be applied again
        assertTrue(ServerGame.waitForText("\"Reapply\"").contains("DLC version: 1.0.0"))
        assertFalse(Files.exists(server.resolve("config/extra.txt")))
    }
}
