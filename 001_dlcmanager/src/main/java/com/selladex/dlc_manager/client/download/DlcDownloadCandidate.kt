/*
 * Turns a download source description into an ordered list of download candidates, each a URL with
 * an optional file name, hash and size. A Resolver walks a deduplicated source order one key at a
 * time. For each key it asks the CurseForge or Modrinth client for metadata or wraps direct URLs,
 * and each call to next hands back one non-empty batch. The companion builds resolvers from remote
 * or required entries, drains them through collect, and parses the "priority" setting from JSON
 * into a comma-joined string. A Resolver keeps mutable position and error state, so each instance
 * is used up once, in call order.
 */
package com.selladex.dlc_manager.client.download

import com.selladex.dlc_manager.client.remote.DlcRemoteEntry
import com.selladex.dlc_manager.client.required.DlcRequiredEntry
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.IOException
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Candidates are immutable, and only the companion builders construct them: direct, the CurseForge
 * builders and modrinth.
 */
@Suppress("LargeClass")
class DlcDownloadCandidate private constructor(
    @JvmField val url: String,
    @JvmField val direct: Boolean,
    @JvmField val fileNameOverride: String?,
    @JvmField val hashType: String?,
    @JvmField val hashValue: String?,
    @JvmField val expectedSize: Long
) {
    /**
     * A stateful cursor over the source order. index, lastError and fallbackDirectTried only move
     * forward as next is called and are never reset, so restarting needs a fresh Resolver.
     */
    class Resolver private constructor(
        order: List<String>?,
        private val curseProjectId: String?,
        private val curseFileId: String?,
        private val modrinthProjectId: String?,
        private val modrinthVersionId: String?,
        directUrls: List<String>?
    ) {
        private val order: List<String>
        private val directUrls: List<String>
        /**
         * Position in order of the next key to try. It is incremented before the key is handled,
         * so a key whose lookup throws is not retried.
         */
        private var index = 0
        /**
         * Holds only the most recent failure. A later failing source overwrites it, and a later
         * success does not clear it.
         */
        private var lastError: IOException? = null
        private var fallbackDirectTried = false

        init {
            // Blank and repeated keys are dropped, and an order that ends up empty becomes
            // curseforge, modrinth, directurl.
            this.order = resolveOrder(order)
            this.directUrls = if (directUrls != null) directUrls else emptyList<String>()
        }

        @Throws(IOException::class, InterruptedException::class)
        fun next(): List<DlcDownloadCandidate> {
            // Unknown keys give an empty batch and the loop moves on, as do sources whose lookup
            // finds nothing. Example with order [modrinth, curseforge] and one direct URL: the
            // first call gives the Modrinth candidate and the second the CurseForge ones. The
            // third gives the direct URL through the fallback below, and the fourth gives an empty
            // list.
            while (index < order.size) {
                val entry: String? = order[index++]
                val out: MutableList<DlcDownloadCandidate> = ArrayList<DlcDownloadCandidate>()
                try {
                    when (entry) {
                        "directurl" -> addDirectCandidates(out, directUrls)
                        "modrinth" -> addModrinthCandidate(
                            out,
                            modrinthProjectId,
                            modrinthVersionId
                        )

                        "curseforge" -> addCurseForgeCandidate(
                            out,
                            curseProjectId,
                            curseFileId
                        )

                        else -> {}
                    }
                } catch (ex: IOException) {
                    // A failing source is skipped instead of ending the whole resolution, and
                    // callers learn of it only through lastError.
                    lastError = ex
                    continue
                }
                if (!out.isEmpty()) {
                    return out
                }
            }
            // Direct URLs are tried once at the end even when the order does not list them.
            if (!fallbackDirectTried && !order.contains("directurl")) {
                fallbackDirectTried = true
                val out: MutableList<DlcDownloadCandidate> = ArrayList<DlcDownloadCandidate>()
                addDirectCandidates(out, directUrls)
                if (!out.isEmpty()) {
                    return out
                }
            }
            // An empty list signals that nothing is left, and collect relies on this to stop
            // looping.
            return mutableListOf()
        }

        fun lastError(): IOException? {
            return lastError
        }

        companion object {
            @JvmStatic
            fun empty(): Resolver {
                // The empty order still becomes the default three keys in resolveOrder. With no
                // ids or URLs, though, every source adds nothing, so next returns empty at once.
                return Resolver(emptyList(), null, null, null, null, emptyList())
            }

            @JvmStatic
            fun create(
                order: List<String>?,
                curseProjectId: String?,
                curseFileId: String?,
                modrinthProjectId: String?,
                modrinthVersionId: String?,
                directUrls: List<String>?
            ): Resolver {
                return Resolver(
                    order,
                    curseProjectId,
                    curseFileId,
                    modrinthProjectId,
                    modrinthVersionId,
                    directUrls
                )
            }
        }
    }

    companion object {
        @JvmStatic
        fun direct(url: String): DlcDownloadCandidate {
            // Direct candidates carry no file name override, no hash, and -1 as the expected size.
            return DlcDownloadCandidate(url, true, null, null, null, -1)
        }

        @JvmStatic
        fun curseForge(file: DlcCurseForgeClient.CurseForgeFile): DlcDownloadCandidate {
            return curseForgeCandidate(file.url, file)
        }

        /**
         * The primary URL comes first unless it is a CurseForge website API download URL. The
         * alternates follow in their own order, skipping blanks and any URL already present, and
         * then the deferred primary. Example: a primary P under curseforge.com/api/v1/mods/ ending
         * in /download, with alternates [A, blank, A], gives [A, P].
         */
        @JvmStatic
        fun curseForgeCandidates(file: DlcCurseForgeClient.CurseForgeFile): MutableList<DlcDownloadCandidate> {
            val candidates: MutableList<DlcDownloadCandidate> = ArrayList<DlcDownloadCandidate>()
            val primaryUrl = file.url
            val primaryIsWebsiteFallback = isCurseForgeWebsiteDownloadUrl(primaryUrl)

            if (!primaryIsWebsiteFallback && primaryUrl != null && !primaryUrl.isBlank()) {
                candidates.add(curseForgeCandidate(primaryUrl, file))
            }
            for (url in file.alternateUrls) {
                if (!url.isBlank() && candidates.none({ c -> c.url == url })) {
                    candidates.add(curseForgeCandidate(url, file))
                }
            }
            // A website download URL as primary is only used after the alternates.
            if (primaryIsWebsiteFallback && primaryUrl != null && !primaryUrl.isBlank() && candidates.none({ c -> c.url == primaryUrl })) {
                candidates.add(curseForgeCandidate(primaryUrl, file))
            }
            return candidates
        }

        /**
         * Prefers sha1 over md5 when both are present, and with neither both hash fields stay
         * null. A null URL becomes an empty string instead of failing.
         */
        private fun curseForgeCandidate(url: String?, file: DlcCurseForgeClient.CurseForgeFile): DlcDownloadCandidate {
            var hashType: String? = null
            var hashValue: String? = null
            if (!file.sha1.isNullOrBlank()) {
                hashType = "sha1"
                hashValue = file.sha1
            } else if (!file.md5.isNullOrBlank()) {
                hashType = "md5"
                hashValue = file.md5
            }
            return DlcDownloadCandidate(
                url ?: "",
                false,
                file.fileName,
                hashType,
                hashValue,
                file.size
            )
        }

        /**
         * Matches by substring and suffix only, so any URL that contains that segment and ends in
         * /download counts.
         */
        private fun isCurseForgeWebsiteDownloadUrl(url: String?): Boolean {
            return !url.isNullOrBlank()
                    && url.contains("curseforge.com/api/v1/mods/")
                    && url.endsWith("/download")
        }

        /**
         * Same shape as the CurseForge builder, but the fallback hash is sha512 instead of md5.
         */
        @JvmStatic
        fun modrinth(version: DlcModrinthClient.ModrinthVersion): DlcDownloadCandidate {
            var hashType: String? = null
            var hashValue: String? = null
            if (!version.sha1.isNullOrBlank()) {
                hashType = "sha1"
                hashValue = version.sha1
            } else if (!version.sha512.isNullOrBlank()) {
                hashType = "sha512"
                hashValue = version.sha512
            }
            return DlcDownloadCandidate(
                version.url ?: "",
                false,
                version.fileName,
                hashType,
                hashValue,
                version.size
            )
        }

        /**
         * Drains every batch the resolver yields into one list. Source errors that the resolver
         * swallowed are not visible to the caller here.
         */
        @JvmStatic
        @Throws(IOException::class, InterruptedException::class)
        fun resolve(entry: DlcRemoteEntry?): MutableList<DlcDownloadCandidate> {
            return collect(resolver(entry))
        }

        /**
         * A null entry gets an empty resolver instead of an exception, so callers can pass lookup
         * results straight through.
         */
        @JvmStatic
        fun resolver(entry: DlcRemoteEntry?): Resolver {
            if (entry == null) {
                return Resolver.empty()
            }
            return Resolver.create(
                entry.getDownloadPriorityList(),
                entry.curseforgeProjectId,
                entry.curseforgeFileId,
                entry.modrinthProjectId,
                entry.modrinthVersionId,
                entry.getDirectUrls()
            )
        }

        @JvmStatic
        @Throws(IOException::class, InterruptedException::class)
        fun resolve(entry: DlcRequiredEntry?): MutableList<DlcDownloadCandidate> {
            return collect(resolver(entry))
        }

        @JvmStatic
        fun resolver(entry: DlcRequiredEntry?): Resolver {
            if (entry == null) {
                return Resolver.empty()
            }
            return Resolver.create(
                entry.getDownloadPriorityList(),
                entry.curseforgeProjectId,
                entry.curseforgeFileId,
                entry.modrinthProjectId,
                entry.modrinthVersionId,
                entry.getDirectUrls()
            )
        }

        @JvmStatic
        @Throws(IOException::class, InterruptedException::class)
        fun resolve(
            order: List<String>?,
            curseProjectId: String?,
            curseFileId: String?,
            modrinthProjectId: String?,
            modrinthVersionId: String?,
            directUrls: List<String>?
        ): MutableList<DlcDownloadCandidate> {
            return collect(
                Resolver.create(
                    order,
                    curseProjectId,
                    curseFileId,
                    modrinthProjectId,
                    modrinthVersionId,
                    directUrls
                )
            )
        }

        /**
         * The loop ends because each next call advances index, sets fallbackDirectTried, or
         * returns empty. Only IOException is caught inside next, so InterruptedException from a
         * lookup propagates out of here.
         */
        @Throws(IOException::class, InterruptedException::class)
        private fun collect(resolver: Resolver): MutableList<DlcDownloadCandidate> {
            val candidates: MutableList<DlcDownloadCandidate> = ArrayList<DlcDownloadCandidate>()
            while (true) {
                val batch: List<DlcDownloadCandidate> = resolver.next()
                if (batch.isEmpty()) {
                    return candidates
                }
                candidates.addAll(batch)
            }
        }

        /**
         * Looks up "priority" through DlcDcConfigIO.getIgnoreCase and parses whatever element it
         * returns.
         */
        @JvmStatic
        fun readPriority(obj: JsonObject?): String {
            val priorityElement: JsonElement? = DlcDcConfigIO.getIgnoreCase(obj, "priority")
            return parsePriority(priorityElement)
        }

        /**
         * A primitive is returned as its string form, untrimmed, and an array is flattened. Null,
         * JSON null and objects give an empty string. Example: the primitive "modrinth" gives
         * "modrinth".
         */
        @JvmStatic
        @Suppress("TooGenericExceptionCaught")
        fun parsePriority(element: JsonElement?): String {
            if (element == null || element.isJsonNull) {
                return ""
            }
            if (element.isJsonPrimitive) {
                try {
                    return element.asString
                } catch (e: Exception) {
                    return ""
                }
            }
            if (!element.isJsonArray) {
                return ""
            }
            return parsePriorityArray(element.asJsonArray)
        }

        /**
         * Keeps only primitive items with non-blank text, trims them and joins them with commas.
         * Example: ["curseforge", " modrinth ", 3, {}, ""] gives "curseforge,modrinth,3".
         */
        @Suppress("TooGenericExceptionCaught")
        private fun parsePriorityArray(array: JsonArray): String {
            val values: MutableList<String?> = ArrayList<String?>()
            for (item in array) {
                if (item == null || !item.isJsonPrimitive) {
                    continue
                }
                val value: String
                try {
                    value = item.asString
                } catch (e: Exception) {
                    continue
                }
                if (!value.isNullOrBlank()) {
                    values.add(value.trim())
                }
            }
            return java.lang.String.join(",", values)
        }

        /**
         * Keeps the first occurrence of each key at its position. Matching is exact, so
         * "CurseForge" and "curseforge" stay distinct, and a spelling other than the three
         * lowercase keys falls into the else branch of next.
         */
        private fun resolveOrder(order: List<String>?): MutableList<String> {
            val resolved: MutableList<String> = ArrayList<String>()
            if (order != null) {
                for (key in order) {
                    if (!key.isNullOrBlank() && !resolved.contains(key)) {
                        resolved.add(key)
                    }
                }
            }
            if (resolved.isEmpty()) {
                resolved.add("curseforge")
                resolved.add("modrinth")
                resolved.add("directurl")
            }
            return resolved
        }

        /**
         * Null or blank URLs are skipped silently, and a null list adds nothing.
         */
        private fun addDirectCandidates(
            candidates: MutableList<DlcDownloadCandidate>,
            urls: List<String?>?
        ) {
            if (urls == null) {
                return
            }
            for (url in urls) {
                if (!url.isNullOrBlank()) {
                    candidates.add(direct(url))
                }
            }
        }

        @Throws(IOException::class, InterruptedException::class)
        private fun addCurseForgeCandidate(
            candidates: MutableList<DlcDownloadCandidate>,
            projectId: String?,
            fileId: String?
        ) {
            // Without a file id no lookup happens, even if a project id is present.
            if (fileId.isNullOrBlank()) {
                return
            }
            // The current game version and loader name from CrossPlatformRuntime are passed along
            // with the ids.
            val file: DlcCurseForgeClient.CurseForgeFile? = DlcCurseForgeClient.fetchFileByIdOrVersion(
                projectId,
                fileId,
                CrossPlatformRuntime.mcVersion(),
                CrossPlatformRuntime.loaderName()
            )
            // A result without a primary URL is discarded even if it lists alternates, so
            // curseForgeCandidates is only reached with a non-blank file.url.
            if (file != null && !file.url.isNullOrBlank()) {
                candidates.addAll(curseForgeCandidates(file))
            }
        }

        @Throws(IOException::class, InterruptedException::class)
        private fun addModrinthCandidate(
            candidates: MutableList<DlcDownloadCandidate>,
            projectId: String?,
            versionId: String?
        ) {
            // Same rule as CurseForge: a missing version id means no lookup, and a result without
            // a URL adds nothing. At most one Modrinth candidate is added per batch.
            if (versionId.isNullOrBlank()) {
                return
            }
            val version: DlcModrinthClient.ModrinthVersion? = DlcModrinthClient.fetchVersionByIdOrVersion(
                projectId,
                versionId,
                CrossPlatformRuntime.mcVersion(),
                CrossPlatformRuntime.loaderName()
            )
            if (version != null && !version.url.isNullOrBlank()) {
                candidates.add(modrinth(version))
            }
        }
    }
}
