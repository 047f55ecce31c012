/*
 * Client side of a newline-delimited JSON protocol for administering a remote game server's DLC
 * content, required and remote downloads, updates, packs, files, RCON settings and configuration.
 * Each operation opens a new TCP connection through openSocket, authenticates with sendHello,
 * writes its request objects with writeLine, reads replies with readObject, and closes the socket
 * when its use block ends. Replies are checked for an echoed type or an ok flag and turned into
 * result objects either field by field or through Gson. Null or false comes back when a reply is
 * missing or does not match. Uploads and pushes stream a local file as Base64 chunk objects tied
 * together by a random transfer id, and downloadFile reassembles chunks into a temporary file
 * before moving it into place; most operations come in pairs where the shorter overload supplies
 * the current player's name and UUID.
 */
package com.selladex.dlc_manager.client.server

import com.selladex.dlc_manager.client.update.DlcUpdateMeta
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcTmpPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.jvm.JvmField

object DlcServerConnection {
    /**
     * Default Gson instance used both to parse each incoming line and to map reply items onto the
     * Dlc* result classes. No pretty printing is configured, so toJson writes an object on a
     * single line with embedded newlines escaped. The one-message-per-line framing in writeLine
     * and readObject depends on that.
     */
    private val GSON = GsonBuilder().create()
    /**
     * 65536 bytes: the read size for upload and push chunks and the copy buffer for zip entries. A
     * full chunk becomes 87384 Base64 characters in the data field of one line.
     */
    private const val CHUNK_SIZE = 64 * 1024

    /**
     * Result of applyChangesWithResponse: ok and requiresRestart copy the reply's flags and stay
     * false when the reply omits them.
     */
    class ApplyResponse {
        @JvmField
        var ok: Boolean = false
        @JvmField
        var requiresRestart: Boolean = false
    }

    /**
     * Result of fetchPackList, which always replaces both lists with freshly built ones, so a
     * returned instance carries non-null, possibly empty lists.
     */
    class PackListResponse {
        @JvmField
        var packs: List<DlcServerPackInfo> = emptyList()
        /**
         * Pack ordering as sent by the server, limited to its string entries; it is kept separate
         * from packs and is not checked against their identifiers.
         */
        @JvmField
        var order: List<String> = emptyList()
    }

    /**
     * Shared result for update apply, rollback, pack order and pack actions. Only applyUpdate
     * fills missing and missingPaths; the other callers leave them at false and empty.
     */
    class UpdateResponse {
        @JvmField
        var ok: Boolean = false
        @JvmField
        var missing: Boolean = false
        @JvmField
        var message: String? = null
        /**
         * Filled only when the server sent missing as an array; a boolean missing leaves this list
         * empty even when missing is true.
         */
        @JvmField
        var missingPaths: List<String> = emptyList()
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchServerInfo(entry: DlcServerEntry?, timeoutMs: Int): DlcServerInfo? {
        // Overloads without player arguments read the current player name and UUID from
        // CrossPlatformRuntime at call time and hand them to the full form; the same pattern
        // repeats for each operation below.
        return fetchServerInfo(entry, timeoutMs, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchServerInfo(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        playerName: String?,
        playerUuid: String?
    ): DlcServerInfo? {
        // Each operation uses its own connection: use closes the socket on every exit, including
        // the early null returns and thrown exceptions, so no state carries over between calls.
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            // sendHello either returns true or throws IOException, so an authentication rejection
            // leaves this method as an exception rather than as a null result.
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val listReq = JsonObject()
            listReq.addProperty("type", "list")
            writeLine(writer, listReq)

            val response = readObject(reader) ?: return null
            // The reply must echo the request type; any other type, or none, yields null instead
            // of a partly filled DlcServerInfo.
            if (!response.has("type") || response.get("type").asString != "list") {
                return null
            }
            val info = DlcServerInfo()
            info.baseVersion = getString(response, "base")
            info.dlcVersion = getString(response, "dlc")
            info.remoteMissing = getInt(response, "remoteMissing")
            info.requiredMissing = getInt(response, "requiredMissing")
            // Absent boolean flags default to false, while absent or non-numeric counts become 0
            // through getInt.
            info.hasRequired = response.has("hasRequired") && response.get("hasRequired").asBoolean
            info.hasTaczMod = response.has("hasTaczMod") && response.get("hasTaczMod").asBoolean
            info.modpackUrl = getString(response, "modpackUrl")
            // updateGitRepo takes precedence; updateGithubRepo is read only when the first key is
            // missing or JSON null. Example: a reply with only updateGithubRepo set still fills
            // info.updateGitRepo with that value.
            var updateRepo = getString(response, "updateGitRepo")
            if (updateRepo == null) {
                updateRepo = getString(response, "updateGithubRepo")
            }
            info.updateGitRepo = updateRepo
            // A positive requiredMissing forces hasRequired on even if the server sent false or
            // omitted it: requiredMissing 2 with hasRequired false ends with hasRequired true. The
            // reverse is not applied, so hasRequired true with a count of 0 stays true.
            if (!info.hasRequired && info.requiredMissing > 0) {
                info.hasRequired = true
            }
            val items = ArrayList<DlcServerItem>()
            // Non-object elements are skipped, and a missing or non-array items field yields an
            // empty list, so a matching reply always produces a non-null items list.
            if (response.has("items") && response.get("items").isJsonArray) {
                val arr: JsonArray = response.getAsJsonArray("items")
                for (element in arr) {
                    if (!element.isJsonObject) continue
                    val item = GSON.fromJson(element, DlcServerItem::class.java)
                    if (item != null) items.add(item)
                }
            }
            info.items = items
            return info
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun downloadMissingRemote(entry: DlcServerEntry?, timeoutMs: Int): Boolean {
        return downloadMissingRemote(entry, timeoutMs, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun downloadMissingRemote(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return false
            }
            val request = JsonObject()
            request.addProperty("type", "remote_download")
            writeLine(writer, request)

            val response = readObject(reader) ?: return false
            // Success means an ok flag that is true; this call does not check the reply type, so
            // any reply carrying ok true is accepted.
            return response.has("ok") && response.get("ok").asBoolean
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchRemoteMissingList(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        playerName: String?,
        playerUuid: String?
    ): List<DlcServerRemoteItem>? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val request = JsonObject()
            request.addProperty("type", "remote_list")
            // lang is attached when CrossPlatformRuntime reports a language; the remote and
            // required requests add it, while the list, update, pack, file and RCON requests in
            // this object do not.
            addLang(request)
            writeLine(writer, request)

            val response = readObject(reader) ?: return null
            if (!response.has("type") || response.get("type").asString != "remote_list") {
                return null
            }
            val items = ArrayList<DlcServerRemoteItem>()
            if (response.has("items") && response.get("items").isJsonArray) {
                val arr: JsonArray = response.getAsJsonArray("items")
                for (element in arr) {
                    if (!element.isJsonObject) continue
                    val item = GSON.fromJson(element, DlcServerRemoteItem::class.java)
                    if (item != null) items.add(item)
                }
            }
            return items
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchRemoteMissingList(entry: DlcServerEntry?, timeoutMs: Int): List<DlcServerRemoteItem>? {
        return fetchRemoteMissingList(entry, timeoutMs, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun startRemoteDownload(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        keys: List<String>?,
        playerName: String?,
        playerUuid: String?
    ): DlcServerRemoteStatus? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val request = JsonObject()
            request.addProperty("type", "remote_download_start")
            addLang(request)
            // keys follows the addStringArray rules: the field is left out when the list is null
            // or empty, and blank keys are dropped.
            addStringArray(request, "keys", keys)
            writeLine(writer, request)

            val response = readObject(reader) ?: return null
            if (!response.has("type") || response.get("type").asString != "remote_download_start") {
                return null
            }
            // The status arrives nested under status; a matching type without a status object
            // returns null, the same as a mismatched reply.
            return if (response.has("status") && response.get("status").isJsonObject) {
                GSON.fromJson(response.get("status"), DlcServerRemoteStatus::class.java)
            } else {
                null
            }
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun startRemoteDownload(entry: DlcServerEntry?, timeoutMs: Int, keys: List<String>?): DlcServerRemoteStatus? {
        return startRemoteDownload(entry, timeoutMs, keys, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchRemoteDownloadStatus(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        playerName: String?,
        playerUuid: String?
    ): DlcServerRemoteStatus? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val request = JsonObject()
            request.addProperty("type", "remote_download_status")
            addLang(request)
            writeLine(writer, request)

            val response = readObject(reader) ?: return null
            if (!response.has("type") || response.get("type").asString != "remote_download_status") {
                return null
            }
            return if (response.has("status") && response.get("status").isJsonObject) {
                GSON.fromJson(response.get("status"), DlcServerRemoteStatus::class.java)
            } else {
                null
            }
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchRemoteDownloadStatus(entry: DlcServerEntry?, timeoutMs: Int): DlcServerRemoteStatus? {
        return fetchRemoteDownloadStatus(entry, timeoutMs, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchRequiredList(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        playerName: String?,
        playerUuid: String?
    ): List<DlcServerRequiredItem>? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val request = JsonObject()
            request.addProperty("type", "required_list")
            addLang(request)
            writeLine(writer, request)

            val response = readObject(reader) ?: return null
            if (!response.has("type") || response.get("type").asString != "required_list") {
                return null
            }
            val items = ArrayList<DlcServerRequiredItem>()
            if (response.has("items") && response.get("items").isJsonArray) {
                val arr: JsonArray = response.getAsJsonArray("items")
                for (element in arr) {
                    if (!element.isJsonObject) continue
                    val item = GSON.fromJson(element, DlcServerRequiredItem::class.java)
                    if (item != null) items.add(item)
                }
            }
            return items
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchRequiredList(entry: DlcServerEntry?, timeoutMs: Int): List<DlcServerRequiredItem>? {
        return fetchRequiredList(entry, timeoutMs, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun startRequiredDownload(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        ids: List<String>?,
        playerName: String?,
        playerUuid: String?
    ): DlcServerRequiredStatus? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val request = JsonObject()
            request.addProperty("type", "required_download_start")
            addLang(request)
            // ids follows the addStringArray rules, so a null or empty list sends the request
            // without an ids field.
            addStringArray(request, "ids", ids)
            writeLine(writer, request)

            val response = readObject(reader) ?: return null
            if (!response.has("type") || response.get("type").asString != "required_download_start") {
                return null
            }
            return if (response.has("status") && response.get("status").isJsonObject) {
                GSON.fromJson(response.get("status"), DlcServerRequiredStatus::class.java)
            } else {
                null
            }
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun startRequiredDownload(entry: DlcServerEntry?, timeoutMs: Int, ids: List<String>?): DlcServerRequiredStatus? {
        return startRequiredDownload(entry, timeoutMs, ids, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchRequiredDownloadStatus(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        playerName: String?,
        playerUuid: String?
    ): DlcServerRequiredStatus? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val request = JsonObject()
            request.addProperty("type", "required_download_status")
            addLang(request)
            writeLine(writer, request)

            val response = readObject(reader) ?: return null
            if (!response.has("type") || response.get("type").asString != "required_download_status") {
                return null
            }
            return if (response.has("status") && response.get("status").isJsonObject) {
                GSON.fromJson(response.get("status"), DlcServerRequiredStatus::class.java)
            } else {
                null
            }
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchRequiredDownloadStatus(entry: DlcServerEntry?, timeoutMs: Int): DlcServerRequiredStatus? {
        return fetchRequiredDownloadStatus(entry, timeoutMs, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun cancelRequiredDownload(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return false
            }
            val request = JsonObject()
            request.addProperty("type", "required_download_cancel")
            writeLine(writer, request)

            val response = readObject(reader) ?: return false
            if (!response.has("type") || response.get("type").asString != "required_download_cancel") {
                return false
            }
            // Returns true only when the server confirms with canceled true; ok is not consulted
            // for this request.
            return response.has("canceled") && response.get("canceled").asBoolean
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun cancelRequiredDownload(entry: DlcServerEntry?, timeoutMs: Int): Boolean {
        return cancelRequiredDownload(entry, timeoutMs, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun uninstallRequired(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        ids: List<String>?,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        // Delegates to requestIdsBoolean, which requires the reply type to equal
        // required_uninstall before it reads ok.
        return requestIdsBoolean(entry, timeoutMs, "required_uninstall", ids, playerName, playerUuid)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun uninstallRequired(entry: DlcServerEntry?, timeoutMs: Int, ids: List<String>?): Boolean {
        return uninstallRequired(entry, timeoutMs, ids, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun applyRequired(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        ids: List<String>?,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        // Same path as uninstallRequired with the required_apply type.
        return requestIdsBoolean(entry, timeoutMs, "required_apply", ids, playerName, playerUuid)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun applyRequired(entry: DlcServerEntry?, timeoutMs: Int, ids: List<String>?): Boolean {
        return applyRequired(entry, timeoutMs, ids, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun applyChanges(entry: DlcServerEntry?, timeoutMs: Int, items: List<DlcServerItem>?): Boolean {
        val response = applyChangesWithResponse(entry, timeoutMs, items, currentPlayerName(), currentPlayerUuid())
        // Collapses the detailed reply to a single flag and drops requiresRestart; a null reply
        // counts as failure.
        return response != null && response.ok
    }

    @JvmStatic
    @Throws(IOException::class)
    fun applyChanges(
        entry: DlcServerEntry?, timeoutMs: Int, items: List<DlcServerItem>?,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        val response = applyChangesWithResponse(entry, timeoutMs, items, playerName, playerUuid)
        return response != null && response.ok
    }

    @JvmStatic
    @Throws(IOException::class)
    fun applyChangesWithResponse(
        entry: DlcServerEntry?, timeoutMs: Int, items: List<DlcServerItem>?,
        playerName: String?,
        playerUuid: String?
    ): ApplyResponse? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            // Each item becomes its own set request, and its reply is read before the next one
            // goes out, keeping request and reply lines in lockstep. The reply content is ignored,
            // but a missing reply aborts with null before apply is sent. A null items list goes
            // straight to apply.
            if (items != null) {
                for (item in items) {
                    val setReq = JsonObject()
                    setReq.addProperty("type", "set")
                    setReq.addProperty("id", item.id)
                    setReq.addProperty("enabled", item.enabled)
                    writeLine(writer, setReq)
                    readObject(reader) ?: return null
                }
            }
            val applyReq = JsonObject()
            applyReq.addProperty("type", "apply")
            writeLine(writer, applyReq)

            // apply is sent only after every set on this connection has received a reply; its
            // reply alone fills the ApplyResponse.
            val applyResp = readObject(reader) ?: return null
            val response = ApplyResponse()
            response.ok = applyResp.has("ok") && applyResp.get("ok").asBoolean
            response.requiresRestart = applyResp.has("requiresRestart") && applyResp.get("requiresRestart").asBoolean
            return response
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun applyChangesWithResponse(entry: DlcServerEntry?, timeoutMs: Int, items: List<DlcServerItem>?): ApplyResponse? {
        return applyChangesWithResponse(entry, timeoutMs, items, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun restartServer(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        // Restart goes through simpleOkRequest, which reads only ok and does not compare the reply
        // type.
        return simpleOkRequest(entry, timeoutMs, "server_restart", playerName, playerUuid)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun restartServer(entry: DlcServerEntry?, timeoutMs: Int): Boolean {
        return restartServer(entry, timeoutMs, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun downloadFile(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        path: String?,
        target: Path,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return false
            }
            val request = JsonObject()
            request.addProperty("type", "file_download_init")
            // A null path is sent as an empty string.
            request.addProperty("path", path ?: "")
            writeLine(writer, request)

            val response = readObject(reader) ?: return false
            // Two checks guard the transfer: the init reply must echo file_download_init and carry
            // ok true. Either failing returns false before any local directory or file is created.
            if (!response.has("type") || response.get("type").asString != "file_download_init") {
                return false
            }
            if (!response.has("ok") || !response.get("ok").asBoolean) {
                return false
            }

            // Parent directories are created only once the server has accepted the download.
            val parent = target.parent
            if (parent != null) {
                Files.createDirectories(parent)
            }
            // Bytes go to a sibling .part file first, so the target changes only after a finished
            // transfer. Example: target mods/a.jar is written as mods/a.jar.part, then moved over
            // mods/a.jar on success.
            val temp = target.resolveSibling("${target.fileName}.part")
            var ok = false
            try {
                Files.newOutputStream(temp).use { out ->
                    while (true) {
                        // The loop ends on a closed or blank line, on a line without type, or on
                        // file_download_finish. In the first two cases ok stays false and the
                        // partial file is deleted. Lines of any other type are ignored and reading
                        // continues.
                        val chunk = readObject(reader) ?: break
                        if (!chunk.has("type")) break
                        val type = chunk.get("type").asString
                        if ("file_download_chunk" == type) {
                            // A chunk without data or with blank data writes nothing; other data
                            // is Base64-decoded and appended in arrival order.
                            val data = if (chunk.has("data")) chunk.get("data").asString else ""
                            if (!data.isBlank()) {
                                out.write(Base64.getDecoder().decode(data))
                            }
                        } else if ("file_download_finish" == type) {
                            // Only the finish message's ok flag decides success; the written bytes
                            // are not compared with any size or checksum.
                            ok = chunk.has("ok") && chunk.get("ok").asBoolean
                            break
                        }
                    }
                }
            } catch (_: IOException) {
                // Write errors and read timeouts inside the loop are IOExceptions and land here,
                // falling through to the cleanup below instead of propagating.
                ok = false
            }
            if (ok) {
                // REPLACE_EXISTING lets a download overwrite an earlier copy of the target.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
                return true
            }
            try {
                // Deletion failures are ignored so the caller sees the false result, not a cleanup
                // error.
                Files.deleteIfExists(temp)
            } catch (_: IOException) {
            }
            return false
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun downloadFile(entry: DlcServerEntry?, timeoutMs: Int, path: String?, target: Path): Boolean {
        return downloadFile(entry, timeoutMs, path, target, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchUpdates(entry: DlcServerEntry?, timeoutMs: Int): List<DlcServerUpdateInfo>? {
        return fetchUpdates(entry, timeoutMs, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchUpdates(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        playerName: String?,
        playerUuid: String?
    ): List<DlcServerUpdateInfo>? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val listReq = JsonObject()
            listReq.addProperty("type", "update_list")
            writeLine(writer, listReq)

            val response = readObject(reader) ?: return null
            if (!response.has("type") || response.get("type").asString != "update_list") {
                return null
            }
            val updates = ArrayList<DlcServerUpdateInfo>()
            if (response.has("updates") && response.get("updates").isJsonArray) {
                val arr = response.getAsJsonArray("updates")
                for (element in arr) {
                    if (!element.isJsonObject) continue
                    val info = GSON.fromJson(element, DlcServerUpdateInfo::class.java)
                    if (info != null) updates.add(info)
                }
            }
            return updates
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchUpdateState(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        playerName: String?,
        playerUuid: String?
    ): DlcServerUpdateState? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val req = JsonObject()
            req.addProperty("type", "update_state")
            writeLine(writer, req)

            val response = readObject(reader) ?: return null
            if (!response.has("type") || response.get("type").asString != "update_state") {
                return null
            }
            val state = DlcServerUpdateState()
            state.baseVersion = getString(response, "base")
            state.dlcVersion = getString(response, "dlc")
            state.rollbackFrom = getString(response, "rollbackFrom")
            state.modpackUrl = getString(response, "modpackUrl")
            var updRepo = getString(response, "updateGitRepo")
            if (updRepo == null) {
                updRepo = getString(response, "updateGithubRepo")
            }
            state.updateGitRepo = updRepo
            // history and updates are parsed independently with the same skip-non-objects rule, so
            // either may be empty while the other is not.
            val history = ArrayList<DlcUpdateMeta>()
            if (response.has("history") && response.get("history").isJsonArray) {
                for (element in response.getAsJsonArray("history")) {
                    if (!element.isJsonObject) continue
                    val meta = GSON.fromJson(element, DlcUpdateMeta::class.java)
                    if (meta != null) history.add(meta)
                }
            }
            state.history = history
            val updates = ArrayList<DlcServerUpdateInfo>()
            if (response.has("updates") && response.get("updates").isJsonArray) {
                for (element in response.getAsJsonArray("updates")) {
                    if (!element.isJsonObject) continue
                    val info = GSON.fromJson(element, DlcServerUpdateInfo::class.java)
                    if (info != null) updates.add(info)
                }
            }
            state.updates = updates
            return state
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchUpdateState(entry: DlcServerEntry?, timeoutMs: Int): DlcServerUpdateState? {
        return fetchUpdateState(entry, timeoutMs, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun applyUpdate(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        baseOld: String?,
        dlcOld: String?,
        baseNew: String?,
        dlcNew: String?,
        playerName: String?,
        playerUuid: String?
    ): UpdateResponse? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val applyReq = JsonObject()
            applyReq.addProperty("type", "update_apply")
            // Each version field is sent only when non-blank, so a caller can pass null or blank
            // for any of the four.
            if (baseOld != null && !baseOld.isBlank()) applyReq.addProperty("baseOld", baseOld)
            if (dlcOld != null && !dlcOld.isBlank()) applyReq.addProperty("dlcOld", dlcOld)
            if (baseNew != null && !baseNew.isBlank()) applyReq.addProperty("baseNew", baseNew)
            if (dlcNew != null && !dlcNew.isBlank()) applyReq.addProperty("dlcNew", dlcNew)
            writeLine(writer, applyReq)

            val response = readObject(reader) ?: return null
            val result = UpdateResponse()
            result.ok = response.has("ok") && response.get("ok").asBoolean
            // missing accepts two shapes: an array counts as missing when it has at least one
            // entry, otherwise the value is read as a boolean. Example: ["a","b"] gives true, []
            // gives false, true gives true.
            result.missing = response.has("missing") && response.get("missing").let {
                if (it.isJsonArray) it.asJsonArray.size() > 0 else it.asBoolean
            }
            result.message = getString(response, "message")
            // Only array entries that are JSON primitives are kept, converted to text; nested
            // objects or arrays are skipped. Example: ["a", 3, {}] yields ["a", "3"].
            if (response.has("missing") && response.get("missing").isJsonArray) {
                val missing = ArrayList<String>()
                for (element in response.getAsJsonArray("missing")) {
                    if (element.isJsonPrimitive) missing.add(element.asString)
                }
                result.missingPaths = missing
            }
            return result
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun applyUpdate(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        baseOld: String?,
        dlcOld: String?,
        baseNew: String?,
        dlcNew: String?
    ): UpdateResponse? {
        return applyUpdate(entry, timeoutMs, baseOld, dlcOld, baseNew, dlcNew, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun rollbackUpdate(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        targetVersion: String?,
        playerName: String?,
        playerUuid: String?
    ): UpdateResponse? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val req = JsonObject()
            req.addProperty("type", "update_rollback")
            // A null target is sent as an empty string. Only ok and message are read, so missing
            // stays false and missingPaths empty.
            req.addProperty("target", targetVersion ?: "")
            writeLine(writer, req)

            val resp = readObject(reader) ?: return null
            val result = UpdateResponse()
            result.ok = resp.has("ok") && resp.get("ok").asBoolean
            result.message = getString(resp, "message")
            return result
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun rollbackUpdate(entry: DlcServerEntry?, timeoutMs: Int, targetVersion: String?): UpdateResponse? {
        return rollbackUpdate(entry, timeoutMs, targetVersion, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun importUpdatePackage(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        source: Path?,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        // The source is checked locally before any connection; a null or absent file returns
        // false.
        if (source == null || !Files.exists(source)) return false
        // First of up to three connections: the server's own configuration supplies the
        // paths.dlcRoot prefix used for the upload target.
        val config = fetchServerConfig(entry, timeoutMs, playerName, playerUuid)
        var dlcRoot = getDlcRootFromConfig(config)
        // A missing config, paths object or dlcRoot value falls back to DLC.
        if (dlcRoot == null || dlcRoot.isBlank()) {
            dlcRoot = "DLC"
        }
        // The root is turned into forward slashes with a trailing slash before joining. Example:
        // dlcRoot C:\srv\DLC becomes C:/srv/DLC/, and source pkg.zip is uploaded to
        // C:/srv/DLC/update/pkg.zip.
        dlcRoot = dlcRoot.replace("\\", "/")
        if (!dlcRoot.endsWith("/")) {
            dlcRoot += "/"
        }
        val targetPath = dlcRoot + "update/" + source.fileName
        // The import request names the uploaded path, so it is sent on a fresh connection only
        // after the upload reports success.
        if (!uploadFile(entry, timeoutMs, targetPath, source, playerName, playerUuid)) {
            return false
        }
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return false
            }
            val req = JsonObject()
            req.addProperty("type", "update_import")
            req.addProperty("path", targetPath)
            writeLine(writer, req)

            val resp = readObject(reader) ?: return false
            return resp.has("ok") && resp.get("ok").asBoolean
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun importUpdatePackage(entry: DlcServerEntry?, timeoutMs: Int, source: Path?): Boolean {
        return importUpdatePackage(entry, timeoutMs, source, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchPacks(entry: DlcServerEntry?, timeoutMs: Int): List<DlcServerPackInfo>? {
        val response = fetchPackList(entry, timeoutMs)
        // Returns only the packs; the order list from the same reply is dropped, and a null reply
        // yields null.
        return response?.packs
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchPacks(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        playerName: String?,
        playerUuid: String?
    ): List<DlcServerPackInfo>? {
        val response = fetchPackList(entry, timeoutMs, playerName, playerUuid)
        return response?.packs
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchPackList(entry: DlcServerEntry?, timeoutMs: Int): PackListResponse? {
        return fetchPackList(entry, timeoutMs, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchPackList(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        playerName: String?,
        playerUuid: String?
    ): PackListResponse? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val req = JsonObject()
            req.addProperty("type", "pack_list")
            writeLine(writer, req)

            val response = readObject(reader) ?: return null
            if (!response.has("type") || response.get("type").asString != "pack_list") {
                return null
            }
            val packs = ArrayList<DlcServerPackInfo>()
            if (response.has("packs") && response.get("packs").isJsonArray) {
                val arr = response.getAsJsonArray("packs")
                for (element in arr) {
                    if (!element.isJsonObject) continue
                    val info = GSON.fromJson(element, DlcServerPackInfo::class.java)
                    if (info != null) packs.add(info)
                }
            }
            val order = ArrayList<String>()
            if (response.has("order") && response.get("order").isJsonArray) {
                val arr = response.getAsJsonArray("order")
                for (element in arr) {
                    // Only string primitives are kept; numbers, booleans and nested values are
                    // dropped. Example: ["a", 3, "b"] yields ["a", "b"].
                    if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
                        order.add(element.asString)
                    }
                }
            }
            val result = PackListResponse()
            result.packs = packs
            result.order = order
            return result
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun savePackOrder(entry: DlcServerEntry?, timeoutMs: Int, order: List<String>?): UpdateResponse? {
        return savePackOrder(entry, timeoutMs, order, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun savePackOrder(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        order: List<String>?,
        playerName: String?,
        playerUuid: String?
    ): UpdateResponse? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val req = JsonObject()
            req.addProperty("type", "pack_order")
            // The order field is always present: a null list sends an empty array, and blank ids
            // are not filtered out, unlike addStringArray.
            val array = JsonArray()
            if (order != null) {
                for (id in order) {
                    array.add(id)
                }
            }
            req.add("order", array)
            writeLine(writer, req)

            val response = readObject(reader) ?: return null
            val result = UpdateResponse()
            result.ok = response.has("ok") && response.get("ok").asBoolean
            result.message = getString(response, "message")
            return result
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun installPack(entry: DlcServerEntry?, timeoutMs: Int, archivePath: String?): UpdateResponse? {
        // installPack and deletePack send archivePath, while uninstallPack sends identifier;
        // packAction leaves out whichever is null or blank.
        return packAction(entry, timeoutMs, "pack_install", archivePath, null, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun startPackApply(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        order: List<String>?,
        uninstallIdentifiers: List<String>?,
        installArchives: List<String>?
    ): DlcServerPackApplyStatus? {
        return startPackApply(
            entry, timeoutMs, order, uninstallIdentifiers, installArchives,
            currentPlayerName(), currentPlayerUuid()
        )
    }

    @JvmStatic
    @Throws(IOException::class)
    fun startPackApply(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        order: List<String>?,
        uninstallIdentifiers: List<String>?,
        installArchives: List<String>?,
        playerName: String?,
        playerUuid: String?
    ): DlcServerPackApplyStatus? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val req = JsonObject()
            req.addProperty("type", "pack_apply_start")
            // Null lists are sent as empty arrays, so all three fields are always present in
            // pack_apply_start.
            req.add("order", GSON.toJsonTree(order ?: emptyList<String>()))
            req.add("uninstallIdentifiers", GSON.toJsonTree(uninstallIdentifiers ?: emptyList<String>()))
            req.add("installArchives", GSON.toJsonTree(installArchives ?: emptyList<String>()))
            writeLine(writer, req)

            val response = readObject(reader) ?: return null
            // Start, status and the pause, resume and cancel requests all decode their reply
            // through readPackApplyStatus.
            return readPackApplyStatus(response)
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchPackApplyStatus(entry: DlcServerEntry?, timeoutMs: Int): DlcServerPackApplyStatus? {
        return fetchPackApplyStatus(entry, timeoutMs, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchPackApplyStatus(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        playerName: String?,
        playerUuid: String?
    ): DlcServerPackApplyStatus? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val req = JsonObject()
            req.addProperty("type", "pack_apply_status")
            writeLine(writer, req)

            val response = readObject(reader) ?: return null
            return readPackApplyStatus(response)
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun pausePackApply(entry: DlcServerEntry?, timeoutMs: Int): DlcServerPackApplyStatus? {
        return controlPackApply(entry, timeoutMs, "pack_apply_pause", currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun pausePackApply(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        playerName: String?,
        playerUuid: String?
    ): DlcServerPackApplyStatus? {
        return controlPackApply(entry, timeoutMs, "pack_apply_pause", playerName, playerUuid)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun resumePackApply(entry: DlcServerEntry?, timeoutMs: Int): DlcServerPackApplyStatus? {
        return controlPackApply(entry, timeoutMs, "pack_apply_resume", currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun resumePackApply(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        playerName: String?,
        playerUuid: String?
    ): DlcServerPackApplyStatus? {
        return controlPackApply(entry, timeoutMs, "pack_apply_resume", playerName, playerUuid)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun cancelPackApply(entry: DlcServerEntry?, timeoutMs: Int): DlcServerPackApplyStatus? {
        return controlPackApply(entry, timeoutMs, "pack_apply_cancel", currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun cancelPackApply(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        playerName: String?,
        playerUuid: String?
    ): DlcServerPackApplyStatus? {
        return controlPackApply(entry, timeoutMs, "pack_apply_cancel", playerName, playerUuid)
    }

    @Throws(IOException::class)
    private fun controlPackApply(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        type: String,
        playerName: String?,
        playerUuid: String?
    ): DlcServerPackApplyStatus? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val req = JsonObject()
            req.addProperty("type", type)
            writeLine(writer, req)

            val response = readObject(reader) ?: return null
            // The reply type is not compared with the control type; any reply with a nested status
            // object is decoded.
            return readPackApplyStatus(response)
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun uninstallPack(entry: DlcServerEntry?, timeoutMs: Int, identifier: String?): UpdateResponse? {
        return packAction(entry, timeoutMs, "pack_uninstall", null, identifier, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun deletePack(entry: DlcServerEntry?, timeoutMs: Int, archivePath: String?): UpdateResponse? {
        return packAction(entry, timeoutMs, "pack_delete", archivePath, null, currentPlayerName(), currentPlayerUuid())
    }

    @Throws(IOException::class)
    private fun packAction(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        type: String,
        archivePath: String?,
        identifier: String?,
        playerName: String?,
        playerUuid: String?
    ): UpdateResponse? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val req = JsonObject()
            req.addProperty("type", type)
            if (archivePath != null && archivePath.isNotBlank()) {
                req.addProperty("archivePath", archivePath)
            }
            if (identifier != null && identifier.isNotBlank()) {
                req.addProperty("identifier", identifier)
            }
            writeLine(writer, req)

            // All three pack actions read only ok and message; the reply type is not checked.
            val response = readObject(reader) ?: return null
            val result = UpdateResponse()
            result.ok = response.has("ok") && response.get("ok").asBoolean
            result.message = getString(response, "message")
            return result
        }
    }

    private fun readPackApplyStatus(response: JsonObject): DlcServerPackApplyStatus? {
        // A nested status object takes precedence over top-level fields. Example: a pause reply of
        // type pack_apply_pause with a status object decodes the inner object, while the same
        // reply without status returns null because its type is not pack_apply_status.
        if (response.has("status") && response.get("status").isJsonObject) {
            return GSON.fromJson(response.get("status"), DlcServerPackApplyStatus::class.java)
        }
        // A plain status reply carries the status fields at the top level.
        if (response.has("type") && response.get("type").asString == "pack_apply_status") {
            return GSON.fromJson(response, DlcServerPackApplyStatus::class.java)
        }
        return null
    }

    @JvmStatic
    @Throws(IOException::class)
    fun importPackPackage(entry: DlcServerEntry?, timeoutMs: Int, source: Path?): Boolean {
        return importPackPackage(entry, timeoutMs, source, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun importPackPackage(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        source: Path?,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        if (source == null || !Files.exists(source)) return false
        val config = fetchServerConfig(entry, timeoutMs, playerName, playerUuid)
        var dlcRoot = getDlcRootFromConfig(config)
        if (dlcRoot == null || dlcRoot.isBlank()) {
            dlcRoot = "DLC"
        }
        dlcRoot = dlcRoot.replace("\\", "/")
        if (!dlcRoot.endsWith("/")) {
            dlcRoot += "/"
        }
        // A source path without a file name falls back to pack.zip.
        var fileName = source.fileName?.toString() ?: "pack.zip"
        // The extension check ignores case and appends .zip only when it is missing: Pack.ZIP is
        // kept as is, mypack becomes mypack.zip.
        if (!fileName.lowercase(Locale.ROOT).endsWith(".zip")) {
            fileName = "$fileName.zip"
        }
        // Packs go under the pack folder of the DLC root, where importUpdatePackage uses update;
        // the root is derived the same way in both.
        val targetPath = dlcRoot + "pack/" + fileName
        if (!uploadFile(entry, timeoutMs, targetPath, source, playerName, playerUuid)) {
            return false
        }
        // The import runs on its own connection through importPackPackagePath, only after the
        // upload succeeded.
        return importPackPackagePath(entry, timeoutMs, targetPath, playerName, playerUuid)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun importPackPackageFromUrl(entry: DlcServerEntry?, timeoutMs: Int, url: String?, fileName: String?): Boolean {
        return importPackPackageFromUrl(entry, timeoutMs, url, fileName, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun importPackPackageFromUrl(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        url: String?,
        fileName: String?,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        // A null or blank URL returns false without connecting. Only the URL and optional file
        // name are sent; no file bytes cross this connection.
        if (url == null || url.isBlank()) return false
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return false
            }
            val req = JsonObject()
            req.addProperty("type", "pack_import_url")
            req.addProperty("url", url)
            if (fileName != null && fileName.isNotBlank()) {
                req.addProperty("fileName", fileName)
            }
            writeLine(writer, req)

            val resp = readObject(reader) ?: return false
            return resp.has("ok") && resp.get("ok").asBoolean
        }
    }

    @Throws(IOException::class)
    private fun importPackPackagePath(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        targetPath: String,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return false
            }
            val req = JsonObject()
            req.addProperty("type", "pack_import")
            req.addProperty("path", targetPath)
            writeLine(writer, req)

            val resp = readObject(reader) ?: return false
            return resp.has("ok") && resp.get("ok").asBoolean
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun importUpdatePackageFromUrl(entry: DlcServerEntry?, timeoutMs: Int, url: String?, fileName: String?): Boolean {
        return importUpdatePackageFromUrl(entry, timeoutMs, url, fileName, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun importUpdatePackageFromUrl(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        url: String?,
        fileName: String?,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        // Same flow as importPackPackageFromUrl, with the update_import_url type.
        if (url == null || url.isBlank()) return false
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return false
            }
            val req = JsonObject()
            req.addProperty("type", "update_import_url")
            req.addProperty("url", url)
            if (fileName != null && fileName.isNotBlank()) {
                req.addProperty("fileName", fileName)
            }
            writeLine(writer, req)

            val resp = readObject(reader) ?: return false
            return resp.has("ok") && resp.get("ok").asBoolean
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun applyUpdates(entry: DlcServerEntry?, timeoutMs: Int): Boolean {
        return applyUpdates(entry, timeoutMs, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun applyUpdates(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        // Sends update_apply with no version fields and reads only ok, unlike applyUpdate, which
        // sends old and new versions and parses missing paths.
        return simpleOkRequest(entry, timeoutMs, "update_apply", playerName, playerUuid)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun push(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        targets: List<String>?,
        mode: String?,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        // Passes null for files, so the archive holds only the selected target folders.
        return push(entry, timeoutMs, targets, null, mode, playerName, playerUuid)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun push(entry: DlcServerEntry?, timeoutMs: Int, targets: List<String>?, mode: String?): Boolean {
        return push(entry, timeoutMs, targets, mode, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun push(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        targets: List<String>?,
        files: List<String>?,
        mode: String?,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        // The archive is built locally before connecting. When neither targets nor files are
        // given, or no temp directory resolves, the push returns false without any network
        // traffic.
        val zipPath = buildPushZip(targets, files) ?: return false
        // A random transfer id ties the init, every chunk and the finish message together.
        val transferId = UUID.randomUUID().toString()
        // Keeps the archive from being deleted twice: the catch block deletes and rethrows, and
        // the finally block deletes only on paths that did not throw, which includes the early
        // false returns inside use.
        var cleanedUp = false
        try {
            openSocket(entry, timeoutMs).use { socket ->
                val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
                val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
                if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                    return false
                }
                val init = JsonObject()
                init.addProperty("type", "push_init")
                init.addProperty("id", transferId)
                init.addProperty("mode", mode)
                init.add("targets", GSON.toJsonTree(targets))
                if (files != null && !files.isEmpty()) {
                    init.add("paths", GSON.toJsonTree(files))
                }
                // size is the archive's byte length before Base64 encoding.
                init.addProperty("size", Files.size(zipPath))
                writeLine(writer, init)

                val initResp = readObject(reader) ?: return false
                // Chunks are sent only after the server accepts the init with ok true.
                if (!initResp.has("ok") || !initResp.get("ok").asBoolean) {
                    return false
                }

                // Chunks are written back to back without waiting for a reply per chunk; the only
                // reply read after init is the one to push_finish.
                Files.newInputStream(zipPath).use { input ->
                    val buffer = ByteArray(CHUNK_SIZE)
                    while (true) {
                        val len = input.read(buffer)
                        if (len <= 0) break
                        // copyOf trims the buffer to the bytes just read, so a short final read
                        // does not resend stale bytes from the previous chunk. Example: a
                        // 150000-byte archive read in full blocks goes out as chunks of 65536,
                        // 65536 and 18928 bytes.
                        val data = Base64.getEncoder().encodeToString(copyOf(buffer, len))
                        val chunk = JsonObject()
                        chunk.addProperty("type", "push_chunk")
                        chunk.addProperty("id", transferId)
                        chunk.addProperty("data", data)
                        writeLine(writer, chunk)
                    }
                }

                val finish = JsonObject()
                finish.addProperty("type", "push_finish")
                finish.addProperty("id", transferId)
                writeLine(writer, finish)

                // A missing finish reply returns false; the archive is still removed by the
                // finally block.
                val finishResp = readObject(reader) ?: return false
                return finishResp.has("ok") && finishResp.get("ok").asBoolean
            }
        } catch (e: Throwable) {
            // Best-effort cleanup so the original failure is the one reported.
            cleanedUp = true
            try {
                Files.deleteIfExists(zipPath)
            } catch (_: IOException) {
            }
            throw e
        } finally {
            if (!cleanedUp) {
                Files.deleteIfExists(zipPath)
            }
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun push(entry: DlcServerEntry?, timeoutMs: Int, targets: List<String>?, files: List<String>?, mode: String?): Boolean {
        return push(entry, timeoutMs, targets, files, mode, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun listFiles(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        path: String?,
        playerName: String?,
        playerUuid: String?
    ): List<DlcServerFileEntry>? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val req = JsonObject()
            req.addProperty("type", "file_list")
            req.addProperty("path", path ?: "")
            writeLine(writer, req)

            val resp = readObject(reader) ?: return null
            // The listing requires ok true; the reply type is not checked.
            if (!resp.has("ok") || !resp.get("ok").asBoolean) {
                return null
            }
            val entries = ArrayList<DlcServerFileEntry>()
            if (resp.has("entries") && resp.get("entries").isJsonArray) {
                val arr = resp.getAsJsonArray("entries")
                for (element in arr) {
                    if (!element.isJsonObject) continue
                    val obj = element.asJsonObject
                    val entry = DlcServerFileEntry()
                    // Entries are built field by field: missing or JSON null fields default to an
                    // empty name, false for dir, and 0 for size and modified. Non-object elements
                    // are skipped.
                    entry.name = if (obj.has("name") && !obj.get("name").isJsonNull) obj.get("name").asString else ""
                    entry.dir = obj.has("dir") && !obj.get("dir").isJsonNull && obj.get("dir").asBoolean
                    entry.size = if (obj.has("size") && !obj.get("size").isJsonNull) obj.get("size").asLong else 0L
                    entry.modified = if (obj.has("modified") && !obj.get("modified").isJsonNull)
                        obj.get("modified").asLong else 0L
                    entries.add(entry)
                }
            }
            return entries
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun listFiles(entry: DlcServerEntry?, timeoutMs: Int, path: String?): List<DlcServerFileEntry>? {
        return listFiles(entry, timeoutMs, path, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun deleteFile(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        path: String?,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return false
            }
            val req = JsonObject()
            req.addProperty("type", "file_delete")
            req.addProperty("path", path ?: "")
            writeLine(writer, req)

            val resp = readObject(reader) ?: return false
            return resp.has("ok") && resp.get("ok").asBoolean
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun deleteFile(entry: DlcServerEntry?, timeoutMs: Int, path: String?): Boolean {
        return deleteFile(entry, timeoutMs, path, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun uploadFile(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        targetPath: String?,
        source: Path?,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        // Returns false before connecting when the source is null or absent.
        if (source == null || !Files.exists(source)) return false
        val transferId = UUID.randomUUID().toString()
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return false
            }
            val init = JsonObject()
            init.addProperty("type", "file_upload_init")
            init.addProperty("id", transferId)
            init.addProperty("path", targetPath ?: "")
            // size is the raw byte length of the source, not of the encoded data.
            init.addProperty("size", Files.size(source))
            writeLine(writer, init)

            val initResp = readObject(reader) ?: return false
            // A refused init stops the transfer before any chunk is sent.
            if (!initResp.has("ok") || !initResp.get("ok").asBoolean) {
                return false
            }
            // Same chunking as push: up to 65536 raw bytes per file_upload_chunk, trimmed by
            // copyOf, with no reply read per chunk.
            Files.newInputStream(source).use { input ->
                val buffer = ByteArray(CHUNK_SIZE)
                while (true) {
                    val len = input.read(buffer)
                    if (len <= 0) break
                    val data = Base64.getEncoder().encodeToString(copyOf(buffer, len))
                    val chunk = JsonObject()
                    chunk.addProperty("type", "file_upload_chunk")
                    chunk.addProperty("id", transferId)
                    chunk.addProperty("data", data)
                    writeLine(writer, chunk)
                }
            }

            // The reply to the finish message alone decides the result.
            val finish = JsonObject()
            finish.addProperty("type", "file_upload_finish")
            finish.addProperty("id", transferId)
            writeLine(writer, finish)

            val finishResp = readObject(reader) ?: return false
            return finishResp.has("ok") && finishResp.get("ok").asBoolean
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun uploadFile(entry: DlcServerEntry?, timeoutMs: Int, targetPath: String?, source: Path?): Boolean {
        return uploadFile(entry, timeoutMs, targetPath, source, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchRconConfig(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        playerName: String?,
        playerUuid: String?
    ): DlcServerRconConfig? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val req = JsonObject()
            req.addProperty("type", "rcon_get")
            writeLine(writer, req)

            val resp = readObject(reader) ?: return null
            if (!resp.has("ok") || !resp.get("ok").asBoolean) {
                return null
            }
            val config = DlcServerRconConfig()
            config.host = getString(resp, "host")
            // port falls back to 0 when absent and host and password to null; the reply must carry
            // ok true.
            config.port = if (resp.has("port")) resp.get("port").asInt else 0
            config.password = getString(resp, "password")
            return config
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchRconConfig(entry: DlcServerEntry?, timeoutMs: Int): DlcServerRconConfig? {
        return fetchRconConfig(entry, timeoutMs, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchRconInfo(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        playerName: String?,
        playerUuid: String?
    ): DlcServerRconInfo? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val req = JsonObject()
            req.addProperty("type", "rcon_info")
            writeLine(writer, req)

            val resp = readObject(reader) ?: return null
            if (!resp.has("ok") || !resp.get("ok").asBoolean) {
                return null
            }
            val info = DlcServerRconInfo()
            info.enabled = resp.has("enabled") && resp.get("enabled").asBoolean
            // Unlike fetchRconConfig, a missing port here falls back to 25575 rather than 0.
            info.port = if (resp.has("port")) resp.get("port").asInt else 25575
            info.passwordSet = resp.has("passwordSet") && resp.get("passwordSet").asBoolean
            return info
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchRconInfo(entry: DlcServerEntry?, timeoutMs: Int): DlcServerRconInfo? {
        return fetchRconInfo(entry, timeoutMs, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun saveRconConfig(
        entry: DlcServerEntry?, timeoutMs: Int, config: DlcServerRconConfig?,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        // A null config returns false before connecting.
        if (config == null) return false
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return false
            }
            val req = JsonObject()
            req.addProperty("type", "rcon_set")
            // Null host and password are sent as empty strings; port is sent as is.
            req.addProperty("host", config.host ?: "")
            req.addProperty("port", config.port)
            req.addProperty("password", config.password ?: "")
            writeLine(writer, req)

            val resp = readObject(reader) ?: return false
            return resp.has("ok") && resp.get("ok").asBoolean
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun saveRconConfig(entry: DlcServerEntry?, timeoutMs: Int, config: DlcServerRconConfig?): Boolean {
        return saveRconConfig(entry, timeoutMs, config, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun execRcon(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        command: String?,
        playerName: String?,
        playerUuid: String?
    ): String? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val req = JsonObject()
            req.addProperty("type", "rcon_exec")
            req.addProperty("command", command ?: "")
            writeLine(writer, req)

            val resp = readObject(reader) ?: return null
            // A message field wins over the ok flag, so a server message is returned as text even
            // when ok is false. Otherwise ok true yields the literal ok and anything else null.
            if (resp.has("message")) {
                return resp.get("message").asString
            }
            return if (resp.has("ok") && resp.get("ok").asBoolean) "ok" else null
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun execRcon(entry: DlcServerEntry?, timeoutMs: Int, command: String?): String? {
        return execRcon(entry, timeoutMs, command, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchServerConfig(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        playerName: String?,
        playerUuid: String?
    ): JsonObject? {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return null
            }
            val req = JsonObject()
            req.addProperty("type", "config_get")
            writeLine(writer, req)

            val resp = readObject(reader) ?: return null
            if (!resp.has("ok") || !resp.get("ok").asBoolean) {
                return null
            }
            // Returns only the nested config object; a reply with ok true but no config object
            // yields null.
            return if (resp.has("config") && resp.get("config").isJsonObject) {
                resp.getAsJsonObject("config")
            } else {
                null
            }
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun fetchServerConfig(entry: DlcServerEntry?, timeoutMs: Int): JsonObject? {
        return fetchServerConfig(entry, timeoutMs, currentPlayerName(), currentPlayerUuid())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun saveServerConfig(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        config: JsonObject?,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        if (config == null) return false
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return false
            }
            val req = JsonObject()
            req.addProperty("type", "config_set")
            // The caller's JsonObject is sent in full as the config field.
            req.add("config", config)
            writeLine(writer, req)

            val resp = readObject(reader) ?: return false
            return resp.has("ok") && resp.get("ok").asBoolean
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun saveServerConfig(entry: DlcServerEntry?, timeoutMs: Int, config: JsonObject?): Boolean {
        return saveServerConfig(entry, timeoutMs, config, currentPlayerName(), currentPlayerUuid())
    }

    @Throws(IOException::class)
    private fun requestIdsBoolean(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        type: String,
        ids: List<String>?,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return false
            }
            val request = JsonObject()
            request.addProperty("type", type)
            addStringArray(request, "ids", ids)
            writeLine(writer, request)
            val response = readObject(reader) ?: return false
            // The reply type must match the request type before ok is read, which sets this helper
            // apart from simpleOkRequest.
            if (!response.has("type") || response.get("type").asString != type) return false
            return response.has("ok") && response.get("ok").asBoolean
        }
    }

    @Throws(IOException::class)
    private fun simpleOkRequest(
        entry: DlcServerEntry?,
        timeoutMs: Int,
        type: String,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        openSocket(entry, timeoutMs).use { socket ->
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            if (!sendHello(entry, reader, writer, playerName, playerUuid)) {
                return false
            }
            val request = JsonObject()
            request.addProperty("type", type)
            writeLine(writer, request)
            val response = readObject(reader) ?: return false
            // Any reply with ok true counts as success; its type is not compared.
            return response.has("ok") && response.get("ok").asBoolean
        }
    }

    private fun addStringArray(request: JsonObject, key: String, values: List<String>?) {
        // A null or empty list leaves the key out of the request entirely instead of sending an
        // empty array.
        if (values == null || values.isEmpty()) return
        val arr = JsonArray()
        for (value in values) {
            // Blank values are dropped; if all are blank the key is still added with an empty
            // array. Example: ["a", " ", "b"] sends ["a", "b"], and [" "] sends [].
            if (!value.isBlank()) arr.add(value)
        }
        request.add(key, arr)
    }

    @Throws(IOException::class)
    private fun openSocket(entry: DlcServerEntry?, timeoutMs: Int): Socket {
        // A null entry fails with NullPointerException before any socket is created.
        val actualEntry = entry ?: throw NullPointerException("entry")
        val socket = Socket()
        // The connect wait is bounded by timeoutMs; a null host is replaced by an empty string.
        socket.connect(InetSocketAddress(actualEntry.host ?: "", actualEntry.port), timeoutMs)
        // The same value bounds every later readLine on this socket, so a silent server surfaces
        // as SocketTimeoutException. Under the JDK's rules a value of 0 means waiting without
        // limit for both the connect and the reads.
        socket.soTimeout = timeoutMs
        return socket
    }

    // Authenticates the connection; throws if the server rejects it or answers unexpectedly.
    @Throws(IOException::class)
    private fun sendHello(
        entry: DlcServerEntry?,
        reader: BufferedReader,
        writer: BufferedWriter,
        playerName: String?,
        playerUuid: String?
    ): Boolean {
        // The hello is the first line on every connection; each operation calls this right after
        // openSocket and before its own request.
        val hello = JsonObject()
        hello.addProperty("type", "hello")
        val actualEntry = entry ?: throw NullPointerException("entry")
        // The entry's password goes into the hello object; null is sent as an empty string.
        hello.addProperty("password", actualEntry.password ?: "")
        addLang(hello)
        // player and uuid are added only when non-blank.
        if (playerName != null && !playerName.isBlank()) {
            hello.addProperty("player", playerName)
        }
        if (playerUuid != null && !playerUuid.isBlank()) {
            hello.addProperty("uuid", playerUuid)
        }
        writeLine(writer, hello)
        // A closed or blank reply becomes IOException("no response"), and a reply whose type is
        // not hello becomes IOException("invalid response").
        val response = readObject(reader) ?: throw IOException("no response")
        if (!response.has("type") || response.get("type").asString != "hello") {
            throw IOException("invalid response")
        }
        val ok = response.has("ok") && response.get("ok").asBoolean
        if (!ok) {
            // The failure message carries the server's reason when given, else unauthorized.
            // Example: a hello reply with ok false and reason bad_password throws IOException with
            // message auth_failed:bad_password.
            val reason = if (response.has("reason")) response.get("reason").asString else "unauthorized"
            throw IOException("auth_failed:$reason")
        }
        // Reaching this line means the server accepted the hello; there is no path that returns
        // false.
        return true
    }

    private fun addLang(obj: JsonObject?) {
        if (obj == null) return
        // languageCode may be null or blank, in which case no lang key is written.
        val lang = CrossPlatformRuntime.languageCode()
        if (!lang.isNullOrBlank()) {
            obj.addProperty("lang", lang)
        }
    }

    private fun currentPlayerName(): String? {
        return CrossPlatformRuntime.playerName()
    }

    private fun currentPlayerUuid(): String? {
        return CrossPlatformRuntime.playerUuid()
    }

    @Throws(IOException::class)
    private fun readObject(reader: BufferedReader): JsonObject? {
        // Blocks for one line until the socket timeout; end of stream returns null.
        val line = reader.readLine()
        // A blank line is treated like end of stream, so callers see both as a missing reply.
        if (line == null || line.isBlank()) return null
        // Gson parse errors on a malformed line are not caught here and leave the public method as
        // unchecked exceptions.
        return GSON.fromJson(line, JsonObject::class.java)
    }

    @Throws(IOException::class)
    private fun writeLine(writer: BufferedWriter, obj: JsonObject) {
        // Writes exactly one line per object. The flush matters because the caller reads the reply
        // next; without it the request could stay in the buffer while readLine waits out the
        // timeout.
        writer.write(GSON.toJson(obj))
        writer.newLine()
        writer.flush()
    }

    private fun getString(obj: JsonObject?, key: String?): String? {
        if (obj == null || key == null) return null
        // Missing keys and JSON null both map to null; numbers and booleans come back as their
        // text, so 3 becomes "3".
        if (!obj.has(key)) return null
        if (obj.get(key).isJsonNull) return null
        return obj.get(key).asString
    }

    private fun getInt(obj: JsonObject?, key: String?): Int {
        // Missing keys give 0, and any value asInt cannot convert is caught and also gives 0.
        // Example: "12" gives 12, "abc" gives 0.
        if (obj == null || key == null || !obj.has(key)) return 0
        return try {
            obj.get(key).asInt
        } catch (_: Exception) {
            0
        }
    }

    private fun getDlcRootFromConfig(config: JsonObject?): String? {
        // Returns an empty string rather than null when the config or its paths object is absent;
        // both callers treat empty, blank and null alike and fall back to DLC.
        if (config == null) return ""
        val paths: JsonObject = DlcDcConfigIO.getObjectIgnoreCase(config, "paths") ?: return ""
        // dlcRoot is read from the paths object through DlcDcConfigIO and may itself be null.
        return DlcDcConfigIO.getStringIgnoreCase(paths, "dlcRoot")
    }

    private fun copyOf(input: ByteArray, len: Int): ByteArray {
        // Copies the first len bytes into an exact-size array so encodeToString covers only the
        // bytes actually read.
        val out = ByteArray(len)
        System.arraycopy(input, 0, out, 0, len)
        return out
    }

    @Throws(IOException::class)
    private fun buildPushZip(targets: List<String>?, files: List<String>?): Path? {
        // Returns null, and so a false push, when both lists are null or empty.
        val hasTargets = targets != null && targets.isNotEmpty()
        val hasFiles = files != null && files.isNotEmpty()
        if (!hasTargets && !hasFiles) {
            return null
        }
        // Target names match regardless of case, and all selects both folders. Example: ["DLC"]
        // includes only the DLC root, ["all"] includes the DLC root and config, and an
        // unrecognised name alone produces an archive with no entries.
        val all = hasTargets && targets!!.any { it.equals("all", ignoreCase = true) }
        val includeDlc = all || (hasTargets && targets!!.any { it.equals("dlc", ignoreCase = true) })
        val includeCfg = all || (hasTargets && targets!!.any { it.equals("config", ignoreCase = true) })
        // Three local sources: the DLC root, the dlc_manager folder under the platform config
        // directory, and the game directory for individually listed files.
        val dlcRoot = DlcConfig.getDlcRoot()
        val cfgRoot = CrossPlatformRuntime.configDir().resolve("dlc_manager")
        val gameDir = DlcPaths.gameDir()
        // The archive lives in a server_ops temp directory resolved from the DLC root; a null
        // result ends the push before anything is written.
        val tmpDir = DlcTmpPaths.resolve(dlcRoot, "server_ops") ?: return null
        Files.createDirectories(tmpDir)
        // The name includes the current time in milliseconds; push attempts to delete the file
        // after the transfer whether it succeeds, fails or throws.
        val zipPath = tmpDir.resolve("push_" + System.currentTimeMillis() + ".zip")
        // use closes the ZipOutputStream, which finishes the archive, before the path is returned
        // and read for sending.
        ZipOutputStream(Files.newOutputStream(zipPath)).use { out ->
            if (includeDlc && Files.exists(dlcRoot)) {
                // DLC contents are stored under dlc/ with the tmp and update_tmp folders at the
                // top level excluded.
                zipDirectory(dlcRoot, out, "dlc/", "tmp")
            }
            if (includeCfg && Files.exists(cfgRoot)) {
                zipDirectory(cfgRoot, out, "config/", null)
            }
            // Listed files are stored under root/ relative to the game directory, and only when
            // that directory exists.
            if (hasFiles && Files.exists(gameDir)) {
                zipSelectedFiles(gameDir, files, out, "root/")
            }
        }
        return zipPath
    }

    // Files that fail to read are skipped; with a skip directory set, temp folders are left out too.
    @Throws(IOException::class)
    private fun zipDirectory(root: Path, out: ZipOutputStream, prefix: String, skipDir: String?) {
        // Files.walk is lazy and holds directory handles, so use closes it once iteration ends.
        Files.walk(root).use { stream ->
            stream.forEach { path: Path ->
                try {
                    // Only regular files get entries, so empty directories do not appear in the
                    // archive; return@forEach acts as continue.
                    if (Files.isDirectory(path)) return@forEach
                    val rel = root.relativize(path)
                    if (rel.toString().isBlank()) return@forEach
                    // The exclusion looks only at the first path component, so a tmp folder nested
                    // deeper is still included. With a null skipDir nothing is excluded, which is
                    // how config and selected directories are zipped.
                    if (skipDir != null && rel.nameCount > 0) {
                        val first = rel.getName(0).toString()
                        if (skipDir.equals(first, ignoreCase = true) ||
                            "tmp".equals(first, ignoreCase = true) ||
                            "update_tmp".equals(first, ignoreCase = true)) return@forEach
                    }
                    // Separators are normalised so Windows paths give portable entry names.
                    // Example: sub\a.txt under the DLC root becomes dlc/sub/a.txt.
                    val entryName = prefix + rel.toString().replace('\\', '/')
                    val entry = ZipEntry(entryName)
                    out.putNextEntry(entry)
                    Files.newInputStream(path).use { input ->
                        val buffer = ByteArray(CHUNK_SIZE)
                        while (true) {
                            val len = input.read(buffer)
                            if (len <= 0) break
                            out.write(buffer, 0, len)
                        }
                    }
                    out.closeEntry()
                } catch (_: IOException) {
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun zipSelectedFiles(root: Path, files: List<String>?, out: ZipOutputStream, prefix: String) {
        // Null or empty lists add nothing.
        if (files == null || files.isEmpty()) return
        for (raw in files) {
            if (raw.isBlank()) continue
            // Paths are resolved against the game directory and normalised before the containment
            // check, so .. segments cannot reach outside it. Example: config/a.toml is kept, while
            // ../other/x.txt normalises to a path outside root and is skipped.
            val target = root.resolve(raw).normalize()
            // Entries that do not exist are skipped without failing the push.
            if (!target.startsWith(root) || !Files.exists(target)) continue
            if (Files.isDirectory(target)) {
                // A directory keeps its relative path in the prefix and is zipped without
                // exclusions. Example: config under the game directory gives entries like
                // root/config/a.toml.
                val dirPrefix = prefix + root.relativize(target).toString().replace('\\', '/') + "/"
                zipDirectory(target, out, dirPrefix, null)
            } else {
                // Unlike zipDirectory, an IOException while zipping a single listed file is not
                // caught here and leaves buildPushZip.
                zipFile(root, target, out, prefix)
            }
        }
    }

    @Throws(IOException::class)
    private fun zipFile(root: Path, file: Path, out: ZipOutputStream, prefix: String) {
        // The entry name is the file's path relative to root with backslashes turned into slashes
        // and the prefix prepended, for example root/options.txt.
        val rel = root.relativize(file)
        // A blank relative path, which relativize gives when the file equals root, adds nothing.
        if (rel.toString().isBlank()) return
        val entryName = prefix + rel.toString().replace('\\', '/')
        val entry = ZipEntry(entryName)
        out.putNextEntry(entry)
        Files.newInputStream(file).use { input ->
            val buffer = ByteArray(CHUNK_SIZE)
            while (true) {
                val len = input.read(buffer)
                if (len <= 0) break
                out.write(buffer, 0, len)
            }
        }
        out.closeEntry()
    }
}
