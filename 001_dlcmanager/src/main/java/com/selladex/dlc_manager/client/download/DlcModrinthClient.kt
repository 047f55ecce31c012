/*
 * Resolves Modrinth versions into ModrinthVersion records that hold one download file's name, URL,
 * size and hashes plus the required dependencies. fetchVersionByIdOrVersion first treats its input
 * as a version id through fetchVersion. When that yields nothing, it lists the project's versions
 * filtered by loader and game version and picks the best version-number match. Both paths parse
 * JSON with Gson and read fields through getString, getLong and applyFile. Successful results are
 * memoised in the shared concurrent CACHE; a non-2xx status or empty body returns null uncached,
 * so it is requested again on the next call.
 */
package com.selladex.dlc_manager.client.download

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

object DlcModrinthClient {
    private val GSON = Gson()

    /**
     * The connect timeout is read from DlcConfig once, when the object is first initialised, while
     * each request's own timeout is read from DlcConfig anew on every call.
     */
    private val CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofMillis(DlcConfig.getConnectTimeoutMs().toLong())).build()

    /**
     * Holds both plain version ids and the composite keys built in fetchVersionByIdOrVersion in
     * one map. Only non-null values are ever stored, so a hit is always a usable record.
     */
    private val CACHE: MutableMap<String, ModrinthVersion?> = ConcurrentHashMap<String, ModrinthVersion?>()

    @JvmStatic
    @Throws(IOException::class, InterruptedException::class)
    fun fetchVersion(versionId: String?): ModrinthVersion? {
        if (versionId.isNullOrBlank()) {
            return null
        }
        val cached = CACHE[versionId]
        if (cached != null) {
            return cached
        }

        val request = HttpRequest.newBuilder()
            .uri(URI.create("https://api.modrinth.com/v2/version/$versionId"))
            .header("User-Agent", "DLC-Manager")
            .timeout(Duration.ofMillis(DlcConfig.getTaskTimeoutMs().toLong()))
            .GET()
            .build()

        val response = CLIENT.send<String>(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            return null
        }
        val obj = GSON.fromJson<JsonObject?>(response.body(), JsonObject::class.java) ?: return null

        val version = ModrinthVersion()
        val files = obj.getAsJsonArray("files")
        // The first file is applied as a fallback, then a file flagged primary overwrites its
        // fields. Hashes are overwritten only when the primary entry has a hashes object.
        if (files != null && files.size() > 0) {
            val first = files.get(0).getAsJsonObject()
            applyFile(version, first)
            for (element in files) {
                val file = element.getAsJsonObject()
                if (file.has("primary") && file.get("primary").getAsBoolean()) {
                    applyFile(version, file)
                    break
                }
            }
        }

        val deps = obj.getAsJsonArray("dependencies")
        if (deps != null) {
            for (element in deps) {
                if (!element.isJsonObject()) {
                    continue
                }
                val dep = element.getAsJsonObject()
                val depType = getString(dep, "dependency_type")
                // Only dependencies whose dependency_type equals "required", ignoring case, are
                // kept; a missing type reads as null and is skipped.
                if (!"required".equals(depType, true)) {
                    continue
                }
                val modrinthDependency = ModrinthDependency()
                modrinthDependency.versionId = getString(dep, "version_id")
                modrinthDependency.projectId = getString(dep, "project_id")
                version.requiredDependencies.add(modrinthDependency)
            }
        }

        CACHE[versionId] = version
        return version
    }

    @JvmStatic
    @Throws(IOException::class, InterruptedException::class)
    fun fetchVersionByIdOrVersion(
        projectIdOrSlug: String?,
        versionIdOrString: String?,
        mcVersion: String?,
        loader: String?
    ): ModrinthVersion? {
        if (versionIdOrString.isNullOrBlank()) {
            return null
        }
        // The trimmed string serves both the id lookup and the composite cache key, so " 1.0" and
        // "1.0" share entries.
        val normalized = versionIdOrString.trim()
        val resolved = fetchVersion(normalized)
        if (resolved != null) {
            return resolved
        }
        if (projectIdOrSlug.isNullOrBlank()) {
            return null
        }
        // Example: project "sodium", mcVersion "1.20.1", loader "fabric" and version "0.5.3" give
        // "sodium:1.20.1:fabric:version:0.5.3"; null parts become empty, as in
        // "sodium:::version:0.5.3". The raw loader is used here, so "NeoForge" and "neoforge" get
        // separate entries.
        val cacheKey = projectIdOrSlug + ":" + (mcVersion ?: "") + ":" + (loader ?: "") + ":version:" + normalized
        val cached = CACHE[cacheKey]
        if (cached != null) {
            return cached
        }
        val byVersion = fetchVersionByProjectVersion(projectIdOrSlug, normalized, mcVersion, loader)
        if (byVersion != null) {
            CACHE[cacheKey] = byVersion
        }
        return byVersion
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun fetchVersionByProjectVersion(
        projectIdOrSlug: String,
        version: String,
        mcVersion: String?,
        loader: String?
    ): ModrinthVersion? {
        var url = "https://api.modrinth.com/v2/project/$projectIdOrSlug/version"
        val loaderValue = normalizeLoader(loader)
        val params: MutableList<String?> = ArrayList<String?>()
        // Filters are sent as URL-encoded JSON arrays, e.g. ["fabric"] becomes %5B%22fabric%22%5D.
        // A null or blank loader or game version adds no parameter.
        if (!loaderValue.isNullOrBlank()) params.add("loaders=" + URLEncoder.encode(
            "[\"" + loaderValue + "\"]",
            StandardCharsets.UTF_8
        ))
        if (!mcVersion.isNullOrBlank()) params.add("game_versions=" + URLEncoder.encode(
            "[\"" + mcVersion + "\"]",
            StandardCharsets.UTF_8
        ))
        if (!params.isEmpty()) url += "?" + java.lang.String.join("&", params)

        val request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("User-Agent", "DLC-Manager")
            .timeout(Duration.ofMillis(DlcConfig.getTaskTimeoutMs().toLong()))
            .GET()
            .build()

        val response = CLIENT.send<String>(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            return null
        }
        val versions = GSON.fromJson<JsonArray?>(response.body(), JsonArray::class.java) ?: return null
        // Matching is a case-insensitive substring test against the trimmed target, so "0.5"
        // matches "0.5.3" and "0.5.11"; the exact flag below separates those from a literal "0.5".
        val target = version.trim().lowercase(Locale.ROOT)

        var best: ModrinthVersion? = null
        var bestDate: Instant? = null
        var bestExact = false
        for (element in versions) {
            if (!element.isJsonObject()) {
                continue
            }
            val obj = element.getAsJsonObject()
            val versionNumber = getString(obj, "version_number")
            if (versionNumber == null) {
                continue
            }
            if (!versionNumber.lowercase(Locale.ROOT).contains(target)) {
                continue
            }
            // Game version and loader are also checked on each entry, case-insensitively, before
            // it can be chosen.
            if (!matchesGameVersion(obj, mcVersion, loaderValue)) {
                continue
            }
            val mappedObj = ModrinthVersion()
            val files = obj.getAsJsonArray("files")
            if (files != null && files.size() > 0) {
                val first = files.get(0).getAsJsonObject()
                applyFile(mappedObj, first)
                for (file in files) {
                    val fileObj = file.getAsJsonObject()
                    if (fileObj.has("primary") && fileObj.get("primary").getAsBoolean()) {
                        applyFile(mappedObj, fileObj)
                        break
                    }
                }
            }
            val deps = obj.getAsJsonArray("dependencies")
            if (deps != null) {
                for (dep in deps) {
                    if (!dep.isJsonObject()) {
                        continue
                    }
                    val depObj = dep.getAsJsonObject()
                    val depType = getString(depObj, "dependency_type")
                    if (!"required".equals(depType, true)) {
                        continue
                    }
                    val dependency = ModrinthDependency()
                    dependency.versionId = getString(depObj, "version_id")
                    dependency.projectId = getString(depObj, "project_id")
                    mappedObj.requiredDependencies.add(dependency)
                }
            }

            // Prefer an exact version match, then the most recently published one
            val date = parseInstant(getString(obj, "date_published"))
            val exact = versionNumber.trim().lowercase(Locale.ROOT) == target
            // Example: for target "0.5", an entry "0.5" beats "0.5.3" on exactness whatever their
            // order or dates. Among equally exact entries the later date_published wins, and an
            // entry with no parseable date never displaces one already chosen.
            if (best == null || (exact && !bestExact) || (exact == bestExact && isAfter(date, bestDate))) {
                best = mappedObj
                bestDate = date
                bestExact = exact
            }
        }
        return best
    }

    internal fun getString(obj: JsonObject?, key: String): String? {
        // JSON null, objects and arrays give null; numbers and booleans come back in their string
        // form.
        return if (obj != null && obj.has(key) && obj.get(key).isJsonPrimitive()) obj.get(key).getAsString() else null
    }

    private fun matchesGameVersion(obj: JsonObject?, mcVersion: String?, loader: String?): Boolean {
        if (obj == null) {
            return false
        }
        // A blank mcVersion or loader applies no filter for that field; a set filter fails when
        // the entry lacks the array.
        if (!mcVersion.isNullOrBlank()) {
            val gameVersions = obj.getAsJsonArray("game_versions")
            if (gameVersions == null || !containsIgnoreCase(gameVersions, mcVersion)) {
                return false
            }
        }

        if (!loader.isNullOrBlank()) {
            val loaders = obj.getAsJsonArray("loaders")
            if (loaders == null || !containsIgnoreCase(loaders, loader)) {
                return false
            }
        }

        return true
    }

    private fun containsIgnoreCase(array: JsonArray?, value: String?): Boolean {
        if (array == null || value == null) {
            return false
        }
        for (element in array) {
            if (element.isJsonPrimitive() && value.equals(element.getAsString(), true)) {
                return true
            }
        }
        return false
    }

    private fun normalizeLoader(loader: String?): String? {
        if (loader.isNullOrBlank()) {
            return null
        }
        val value = loader.trim().lowercase(Locale.ROOT)
        // Hyphen, underscore and joined spellings of neoforge fold to "neoforge"; any other loader
        // is passed on trimmed and lowercased.
        when (value) {
            "fabric" -> return "fabric"
            "forge" -> return "forge"
            "neoforge", "neo_forge", "neo-forge" -> return "neoforge"
            else -> return value
        }
    }

    internal fun parseInstant(value: String?): Instant? {
        if (value.isNullOrBlank()) {
            return null
        }
        // Instant.parse accepts only ISO-8601 instants in UTC "Z" form; any other format is
        // treated as having no date.
        try {
            return Instant.parse(value)
        } catch (_: Exception) {
            return null
        }
    }

    /**
     * A null candidate never wins and a dated candidate always beats a null current, so dated
     * entries are preferred over undated ones.
     */
    private fun isAfter(candidate: Instant?, current: Instant?): Boolean {
        if (candidate == null) {
            return false
        }
        if (current == null) {
            return true
        }
        return candidate.isAfter(current)
    }

    private fun applyFile(target: ModrinthVersion, file: JsonObject) {
        target.fileName = getString(file, "filename")
        target.url = getString(file, "url")
        target.size = getLong(file, "size")
        if (file.has("hashes") && file.get("hashes").isJsonObject()) {
            val hashes = file.getAsJsonObject("hashes")
            target.sha1 = getString(hashes, "sha1")
            target.sha512 = getString(hashes, "sha512")
        }
    }

    /**
     * -1 marks a missing, non-primitive or non-numeric value.
     */
    internal fun getLong(obj: JsonObject?, key: String): Long {
        if (obj == null || !obj.has(key) || !obj.get(key).isJsonPrimitive()) {
            return -1
        }
        try {
            return obj.get(key).getAsLong()
        } catch (_: Exception) {
            return -1
        }
    }

    class ModrinthVersion {
        @JvmField
        var fileName: String? = null
        @JvmField
        var url: String? = null
        @JvmField
        var sha1: String? = null
        @JvmField
        var sha512: String? = null
        /**
         * Stays 0 when no file was applied, and becomes -1 when the applied file lacks a usable
         * size.
         */
        @JvmField
        var size: Long = 0
        @JvmField
        val requiredDependencies: MutableList<ModrinthDependency> = ArrayList<ModrinthDependency>()
    }

    /**
     * Either id may be null when the dependency entry omits it, since both come from getString.
     */
    class ModrinthDependency {
        @JvmField
        var versionId: String? = null
        @JvmField
        var projectId: String? = null
    }
}
