/*
 * Runs a loopback-only HTTP server. Its handler checks the optional bearer token, routes GET and
 * POST paths to DlcApiService, and writes each ApiResult back as a JSON body with its status code.
 * start and stop are synchronized and share the http and server fields. start records the server
 * even when the listener already runs or the API is disabled, and stop clears both. A separate
 * listener slot lets other code be told through notifyClientStateChanged that DLC state changed;
 * the listener's failures are only logged.
 */
package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.core.DlcConfig
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.logging.LogUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.Executors
import net.minecraft.server.MinecraftServer

/**
 * The local HTTP API ("dlc-api") in front of [DlcApiService], on loopback only, port `[api] apiPort`.
 * Routes (an `/api` prefix is optional): GET ping, version, state, dlc, dlc/pending; POST dlc/enable, dlc/disable,
 * dlc/apply with a JSON body. A non-blank `[api] apiToken` must come as `Authorization: Bearer <token>`.
 */
object DlcServerApi {
    private val LOGGER = LogUtils.getLogger()
    private val GSON = GsonBuilder().create()

    /**
     * Volatile so that isRunning and currentServer, which are not synchronized, see what start and
     * stop last wrote.
     */
    @Volatile
    private var http: HttpServer? = null
    @Volatile
    private var server: MinecraftServer? = null
    @Volatile
    private var clientStateChangedListener: Runnable? = null

    /** Remembers the running server (null on the client) and starts the HTTP listener when the API is enabled. */
    @JvmStatic
    @Synchronized
    fun start(server: MinecraftServer?) {
        this.server = server
        // A second start only refreshes the server reference. The listener is created once and
        // stays until stop clears http.
        if (http != null || !DlcConfig.isApiEnabled()) return
        try {
            // A backlog of 0 leaves the queue length to the system default. A port already in use
            // ends in the warning below, and http stays null.
            val created = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), DlcConfig.getApiPort()), 0)
            created.createContext("/") { exchange -> handle(exchange) }
            // Each request runs on a daemon thread from a cached pool, so a slow request does not
            // hold up others and these threads do not keep the JVM alive.
            created.executor = Executors.newCachedThreadPool { task -> Thread(task, "dlc-api").apply { isDaemon = true } }
            created.start()
            http = created
            LOGGER.info("DLC API listening on {}", created.address)
        } catch (e: IOException) {
            LOGGER.warn("DLC API could not listen on port {}: {}", DlcConfig.getApiPort(), e.message)
        }
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        // A delay of 0 closes the listener without waiting for exchanges that are still running.
        http?.stop(0)
        http = null
        server = null
    }

    @JvmStatic
    fun isRunning(): Boolean = http != null

    @JvmStatic
    fun currentServer(): MinecraftServer? = server

    @JvmStatic
    fun setClientStateChangedListener(listener: Runnable?) {
        clientStateChangedListener = listener
    }

    /**
     * Called after an apply changes DLC state. With no listener set, nothing happens. An exception
     * from the listener is logged and is not passed back to the caller.
     */
    @JvmStatic
    fun notifyClientStateChanged() {
        try {
            clientStateChangedListener?.run()
        } catch (e: Exception) {
            LOGGER.warn("DLC state listener failed: {}", e.toString())
        }
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val token = DlcConfig.getApiToken()
            // With a blank token every request passes. Otherwise the trimmed header must equal
            // exactly "Bearer <token>". For example, token abc needs "Bearer abc", and "bearer
            // abc" gets 401.
            val result = if (token.isNotBlank() && exchange.requestHeaders.getFirst("Authorization")?.trim() != "Bearer $token") {
                DlcApiService.error(401, "unauthorized", "A valid API token is required.")
            } else {
                route(exchange)
            }
            // A null body still sends "{}", so clients always get a JSON object.
            val bytes = GSON.toJson(result.body ?: JsonObject()).toByteArray(StandardCharsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            // The length is the UTF-8 byte count, not the character count, so multi-byte text is
            // sent whole.
            exchange.sendResponseHeaders(result.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } catch (e: Exception) {
            LOGGER.warn("DLC API request failed: {}", e.toString())
        } finally {
            // Closing in finally ends the exchange even when routing or writing threw.
            exchange.close()
        }
    }

    private fun route(exchange: HttpExchange): DlcApiService.ApiResult {
        // Trailing slashes are trimmed before the prefix is removed. For example, "/api/dlc/" and
        // "/dlc" both become "/dlc".
        val path = exchange.requestURI.path.trimEnd('/').removePrefix("/api")
        val method = exchange.requestMethod.uppercase(Locale.ROOT)
        if (method == "GET") {
            return when (path) {
                "/ping" -> DlcApiService.ping()
                "/version" -> DlcApiService.version()
                "/state" -> DlcApiService.state()
                "/dlc" -> DlcApiService.listDlc()
                "/dlc/pending" -> DlcApiService.listPendingDlc()
                else -> DlcApiService.error(404, "not_found", "Unknown route.")
            }
        }
        if (method != "POST") return DlcApiService.error(405, "method_not_allowed", "Use GET or POST.")
        // The body is read only for POST. A blank body counts as an empty object, so routes see
        // missing fields instead of a parse error.
        val text = exchange.requestBody.readAllBytes().toString(StandardCharsets.UTF_8)
        val body = try {
            // asJsonObject throws for arrays or primitives, which also ends in the 400 reply.
            if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        } catch (e: Exception) {
            return DlcApiService.error(400, "invalid_json", "The request body is not a JSON object.")
        }
        return when (path) {
            "/dlc/enable" -> DlcApiService.setDlcEnabled(body, true)
            "/dlc/disable" -> DlcApiService.setDlcEnabled(body, false)
            "/dlc/apply" -> DlcApiService.applyDlc(body)
            else -> DlcApiService.error(404, "not_found", "Unknown route.")
        }
    }
}
