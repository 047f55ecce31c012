/*
 * Looks up CurseForge projects and files through a v1 JSON API and turns the answers into
 * CurseForgeFile and CurseForgeMod values. Every request goes through getJson, which returns null
 * on a non-2xx status, so the public fetchers answer null for missing data; I/O errors and
 * interruption still reach the caller. Single-file lookups, project lookups and successful
 * version-text lookups are kept in two process-wide concurrent maps, and nothing ever removes
 * entries from them. Listing-based lookups call listFiles, which filters by game version and pairs
 * each file with its release type, and then pick the newest file by fileDate through newest.
 */
package com.selladex.dlc_manager.client.download

import com.selladex.dlc_manager.client.download.DlcModrinthClient.getLong
import com.selladex.dlc_manager.client.download.DlcModrinthClient.getString
import com.selladex.dlc_manager.client.download.DlcModrinthClient.parseInstant
import com.selladex.dlc_manager.core.DlcConfig
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * CurseForge 查询（v1 接口，经由 CurseForge 镜像，无需 API key）。
 */
object DlcCurseForgeClient {
    /**
     * Request paths are appended directly to this base, so every path passed to getJson starts
     * with "/".
     */
    private const val API_BASE = "https://mod.mcimirror.top/curseforge/v1"
    /**
     * The first placeholder is the mod id and the second is the file id; toFile fills it only when
     * the answer has no downloadUrl.
     */
    private const val WEBSITE_DOWNLOAD = "https://www.curseforge.com/api/v1/mods/%s/files/%s/download"
    /**
     * toFile builds one alternate URL per host, in this order.
     */
    private val CDN_HOSTS = listOf("edge.forgecdn.net", "mediafilez.forgecdn.net")

    private val GSON = Gson()

    /**
     * The connect timeout is read from DlcConfig once, when the object is initialised, so later
     * config changes do not reach this client.
     */
    private val CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofMillis(DlcConfig.getConnectTimeoutMs().toLong())).build()

    /**
     * Holds two key shapes: "project:file" from fetchFile and "project:mc:loader:version:text"
     * from fetchFileByIdOrVersion.
     */
    private val CACHE: MutableMap<String, CurseForgeFile> = ConcurrentHashMap<String, CurseForgeFile>()
    /**
     * Keyed by the trimmed project id.
     */
    private val MOD_CACHE: MutableMap<String, CurseForgeMod> = ConcurrentHashMap<String, CurseForgeMod>()

    @JvmStatic
    @Throws(IOException::class, InterruptedException::class)
    fun fetchFile(projectId: String?, fileId: String?): CurseForgeFile? {
        // Blank ids return null without any network call.
        if (projectId.isNullOrBlank() || fileId.isNullOrBlank()) {
            return null
        }
        // Trimmed ids are used, so " 123" and "123" share one entry.
        val cacheKey = projectId.trim() + ":" + fileId.trim()
        val cached = CACHE[cacheKey]
        if (cached != null) {
            return cached
        }
        // getJson gives null for a non-2xx status; the file object itself sits under "data".
        val obj = getJson("/mods/" + projectId.trim() + "/files/" + fileId.trim()) ?: return null
        val data = obj.get("data")
        if (data == null || !data.isJsonObject) {
            return null
        }
        // The project id is passed so that toFile can use it as modId when the answer lacks one.
        val file = toFile(data.asJsonObject, projectId.trim())
        // Only found files are cached; a null answer is asked for again on the next call.
        CACHE[cacheKey] = file
        return file
    }

    @JvmStatic
    @Throws(IOException::class, InterruptedException::class)
    fun fetchMod(projectId: String?): CurseForgeMod? {
        if (projectId.isNullOrBlank()) {
            return null
        }
        val cached = MOD_CACHE[projectId.trim()]
        if (cached != null) {
            return cached
        }
        val obj = getJson("/mods/" + projectId.trim()) ?: return null
        val data = obj.get("data")
        if (data == null || !data.isJsonObject) {
            return null
        }
        val modObj = data.asJsonObject
        // Keeps the non-blank slugs of object entries in answer order and skips the rest.
        val categorySlugs: MutableList<String> = ArrayList<String>()
        val categories = modObj.get("categories")
        if (categories != null && categories.isJsonArray) {
            for (element in categories.asJsonArray) {
                if (element.isJsonObject) {
                    val slug = getString(element.asJsonObject, "slug")
                    if (!slug.isNullOrBlank()) {
                        categorySlugs.add(slug)
                    }
                }
            }
        }
        // A classId outside classSlug's table gives a null classSlug.
        val mod = CurseForgeMod(classSlug(getLong(modObj, "classId")), categorySlugs)
        MOD_CACHE[projectId.trim()] = mod
        return mod
    }

    /**
     * 取该项目在指定 MC 版本与加载器下最新的文件（优先正式版）。
     */
    @JvmStatic
    @Throws(IOException::class, InterruptedException::class)
    fun fetchLatestFile(projectId: String?, mcVersion: String?, loader: String?): CurseForgeFile? {
        if (projectId.isNullOrBlank()) {
            return null
        }
        val files = listFiles(projectId.trim(), mcVersion, loader)
        // Release type 1 is a full release.
        val releases = files.filter { it.second == 1L }
        // When no release is listed, the newest file of any type is returned, for example a beta;
        // an empty listing gives null.
        return newest(if (releases.isEmpty()) files else releases)
    }

    @JvmStatic
    @Throws(IOException::class, InterruptedException::class)
    fun fetchFileByIdOrVersion(
        projectId: String?,
        fileIdOrVersion: String?,
        mcVersion: String?,
        loader: String?
    ): CurseForgeFile? {
        if (fileIdOrVersion.isNullOrBlank()) {
            return null
        }
        val normalized = fileIdOrVersion.trim()
        // An all-digit value is tried first as a file id, for example "4567890". If that lookup
        // returns null it falls through to name matching, and "1.2.3" goes straight to name
        // matching.
        if (normalized.all { it.isDigit() }) {
            val resolved = fetchFile(projectId, normalized)
            if (resolved != null) {
                return resolved
            }
        }
        if (projectId.isNullOrBlank()) {
            return null
        }
        // mcVersion and loader go into the key untrimmed, with null as empty, for example
        // "123:1.20.1:fabric:version:1.2.3".
        val cacheKey = projectId.trim() + ":" + (mcVersion ?: "") + ":" + (loader ?: "") + ":version:" + normalized
        val cached = CACHE[cacheKey]
        if (cached != null) {
            return cached
        }
        val target = normalized.lowercase(Locale.ROOT)
        // This is a case-insensitive substring match on the display name or file name, so "1.2"
        // also matches "1.2.3" and "11.2"; newest then chooses among the matches.
        val matches = listFiles(projectId.trim(), mcVersion, loader).filter {
            it.first.displayName?.lowercase(Locale.ROOT)?.contains(target) == true
                    || it.first.fileName?.lowercase(Locale.ROOT)?.contains(target) == true
        }
        val best = newest(matches)
        // Misses are not cached.
        if (best != null) {
            CACHE[cacheKey] = best
        }
        return best
    }

    /** Files of a project with their release type (1 release, 2 beta, 3 alpha). */
    @Throws(IOException::class, InterruptedException::class)
    private fun listFiles(projectId: String, mcVersion: String?, loader: String?): List<Pair<CurseForgeFile, Long>> {
        val params: MutableList<String> = ArrayList<String>()
        if (!mcVersion.isNullOrBlank()) {
            // The version is trimmed and URL-encoded before it goes into the query.
            params.add("gameVersion=" + URLEncoder.encode(mcVersion.trim(), StandardCharsets.UTF_8))
        }
        val loaderType = loaderType(loader)
        // loaderType returns 0 for a blank or unknown loader, and then no loader filter is sent.
        if (loaderType > 0) {
            params.add("modLoaderType=$loaderType")
        }
        // Only the first page of up to 50 files is read, so files beyond it are never seen.
        params.add("pageSize=50")
        val obj = getJson("/mods/$projectId/files?" + params.joinToString("&")) ?: return emptyList()
        val data = obj.get("data")
        if (data == null || !data.isJsonArray) {
            return emptyList()
        }
        val result: MutableList<Pair<CurseForgeFile, Long>> = ArrayList<Pair<CurseForgeFile, Long>>()
        for (element in data.asJsonArray) {
            if (!element.isJsonObject) {
                continue
            }
            val fileObj = element.asJsonObject
            // A second, exact, case-insensitive check on the file's own gameVersions list;
            // containsIgnoreCase keeps the file when there is no version or no list.
            if (!containsIgnoreCase(fileObj.getAsJsonArray("gameVersions"), mcVersion)) {
                continue
            }
            result.add(Pair(toFile(fileObj, projectId), getLong(fileObj, "releaseType")))
        }
        return result
    }

    /**
     * The first file is the starting pick even if its date does not parse. A later file replaces
     * it only when its date parses and is after the best date, or when the best has no date, so an
     * undated first file loses to a dated one, and ties keep the earlier file.
     */
    private fun newest(files: List<Pair<CurseForgeFile, Long>>): CurseForgeFile? {
        var best: CurseForgeFile? = null
        var bestDate: Instant? = null
        for ((file, _) in files) {
            val date = parseInstant(file.fileDate)
            if (best == null || (date != null && (bestDate == null || date.isAfter(bestDate)))) {
                best = file
                bestDate = date
            }
        }
        return best
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun getJson(path: String): JsonObject? {
        // The per-request timeout is read from DlcConfig's task timeout on every call.
        val request = HttpRequest.newBuilder()
            .uri(URI.create(API_BASE + path))
            .header("User-Agent", "DLC-Manager")
            .header("Accept", "application/json")
            .timeout(Duration.ofMillis(DlcConfig.getTaskTimeoutMs().toLong()))
            .GET()
            .build()

        // The call blocks; IOException and InterruptedException go to the caller.
        val response = CLIENT.send<String>(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            return null
        }
        return GSON.fromJson<JsonObject?>(response.body(), JsonObject::class.java)
    }

    private fun toFile(obj: JsonObject, projectId: String): CurseForgeFile {
        val id = getString(obj, "id")
        val modId = getString(obj, "modId") ?: projectId
        val fileName = getString(obj, "fileName")
        var sha1: String? = null
        var md5: String? = null
        val hashes = obj.get("hashes")
        if (hashes != null && hashes.isJsonArray) {
            for (element in hashes.asJsonArray) {
                if (!element.isJsonObject) {
                    continue
                }
                val hash = element.asJsonObject
                // Algorithm 1 fills sha1 and algorithm 2 fills md5; other algorithms are ignored,
                // and a later entry of the same algorithm overwrites an earlier one.
                when (getLong(hash, "algo")) {
                    1L -> sha1 = getString(hash, "value")
                    2L -> md5 = getString(hash, "value")
                }
            }
        }
        val alternates: MutableList<String> = ArrayList<String>()
        // Alternates are built only when the id parses as a Long and a file name exists. The path
        // splits the id into id/1000 and id%1000, so 4567890 gives "/files/4567/890/<name>" and
        // 4567005 gives "/files/4567/5/<name>".
        val numericId = id?.toLongOrNull()
        if (numericId != null && !fileName.isNullOrBlank()) {
            // URLEncoder writes spaces as '+', which are changed to %20 for a URL path; "My
            // Pack.zip" becomes "My%20Pack.zip".
            val encoded = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20")
            for (host in CDN_HOSTS) {
                alternates.add("https://" + host + "/files/" + (numericId / 1000) + "/" + (numericId % 1000) + "/" + encoded)
            }
        }
        // Without a downloadUrl (third-party downloads disabled) use the website download form.
        var url = getString(obj, "downloadUrl")
        if (url.isNullOrBlank() && id != null) {
            // modId here is the answer's modId, or the project id when the answer has none.
            url = String.format(Locale.ROOT, WEBSITE_DOWNLOAD, modId, id)
        }
        // classSlug keeps its null default here.
        return CurseForgeFile(
            id,
            getString(obj, "displayName"),
            fileName,
            getString(obj, "fileDate"),
            url,
            alternates,
            sha1,
            md5,
            getLong(obj, "fileLength")
        )
    }

    /**
     * Maps a CurseForge classId to a class slug; any id not listed gives null.
     */
    private fun classSlug(classId: Long): String? {
        return when (classId) {
            6L -> "mc-mods"
            12L -> "texture-packs"
            17L -> "worlds"
            4471L -> "modpacks"
            6552L -> "shaders"
            6945L -> "data-packs"
            else -> null
        }
    }

    private fun loaderType(loader: String?): Int {
        // The name is trimmed and lowercased, so "Fabric " gives 4; an unknown or null loader
        // gives 0, which listFiles treats as no filter.
        return when (loader?.trim()?.lowercase(Locale.ROOT)) {
            "forge" -> 1
            "fabric" -> 4
            "quilt" -> 5
            "neoforge", "neo_forge", "neo-forge" -> 6
            else -> 0
        }
    }

    private fun containsIgnoreCase(array: JsonArray?, value: String?): Boolean {
        // With no version to match or no list to search, the file is kept.
        if (value.isNullOrBlank() || array == null) {
            return true
        }
        for (element in array) {
            // The trimmed value is compared with each primitive entry, ignoring case.
            if (element.isJsonPrimitive && value.trim().equals(element.asString, true)) {
                return true
            }
        }
        return false
    }

    /**
     * size comes from the answer's fileLength, and alternateUrls may be empty.
     */
    class CurseForgeFile(
        @JvmField val id: String?,
        @JvmField val displayName: String?,
        @JvmField val fileName: String?,
        @JvmField val fileDate: String?,
        @JvmField val url: String?,
        @JvmField val alternateUrls: List<String>,
        @JvmField val sha1: String?,
        @JvmField val md5: String?,
        @JvmField val size: Long,
        // A file answer carries no class; DlcPackCFResolver falls back to the project's.
        @JvmField val classSlug: String? = null
    )

    /**
     * categorySlugs holds only non-blank slugs, in answer order.
     */
    class CurseForgeMod(
        @JvmField val classSlug: String?,
        @JvmField val categorySlugs: List<String>
    )
}
