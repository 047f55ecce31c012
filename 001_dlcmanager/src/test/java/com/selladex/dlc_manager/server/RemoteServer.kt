package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.TestGame
import com.selladex.dlc_manager.client.screen.DlcServerMaLiLibScreen
import com.selladex.dlc_manager.client.screen.DlcServerManagerScreen
import net.minecraft.class_370
import java.io.File
import java.net.URLClassLoader
import java.nio.file.Path

/**
 * For the server jobs (15-19, 22-25 and the rules): a dedicated server and a client with game folders of their own, as on two machines.
 * Both run in this JVM, the server in a class loader of its own, so its Fabric Loader (game folder) and the mod's
 * singletons (DlcConfig, state) stay apart from the client's. The client reaches it as a player does.
 */
internal object RemoteServer {
    /**
     * Written into the server's config and the client's server list, so the two always match.
     */
    const val PASSWORD = "secret"
    /**
     * lateinit: start must run first, and each start replaces the previous loader and server.
     */
    private lateinit var loader: ClassLoader
    private lateinit var server: Any

    /** Starts the server launcher in [dir] with the mod's service on a free port and [properties]; returns that port. */
    fun start(dir: Path, properties: String = ""): Int {
        val port = TestGame.freePort()
        // Written before the launch so the service listens on this port with PASSWORD.
        TestGame.write(dir.resolve("config/dlc_manager/config-server.dc"), "[server]\nserverPort = $port\nserverPassword = \"$PASSWORD\"\n")
        TestGame.offlineConfig(dir)
        TestGame.write(dir.resolve("server.properties"), "level-name=world\n$properties")
        // The parent is the platform loader, not the application loader, so every class on the
        // class path is loaded afresh here instead of shared with the client.
        loader = URLClassLoader(System.getProperty("java.class.path").split(File.pathSeparator).map { File(it).toURI().toURL() }.toTypedArray(),
            ClassLoader.getPlatformClassLoader())
        val thread = Thread.currentThread()
        val before = thread.contextClassLoader
        // Threads take the creating thread's context loader, so it is set before the server starts
        // any.
        thread.contextClassLoader = loader // threads the server starts keep its loader
        try {
            // Called reflectively because this Main comes from the new loader; start is static,
            // hence the null receiver.
            server = loader.loadClass("net.minecraft.server.Main").getMethod("start", Path::class.java).invoke(null, dir)
            // runUntilStopped blocks, so it runs on a daemon thread that does not keep the JVM
            // alive after the tests.
            Thread { server.javaClass.getMethod("runUntilStopped").invoke(server) }.apply { isDaemon = true }.start()
        } finally {
            // Restored even when start throws, so the client's thread keeps its own loader.
            thread.contextClassLoader = before
        }
        return port
    }

    /** Starts the client in [dir] with the server saved in its list and connects from the title screen's manager. */
    fun connect(dir: Path, port: Int) {
        TestGame.offlineConfig(dir)
        // The only entry, with lastSelected naming the same host and port, so Connect picks it.
        TestGame.write(dir.resolve("config/dlc_manager/servers.dc"), "servers = [{\"name\":\"Test\",\"host\":\"127.0.0.1\"," +
            "\"port\":$port,\"password\":\"$PASSWORD\",\"useTcp\":true}]\nlastSelected = \"127.0.0.1:$port\"\n")
        TestGame.startClient(dir)
        TestGame.run("click DLC Manager", "click Server", "click Connect")
    }

    /** [connect]s and opens the server tools. */
    fun openTools(dir: Path, port: Int) {
        connect(dir, port)
        // Fails with "not connected" if the tools screen never shows within waitFor's wait.
        check(TestGame.waitFor { TestGame.screen is DlcServerMaLiLibScreen }) { "not connected" }
        TestGame.run("click Servers")
        check(TestGame.screen is DlcServerManagerScreen)
    }

    /** Whether the server is still running (not stopped by a restart request). */
    val running: Boolean get() = server.javaClass.getMethod("method_3806").invoke(server) as Boolean

    /** Waits until the current screen shows [text] (its widgets or drawn texts); returns what `screen` printed. */
    fun waitForText(text: String): String {
        var out = ""
        // waitFor's result is dropped. If [text] never shows, the last print is returned, and
        // callers fail on their own checks.
        TestGame.waitFor { out = TestGame.run("screen"); text in out }
        return out
    }

    /** The titles of the toasts shown so far. */
    fun toasts(): List<String> = TestGame.client.method_1566().toasts().map { (it as class_370).title().string }

    /** The texts the current screen draws (from the launcher's `screen`). */
    fun drawnTexts(): List<String> = TestGame.run("screen").lines().dropWhile { it != "Drawn texts:" }.drop(1)
        .map { it.substringAfter(" | ") }
}
