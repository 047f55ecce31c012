/*
 * Loads, holds and writes back a notice configuration kept as notice.dc in the info folder of the
 * first DLC root, read and written through DlcDcConfigIO with the GENERIC layout. load() finds the
 * file, creates a default one if it is missing, and fills the title, subhead, contents and content
 * URL maps under language keys normalized by DlcDcConfigIO.normalizeLangKey. It then gives any
 * empty text an English placeholder. resolveContents prefers text fetched over HTTP from the
 * content URL for a language and caches each URL's result per instance. It falls back to the
 * stored contents. save() writes only on an instance that load() found on disk.
 */
package com.selladex.dlc_manager.client.notice

import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path

class DlcNoticeConfig {

    /**
     * Keys are the lowercase strings stored under "ShowFrequency"; fromString compares
     * case-insensitively, so "PerLaunchGame" gives PER_LAUNCH_GAME, while null or any unmatched
     * text gives PER_LAUNCH_MANAGER.
     */
    enum class ShowFrequency(val key: String) {
        PER_LAUNCH_GAME("perlaunchgame"),
        PER_GAME_SESSION("pergamesession"),
        PER_LAUNCH_MANAGER("perlaunchmanager"),
        ONCE("once");

        companion object {
            @JvmStatic
            fun fromString(raw: String?): ShowFrequency {
                if (raw == null) return PER_LAUNCH_MANAGER
                for (value in values()) {
                    if (value.key.equals(raw, ignoreCase = true)) return value
                }
                return PER_LAUNCH_MANAGER
            }
        }
    }

    /**
     * Maps language keys to text; put ignores a null key or value, so no entry is ever stored as
     * null.
     */
    class LocalizedText {
        val values: MutableMap<String, String> = HashMap()

        fun put(key: String?, value: String?) {
            if (key == null || value == null) return
            values[key] = value
        }

        /**
         * Fallback order is the key normalizeLangKey gives for lang, then "en_us", then whichever
         * value the HashMap yields first, then "". With {en_us: "Hi", de_de: "Hallo"} and a lang
         * with no entry, the result is "Hi".
         */
        fun resolve(lang: String?): String {
            if (values.isEmpty()) return ""
            val key = DlcDcConfigIO.normalizeLangKey(lang)
            if (key != null && values.containsKey(key)) return values[key] ?: ""
            if (values.containsKey("en_us")) return values["en_us"] ?: ""
            return values.values.firstOrNull() ?: ""
        }
    }

    /**
     * In the file, enabled sits in the same JSON object as the subhead's language entries.
     */
    class Subhead {
        @JvmField
        var enabled: Boolean = true
        @JvmField
        val text: LocalizedText = LocalizedText()
    }

    /**
     * Only load() sets this; it stays false when the file is missing, cannot be created or cannot
     * be read.
     */
    var isNoticeEnabled: Boolean = true
        private set
    /**
     * Publicly settable so DlcNoticeRuntime can mark a ONCE notice as seen before calling save().
     */
    var isNeverShow: Boolean = false
    var showFrequency: ShowFrequency = ShowFrequency.PER_LAUNCH_MANAGER
        private set
    val title: LocalizedText = LocalizedText()
    val subhead: Subhead = Subhead()
    val contents: LocalizedText = LocalizedText()
    /**
     * URLs are trimmed on load; an empty map means no remote contents, and save() then omits
     * ContentUrl.
     */
    private val contentUrls: LocalizedText = LocalizedText()
    /**
     * Holds every URL already requested by this instance, successful or not, so each URL is
     * fetched at most once until a new load().
     */
    private val contentUrlLoaded: MutableSet<String> = HashSet()
    private val contentUrlText: MutableMap<String, String?> = HashMap()
    /**
     * Set only by load(); save() returns early unless the file was present, so a constructed
     * instance never writes.
     */
    private var path: Path? = null
    private var exists: Boolean = false

    /**
     * Rebuilds the JSON from the current fields, so loaded values come back under the canonical
     * key spellings.
     */
    fun save() {
        val configPath = path ?: return
        if (!exists) return
        val root = JsonObject()
        root.addProperty("isNoticeEnabled", isNoticeEnabled)
        root.addProperty("neverShow", isNeverShow)
        root.addProperty("ShowFrequency", showFrequency.key)
        root.add("Title", writeLocalized(title))
        val subheadObj = JsonObject()
        subheadObj.addProperty("enabled", subhead.enabled)
        val subheadText = writeLocalized(subhead.text)
        // Subhead language entries are flattened beside "enabled", the shape load() expects when
        // it strips that key.
        for (entry in subheadText.entrySet()) {
            subheadObj.add(entry.key, entry.value)
        }
        root.add("Subhead", subheadObj)
        // A ContentUrl given as a single string is written back as an object under en_us.
        if (contentUrls.values.isNotEmpty()) {
            root.add("ContentUrl", writeLocalized(contentUrls))
        }
        root.add("Contents", writeLocalized(contents))
        DlcDcConfigIO.write(configPath, root, DlcDcConfigIO.Layout.GENERIC)
    }

    /**
     * Uses a null language, so resolve falls through to en_us or to any stored URL.
     */
    val contentUrl: String
        get() = getContentUrl(null)

    fun getContentUrl(lang: String? = null): String {
        return normalizeUrl(contentUrls.resolve(lang))
    }

    /**
     * Remote text wins only when it is non-blank; a blank URL, a failed or non-2xx request, or an
     * empty body all fall back to contents.resolve(lang). The request runs on the calling thread.
     */
    fun resolveContents(lang: String?): String {
        val contentUrl = getContentUrl(lang)
        if (contentUrl.isNotBlank()) {
            val remote = fetchContentUrlText(contentUrl)
            if (!remote.isNullOrBlank()) return remote
        }
        return contents.resolve(lang)
    }

    // Each URL is requested at most once; failed requests are cached as null.
    @Synchronized
    private fun fetchContentUrlText(contentUrl: String): String? {
        // Trimming again keeps the cache key identical however the caller spaced the URL.
        val normalizedUrl = normalizeUrl(contentUrl)
        if (normalizedUrl.isBlank()) return null
        if (contentUrlLoaded.contains(normalizedUrl)) {
            return contentUrlText[normalizedUrl]
        }
        // The URL is marked before the request, so even a thrown exception leaves it marked, with
        // null stored by the catch.
        contentUrlLoaded.add(normalizedUrl)

        var connection: HttpURLConnection? = null
        return try {
            // A malformed URI throws, and a non-HTTP scheme fails the cast; both end in the catch
            // and cache null.
            connection = URI(normalizedUrl).toURL().openConnection() as HttpURLConnection
            connection.connectTimeout = 5_000
            connection.readTimeout = 10_000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", "DLC-Manager-Notice/1.0")
            // Reading responseCode sends the request, with redirects followed; only a 2xx code
            // counts as success.
            val code = connection.responseCode
            if (code !in 200..299) {
                contentUrlText[normalizedUrl] = null
                return null
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            val bytes = connection.inputStream.use { it.readAllBytes() }
            var text = String(bytes, StandardCharsets.UTF_8)
            // Strip a leading byte order mark
            if (text.startsWith("\uFEFF")) text = text.substring(1)
            contentUrlText[normalizedUrl] = text
            text
        } catch (_: Exception) {
            contentUrlText[normalizedUrl] = null
            null
        } finally {
            // Runs on every exit, including the early return for a non-2xx code.
            connection?.disconnect()
        }
    }

    /**
     * Fills only empty maps, so any language entry from the file suppresses the placeholder;
     * content URLs get no default. Because load() calls this, a later save() writes these
     * placeholders into the file.
     */
    private fun ensureDefaults() {
        if (title.values.isEmpty()) {
            title.put("en_us", "Title")
        }
        if (subhead.text.values.isEmpty()) {
            subhead.text.put("en_us", "Subhead")
        }
        if (contents.values.isEmpty()) {
            contents.put("en_us", "Contents")
        }
    }

    companion object {
        private val GSON: Gson = GsonBuilder().setPrettyPrinting().create()

        /**
         * If the path is missing, ensureNoticeFiles creates a default file and the path is
         * resolved again; still missing means disabled with exists false. An unreadable file also
         * disables the notice but leaves exists true. Missing keys fall back to enabled true and
         * neverShow false.
         */
        @JvmStatic
        fun load(): DlcNoticeConfig {
            val config = DlcNoticeConfig()
            config.path = resolveNoticePath()
            if (config.path == null || !Files.exists(config.path)) {
                ensureNoticeFiles()
                config.path = resolveNoticePath()
            }
            val noticePath = config.path
            if (noticePath == null || !Files.exists(noticePath)) {
                config.isNoticeEnabled = false
                config.exists = false
                return config
            }
            config.exists = true
            val root = DlcDcConfigIO.read(noticePath, DlcDcConfigIO.Layout.GENERIC) ?: run {
                config.isNoticeEnabled = false
                return config
            }
            config.isNoticeEnabled = getBoolean(root, "isNoticeEnabled", true)
            config.isNeverShow = getBoolean(root, "neverShow", false)
            config.showFrequency = ShowFrequency.fromString(getString(root, "ShowFrequency"))
            config.title.values.putAll(readLocalized(DlcDcConfigIO.getObjectIgnoreCase(root, "Title")))
            val subheadObj = DlcDcConfigIO.getObjectIgnoreCase(root, "Subhead")
            if (subheadObj != null) {
                config.subhead.enabled = getBoolean(subheadObj, "enabled", true)
                // readLocalized keeps every primitive, so the "enabled" entry is removed to keep
                // the boolean flag out of the subhead texts.
                config.subhead.text.values.putAll(readLocalized(subheadObj).apply { remove("enabled") })
            }
            // ContentUrl may be a plain string, stored under en_us, or an object with one URL per
            // language.
            config.contentUrls.values.putAll(
                readLocalizedUrlValues(DlcDcConfigIO.getIgnoreCase(root, "ContentUrl"))
            )
            config.contents.values.putAll(readLocalized(DlcDcConfigIO.getObjectIgnoreCase(root, "Contents")))
            config.ensureDefaults()
            return config
        }

        private fun resolveNoticePath(): Path? {
            val root = firstDlcRoot() ?: return null
            return root.resolve("info").resolve("notice.dc")
        }

        /**
         * The default file has the notice and subhead disabled, so nothing shows until the file is
         * edited. An IOException is swallowed, and load() then finds no file and disables the
         * notice.
         */
        private fun ensureNoticeFiles() {
            val root = firstDlcRoot() ?: return
            if (!Files.exists(root)) return
            val noticePath = root.resolve("info").resolve("notice.dc")
            if (Files.exists(noticePath)) return
            val baseRoot = JsonObject()
            baseRoot.addProperty("isNoticeEnabled", false)
            baseRoot.addProperty("neverShow", false)
            baseRoot.addProperty("ShowFrequency", ShowFrequency.PER_LAUNCH_MANAGER.key)
            val title = JsonObject()
            title.addProperty("en_us", "Title")
            baseRoot.add("Title", title)
            val subhead = JsonObject()
            subhead.addProperty("enabled", false)
            subhead.addProperty("en_us", "Subhead")
            baseRoot.add("Subhead", subhead)
            val contents = JsonObject()
            contents.addProperty("en_us", "Contents")
            baseRoot.add("Contents", contents)
            try {
                Files.createDirectories(noticePath.parent)
                DlcDcConfigIO.write(noticePath, baseRoot, DlcDcConfigIO.Layout.GENERIC)
            } catch (_: IOException) {
            }
        }

        /**
         * Returns the first entry of getDlcRoots(), or null when there is none.
         */
        private fun firstDlcRoot(): Path? {
            for (path in DlcConfig.getDlcRoots()) {
                return path
            }
            return null
        }

        /**
         * Skips non-primitive values and keys for which normalizeLangKey returns null; numbers and
         * booleans are kept in their string form.
         */
        private fun readLocalized(obj: JsonObject?): MutableMap<String, String> {
            val values: MutableMap<String, String> = HashMap()
            if (obj == null) return values
            for ((key, element) in obj.entrySet()) {
                if (element.isJsonPrimitive) {
                    val normalized = DlcDcConfigIO.normalizeLangKey(key)
                    if (normalized != null) values[normalized] = element.asString
                }
            }
            return values
        }

        /**
         * Entries are dropped when blank after trimming or when their key does not normalize.
         */
        private fun readLocalizedUrlValues(element: JsonElement?): MutableMap<String, String> {
            val values: MutableMap<String, String> = HashMap()
            if (element == null) return values
            if (element.isJsonPrimitive) {
                val url = normalizeUrl(element.asString)
                if (url.isNotBlank()) values["en_us"] = url
                return values
            }
            if (!element.isJsonObject) return values

            val obj = element.asJsonObject
            for ((key, value) in obj.entrySet()) {
                if (!value.isJsonPrimitive) continue
                val url = normalizeUrl(value.asString)
                val normalized = DlcDcConfigIO.normalizeLangKey(key)
                if (url.isNotBlank() && normalized != null) {
                    values[normalized] = url
                }
            }
            return values
        }

        /**
         * Entries come out in HashMap order, not file order.
         */
        private fun writeLocalized(text: LocalizedText): JsonObject {
            val obj = JsonObject()
            for ((key, value) in text.values) {
                obj.addProperty(key, value)
            }
            return obj
        }

        private fun getBoolean(obj: JsonObject, key: String, fallback: Boolean): Boolean {
            return DlcDcConfigIO.getBooleanIgnoreCase(obj, key, fallback)
        }

        private fun getString(obj: JsonObject, key: String): String? {
            return DlcDcConfigIO.getStringIgnoreCase(obj, key)
        }

        private fun normalizeUrl(raw: String?): String {
            return raw?.trim().orEmpty()
        }
    }
}
