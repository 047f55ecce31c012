/*
 * Runs a TCP listener that gives each accepted connection its own daemon thread. serve checks the
 * hello password, then reads one JSON line per request, passes it to handle and writes back the
 * reply handle returns, if any. handle dispatches on the request type to DLC toggling and
 * applying, remote and required downloads, updates, pack management, chunked file transfer, RCON
 * and configuration. Per-connection Transfer entries, keyed by the client's id, hold partly
 * received uploads until finish or until the connection ends. Pack applying runs on its own thread
 * and reports through the shared packStatus object, which later status, pause and cancel requests
 * read and change.
 */
package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.pack.DlcPackArchive
import com.selladex.dlc_manager.client.pack.DlcPackInstaller
import com.selladex.dlc_manager.client.pack.DlcPackMeta
import com.selladex.dlc_manager.client.pack.DlcPackOrder
import com.selladex.dlc_manager.client.pack.DlcPackPackage
import com.selladex.dlc_manager.client.server.DlcServerItem
import com.selladex.dlc_manager.client.server.DlcServerPackApplyStatus
import com.selladex.dlc_manager.client.server.DlcServerPackInfo
import com.selladex.dlc_manager.client.server.DlcServerUpdateInfo
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateVersion
import com.selladex.dlc_manager.core.DlcApplier
import com.selladex.dlc_manager.core.DlcApplyMode
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcPathUtil
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcRuntimeState
import com.selladex.dlc_manager.core.DlcScanner
import com.selladex.dlc_manager.core.DlcTmpPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.selladex.dlc_manager.world.DlcWorldSync
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mojang.logging.LogUtils
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Base64
import java.util.Locale
import java.util.Properties
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread
import net.minecraft.server.MinecraftServer

/**
 * The dedicated server's half of the protocol spoken by `DlcServerConnection`: a TCP listener on `[server] serverPort`;
 * each connection says `hello` with the server password, then sends one JSON line per request and reads one JSON line
 * back (chunk lines of uploads get no answer; downloads stream chunk lines).
 */
object DlcServerService {
    private val LOGGER = LogUtils.getLogger()
    private val GSON = GsonBuilder().create()
    /**
     * 64 KiB of raw bytes per download chunk; Base64 makes each chunk line about a third larger.
     */
    private const val CHUNK_SIZE = 64 * 1024

    @Volatile
    private var listener: ServerSocket? = null
    @Volatile
    private var server: MinecraftServer? = null
    /**
     * A new apply replaces this object instead of resetting it, so a thread holding the old one
     * keeps writing only to the old run's status.
     */
    @Volatile
    private var packStatus = DlcServerPackApplyStatus()

    /** An upload (`file_upload_*`, target set) or a push (`push_*`, zip extracted on finish) being received. */
    private class Transfer(val temp: Path, val out: OutputStream, val target: Path?, val mode: String)

    @JvmStatic
    fun start(server: MinecraftServer?) {
        // Returns early unless there is a server, method_3816 is true, server support is enabled
        // and no listener is open, so a second start does nothing.
        if (server == null || !server.method_3816() || !DlcConfig.isServerSupportOnServer() || listener != null) return
        val socket = try {
            ServerSocket(DlcConfig.getServerPort())
        } catch (e: IOException) {
            LOGGER.warn("DLC server service could not listen on port {}: {}", DlcConfig.getServerPort(), e.message)
            return
        }
        // server and listener are set only after the bind succeeds, so a failed bind leaves them
        // unchanged.
        this.server = server
        listener = socket
        LOGGER.info("DLC server service listening on port {}", socket.localPort)
        thread(name = "dlc-server-listener", isDaemon = true) {
            // Closing the socket in stop makes accept throw, which ends this loop.
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (_: IOException) { break }
                // client.use closes each connection when serve returns or throws.
                thread(name = "dlc-server-client", isDaemon = true) { client.use { serve(it) } }
            }
        }
    }

    @JvmStatic
    fun stop() {
        // Clearing listener lets a later start bind again. Client threads that are already serving
        // keep their connections.
        try { listener?.close() } catch (_: IOException) { }
        listener = null
        server = null
    }

    /** "<modpack> <base>+<dlc>" of the installed content (modpack left out when blank). */
    @JvmStatic
    fun getServerVersionLabel(): String {
        // For example, modpack "Pack", base 1.2 and dlc 3 give "Pack 1.2+3". A blank modpack gives
        // just "1.2+3". The "+" part is never blank, so it always appears.
        val version = DlcUpdateVersion.load(DlcConfig.getDlcRoot())
        return listOf(DlcConfig.getModpack(), "${version.base.orEmpty()}+${version.dlc.orEmpty()}")
            .filter { it.isNotBlank() }.joinToString(" ")
    }

    private fun serve(socket: Socket) {
        // A client that sends nothing for 120 seconds makes readLine throw a timeout, which ends
        // the connection through the outer catch.
        socket.soTimeout = 120_000
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
        val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
        // Gson writes compact JSON without line breaks, so each reply is exactly one line. It is
        // flushed at once so the client can read it while the connection stays open.
        val send = { obj: JsonObject -> writer.write(GSON.toJson(obj)); writer.newLine(); writer.flush() }
        // Transfers live per connection, so ids only need to be unique within one connection.
        val transfers = HashMap<String, Transfer>()
        try {
            // An empty stream or a blank first line closes the connection without any reply.
            val hello = readObject(reader) ?: return
            val isHello = str(hello, "type") == "hello"
            val ok = isHello && str(hello, "password") == DlcConfig.getServerPassword()
            // A failed hello still gets a reply before the connection closes. Its reason is
            // bad_password, or hello_required when the first message had another type.
            send(reply("hello", ok).apply { if (!ok) addProperty("reason", if (isHello) "bad_password" else "hello_required") })
            if (!ok) return
            while (true) {
                // End of stream or a blank line ends the session. A line that is not a JSON object
                // throws and also ends it.
                val request = readObject(reader) ?: break
                val type = str(request, "type")
                val answer = try {
                    // An exception from one request becomes an ok=false reply carrying its
                    // message, and the connection stays open.
                    handle(type, request, transfers, send)
                } catch (e: Exception) {
                    LOGGER.warn("DLC server request {} failed: {}", type, e.toString())
                    reply(type, false).apply { addProperty("message", e.message ?: e.javaClass.simpleName) }
                }
                // handle returns null for chunk lines, which the client does not wait on.
                if (answer != null) send(answer)
            }
        } catch (_: Exception) {
            // Connection dropped or garbled; the client reports its own failure.
        } finally {
            // Unfinished transfers are closed and their temp files removed, so an upload cut off
            // midway never replaces its target.
            for (transfer in transfers.values) {
                try { transfer.out.close(); Files.deleteIfExists(transfer.temp) } catch (_: IOException) { }
            }
        }
    }

    private fun handle(type: String, req: JsonObject, transfers: MutableMap<String, Transfer>, send: (JsonObject) -> Unit): JsonObject? {
        val root = DlcConfig.getDlcRoot()
        // A blank lang becomes null for the services below.
        val lang = str(req, "lang").ifBlank { null }
        return when (type) {
            "list" -> list()
            "set" -> {
                val id = str(req, "id")
                // Setting an item back to its baseline value removes the override instead of
                // storing one equal to the baseline, so apply sees no difference for that item.
                if (DlcRuntimeState.getBaselineEnabled(id) == bool(req, "enabled")) DlcRuntimeState.clearOverride(id)
                else DlcRuntimeState.setOverride(id, bool(req, "enabled"))
                reply(type, true)
            }
            "apply" -> apply()
            "server_restart" -> {
                // Replies ok=false when no server was remembered by start.
                val current = server ?: return reply(type, false)
                // The call is handed to the server through execute, and the reply is sent without
                // waiting for it to run.
                current.execute { current.method_3747(false) }
                reply(type, true)
            }
            "remote_list" -> reply(type, true).tree("items", DlcServerDownloadService.collectMissingRemoteItems(root, lang))
            "remote_download" -> reply(type, DlcServerDownloadService.downloadMissingRemote(root).success)
            "remote_download_start" ->
                reply(type, true).tree("status", DlcServerDownloadService.startRemoteDownload(root, strings(req, "keys"), lang))
            "remote_download_status" -> reply(type, true).tree("status", DlcServerDownloadService.getRemoteDownloadStatus(lang))
            "required_list" -> reply(type, true).tree("items", DlcServerDownloadService.collectRequiredItems(root, lang))
            "required_download_start" ->
                reply(type, true).tree("status", DlcServerDownloadService.startRequiredDownload(root, strings(req, "ids"), lang))
            "required_download_status" -> reply(type, true).tree("status", DlcServerDownloadService.getRequiredDownloadStatus(lang))
            "required_download_cancel" -> reply(type, true).tree("canceled", DlcServerDownloadService.cancelRequiredDownload())
            "required_uninstall" -> reply(type, DlcServerDownloadService.uninstallRequired(root, strings(req, "ids")) > 0)
            "required_apply" -> reply(type, DlcServerDownloadService.applyRequiredByIds(root, strings(req, "ids")) > 0)
            "update_list" -> reply(type, true).apply { add("updates", updates()) }
            "update_state" -> {
                val version = DlcUpdateVersion.load(root)
                // Rolled back: the history as it was before, so that its steps can be re-applied (as the client's own list)
                val rolledBack = DlcUpdateService.isRollbackMarkerActive(version.rollbackFrom, version.base, version.dlc)
                // ifEmpty turns an empty pre-rollback history into null, so the current history is
                // sent instead.
                val history = if (rolledBack) DlcUpdateService.listUpdateHistoryFrom(version.rollbackFrom).ifEmpty { null } else null
                reply(type, true).apply {
                    addProperty("base", version.base)
                    addProperty("dlc", version.dlc)
                    addProperty("rollbackFrom", version.rollbackFrom)
                    addProperty("modpackUrl", DlcConfig.getServerModpackUrl())
                    addProperty("updateGitRepo", DlcConfig.getServerUpdateGitRepoUrl())
                    add("history", GSON.toJsonTree(history ?: DlcUpdateService.listUpdateHistory()))
                    add("updates", updates())
                }
            }
            "update_apply" -> {
                // With neither dlcNew nor baseNew given, the whole available update chain is
                // applied. Otherwise the chain from the old base/dlc pair to the new one is
                // resolved.
                val chain = if (str(req, "dlcNew").isBlank() && str(req, "baseNew").isBlank()) {
                    DlcUpdateService.checkForUpdates(true).updates
                } else {
                    DlcUpdateService.resolveUpdateChainTo(str(req, "baseOld"), str(req, "dlcOld"), str(req, "baseNew"), str(req, "dlcNew"), true)
                }
                // An empty chain is reported as no_updates, and nothing is applied.
                if (chain.isEmpty()) return reply(type, false).apply { addProperty("message", "no_updates") }
                val result = DlcUpdateService.applyUpdates(chain, false)
                // A null result counts as failure; missing is then false and message is null.
                reply(type, result?.isSuccess == true).apply {
                    addProperty("missing", result?.isMissing == true)
                    addProperty("message", result?.reason)
                }
            }
            "update_rollback" -> reply(type, DlcUpdateService.rollbackTo(str(req, "target")).isSuccess)
            "update_import" -> reply(type, DlcUpdateService.importUpdatePackage(resolve(str(req, "path"))))
            "update_import_url" -> {
                // Without an update folder, nothing is downloaded.
                val dir = DlcUpdateService.getUpdateDir() ?: return reply(type, false)
                reply(type, DlcUpdateService.importUpdatePackage(download(req, dir)))
            }
            "pack_list" -> packList(lang)
            "pack_order" -> reply(type, DlcPackOrder.save(packOrderPath(), strings(req, "order")))
            "pack_install" -> {
                val installer = DlcPackInstaller(DlcPaths.gameDir(), root)
                // installArchive throws on an invalid pack, and serve turns that into an ok=false
                // reply with the message.
                installArchive(installer, str(req, "archivePath"), DlcPackInstaller.InstallOptions.applyConfirmedRuntimeChanges())
                reply(type, true)
            }
            "pack_uninstall" -> {
                DlcPackInstaller(DlcPaths.gameDir(), root).uninstall(str(req, "identifier"))
                reply(type, true)
            }
            "pack_delete" -> reply(type, deletePack(str(req, "archivePath")))
            "pack_import" -> reply(type, isValidPack(resolve(str(req, "path"))))
            "pack_import_url" -> {
                val file = download(req, packRoot())
                val ok = isValidPack(file)
                // A downloaded file that is not a valid pack is removed, so it does not stay in
                // the pack folder.
                if (!ok) Files.deleteIfExists(file)
                reply(type, ok)
            }
            "pack_apply_start" -> {
                // If an apply is already running, startPackApply returns without starting another,
                // and the reply shows the running status.
                startPackApply(strings(req, "order"), strings(req, "uninstallIdentifiers"), strings(req, "installArchives"))
                reply(type, true).tree("status", packStatus)
            }
            "pack_apply_status" -> reply(type, true).tree("status", packStatus)
            "pack_apply_pause", "pack_apply_resume", "pack_apply_cancel" -> {
                val status = packStatus
                // Pause, resume and cancel only act on a running apply; on a finished one they
                // just return its status. Resume sets paused to false, and cancel leaves paused as
                // it is.
                if (status.running) {
                    if (type == "pack_apply_cancel") status.canceled = true else status.paused = type == "pack_apply_pause"
                }
                reply(type, true).tree("status", status)
            }
            "push_init", "file_upload_init" -> {
                // push_init has no target. An upload resolves its path inside the game or DLC
                // folder, and the game folder itself is refused.
                val target = if (type == "push_init") null else resolve(str(req, "path")).also {
                    if (it == gameDir()) throw IOException("missing target path")
                }
                // Pushes collect into a uniquely named zip under the DLC tmp folder. Uploads write
                // next to their target as "<name>.part", so the target is only replaced on finish.
                val temp = if (target == null) {
                    val dir = DlcTmpPaths.resolve(root, "server_ops") ?: throw IOException("missing dlc root")
                    Files.createDirectories(dir)
                    dir.resolve("push_" + UUID.randomUUID() + ".zip")
                } else {
                    Files.createDirectories(target.parent)
                    target.resolveSibling("${target.fileName}.part")
                }
                // Reusing an id closes the earlier transfer's stream before the new entry replaces
                // it.
                transfers.remove(str(req, "id"))?.out?.close()
                transfers[str(req, "id")] = Transfer(temp, Files.newOutputStream(temp), target, str(req, "mode"))
                reply(type, true)
            }
            "push_chunk", "file_upload_chunk" -> {
                val data = str(req, "data")
                // Chunks for an unknown id or with blank data are dropped without a reply. Bad
                // Base64 throws, which makes serve send an error reply.
                if (data.isNotBlank()) transfers[str(req, "id")]?.out?.write(Base64.getDecoder().decode(data))
                null
            }
            "push_finish", "file_upload_finish" -> {
                // The transfer is removed before the move or extraction, so a failed finish cannot
                // be retried with the same id.
                val transfer = transfers.remove(str(req, "id")) ?: return reply(type, false)
                transfer.out.close()
                try {
                    if (transfer.target != null) {
                        Files.move(transfer.temp, transfer.target, StandardCopyOption.REPLACE_EXISTING)
                    } else {
                        extractPush(transfer.temp, transfer.mode == "diff")
                    }
                } finally {
                    // The temp file is deleted in every case. After a move it is already gone;
                    // after extraction the zip is no longer needed.
                    Files.deleteIfExists(transfer.temp)
                }
                reply(type, true)
            }
            "file_list" -> {
                val dir = resolve(str(req, "path"))
                if (!Files.isDirectory(dir)) return reply(type, false)
                val entries = JsonArray()
                // Folders sort before files because false sorts before true, and then entries sort
                // by lower-case name. For example, B.txt, mods and a.txt come out as mods, a.txt,
                // B.txt.
                Files.list(dir).use { stream ->
                    stream.sorted(compareBy<Path>({ !Files.isDirectory(it) }, { it.fileName.toString().lowercase(Locale.ROOT) }))
                        .forEach { path ->
                            val isDir = Files.isDirectory(path)
                            entries.add(JsonObject().apply {
                                addProperty("name", path.fileName.toString())
                                addProperty("dir", isDir)
                                // Folders report size 0 rather than the size of their contents.
                                addProperty("size", if (isDir) 0L else Files.size(path))
                                addProperty("modified", Files.getLastModifiedTime(path).toMillis())
                            })
                        }
                }
                reply(type, true).apply { add("entries", entries) }
            }
            "file_delete" -> {
                val target = resolve(str(req, "path"))
                // Refuses the game folder itself and paths that do not exist. Success is judged by
                // whether the path is gone afterwards.
                if (target == gameDir() || !Files.exists(target)) return reply(type, false)
                DlcPackArchive.deleteRecursive(target)
                reply(type, !Files.exists(target))
            }
            "file_download_init" -> {
                val file = resolve(str(req, "path"))
                if (!Files.isRegularFile(file)) return reply(type, false)
                // The positive reply goes out first. Then one file_download_chunk line is sent per
                // read, and file_download_finish comes last as handle's own reply, so an empty
                // file sends only the first and last lines.
                send(reply(type, true))
                val ok = try {
                    Files.newInputStream(file).use { input ->
                        val buffer = ByteArray(CHUNK_SIZE)
                        while (true) {
                            val len = input.read(buffer)
                            if (len <= 0) break
                            send(reply("file_download_chunk", true).apply {
                                // copyOf(len) trims the last, shorter read, so bytes left over
                                // from the previous chunk are not sent.
                                addProperty("data", Base64.getEncoder().encodeToString(buffer.copyOf(len)))
                            })
                        }
                    }
                    true
                } catch (_: IOException) {
                    // A read error midway is reported as a finish with ok=false, after the chunks
                    // that were already sent.
                    false
                }
                reply("file_download_finish", ok)
            }
            "rcon_info" -> {
                val rcon = rconTarget()
                reply(type, true).apply {
                    // This value comes only from server.properties, compared case-insensitively,
                    // and defaults to false.
                    addProperty("enabled", serverProperties().getProperty("enable-rcon", "false").trim().equals("true", true))
                    addProperty("port", rcon.second)
                    // Only whether a password is set is reported here; rcon_get returns the
                    // password itself.
                    addProperty("passwordSet", rcon.third.isNotBlank())
                }
            }
            "rcon_get" -> {
                val rcon = rconTarget()
                reply(type, true).apply {
                    addProperty("host", rcon.first)
                    addProperty("port", rcon.second)
                    addProperty("password", rcon.third)
                }
            }
            "rcon_set" -> {
                DlcConfig.setServerRconHost(str(req, "host"))
                // A missing port stores the default, which rconTarget treats as a cue to use
                // server.properties.
                DlcConfig.setServerRconPort(if (req.has("port")) req.get("port").asInt else DlcConfig.DEFAULT_RCON_PORT)
                DlcConfig.setServerRconPassword(str(req, "password"))
                DlcConfig.saveServer()
                reply(type, true)
            }
            "rcon_exec" -> {
                val rcon = rconTarget()
                // Uses a 15-second connect and read timeout. Any failure comes back as null and
                // gives ok=false with no message.
                val output = DlcRconClient.execute(rcon.first, rcon.second, rcon.third, str(req, "command"), 15_000)
                reply(type, output != null).apply { if (output != null) addProperty("message", output) }
            }
            "config_get" -> reply(type, true).apply { add("config", DlcConfig.buildServerConfigJson()) }
            "config_set" -> {
                // A missing config value, or one that is not a JSON object, replies ok=false
                // without saving anything.
                val config = req.get("config")?.takeIf { it.isJsonObject }?.asJsonObject ?: return reply(type, false)
                DlcConfig.applyServerConfigJson(config)
                // The same object feeds both the server and the shared settings, and both are
                // saved.
                DlcConfig.applySharedConfigJson(config)
                DlcConfig.saveServer()
                DlcConfig.saveShared()
                reply(type, true)
            }
            else -> reply(type, false).apply { addProperty("message", "unknown_request") }
        }
    }

    /**
     * Reports every scanned item with its overrides applied, together with the installed versions,
     * counts of missing remote and required content, and server links.
     */
    private fun list(): JsonObject {
        val root = DlcConfig.getDlcRoot()
        val version = DlcUpdateVersion.load(root)
        val items = JsonArray()
        for (item in scanItems()) {
            items.add(GSON.toJsonTree(DlcServerItem().apply {
                id = item.id
                name = item.name
                identifier = item.identifier
                // The item's folder relative to the DLC root, with forward slashes.
                path = folderOf(root, item.sourcePath)
                // The type enum name in lower case, or null when the item has no type.
                type = item.type?.name?.lowercase(Locale.ROOT)
                enabled = item.enabled
                displayNames = item.displayNames
                tips = item.tooltips
                dependencies = item.dependencies
                conflicts = item.conflicts
                allowEnableByAll = item.allowEnableByAll
                alarm = item.alarm
            }))
        }
        return reply("list", true).apply {
            addProperty("base", version.base)
            addProperty("dlc", version.dlc)
            addProperty("remoteMissing", DlcServerDownloadService.collectMissingRemote(root).size)
            addProperty("requiredMissing", DlcServerDownloadService.collectMissingRequired(root).size)
            addProperty("hasRequired", DlcServerDownloadService.hasRequiredEntries(root))
            addProperty("hasTaczMod", CrossPlatformRuntime.isModLoaded("tacz"))
            addProperty("modpackUrl", DlcConfig.getServerModpackUrl())
            addProperty("updateGitRepo", DlcConfig.getServerUpdateGitRepoUrl())
            add("items", items)
        }
    }

    // Applies the toggles sent with "set"; the applied state becomes the new baseline (as DlcApiService.applyDlc does).
    private fun apply(): JsonObject {
        val items = scanItems()
        // When no item differs from its baseline, nothing is applied and no restart is required.
        if (items.none { it.id != null && DlcRuntimeState.isBaselineDifferent(it.id, it.enabled) }) {
            return reply("apply", true).apply { addProperty("requiresRestart", false) }
        }
        val result = DlcApplier.apply(items, DlcApplyMode.RESTART_ONLY)
        for (item in items) {
            if (item.id == null) continue
            // Each item's current state becomes its baseline and its override is dropped, so a
            // second apply without a new set does nothing.
            DlcRuntimeState.updateBaseline(item.id, item.enabled)
            DlcRuntimeState.clearOverride(item.id)
        }
        // Data packs reach the running world's folder now; they load when the world restarts.
        val worldChanged = server?.let { DlcWorldSync.syncDatapacks(it) } == true
        DlcServerApi.notifyClientStateChanged()
        return reply("apply", true).apply {
            // A restart is needed when the applier says so or when data packs were copied into the
            // world.
            addProperty("requiresRestart", result.requiresRestart() || worldChanged)
            add("messages", GSON.toJsonTree(result.messages()))
        }
    }

    // Scans the DLC and lays the pending overrides over the recorded baseline.
    private fun scanItems(): List<DlcItem> {
        // The scanner's groups are flattened into one list.
        val items = DlcScanner().scan().values.flatten()
        for (item in items) {
            // Called with the scanned enabled value, before any override changes it.
            DlcRuntimeState.ensureBaseline(item.id, item.enabled)
            DlcRuntimeState.getOverride(item.id)?.let { item.enabled = it }
        }
        // The index receives the items with overrides already applied.
        DlcRuntimeState.updateItemIndex(items)
        return items
    }

    private fun folderOf(root: Path, source: Path?): String {
        // A missing source or one without a parent gives "".
        val parent = source?.parent ?: return ""
        return try {
            // For example, root /g/dlc and source /g/dlc/maps/x.zip give "maps". A source outside
            // the root gives a path starting with ".." and so "". relativize throws for paths on
            // different roots, which also gives "".
            root.toAbsolutePath().normalize().relativize(parent.toAbsolutePath().normalize()).toString().replace('\\', '/')
                .takeUnless { it.startsWith("..") }.orEmpty()
        } catch (_: IllegalArgumentException) {
            ""
        }
    }

    private fun updates(): JsonArray {
        val out = JsonArray()
        // Fetches the update list each time and maps each package's manifest versions, hidden flag
        // and changelog.
        for (pkg in DlcUpdateService.checkForUpdates(true).updates) {
            val version = pkg.manifest.version
            out.add(GSON.toJsonTree(DlcServerUpdateInfo().apply {
                name = pkg.name
                baseOld = version?.base
                baseNew = version?.baseNew
                dlcOld = version?.dlcOld
                dlcNew = version?.dlcNew
                hidden = pkg.manifest.hidden
                changelog = pkg.manifest.changelog
            }))
        }
        return out
    }

    private fun packRoot(): Path = DlcConfig.getDlcRoot().resolve("pack").toAbsolutePath().normalize()

    /**
     * Archive paths from the client are resolved against the pack folder by
     * DlcPathUtil.resolveInside.
     */
    private fun packArchive(archivePath: String): Path = DlcPathUtil.resolveInside(packRoot(), archivePath)

    private fun packOrderPath(): Path = CrossPlatformRuntime.configDir().resolve("dlc_manager").resolve("order.dc")

    private fun packList(lang: String?): JsonObject {
        val root = packRoot()
        Files.createDirectories(root)
        val installed = HashMap<String, String>()
        // Installed packs are found through meta.dc files under the DLC root's tmp/pack, keyed by
        // identifier and mapped to their version.
        val installedRoot = DlcConfig.getDlcRoot().resolve("tmp").resolve("pack")
        if (Files.isDirectory(installedRoot)) {
            Files.list(installedRoot).use { dirs ->
                dirs.forEach { dir -> DlcPackMeta.load(dir.resolve("meta.dc"))?.let { installed[it.identifier] = it.version } }
            }
        }
        val archives = Files.list(root).use { files ->
            files.filter { Files.isRegularFile(it) && it.fileName.toString().lowercase(Locale.ROOT).endsWith(".zip") }.sorted().toList()
        }
        val packs = JsonArray()
        for (archive in archives) {
            var staging: Path? = null
            try {
                // Each archive is extracted to staging only to read its metadata and icon. The
                // finally block deletes staging even after continue or an error.
                staging = DlcPackArchive.extractToStaging(archive, DlcConfig.getDlcRoot()).stagingDir
                // An archive whose inspection yields no pack is skipped without a warning.
                val pack = DlcPackPackage.inspect(staging).pack ?: continue
                val meta = pack.metadata
                val relative = root.relativize(archive).toString().replace('\\', '/')
                packs.add(GSON.toJsonTree(DlcServerPackInfo().apply {
                    archivePath = relative
                    orderKey = "$relative#${meta.identifier}@${meta.version}"
                    fileName = archive.fileName.toString()
                    identifier = meta.identifier
                    version = meta.version
                    displayName = meta.resolveDisplayName(lang)
                    description = meta.resolveDescription(lang)
                    authors = meta.authors
                    links = meta.links
                    iconBase64 = pack.iconFile?.let { Base64.getEncoder().encodeToString(Files.readAllBytes(it)) }
                    format = pack.format.name.lowercase(Locale.ROOT)
                    installedVersion = installed[meta.identifier]
                    this.installed = installedVersion != null
                }))
            } catch (e: Exception) {
                // A broken archive is logged and left out, and the rest of the list is still
                // built.
                LOGGER.warn("Skipping DLC pack archive {}: {}", archive, e.message)
            } finally {
                DlcPackArchive.deleteRecursive(staging)
            }
        }
        return reply("pack_list", true).apply {
            add("packs", packs)
            add("order", GSON.toJsonTree(DlcPackOrder.load(packOrderPath())))
        }
    }

    // As the local pack manager's delete: an installed pack is uninstalled first, then the archive is deleted and its
    // order key dropped, or handed to a remaining version of the same pack.
    private fun deletePack(archivePath: String): Boolean {
        val archive = packArchive(archivePath)
        val relative = packRoot().relativize(archive).toString().replace('\\', '/')
        // Builds the full pack list first, which extracts every archive, so the identifiers are
        // known before the file is gone.
        val packs = packList(null).getAsJsonArray("packs").map { GSON.fromJson(it, DlcServerPackInfo::class.java) }
        val deleted = packs.firstOrNull { it.archivePath == relative }
        // An installed pack is uninstalled by its identifier before its archive is removed.
        if (deleted?.installed == true) DlcPackInstaller(DlcPaths.gameDir(), DlcConfig.getDlcRoot()).uninstall(deleted.identifier.orEmpty())
        Files.deleteIfExists(archive)
        // The order key of another archive with the same identifier, or null, which drops the
        // entry through mapNotNull.
        val replacement = packs.firstOrNull { it.identifier == deleted?.identifier && it.archivePath != relative }?.orderKey
        // For example, with order [old.zip#p@1, x.zip#q@2], deleting old.zip while new.zip holds
        // p@2 gives [new.zip#p@2, x.zip#q@2].
        val order = DlcPackOrder.load(packOrderPath()).mapNotNull { if (it.startsWith("$relative#")) replacement else it }
        // distinct removes a duplicate when the replacement was already in the order.
        return DlcPackOrder.save(packOrderPath(), order.distinct())
    }

    private fun isValidPack(archive: Path): Boolean {
        var staging: Path? = null
        return try {
            staging = DlcPackArchive.extractToStaging(archive, DlcConfig.getDlcRoot()).stagingDir
            DlcPackPackage.inspect(staging).valid
        } catch (_: IOException) {
            false
        } finally {
            DlcPackArchive.deleteRecursive(staging)
        }
    }

    private fun installArchive(installer: DlcPackInstaller, archivePath: String, options: DlcPackInstaller.InstallOptions) {
        var staging: Path? = null
        try {
            staging = DlcPackArchive.extractToStaging(packArchive(archivePath), DlcConfig.getDlcRoot()).stagingDir
            val inspection = DlcPackPackage.inspect(staging)
            val pack = inspection.pack ?: throw IOException(inspection.error ?: "invalid DLC Pack")
            // Counts as replacing when meta.dc already exists in the installer's folder for this
            // identifier.
            val replacing = Files.exists(installer.packDir(pack.metadata.identifier).resolve("meta.dc"))
            installer.install(pack, replacing, options)
        } finally {
            DlcPackArchive.deleteRecursive(staging)
        }
    }

    // Uninstalls, then installs the archives last-in-order first (as the local pack manager does), then saves the order.
    @Synchronized
    private fun startPackApply(order: List<String>, uninstall: List<String>, install: List<String>) {
        // Because the method is synchronized, this check keeps two starts from both beginning a
        // run.
        if (packStatus.running) return
        val status = DlcServerPackApplyStatus().apply {
            running = true
            totalCount = uninstall.size + install.size
            progress = 0f
            message = "dlc_manager.pack.applying"
        }
        packStatus = status
        thread(name = "dlc-server-pack-apply", isDaemon = true) {
            val installer = DlcPackInstaller(DlcPaths.gameDir(), DlcConfig.getDlcRoot())
            // Zero work counts as one, so progress never divides by zero.
            val total = status.totalCount.coerceAtLeast(1).toFloat()
            val progress = DlcPackInstaller.ProgressListener { detail, value ->
                status.detail = detail
                // For example, with 4 items, 1 done and the current one at 0.5, progress is (1 +
                // 0.5) / 4 = 0.375.
                status.progress = (status.completedCount + value.coerceIn(0f, 1f)) / total
            }
            // Pausing holds the work at the installer's next cancel check.
            val checker = DlcDownloadService.CancelChecker {
                // Blocks the installer thread in 200 ms steps while paused. Canceling also ends
                // the wait.
                while (status.paused && !status.canceled) Thread.sleep(200)
                status.canceled
            }
            try {
                for (identifier in uninstall) {
                    // Cancel is checked before each step, so a step that has started runs to its
                    // end unless the installer checks too.
                    if (checker.isCanceled()) throw DlcDownloadService.DownloadCanceledException("canceled")
                    installer.uninstall(identifier, progress)
                    status.completedCount++
                }
                val options = DlcPackInstaller.InstallOptions.applyConfirmedRuntimeChanges()
                    .withCancelChecker(checker).withProgressListener(progress)
                // An archive's position is the index of the first order key starting with
                // "<archive>#". Archives absent from the order get Int.MAX_VALUE and so come
                // first. For example, order [a#…, b#…] with install [a, b, c] runs c, b, a.
                val position = { archive: String -> order.indexOfFirst { it.startsWith("$archive#") }.let { if (it < 0) Int.MAX_VALUE else it } }
                for (archive in install.sortedByDescending(position)) {
                    if (checker.isCanceled()) throw DlcDownloadService.DownloadCanceledException("canceled")
                    installArchive(installer, archive, options)
                    status.completedCount++
                }
                // An empty order leaves the saved order file as it was.
                if (order.isNotEmpty()) DlcPackOrder.save(packOrderPath(), order)
                status.success = true
                status.message = "dlc_manager.pack.apply_success"
            } catch (_: DlcDownloadService.DownloadCanceledException) {
                status.canceled = true
                status.message = "dlc_manager.pack.canceled"
            } catch (e: Exception) {
                status.error = e.message ?: e.javaClass.simpleName
                status.message = status.error
            } finally {
                // Whatever the outcome, the status ends finished, not running, with progress 1, so
                // a new apply can start.
                status.paused = false
                status.progress = 1f
                status.running = false
                status.finished = true
            }
        }
    }

    // Unpacks a pushed zip: dlc/ into the DLC root, config/ into config/dlc_manager, root/ into the game folder.
    private fun extractPush(zip: Path, diffOnly: Boolean) {
        ZipInputStream(Files.newInputStream(zip)).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                val name = entry.name.replace('\\', '/')
                val slash = name.indexOf('/')
                // Directories and entries with no top-level folder are skipped, and so are entries
                // under any prefix other than dlc, config or root.
                if (entry.isDirectory || slash < 0) continue
                val base = when (name.substring(0, slash)) {
                    "dlc" -> DlcConfig.getDlcRoot()
                    "config" -> CrossPlatformRuntime.configDir().resolve("dlc_manager")
                    "root" -> gameDir()
                    else -> continue
                }
                val target = DlcPathUtil.resolveInside(base, name.substring(slash + 1))
                // The entry is read fully into memory so it can be compared before anything is
                // written.
                val bytes = input.readAllBytes()
                // In diff mode, a file whose bytes already match is left untouched.
                if (diffOnly && Files.isRegularFile(target) && Files.readAllBytes(target).contentEquals(bytes)) continue
                Files.createDirectories(target.parent)
                // Files.write replaces an existing file's contents.
                Files.write(target, bytes)
            }
        }
    }

    private fun download(req: JsonObject, dir: Path): Path =
        DlcDownloadService.download(str(req, "url"), dir, str(req, "fileName").ifBlank { null }, null, null)

    private fun gameDir(): Path = DlcPaths.gameDir().toAbsolutePath().normalize()

    // Paths from the client are relative to the game folder; nothing outside it (or the DLC root) is reachable.
    private fun resolve(raw: String): Path {
        // For example, " mods\a.jar " becomes <game>/mods/a.jar, and an empty path means the game
        // folder itself.
        val game = gameDir()
        val cleaned = raw.trim().replace('\\', '/')
        // An absolute raw path replaces the game folder in resolve, so it is accepted only when it
        // normalizes inside the game folder or the DLC root.
        val target = (if (cleaned.isEmpty()) game else game.resolve(cleaned)).toAbsolutePath().normalize()
        // After normalizing, "../x" escapes the game folder and is refused unless it lands inside
        // the DLC root.
        if (!target.startsWith(game) && !target.startsWith(DlcConfig.getDlcRoot().toAbsolutePath().normalize())) {
            throw IOException("path outside the game folder: $raw")
        }
        return target
    }

    private fun serverProperties(): Properties {
        val properties = Properties()
        val file = gameDir().resolve("server.properties")
        // A missing server.properties gives empty properties, so callers fall back to their
        // defaults.
        if (Files.isRegularFile(file)) Files.newBufferedReader(file).use { properties.load(it) }
        return properties
    }

    // The mod's [server] rcon settings, falling back to server.properties.
    private fun rconTarget(): Triple<String, Int, String> {
        val properties = serverProperties()
        // A configured port other than the default wins. Otherwise rcon.port from
        // server.properties is used, then the default. For example, a configured default and
        // rcon.port=25580 give 25580.
        val port = if (DlcConfig.getServerRconPort() != DlcConfig.DEFAULT_RCON_PORT) DlcConfig.getServerRconPort()
        else properties.getProperty("rcon.port")?.trim()?.toIntOrNull() ?: DlcConfig.DEFAULT_RCON_PORT
        // The host defaults to loopback, and a blank configured password falls back to
        // rcon.password.
        return Triple(
            DlcConfig.getServerRconHost().ifBlank { "127.0.0.1" },
            port,
            DlcConfig.getServerRconPassword().ifBlank { properties.getProperty("rcon.password").orEmpty() }
        )
    }

    private fun readObject(reader: BufferedReader): JsonObject? {
        val line = reader.readLine()
        if (line == null || line.isBlank()) return null
        // A line that is not a JSON object throws here, outside handle's error reply, which ends
        // the connection in serve.
        return GSON.fromJson(line, JsonObject::class.java)
    }

    private fun reply(type: String, ok: Boolean): JsonObject = JsonObject().apply {
        addProperty("type", type)
        addProperty("ok", ok)
    }

    private fun JsonObject.tree(key: String, value: Any?): JsonObject = apply { add(key, GSON.toJsonTree(value)) }

    private fun str(obj: JsonObject, key: String): String {
        val element = obj.get(key)
        // A missing key or JSON null gives ""; asString on an object or array can throw.
        return if (element == null || element.isJsonNull) "" else element.asString
    }

    /**
     * Gson reads a string primitive with Boolean.parseBoolean, so "true" counts as true while 1
     * does not.
     */
    private fun bool(obj: JsonObject, key: String): Boolean = obj.get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean == true

    private fun strings(obj: JsonObject, key: String): List<String> {
        val element = obj.get(key)
        if (element == null || !element.isJsonArray) return emptyList()
        // Non-primitive and blank entries are dropped. For example, ["a", "", {}, "b"] gives [a,
        // b].
        return element.asJsonArray.filter { it.isJsonPrimitive }.map { it.asString }.filter { it.isNotBlank() }
    }
}
