package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.TestGame
import com.selladex.dlc_manager.client.screen.DlcServerManagerScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Job 25: the server tools' Settings show the server's config and save edits into the server's files. */
class Job25RemoteConfigTest {
    // Replaces the text of the config field that shows [old] (fields are listed as: N. text field "" active text="…").
    private fun retype(old: String, new: String) {
        // A field line reads "N. text field ..."; its number is the text before the '.'. first()
        // throws when no field shows [old].
        val number = TestGame.run("screen").lines().first { it.endsWith("text field \"\" active text=\"$old\"") }.trim().substringBefore('.')
        TestGame.run("click $number", *Array(old.length) { "key backspace" }, "type $new")
    }

    @Test
    fun editsTheServerConfigFromTheClient(@TempDir dir: Path) {
        val port = RemoteServer.start(dir.resolve("server"))
        RemoteServer.openTools(dir.resolve("client"), port)
        TestGame.run("click Settings")
        // config_get: the server's own values are shown
        assertTrue(RemoteServer.drawnTexts().containsAll(listOf("Server Port", "$port", "Server Password", RemoteServer.PASSWORD)))
        retype("25575", "25580")
        TestGame.run("click Modpack")
        retype("", "My Pack")
        TestGame.run("click Save")

        // Save returns to the manager screen.
        assertTrue(TestGame.screen is DlcServerManagerScreen)
        val config = dir.resolve("server/config/dlc_manager")
        assertTrue(Files.readString(config.resolve("config-server.dc")).contains("rconPort = 25580"))
        // The modpack name is saved in config.dc, not in config-server.dc.
        assertTrue(Files.readString(config.resolve("config.dc")).contains("modpack = \"My Pack\""))
        assertEquals(emptyList<String>(), RemoteServer.toasts())
    }
}
