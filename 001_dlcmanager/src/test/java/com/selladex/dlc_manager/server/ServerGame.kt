package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.TestGame
import java.nio.file.Path

/**
 * A client and a dedicated server in one JVM. The mod's singletons (Fabric Loader's game folder, DlcConfig) hold one
 * side at a time, so the client starts first and the server last: the server's requests then work on the server's
 * folder, and the client's screens reach it only through DlcServerConnection's socket on 127.0.0.1.
 */
object ServerGame {
    const val PASSWORD = "s3cret"
    var port = 0

    /** Writes both folders' config (offline; the server on a free port with [PASSWORD]), starts the client when
     *  [client]; returns the server's folder, ready for its input before [TestGame.startServer]. */
    fun prepare(dir: Path, client: Boolean = true): Path {
        port = TestGame.freePort()
        val offline = "[ui]\nisUpdateManagerOn = false\nisSelfUpdateAutoCheckOn = false\n[downloads]\ndownloadMirrorMode = \"official_only\"\n"
        for (side in listOf("client", "server")) TestGame.write(dir.resolve("$side/config/dlc_manager/config.dc"), offline)
        TestGame.write(dir.resolve("server/config/dlc_manager/config-server.dc"), "[server]\nserverPort = $port\nserverPassword = \"$PASSWORD\"\n")
        if (client) TestGame.startClient(dir.resolve("client"))
        return dir.resolve("server")
    }

    /** Starts the server, joins it, and opens its tools from the pause menu's Server button with the password. */
    fun openTools(server: Path) {
        TestGame.startServer(server)
        TestGame.run("join 127.0.0.1", "pause", "click Server", "click 2", "type $PASSWORD", "click Connect")
        check(TestGame.waitFor { TestGame.screen?.javaClass?.simpleName == "DlcServerManagerScreen" })
    }

    /** Waits until the current screen shows [text] (its widgets or drawn texts); returns what `screen` printed. */
    fun waitForText(text: String, seconds: Double = 10.0): String {
        var out = ""
        TestGame.waitFor(seconds) { out = TestGame.run("screen"); out.contains(text) }
        return out
    }
}
