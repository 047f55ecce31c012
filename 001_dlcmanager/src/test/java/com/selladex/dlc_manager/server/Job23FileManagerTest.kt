package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.TestGame
import com.selladex.dlc_manager.client.screen.DlcServerFileManagerScreen
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Job 23: the server tools' Files browse, upload to, download from and delete in the server's folder. */
class Job23FileManagerTest {
    // The listed names, drawn between the "Path" label and the path field's text (file sizes left out).
    private fun rows() = RemoteServer.drawnTexts().dropWhile { it != "Path" }.drop(1).takeWhile { it != "Refresh" }
        .dropLast(1).filterNot { it.matches(Regex("[\\d.]+ [KM]?B")) }

    // Rows are 18 px high from y=90.
    private fun clickRow(name: String) = TestGame.client.mouseClick(100.0, 99.0 + rows().indexOf(name) * 18, 0)

    @Test
    fun browsesUploadsDownloadsAndDeletesServerFiles(@TempDir dir: Path) {
        val port = RemoteServer.start(dir.resolve("server"))
        TestGame.write(dir.resolve("server/logs/old.log"), "old")
        RemoteServer.openTools(dir.resolve("client"), port)
        TestGame.run("click Files")
        // rows() leaves out sizes such as "3 B" or "1.5 KB", and drops the path field's text.
        assertTrue(TestGame.waitFor { "logs/" in rows() }, rows().toString())
        // 99 is 9 px into the first 18 px row from y=90. A second row is clicked at y=117.
        clickRow("logs/")
        clickRow("logs/") // a double click opens the folder
        assertTrue(TestGame.waitFor { rows() == listOf("old.log") }, rows().toString())

        // Upload and Download ask the OS file dialog for the local file; the test sends what the screen sends then.
        val entry = DlcServerList.getEntries().single()
        assertTrue(DlcServerConnection.uploadFile(entry, 20000, "logs/new.txt", TestGame.write(dir.resolve("new.txt"), "new")))
        assertTrue(DlcServerConnection.downloadFile(entry, 20000, "logs/old.log", dir.resolve("saved/old.log")))
        assertEquals("old", Files.readString(dir.resolve("saved/old.log")))
        TestGame.run("click Refresh")
        // The uploaded file shows only after Refresh, listed here before old.log.
        assertTrue(TestGame.waitFor { rows() == listOf("new.txt", "old.log") }, rows().toString())

        clickRow("old.log")
        // Delete asks twice, and the second Yes returns to the file manager.
        TestGame.run("click Delete", "click Yes", "click Yes") // asked twice
        assertTrue(TestGame.screen is DlcServerFileManagerScreen) // the second Yes goes back to the screen
        assertTrue(TestGame.waitFor { !Files.exists(dir.resolve("server/logs/old.log")) })
        // No toasts means neither the delete nor the transfers reported an error.
        assertEquals(emptyList<String>(), RemoteServer.toasts())
        assertEquals("new", Files.readString(dir.resolve("server/logs/new.txt")))
    }
}
