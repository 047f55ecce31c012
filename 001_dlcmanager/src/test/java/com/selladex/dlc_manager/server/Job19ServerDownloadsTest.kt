/*
 * Gives a dedicated server one remote DLC descriptor (extra) and one required descriptor (lib,
 * which depends on extra), both pointing at a local HTTP stub, then drives the client's view of
 * that server. It checks that the server itself fetches the files. extra goes into DLC, and lib
 * goes into DLC/required and, being enabled with target mods, into mods, while the client folder
 * stays empty. Uninstall then removes mods/lib.jar on the server.
 */
package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.TestGame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class Job19ServerDownloadsTest {
    @Test
    fun missingRemoteAndRequiredFilesAreFetchedByTheServer(@TempDir dir: Path) {
        val server = dir.resolve("server")
        val url = TestGame.serve(mapOf("/lib.jar" to "lib".toByteArray(), "/extra.jar" to "extra".toByteArray()))
        // The shared prefix ends inside an open quote; each use appends the file path and the
        // closing quote, giving directUrl = "$url/extra.jar".
        val download = "[download]\npriority = \"directurl\"\ndirectUrl = \"$url"
        TestGame.write(server.resolve("DLC/remote/extra.dc"),
            "$download/extra.jar\"\n[basic]\nidentifier = \"extra\"\ntype = \"mod\"\nfile_name = \"extra.jar\"\n")
        TestGame.write(server.resolve("DLC/required/lib.dc"), "$download/lib.jar\"\n[basic]\nidentifier = \"lib\"\n" +
            "file_name = \"lib.jar\"\nappliedTarget = \"mods\"\nisEnabled = true\n[dependencies]\n\"extra\"\n[DisplayName]\nen_us = \"Library\"\n")
        RemoteServer.connect(dir.resolve("client"), RemoteServer.start(server))
        // Opening the server's DLC list offers its missing remote DLC first
        RemoteServer.waitForText("\"Download\" active") // the list of missing files loaded
        // 14 58 presses the Select all box: the first press unticks it so Download asks for
        // nothing, and the second ticks it again.
        TestGame.run("click 14 58", "click Download", "wait 1") // with "Select all" unticked nothing is asked for
        assertFalse(Files.exists(server.resolve("DLC/extra.jar")))
        TestGame.run("click 14 58", "click Download")
        RemoteServer.waitForText("Required Files")
        assertEquals("extra", Files.readString(server.resolve("DLC/extra.jar")))

        TestGame.run("click Required Files")
        RemoteServer.waitForText("Library")
        TestGame.run("click Download")
        RemoteServer.waitForText("\"Uninstall\"")
        assertEquals("lib", Files.readString(server.resolve("DLC/required/lib.jar")))
        assertEquals("lib", Files.readString(server.resolve("mods/lib.jar")))
        assertFalse(Files.exists(dir.resolve("client/mods/lib.jar")) || Files.exists(dir.resolve("client/DLC/extra.jar")))
        TestGame.run("click Uninstall")
        assertTrue(TestGame.waitFor { !Files.exists(server.resolve("mods/lib.jar")) })
    }
}
