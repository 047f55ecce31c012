/*
 * Starts a dedicated server and checks its DLC service login. fetchServerInfo with a wrong, empty
 * or trailing-space password fails with auth_failed:bad_password. A raw socket that sends a wrong
 * hello and then a list request gets one refusal line. The right password returns the DLC list
 * with foo.jar.
 */
package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.TestGame
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.net.Socket
import java.nio.file.Path

class ServerPasswordRuleTest {
    @Test
    fun onlyTheServerPasswordIsLetIn(@TempDir dir: Path) {
        TestGame.write(dir.resolve("DLC/foo.jar"), "foo")
        val port = RemoteServer.start(dir)
        fun entry(password: String) = DlcServerEntry().apply { host = "127.0.0.1"; this.port = port; this.password = password }

        // The trailing-space case shows the password is compared as sent, without trimming.
        for (wrong in listOf("wrong", "", "${RemoteServer.PASSWORD} ")) {
            val refused = assertThrows(IOException::class.java) { DlcServerConnection.fetchServerInfo(entry(wrong), 5000) }
            assertEquals("auth_failed:bad_password", refused.message)
        }
        // A client that goes on after the refusal gets nothing more: the server answers once and hangs up
        Socket("127.0.0.1", port).use { socket ->
            socket.getOutputStream().write("{\"type\":\"hello\",\"password\":\"wrong\"}\n{\"type\":\"list\"}\n".toByteArray())
            // readLines returns only once the server closes the connection, so a count of one
            // means the list request went unanswered.
            val answers = socket.getInputStream().bufferedReader().readLines()
            assertEquals(1, answers.size, answers.toString())
            assertTrue(answers[0].contains("\"ok\":false"), answers[0])
        }
        val info = DlcServerConnection.fetchServerInfo(entry(RemoteServer.PASSWORD), 5000)
        assertEquals(listOf("foo.jar"), info!!.items.map { it.name })
    }
}
