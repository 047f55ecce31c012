package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.TestGame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class Job15ServerConnectTest {
    @Test
    fun addedServerConnectsAndStaysInTheList(@TempDir dir: Path) {
        // This jar exists only in the server's DLC folder, so seeing it proves the list came from
        // the server.
        TestGame.write(dir.resolve("server/DLC/onlyonserver.jar"), "jar")
        // start returns the listening port. The form clears the port field with eight backspaces
        // before typing it.
        val port = RemoteServer.start(dir.resolve("server"))
        val client = dir.resolve("client")
        TestGame.offlineConfig(client)
        TestGame.startClient(client)
        // Name, host, port (cleared and typed), password
        TestGame.run("click DLC Manager", "click Server", "click selectServer.add", "click 1", "type Survival", "click 2",
            "type 127.0.0.1", "click 3", *Array(8) { "key backspace" }, "type $port", "click 4",
            "type ${RemoteServer.PASSWORD}", "click Save", "click Connect")
        // The server's own DLC list and version, as DlcServerConnection fetched it
        val remote = RemoteServer.waitForText("onlyonserver.jar")
        assertTrue(remote.contains("DlcServerMaLiLibScreen") && remote.contains("onlyonserver.jar") && remote.contains("1.0.0+1.0.0"), remote)
        // Back on the title screen and in again: the saved entry is read back from the client's servers.dc
        TestGame.run("click gui.back", "click gui.back", "click Back", "click DLC Manager", "click Server")
        val list = TestGame.run("screen")
        assertTrue(list.contains("DlcServerListScreen") && list.contains("Survival") && list.contains("127.0.0.1:$port"), list)
        // The entry must be written to disk, not only held in memory.
        assertTrue(Files.readString(client.resolve("config/dlc_manager/servers.dc")).contains("Survival"))
    }
}
