/*
 * Runs a self-update against a mirror reached over https: startClientWithModJar boots the client
 * with a jar in mods that the mod takes as its origin, and answerMirror makes the mirror host
 * answer from loopback through a local proxy that ends TLS with a freshly generated certificate
 * set as the JVM's trust store. The test checks the single query sent, then has Download fetch the
 * newer jar from a plain loopback HTTP server and checks the swap and the kept backup.
 */
package com.selladex.dlc_manager.client.selfupdate

import com.selladex.dlc_manager.TestGame
import net.minecraft.class_410
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/**
 * Boots the client with DLC Manager installed as the game has it: a jar in `mods/` (the mod's origin, which
 * self-update replaces). The jar holds the mod's own fabric.mod.json; its classes still come from the build.
 */
internal fun startClientWithModJar(dir: Path, jarName: String): Path {
    val json = Thread.currentThread().contextClassLoader.getResource("fabric.mod.json")!!.readText()
    val jar = TestGame.write(dir.resolve("mods/$jarName"), TestGame.zip(mapOf("fabric.mod.json" to json)))
    val parent = Thread.currentThread().contextClassLoader
    // The wrapper lists the jar's fabric.mod.json ahead of the classpath copies, so a lookup of
    // that name through this loader during startup sees the jar's copy first; every other name
    // goes straight to the parent.
    Thread.currentThread().contextClassLoader = object : ClassLoader(parent) {
        override fun getResources(name: String) = if (name != "fabric.mod.json") parent.getResources(name)
        else Collections.enumeration(listOf(URL("jar:${jar.toUri()}!/fabric.mod.json")) + parent.getResources(name).toList())
    }
    // The original loader is restored even if startup throws, so later code on this thread does
    // not see the wrapper.
    try {
        TestGame.startClient(dir)
    } finally {
        Thread.currentThread().contextClassLoader = parent
    }
    return jar
}

/**
 * Job 12: `/dlcmanager selfupdate` asks the CurseForge mirror (https, a fixed host) for the newest file and "Download"
 * swaps the mod jar. The mirror is answered from loopback: a proxy opens TLS with a certificate made for that host.
 */
class Job12SelfUpdateTest {
    private val host = "mod.mcimirror.top"

    private fun readHead(input: InputStream): String {
        val head = StringBuilder()
        // Reads one byte at a time until the blank line that ends the HTTP head; end of stream
        // stops the loop with what was read so far.
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: break)
        return head.toString()
    }

    private fun answerMirror(dir: Path, body: String): List<String> {
        val store = dir.resolve("mirror.p12")
        val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
        // keytool writes a PKCS12 store holding a two-day RSA key pair and a self-signed
        // certificate naming the host as CN and DNS SAN; waitFor blocks until the store is
        // written.
        ProcessBuilder(keytool, "-genkeypair", "-keystore", "$store", "-storetype", "PKCS12", "-storepass", "secret",
            "-keyalg", "RSA", "-dname", "CN=$host", "-ext", "SAN=dns:$host", "-alias", "mirror", "-validity", "2")
            .inheritIO().start().waitFor()
        // The same store becomes the default trust store, so the client accepts the generated
        // certificate; the default TLS context reads these properties when first built, so they
        // are set before the client starts.
        System.setProperty("javax.net.ssl.trustStore", "$store")
        System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        val keys = KeyManagerFactory.getInstance("SunX509")
        keys.init(KeyStore.getInstance(store.toFile(), "secret".toCharArray()), "secret".toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(
                if (uri.host == "127.0.0.1") Proxy.NO_PROXY else Proxy(Proxy.Type.HTTP, proxy.localSocketAddress)
            )

            override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {}
        })
        val requests = CopyOnWriteArrayList<String>()
        Thread({
            // Connections are handled one at a time; a tunnel request for any other target is
            // dropped by closing the socket unanswered.
            while (true) proxy.accept().use { raw ->
                if (!readHead(raw.getInputStream()).startsWith("CONNECT $host:443 ")) return@use
                // After the tunnel reply the same socket is wrapped in TLS as the server side, so
                // the client's handshake for the host meets the generated certificate.
                raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                (tls.socketFactory.createSocket(raw, host, 443, true) as SSLSocket).use { ssl ->
                    ssl.useClientMode = false
                    requests.add(readHead(ssl.inputStream).substringBefore("\r\n"))
                    val bytes = body.toByteArray()
                    ssl.outputStream.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\n" +
                        "Connection: close\r\n\r\n").toByteArray() + bytes)
                }
            }
        }, "mirror").apply { isDaemon = true }.start()
        return requests
    }

    @Test
    fun selfUpdateReplacesTheModJar(@TempDir dir: Path) {
        val newJar = TestGame.zip(mapOf("new.txt" to "1.1.0"))
        val url = TestGame.serve(mapOf("/dlc_manager-1.1.0.jar" to newJar)) + "/dlc_manager-1.1.0.jar"
        val requests = answerMirror(
            dir, """{"data": [{"id": "7001", "displayName": "DLC Manager 1.1.0", "fileName": "dlc_manager-1.1.0.jar",
                "fileDate": "2026-01-01T00:00:00Z", "downloadUrl": "$url", "gameVersions": ["1.21.1", "Fabric"], "releaseType": 1}]}"""
        )
        TestGame.offlineConfig(dir)
        val oldJar = startClientWithModJar(dir, "dlc_manager-1.0.0.jar")

        TestGame.run("/dlcmanager selfupdate")
        assertTrue(TestGame.waitFor { TestGame.run("screen").contains("Latest version: 1.1.0") }, TestGame.run("screen"))
        assertEquals(listOf("GET /curseforge/v1/mods/1424546/files?gameVersion=1.21.1&modLoaderType=4&pageSize=50 HTTP/1.1"), requests)

        TestGame.run("click Download")
        assertTrue(TestGame.waitFor { TestGame.screen is class_410 }, TestGame.run("screen"))
        assertArrayEquals(newJar, Files.readAllBytes(dir.resolve("mods/dlc_manager-1.1.0.jar")))
        // The old jar is gone from mods, while a backup named after it and ending in .bak stays in
        // DLC/tmp/selfupdate.
        assertFalse(Files.exists(oldJar))
        val kept = Files.list(dir.resolve("DLC/tmp/selfupdate")).use { files -> files.map { it.fileName.toString() }.toList() }
        assertTrue(kept.any { it.startsWith("dlc_manager-1.0.0.jar.") && it.endsWith(".bak") }, kept.toString())
    }
}
