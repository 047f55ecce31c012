package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.TestGame
import com.selladex.dlc_manager.client.screen.DlcServerPasswordScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** The server forms refuse what they check: a server entry without an address, a port outside 1-65535 or not a number. */
class ServerFormRulesTest {
    /**
     * The number before '.' on the line of the empty field showing [text]. first() throws when
     * none matches.
     */
    private fun field(text: String) = TestGame.run("screen").lines().first { it.endsWith("text field \"\" active text=\"$text\"") }
        .trim().substringBefore('.')

    @Test
    fun emptyAddressAndBadPortAreRefused(@TempDir dir: Path) {
        TestGame.offlineConfig(dir)
        TestGame.startClient(dir)

        // Add a server: Save stays off while the address is empty.
        var out = TestGame.run("click DLC Manager", "click Server", "click selectServer.add", "screen")
        assertTrue(out.contains("button \"Save\" inactive"), out)
        // The first empty field stays empty; tab moves on to the next field, which takes the
        // address.
        out = TestGame.run("click ${field("")}", "key tab", "type 127.0.0.1", "screen")
        assertTrue(out.contains("button \"Save\" active"), out)

        // In a multiplayer world, the pause menu's Server button asks for the DLC server's port and password.
        TestGame.run("key escape", "key escape", "key escape", "join 127.0.0.1:25565", "pause", "click Server")
        assertTrue(TestGame.screen is DlcServerPasswordScreen)
        val port = field("29690")
        // Five backspaces clear "29690". The "x" in "7x0000" is dropped, leaving 70000, above
        // 65535.
        out = TestGame.run("click $port", *Array(5) { "key backspace" }, "type 7x0000", "screen")
        assertTrue(out.contains("text=\"70000\""), out) // only digits are taken
        TestGame.run("click Connect")
        // The refusal is only a toast, and the form stays open.
        assertEquals(listOf("Invalid port"), RemoteServer.toasts())
        assertTrue(TestGame.screen is DlcServerPasswordScreen)
    }
}
