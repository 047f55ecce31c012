package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.TestGame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Job 24: the server tools' RCON connects with the port the DLC service reports and runs a console command. */
class Job24RconTest {
    @Test
    fun connectsOverRconAndRunsAConsoleCommand(@TempDir dir: Path) {
        // RCON gets a port of its own, set in server.properties with password rpw.
        val rconPort = TestGame.freePort()
        val port = RemoteServer.start(dir.resolve("server"), "enable-rcon=true\nrcon.port=$rconPort\nrcon.password=rpw\n")
        RemoteServer.openTools(dir.resolve("client"), port)
        TestGame.run("click RCON")
        // The DLC service tells whether RCON is on, its port and whether a password is set.
        assertTrue(TestGame.waitFor { "Not connected." in RemoteServer.drawnTexts() })
        // The Port field is prefilled from what the DLC service reported, not typed.
        assertTrue(TestGame.run("screen").contains("text field \"Port\" active text=\"$rconPort\""))

        TestGame.run("click Password", "type rpw", "click Connect")
        assertTrue(TestGame.waitFor { "RCON connected." in RemoteServer.drawnTexts() })
        val saved = Files.readString(dir.resolve("client/config/dlc_manager/servers.dc"))
        // A successful connect saves the RCON port and password in the client's servers.dc.
        assertTrue(saved.contains("$rconPort") && saved.contains("rpw"), saved)

        TestGame.run("click Console", "click Command", "type dlcmanager server", "click Send")
        // The server's answer (wrapped to the console's width) under the command sent.
        assertTrue(TestGame.waitFor { RemoteServer.drawnTexts().any { it.startsWith("Open DLC Manager on a client") } })
        assertTrue("> dlcmanager server" in RemoteServer.drawnTexts())
    }
}
