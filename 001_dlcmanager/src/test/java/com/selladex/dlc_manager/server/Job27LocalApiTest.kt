/*
 * Starts an offline client with the local API on a free port and the token tok, then calls it as
 * an outside program would, over HttpURLConnection. Requests with no token or the wrong one get
 * 401. With tok, ping names the dlc-api service and the DLC list includes foo.jar. Enable followed
 * by a restart-mode apply then copies the jar into mods and marks it enabled in state.dc.
 */
package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.TestGame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path

/** Job 27: the local HTTP API lets a program with the token list, enable and apply a DLC; others are refused. */
class Job27LocalApiTest {
    /**
     * Set at the start of the test; call reads it to build each URL.
     */
    private var port = 0

    // An external program's request: status and body.
    private fun call(method: String, path: String, token: String?, body: String? = null): Pair<Int, String> {
        val connection = URI("http://127.0.0.1:$port$path").toURL().openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = connection.responseCode
        // HttpURLConnection throws from inputStream on error statuses, so bodies for 400 and above
        // are read from errorStream.
        return status to (if (status < 400) connection.inputStream else connection.errorStream).use { String(it.readAllBytes()) }
    }

    @Test
    fun externalProgramEnablesAndAppliesADlc(@TempDir dir: Path) {
        port = TestGame.freePort()
        TestGame.offlineConfig(dir, "[api]\napiEnabled = true\napiPort = $port\napiToken = \"tok\"\n")
        TestGame.write(dir.resolve("DLC/foo.jar"), "jar")
        TestGame.startClient(dir)

        assertEquals(401, call("GET", "/ping", null).first)
        assertEquals(401, call("GET", "/ping", "wrong").first)
        val ping = call("GET", "/api/ping", "tok")
        assertTrue(ping.first == 200 && ping.second.contains("\"service\":\"dlc-api\""), ping.toString())
        val list = call("GET", "/dlc", "tok")
        assertTrue(list.second.contains("\"id\":\"mod:DLC|foo.jar\""), list.second)

        assertEquals(200, call("POST", "/dlc/enable", "tok", """{"identifier":"foo.jar"}""").first)
        val apply = call("POST", "/dlc/apply", "tok", """{"mode":"restart"}""")
        assertTrue(apply.first == 200 && apply.second.contains("\"requiresRestart\":true"), apply.toString())
        assertEquals("jar", Files.readString(dir.resolve("mods/foo.jar")))
        assertTrue(Files.readString(dir.resolve("config/dlc_manager/state.dc")).contains("enabled = true"))
    }
}
