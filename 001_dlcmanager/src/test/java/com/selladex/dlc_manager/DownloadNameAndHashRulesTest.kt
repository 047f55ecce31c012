/*
 * Serves four paths from a local HttpServer on an ephemeral port and points one remote `.dc` entry
 * at each. It then downloads them all through the manager and checks which files land in DLC/mods,
 * and under which names.
 */
package com.selladex.dlc_manager

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64

/**
 * Rules of remote downloads (Job 3's screen → DlcDownloadService): the stored name comes from Content-Disposition,
 * else the URL's decoded last segment without its query, sanitised of path parts and illegal characters; a file whose
 * Content-MD5 does not match is refused and not kept, one that matches is kept.
 */
class DownloadNameAndHashRulesTest {
    @Test
    fun namesAndHashesOfDirectDownloads(@TempDir dir: Path) {
        // Content-MD5 is the Base64 of the raw MD5 digest bytes, not a hex string.
        val md5 = { bytes: ByteArray -> Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(bytes)) }
        // Only /bad.jar advertises the digest of a different body, so it alone must fail;
        // /good.jar's header matches the body the handler sends.
        val headers = mapOf(
            "/dl" to ("Content-Disposition" to "attachment; filename=\"../Cool:Mod.jar\""),
            "/bad.jar" to ("Content-MD5" to md5("other".toByteArray())),
            "/good.jar" to ("Content-MD5" to md5("body of /good.jar".toByteArray())))
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            val body = "body of ${ex.requestURI.path}".toByteArray()
            headers[ex.requestURI.path]?.let { (name, value) -> ex.responseHeaders.add(name, value) }
            // A HEAD request gets length -1, meaning no body, so a probe before the GET sees the
            // same headers without content.
            ex.sendResponseHeaders(200, if (ex.requestMethod == "HEAD") -1 else body.size.toLong())
            if (ex.requestMethod != "HEAD") ex.responseBody.write(body)
            ex.close()
        }
        http.start()
        val base = "http://127.0.0.1:${http.address.port}"
        TestGame.offlineConfig(dir)
        // Worked names: /dl?id=7 takes the header's "../Cool:Mod.jar" and becomes Cool_Mod.jar,
        // while the encoded path drops "?sig=abc" and decodes to "My Mod+v2.jar".
        mapOf("named" to "/dl?id=7", "encoded" to "/files/My%20Mod%2Bv2.jar?sig=abc", "bad" to "/bad.jar", "good" to "/good.jar")
            .forEach { (name, path) ->
                TestGame.write(dir.resolve("DLC/remote/mods/$name.dc"), "directUrl = \"$base$path\"\npriority = \"directurl\"\ntype = \"mod\"\n")
            }
        TestGame.startClient(dir)

        TestGame.run("click DLC Manager")
        assertTrue(TestGame.waitFor { TestGame.run("screen").contains("button \"Download\" active") })
        TestGame.run("click Download")
        assertTrue(TestGame.waitFor { TestGame.run("screen").contains("Download failed: hash mismatch") })

        val mods = dir.resolve("DLC/mods")
        assertTrue(TestGame.waitFor { TestGame.run("screen").contains("button \"Download\" active") })
        assertEquals("body of /dl", Files.readString(mods.resolve("Cool_Mod.jar")))
        assertEquals("body of /files/My Mod+v2.jar", Files.readString(mods.resolve("My Mod+v2.jar")))
        assertEquals("body of /good.jar", Files.readString(mods.resolve("good.jar")))
        // The exact set proves that bad.jar was removed after the mismatch rather than left
        // behind.
        assertEquals(setOf("Cool_Mod.jar", "My Mod+v2.jar", "good.jar"), Files.list(mods).map { it.fileName.toString() }.toList().toSet())
    }
}
