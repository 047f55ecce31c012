/*
 * Checks the startup release check against a configured GitHub repo: a URL stream handler factory
 * records each https URL the client opens and answers it from a loopback server holding a releases
 * list, whose single asset points at a second loopback server. The test waits for the modpack
 * update screen, checks the exact API query, then has Download fetch the asset into DLC/update and
 * waits for the update prompt that follows.
 */
package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.TestGame
import com.selladex.dlc_manager.client.screen.DlcModpackUpdateScreen
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Job 11: at startup the configured GitHub repo's releases are checked; "Download" fetches the release asset into
 * <dlcRoot>/update and chains into the update prompt. The release API is https on a fixed host: the request it builds
 * is recorded and answered from loopback; the asset's download URL is loopback itself.
 */
class Job11ModpackReleaseTest {
    @Test
    fun startupReleaseCheckDownloadsTheAsset(@TempDir dir: Path) {
        val asset = TestGame.zip(mapOf("update.json" to """{"version": {"base": "1.0.0", "dlc_old": "1.0.0", "dlc_new": "1.1.0"}}"""))
        val files = TestGame.serve(mapOf("/Universal_1.0.0_1.1.0.zip" to asset))
        val releases = """[{"tag_name": "1.0.0_1.0.0-1.0.0_1.1.0", "body": "New maps",
            "assets": [{"name": "Universal_1.0.0_1.1.0.zip", "browser_download_url": "$files/Universal_1.0.0_1.1.0.zip"}]}]"""
        val api = TestGame.serve(mapOf("/repos/owner/repo/releases" to releases.toByteArray()))
        val requests = CopyOnWriteArrayList<String>()
        // URL.setURLStreamHandlerFactory may be set only once per JVM, which holds here because
        // each test class runs in a JVM of its own; returning null for other protocols leaves
        // their default handlers in place.
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection {
                    requests.add(u.toString())
                    // Only the path is kept, so the API URL is served as
                    // /repos/owner/repo/releases from loopback and its query string is not
                    // forwarded.
                    return URI.create(api + u.path).toURL().openConnection()
                }
            }
        }
        TestGame.write(
            dir.resolve("config/dlc_manager/config.dc"),
            "[ui]\nisSelfUpdateAutoCheckOn = false\n[modpack]\nupdateGitRepo = \"https://github.com/owner/repo\"\n"
        )
        TestGame.startClient(dir)

        assertTrue(TestGame.waitFor { TestGame.screen is DlcModpackUpdateScreen }, TestGame.run("screen"))
        assertEquals(listOf("https://api.github.com/repos/owner/repo/releases?per_page=100&page=1"), requests)
        val offer = TestGame.run("screen")
        assertTrue(offer.contains("1.1.0") && offer.contains("New maps"), offer)

        TestGame.run("click Download")
        assertTrue(TestGame.waitFor { TestGame.screen is DlcUpdatePromptScreen }, TestGame.run("screen"))
        // The downloaded file keeps the asset's name.
        assertTrue(Files.exists(dir.resolve("DLC/update/Universal_1.0.0_1.1.0.zip")))
        assertTrue(TestGame.run("screen").contains("| - 1.0.0 -> 1.1.0"))
    }
}
