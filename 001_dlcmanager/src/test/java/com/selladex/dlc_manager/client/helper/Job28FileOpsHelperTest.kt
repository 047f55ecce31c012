package com.selladex.dlc_manager.client.helper

import com.selladex.dlc_fileops_helper.api.FileOpsHelperApi
import com.selladex.dlc_manager.TestGame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

/** Job 28: a file Apply cannot replace now (a loaded jar on Windows) is queued with the FileOps helper for the exit. */
class Job28FileOpsHelperTest {
    @Test
    fun applyQueuesWhatItCannotCopyNow(@TempDir dir: Path) {
        TestGame.offlineConfig(dir)
        TestGame.write(dir.resolve("DLC/extra.jar"), "jar bytes")
        TestGame.write(dir.resolve("DLC/other.jar"), "other")
        // extra.jar is installed and in use: Apply copies it again but cannot replace it (a folder stands for the lock).
        TestGame.write(dir.resolve("mods/extra.jar/in-use"), "")
        TestGame.startClient(dir)
        // The real os.name is saved here so the finally block can restore it for later tests in
        // the same JVM.
        val os = System.getProperty("os.name")
        System.setProperty("os.name", "Windows 10") // the helper is used on Windows only
        try {
            val out = TestGame.run("click DLC Manager", "click Disabled", "click Apply", "screen")
            assertTrue(out.contains("The changes will be finished by the file helper after the game"), out)
        } finally {
            System.setProperty("os.name", os)
        }

        // The whole list must equal this single copy entry with replaceExisting true. Any further
        // queued operation fails the comparison.
        val queued = FileOpsHelperApi.getPendingOperations()["operations"] as List<*>
        assertEquals(listOf(mapOf("type" to "copy", "source" to dir.resolve("DLC/extra.jar").toString(),
            "target" to dir.resolve("mods/extra.jar").toString(), "replaceExisting" to true)), queued)
        assertTrue(Files.isDirectory(dir.resolve("mods/extra.jar"))) // untouched until the exit
    }
}
