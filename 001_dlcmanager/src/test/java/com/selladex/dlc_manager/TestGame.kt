package com.selladex.dlc_manager

import com.sun.net.httpserver.HttpServer
import net.minecraft.class_310
import net.minecraft.class_3176
import net.minecraft.class_437
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import net.minecraft.client.main.Main as ClientMain
import net.minecraft.server.Main as ServerMain

/**
 * Starts the game stand-in the way the launcher does and plays the player or the console. Each test class runs in a
 * JVM of its own (surefire reuseForks=false), so the client, the server and the mod's singletons start fresh there.
 */
object TestGame {
    /**
     * Set by startClient and startServer; reading either before that throws.
     */
    lateinit var client: class_310
    lateinit var server: class_3176

    /** Starts the client in [dir] (the mod's entrypoints run, the title screen shows). */
    fun startClient(dir: Path): String = capture { client = ClientMain.start(dir) }

    /** Runs launcher commands (`screen`, `click LABEL`, `/dlcmanager …`, `wait 1` …) and returns what they printed. */
    fun run(vararg lines: String): String = capture { lines.forEach { ClientMain.command(it) } }

    val screen: class_437? get() = client.field_1755

    /** Ticks the client until [done] holds (background work finishing), at most [seconds]. */
    fun waitFor(seconds: Double = 10.0, done: () -> Boolean): Boolean {
        // Deadline in nanoseconds: the default 10.0 s gives 10,000,000,000 ns.
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) {
            if (done()) return true
            // The client advances through the wait command between checks.
            run("wait 0.05")
        }
        // One last check, so a condition met during the final wait still counts.
        return done()
    }

    /** Starts the dedicated server in [dir] with its loop on a thread; [properties] are added to server.properties. */
    fun startServer(dir: Path, properties: String = ""): String {
        Files.createDirectories(dir)
        Files.writeString(dir.resolve("server.properties"), "level-name=world\n$properties")
        val out = capture { server = ServerMain.start(dir) }
        // Daemon thread, so the server loop never keeps the JVM alive after the tests.
        Thread({ server.runUntilStopped() }, "server loop").apply { isDaemon = true }.start()
        return out
    }

    /** Runs a console command on the server thread and returns what it printed. */
    fun console(line: String): String = capture { ServerMain.console(server, line) }

    /**
     * The socket closes on return, so the port is free but can be taken again before use.
     */
    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /** Serves [files] (path → bytes) over HTTP on loopback; returns the base URL. */
    fun serve(files: Map<String, ByteArray>): String {
        // Port 0 picks a free port; the real one is read back from address.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex ->
            val body = files[ex.requestURI.path]
            // Unknown paths get 404 with no body, since -1 means no content.
            ex.sendResponseHeaders(if (body == null) 404 else 200, if (body == null) -1 else body.size.toLong())
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        http.start()
        return "http://127.0.0.1:${http.address.port}"
    }

    /** A zip of [entries] (name → text). */
    fun zip(entries: Map<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()); zip.closeEntry() }
        }
    }.toByteArray()

    /**
     * Missing parent folders are created first; path is returned so callers can keep it.
     */
    fun write(path: Path, text: String): Path = path.also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    fun write(path: Path, bytes: ByteArray): Path = path.also { Files.createDirectories(it.parent); Files.write(it, bytes) }

    private fun capture(body: () -> Unit): String {
        val old = System.out
        val bytes = ByteArrayOutputStream()
        // Every byte goes both to the capture and to the old stdout, so output still shows in the
        // test log.
        val tee = PrintStream(object : java.io.OutputStream() {
            override fun write(b: Int) { bytes.write(b); old.write(b) }
        }, true)
        System.setOut(tee)
        // stdout is restored even if body throws.
        try { body() } finally { System.setOut(old) }
        // Decoded with the platform default charset.
        return bytes.toString()
    }

    /** The client's config.dc with startup kept offline (jobs.md §3.1/§7.5), then [extra] lines (sections merge). */
    fun offlineConfig(dir: Path, extra: String = ""): Path = write(dir.resolve("config/dlc_manager/config.dc"),
        "[ui]\nisUpdateManagerOn = false\nisSelfUpdateAutoCheckOn = false\n[downloads]\n" +
            "downloadMirrorMode = \"official_only\"\n[modpack]\nupdateGitRepo = \"\"\n$extra")
}
