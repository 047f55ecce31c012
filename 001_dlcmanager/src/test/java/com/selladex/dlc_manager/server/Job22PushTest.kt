package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.TestGame
import com.selladex.dlc_manager.client.screen.DlcServerPushScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Job 22: the server tools' Push sends a folder the player ticks in the local game folder into the server's. */
class Job22PushTest {
    @Test
    fun pushesTheSelectedFolderIntoTheServerFolder(@TempDir dir: Path) {
        val port = RemoteServer.start(dir.resolve("server"))
        TestGame.write(dir.resolve("client/kubejs/scripts/a.js"), "console.log('hi')")
        RemoteServer.openTools(dir.resolve("client"), port)
        TestGame.run("click Push Files")

        // Rows are drawn under "Folder: /", 10 px apart from y=80; the checkbox sits at x=12..20.
        val rows = RemoteServer.drawnTexts().dropWhile { !it.startsWith("Folder:") }.drop(1)
        // 85 is 5 px into a 10 px row starting at y=80. For example, "kubejs/" as the third row is
        // clicked at y=105.
        TestGame.client.mouseClick(16.0, 85.0 + rows.indexOf("kubejs/") * 10, 0)
        // Push asks for confirmation, then the second Yes closes the result.
        TestGame.run("click Push", "click Yes", "click Yes")
        assertTrue(TestGame.screen is DlcServerPushScreen) // the second Yes goes back to the screen
        TestGame.waitFor { "Push finished" in RemoteServer.toasts() }

        // Exactly one toast, so no error toast came with the push.
        assertEquals(listOf("Push finished"), RemoteServer.toasts())
        assertEquals("console.log('hi')", Files.readString(dir.resolve("server/kubejs/scripts/a.js")))
    }
}
