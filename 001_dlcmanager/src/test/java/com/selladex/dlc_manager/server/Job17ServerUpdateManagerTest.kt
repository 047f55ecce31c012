/*
 * Serves an update zip from a local HTTP stub and imports it through the client's server tools,
 * then applies it on the server and rolls it back. Each stage waits for a screen text before
 * checking files. The upload lands byte for byte in the server's DLC/update. Applying copies
 * files/extra.txt to config/extra.txt and raises DLC/info/version.dc to 1.0.1. Rollback removes
 * that file and shows 1.0.0 again, while the client folder never gets it.
 */
package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.TestGame
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class Job17ServerUpdateManagerTest {
    @Test
    fun updateFromUrlIsUploadedAppliedAndRolledBackOnTheServer(@TempDir dir: Path) {
        val server = dir.resolve("server")
        val client = dir.resolve("client")
        // The add entry maps the archive path files/extra.txt to its target config/extra.txt; dlc
        // and dlc_new give the step 1.0.0 -> 1.0.1 checked below.
        val zip = TestGame.zip(mapOf(
            "update.json" to """{"version":{"platform":"universal","dlc":"1.0.0","dlc_new":"1.0.1"},
                "file":{"add":{"files/extra.txt":{"appliedTarget":"config/extra.txt"}}}}""",
            "files/extra.txt" to "extra"))
        val url = TestGame.serve(mapOf("/up.zip" to zip))
        RemoteServer.openTools(client, RemoteServer.start(server))
        // The client downloads the zip and uploads it: the server never sees the URL
        TestGame.run("click Updates", "click Import from URL", "type $url/up.zip", "click Download")
        RemoteServer.waitForText("DLC 1.0.0 -> 1.0.1")
        assertArrayEquals(zip, Files.readAllBytes(server.resolve("DLC/update/up.zip")))

        TestGame.run("click Update", "click Yes")
        RemoteServer.waitForText("Restart the server")
        // Later declines the restart, leaving the server up for the steps that follow.
        TestGame.run("click Later")
        assertTrue(RemoteServer.waitForText("\"Rollback\"").contains("DLC version: 1.0.1"))
        assertEquals("extra", Files.readString(server.resolve("config/extra.txt")))
        assertTrue(Files.readString(server.resolve("DLC/info/version.dc")).contains("1.0.1"))
        assertFalse(Files.exists(client.resolve("config/extra.txt")))

        TestGame.run("click Rollback", "click Yes")
        RemoteServer.waitForText("Restart the server")
        TestGame.run("click Later")
        // Rolled back, the step stays listed to be applied again
        assertTrue(RemoteServer.waitForText("\"Reapply\"").contains("DLC version: 1.0.0"))
        assertFalse(Files.exists(server.resolve("config/extra.txt")))
    }
}
