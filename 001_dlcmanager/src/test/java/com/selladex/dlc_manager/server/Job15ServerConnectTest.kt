package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.TestGame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class Job15ServerConnectTest {
    @Test
    fun addedServerConnectsAndStaysInTheList(@TempDir dir: Path) {
        val server = ServerGame.prepare(dir)
        TestGame.write(server.resolve("DLC/onlyonserver.jar"), "jar")
        TestGame.startServer(server)
        val key = "127.0.0.1:${ServerGame.port}"
        // Name, host, port (cleared and typed), password
        TestGame.run("click DLC Manager", "click Server", "click selectServer.add", "click 1", "type Survival", "click 2",
            "type 127.0.0.1", "click 3", *Array(8) { "key backspace" }, "type ${ServerGame.port}", "click 4",
            "type ${ServerGame.PASSWORD}", "click Save", "click Connect")
        // The server's own DLC list and version, as DlcServerConnection fetched it
        val remote = ServerGame.waitForText("onlyonserver.jar")
        assertTrue(remote.contains("DlcServerMaLiLibScreen") && remote.contains("1.0.0+1.0.0"), remote)
        // Back on the title screen and in again: the saved entry is read back from servers.dc
        TestGame.run("click gui.back", "click gui.back", "click Back", "click DLC Manager", "click Server")
        val list = TestGame.run("screen")
        assertTrue(list.contains("DlcServerListScreen") && list.contains("Survival") && list.contains(key), list)
    }
}
