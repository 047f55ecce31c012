/*
 * Checks the release listings of one or more Git hosting repositories for modpack upgrade steps,
 * then downloads and imports those steps for the client or hands them to a server. checkForUpdates
 * splits the configured URLs and queries each repository on its own thread: it fetches release
 * pages, parses each tag into an old and a new (base, DLC) state, picks a matching asset, and
 * files the step under its old state. The per-repository maps are merged, and a depth-first search
 * from the current state picks the best chain twice: once over all steps and once over steps that
 * have a download URL. The resulting CheckResult drives the download methods, which walk the
 * downloadable chain in order and fall back across mirror URLs on network errors.
 * DlcUpdateSkipStore holds one dismissed current-to-target span per side, and a successful
 * download clears it; the only other shared mutable state is the cached GitCode token.
 */
package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import net.minecraft.class_2561
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.io.StringReader
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.regex.Pattern

/**
 * 从仓库 Releases 检查 modpack 的版本更新。
 * 版本标签格式：旧整合包_旧DLC-新整合包_新DLC（也支持 / 分隔，版本对分隔符可为 _ + @ ~ 或空格）。
 */
object DlcPackReleaseUpdateService {
    private val SSH_REPO_PATTERN = Pattern.compile("^git@([^:]+):(.+?)(?:\\.git)?/?$", Pattern.CASE_INSENSITIVE)

    /**
     * safeVersion substitutes this for null or blank input, so comparisons and state keys never
     * see an empty version; stateKey(null, " ") becomes "1.0.0|1.0.0".
     */
    private const val DEFAULT_VERSION = "1.0.0"
    private const val UNIVERSAL_PREFIX = "Universal_"
    /**
     * Order matters. splitVersionPair takes the first delimiter in this order that sits inside the
     * text, and buildAssetNameCandidates emits one file name per delimiter in this order, which is
     * also the order the names are looked up.
     */
    private val VERSION_PAIR_DELIMITERS = arrayOf("_", "+", "@", "~", " ")
    /**
     * Sent as per_page in every endpoint URL, and also used to detect the last page: a page
     * holding fewer items than this ends paging.
     */
    private const val RELEASES_PER_PAGE = 100
    /**
     * Upper bound on pages requested per endpoint, so at most 1000 releases are read from one
     * endpoint.
     */
    private const val RELEASES_MAX_PAGES = 10

    /**
     * Rotation distance applied to the assembled GitCode token bytes.
     */
    private const val GITCODE_TOKEN_SHIFT = 5
    /**
     * Fixed value XORed into every assembled token byte.
     */
    private const val GITCODE_TOKEN_MASK: Byte = 0x33
    // Encoded GitCode access token (placeholder).
    private val GITCODE_TOKEN_PART1 = ByteArray(24)
    /**
     * Starting value of the byte sequence generateGitCodeTokenPart2 derives.
     */
    private const val GITCODE_TOKEN_PART2_SEED = 0x6D

    /**
     * Filled on the first call to getGitCodeAccessToken, and returned as is on every later call.
     */
    private var gitcodeTokenCache: String? = null

    // 检查结果包含当前版本、目标版本以及可下载更新步骤。
    class CheckResult {
        /**
         * modpackUrl and repoUrl are stored trimmed, with null turned into "". repoUrl keeps the
         * whole comma-separated list and is part of the skip-prompt match.
         */
        @JvmField
        var modpackUrl: String? = null
        @JvmField
        var repoUrl: String? = null
        /**
         * currentBase and currentDlc always hold safeVersion output, so they are never blank.
         */
        @JvmField
        var currentBase: String? = null
        @JvmField
        var currentDlc: String? = null
        /**
         * targetBase and targetDlc are the end state of fullSteps, or the current state when no
         * chain was found.
         */
        @JvmField
        var targetBase: String? = null
        @JvmField
        var targetDlc: String? = null
        /**
         * downloadBase and downloadDlc are the end state of steps, which can stop short of the
         * target when later releases have no matching asset.
         */
        @JvmField
        var downloadBase: String? = null
        @JvmField
        var downloadDlc: String? = null
        /**
         * fullSteps is the best chain built from every parsed release, assets or not. It sets the
         * target and is not used for downloading.
         */
        @JvmField
        var fullSteps: List<ReleaseStep> = emptyList()
        /**
         * steps is the best chain built only from transitions that have an asset URL. It is what
         * the download methods iterate.
         */
        @JvmField
        var steps: List<ReleaseStep> = emptyList()
        /**
         * Set only when no repository answered validly. A failure in one repository is dropped if
         * any other one succeeds.
         */
        @JvmField
        var error: String? = null

        /**
         * True when the target state is strictly above the current one, comparing base first and
         * DLC second with DlcUpdateService.compareVersions.
         */
        fun hasUpdate(): Boolean {
            return compareState(currentBase, currentDlc, targetBase, targetDlc) < 0
        }

        /**
         * Fails when the download chain does not move past the current state; an empty steps list
         * keeps the download state equal to current and lands here. The loop then requires a URL
         * on every step. steps already comes from the URL-filtered map, so this is a guard.
         */
        fun canDownload(): Boolean {
            if (compareState(currentBase, currentDlc, downloadBase, downloadDlc) >= 0) {
                return false
            }
            for (step in steps) {
                if (step.assetUrl.isNullOrBlank()) {
                    return false
                }
            }
            return true
        }

        /**
         * A downloadable chain exists but ends below the target, so the user can only get part of
         * the way up.
         */
        fun hasPartialDownload(): Boolean {
            return hasUpdate()
                && compareState(currentBase, currentDlc, downloadBase, downloadDlc) < 0
                && compareState(downloadBase, downloadDlc, targetBase, targetDlc) < 0
        }

        /**
         * Unlike hasPartialDownload, this is also true when nothing is downloadable, that is when
         * the download state equals current and is still below the target.
         */
        fun hasLatestGap(): Boolean {
            return hasUpdate() && compareState(downloadBase, downloadDlc, targetBase, targetDlc) < 0
        }

        /**
         * The downloadable chain reaches exactly the same state as the full chain.
         */
        fun isLatestFullyDownloadable(): Boolean {
            return hasUpdate() && compareState(downloadBase, downloadDlc, targetBase, targetDlc) == 0
        }

        /**
         * Only the downloadable steps contribute. Each non-blank changelog is written under a
         * header from formatCompactTransition; for example, step 1.0.0/1.0.0 to 1.0.0/1.1.0 with
         * body "Fixes" gives "1.0.0 -> 1.1.0\nFixes".
         */
        fun resolveCombinedChangelog(lang: String?): String {
            if (this.steps.isEmpty()) {
                return ""
            }
            val builder = StringBuilder()
            for (step in this.steps) {
                val line = step.resolveChangelog(lang)
                if (line.isBlank()) {
                    continue
                }
                // The blank-line separator goes only between written entries, so skipped blank
                // changelogs leave no empty gaps at the start or between entries.
                if (builder.length > 0) {
                    builder.append("\n\n")
                }
                builder.append(
                    formatCompactTransition(
                        step.oldBase,
                        step.oldDlc,
                        step.newBase,
                        step.newDlc
                    )
                ).append("\n").append(line.trim())
            }
            return builder.toString()
        }
    }

    /**
     * Per-repository outcome. validRepo is false only when the URL cannot be parsed; a fetch error
     * keeps it true but sets error, and the merge loop checks error first and skips that entry.
     * Null maps become empty maps so merging needs no null checks.
     */
    private class RepoQueryResult(
        val error: String?,
        val validRepo: Boolean,
        fullTransitions: Map<String, List<ReleaseStep>>?,
        downloadableTransitions: Map<String, List<ReleaseStep>>?
    ) {
        val fullTransitions: Map<String, List<ReleaseStep>> = fullTransitions ?: emptyMap()
        val downloadableTransitions: Map<String, List<ReleaseStep>> =
            downloadableTransitions ?: emptyMap()
    }

    // 发版步骤，包含版本元数据与可下载资产。
    class ReleaseStep {
        /**
         * Raw tag text, kept only for reference. Matching and chaining use the parsed version
         * fields.
         */
        @JvmField
        var tag: String? = null
        @JvmField
        var oldBase: String? = null
        @JvmField
        var oldDlc: String? = null
        @JvmField
        var newBase: String? = null
        @JvmField
        var newDlc: String? = null
        @JvmField
        var assetName: String? = null
        @JvmField
        var assetUrl: String? = null
        /**
         * Position of the source repository in the comma-separated list. In isBetterChain, lower
         * values win ties, so the default Int.MAX_VALUE ranks last.
         */
        @JvmField
        var repoIndex: Int = Int.MAX_VALUE
        /**
         * Trimmed form of the repository URL the step came from.
         */
        @JvmField
        var repoUrl: String = ""
        /**
         * Download sources for the same transition gathered across repositories, deduplicated by
         * repoIndex plus URL. Their order is the fallback order used when downloading.
         */
        @JvmField
        var assetCandidates: List<AssetCandidate> = listOf()
        /**
         * First non-blank release text field; see resolveReleaseChangelog.
         */
        @JvmField
        var rawChangelog: String = ""
        @JvmField
        var changelog: Map<String, String> = mapOf()

        // 优先返回 rawChangelog，其次按语言键、en_us、首条解析更新日志。
        fun resolveChangelog(lang: String?): String {
            // Non-blank raw text always wins over the per-language map.
            if (!rawChangelog.isBlank()) {
                return rawChangelog
            }
            if (changelog.isEmpty()) {
                return ""
            }
            // "en-US" becomes "en_us", and a null or blank lang becomes "en_us", so that key is
            // tried first in that case.
            val key = normalizeLangKey(lang)
            if (changelog.containsKey(key)) {
                return changelog[key] ?: ""
            }
            if (changelog.containsKey("en_us")) {
                return changelog["en_us"] ?: ""
            }
            return changelog.values.firstOrNull() ?: ""
        }
    }

    /**
     * One download source for a transition. Every string field is trimmed and null becomes "", so
     * a blank assetUrl marks a source with no usable URL.
     */
    class AssetCandidate(
        val repoIndex: Int,
        repoUrl: String?,
        assetName: String?,
        assetUrl: String?
    ) {
        val repoUrl: String = normalizeString(repoUrl)
        val assetName: String = normalizeString(assetName)
        val assetUrl: String = normalizeString(assetUrl)
    }

    /**
     * success and canceled are both false for a failure. message explains a failure or
     * cancellation, and files lists the downloaded paths on success.
     */
    class DownloadResult {
        @JvmField
        var success: Boolean = false
        @JvmField
        var canceled: Boolean = false
        @JvmField
        var message: String? = null
        @JvmField
        var files: List<Path> = listOf()

        companion object {
            @JvmStatic
            fun success(files: List<Path>?): DownloadResult {
                val result = DownloadResult()
                result.success = true
                // Null becomes an empty list, so callers can iterate files without a null check.
                result.files = files ?: listOf<Path>()
                return result
            }

            @JvmStatic
            fun canceled(): DownloadResult {
                val result = DownloadResult()
                result.canceled = true
                result.message = "canceled"
                return result
            }

            @JvmStatic
            fun failed(message: String?): DownloadResult {
                val result = DownloadResult()
                // A blank message is replaced by "failed", so failure results always carry text.
                result.message = if (message.isNullOrBlank()) "failed" else message
                return result
            }
        }
    }

    /**
     * Prefix for side-specific asset names. For CLIENT, base 2.0 and DLC 3 the first candidate
     * name is "Client_2.0_3.zip".
     */
    enum class Side(private val assetPrefix: String) {
        CLIENT("Client_"),
        SERVER("Server_");

        fun assetPrefix(): String {
            return assetPrefix
        }
    }

    /**
     * Messages that look like timeouts are replaced by a fixed nested method_43471 key. Any other
     * message is passed as the argument text, and a blank one becomes "failed".
     */
    @JvmStatic
    fun toCheckFailureComponent(error: String?): class_2561 {
        if (isTimeoutFailureMessage(error)) {
            return class_2561.method_43469(
                "dlc_manager.pack_update.check_failed",
                class_2561.method_43471("dlc_manager.pack_update.check_timeout")
            )
        }
        val safeError = if (error.isNullOrBlank()) "failed" else error
        return class_2561.method_43469("dlc_manager.pack_update.check_failed", safeError)
    }

    /**
     * Same mapping as toCheckFailureComponent, using the download key pair instead.
     */
    @JvmStatic
    fun toDownloadFailureComponent(error: String?): class_2561 {
        if (isTimeoutFailureMessage(error)) {
            return class_2561.method_43469(
                "dlc_manager.pack_update.download_failed",
                class_2561.method_43471("dlc_manager.pack_update.download_timeout")
            )
        }
        val safeError = if (error.isNullOrBlank()) "failed" else error
        return class_2561.method_43469("dlc_manager.pack_update.download_failed", safeError)
    }

    /**
     * 检查 modpack 更新（多线程查询多个仓库，合并后返回最佳升级链与可下载升级链）。
     * githubRepoUrl 支持逗号分隔的多仓库 URL，每个仓库独立查询后合并。
     */
    @JvmStatic
    fun checkForUpdates(
        modpackUrl: String?,
        githubRepoUrl: String?,
        currentBase: String?,
        currentDlc: String?,
        side: Side?
    ): CheckResult {
        // Target and download states start equal to current, so every early return reports no
        // update and nothing to download.
        val result = CheckResult()
        result.modpackUrl = normalizeString(modpackUrl)
        result.repoUrl = normalizeString(githubRepoUrl)
        result.currentBase = safeVersion(currentBase)
        result.currentDlc = safeVersion(currentDlc)
        result.targetBase = result.currentBase
        result.targetDlc = result.currentDlc
        result.downloadBase = result.currentBase
        result.downloadDlc = result.currentDlc
        // A missing side or blank repository URL is not an error: the result comes back with error
        // null and hasUpdate false.
        if (side == null || result.repoUrl.isNullOrBlank()) {
            return result
        }

        // " a , ,b " yields ["a", "b"]. The position in this list becomes repoIndex, which ranks
        // repositories when chains otherwise tie.
        val repoUrls = splitRepoUrls(result.repoUrl)
        if (repoUrls.isEmpty()) {
            return result
        }

        // 多线程并发查询每个仓库的 releases
        val futures = mutableListOf<CompletableFuture<RepoQueryResult?>>()
        for (i in repoUrls.indices) {
            val repoUrl = repoUrls[i]
            val idx = i
            // Each query runs on CompletableFuture's default executor. Of the shared result it
            // only reads the current versions, so the threads never write to it.
            futures.add(CompletableFuture.supplyAsync {
                querySingleRepo(result, repoUrl, idx, side)
            })
        }
        // Blocks the caller until every repository has answered or failed. querySingleRepo turns
        // fetch exceptions into results, but any other exception would come out of join as a
        // CompletionException.
        CompletableFuture.allOf(*futures.toTypedArray()).join()

        // 合并所有仓库的结果
        var lastError: String? = null
        var hasValidRepo = false
        val mergedFull = mutableMapOf<String, MutableList<ReleaseStep>>()
        val mergedDl = mutableMapOf<String, MutableList<ReleaseStep>>()
        // Futures are read in list order, so lastError ends up holding the message of the last
        // failing repository in the list.
        for (future in futures) {
            val queryResult: RepoQueryResult = future.join() ?: continue
            // A repository with an error adds nothing to either map, even though its validRepo is
            // true.
            if (!queryResult.error.isNullOrBlank()) {
                lastError = queryResult.error
                continue
            }
            if (queryResult.validRepo) {
                hasValidRepo = true
                // The full map accepts every step, while the downloadable map only takes steps
                // with an asset URL. Steps are stored by reference, not copied.
                mergeTransitions(mergedFull, queryResult.fullTransitions, false)
                mergeTransitions(mergedDl, queryResult.downloadableTransitions, true)
            }
        }

        // Only reached when no repository succeeded. It reports the last fetch error, or
        // "invalid_repo_url" when every URL failed to parse.
        if (!hasValidRepo) {
            result.error = if (lastError.isNullOrBlank()) "invalid_repo_url" else lastError
            return result
        }

        // Both chains start from the same state, but the downloadable chain can end earlier or be
        // empty while the full chain is not.
        val fullChain = buildUpdateChain(result.currentBase, result.currentDlc, mergedFull)
        val dlChain = buildUpdateChain(result.currentBase, result.currentDlc, mergedDl)
        result.fullSteps = fullChain
        result.steps = dlChain
        // The target is the new state of the full chain's last step; with no chain it stays at
        // current.
        if (fullChain.isNotEmpty()) {
            val last = fullChain[fullChain.size - 1]
            result.targetBase = safeVersion(last.newBase)
            result.targetDlc = safeVersion(last.newDlc)
        }
        // The download state comes from the downloadable chain's last step, which canDownload and
        // the gap checks compare against.
        if (dlChain.isNotEmpty()) {
            val lastDl = dlChain[dlChain.size - 1]
            result.downloadBase = safeVersion(lastDl.newBase)
            result.downloadDlc = safeVersion(lastDl.newDlc)
        }
        return result
    }

    // 查询单个仓库的 releases。
    private fun querySingleRepo(
        base: CheckResult?,
        repoUrl: String?,
        repoIndex: Int,
        side: Side?
    ): RepoQueryResult? {
        // Null here is skipped by the merge loop, so it neither counts as a valid repository nor
        // sets an error.
        if (base == null || repoUrl.isNullOrBlank()) {
            return null
        }
        val normalizedRepoUrl = normalizeString(repoUrl)
        // The raw URL is parsed, while the trimmed form is what steps and asset candidates record.
        val repo = parseRepoCoordinates(repoUrl)
        if (repo == null) {
            return RepoQueryResult("invalid_repo_url", false, null, null)
        }

        val releases: JsonArray
        try {
            // The current versions are passed along so paging can stop once it reaches releases
            // that start below the installed state.
            releases = fetchReleases(repo, safeVersion(base.currentBase), safeVersion(base.currentDlc))
        } catch (ex: Exception) {
            // The exception message becomes the error text, and that text can later reach
            // toCheckFailureComponent, which checks it for timeout wording.
            val message = ex.message ?: "release_fetch_failed"
            return RepoQueryResult(message, true, null, null)
        }
        // No releases still counts as a valid repository, so the overall check succeeds with no
        // update instead of reporting an error.
        if (releases.isEmpty()) {
            return RepoQueryResult(null, true, null, null)
        }

        val fullTransitions = mutableMapOf<String, MutableList<ReleaseStep>>()
        val downloadableTransitions = mutableMapOf<String, MutableList<ReleaseStep>>()
        for (el in releases) {
            if (el == null || !el.isJsonObject) continue
            val release = el.asJsonObject
            // Skipped only when "draft" is a JSON primitive that reads as true; a missing flag or
            // any other shape keeps the release.
            if (release.has("draft") && release.get("draft").isJsonPrimitive && release.get("draft").asBoolean) {
                continue
            }
            // The tag name is preferred, with the release name as fallback when it is blank.
            var tag = getString(release, "tag_name")
            if (tag.isBlank()) {
                tag = getString(release, "name")
            }
            // Releases whose text does not split into two version pairs are ignored.
            val parsed = parseTag(tag) ?: continue

            val step = ReleaseStep()
            step.tag = tag
            step.oldBase = parsed.oldBase
            step.oldDlc = parsed.oldDlc
            step.newBase = parsed.newBase
            step.newDlc = parsed.newDlc
            step.repoIndex = repoIndex
            step.repoUrl = normalizedRepoUrl

            // The asset is matched against the new state, since the package for a step is named
            // after the version it upgrades to.
            val asset = resolvePreferredAsset(release, side, parsed.newBase, parsed.newDlc)
            step.assetName = asset.name
            step.assetUrl = asset.url
            // A candidate list is only built when a URL was found. addTransition relies on this
            // for the downloadable map, and later merges append to it.
            step.assetCandidates = if (step.assetUrl.isNullOrBlank()) {
                mutableListOf()
            } else {
                mutableListOf(AssetCandidate(repoIndex, normalizedRepoUrl, step.assetName, step.assetUrl))
            }
            step.rawChangelog = resolveReleaseChangelog(release)
            // The same ReleaseStep object goes into both maps; in the downloadable one only when
            // it has a URL.
            addTransition(fullTransitions, step, requireDownloadable = false)
            addTransition(downloadableTransitions, step, requireDownloadable = true)
        }

        return RepoQueryResult(null, true, fullTransitions, downloadableTransitions)
    }

    /**
     * Feeds every incoming step through addTransition, so a transition published by several
     * repositories collapses into one step that holds all their download URLs.
     */
    private fun mergeTransitions(
        merged: MutableMap<String, MutableList<ReleaseStep>>,
        incoming: Map<String, List<ReleaseStep>>,
        requireDownloadable: Boolean
    ) {
        if (incoming.isEmpty()) {
            return
        }
        for (bucket in incoming.values) {
            if (bucket.isEmpty()) {
                continue
            }
            for (candidate in bucket) {
                addTransition(merged, candidate, requireDownloadable)
            }
        }
    }

    /**
     * Steps are filed under their old state; for example, tag "1.0.0_1.0.0-1.1.0_1.0.0" goes under
     * key "1.0.0|1.0.0". A bucket holds at most one step per distinct new state.
     */
    private fun addTransition(
        transitions: MutableMap<String, MutableList<ReleaseStep>>,
        candidate: ReleaseStep?,
        requireDownloadable: Boolean
    ) {
        if (candidate == null) {
            return
        }
        // Keeps URL-less steps out of the downloadable map entirely, so chains built from it can
        // only use downloadable steps.
        if (requireDownloadable && candidate.assetUrl.isNullOrBlank()) {
            return
        }
        val key = stateKey(candidate.oldBase, candidate.oldDlc)
        val bucket = transitions.computeIfAbsent(key) { ArrayList() }

        // When a step with the same old and new state already exists, its download sources are
        // merged first, and its metadata may then be overwritten; either way the new object is not
        // added.
        for (i in bucket.indices) {
            val current = bucket[i]
            if (!sameTransition(current, candidate)) {
                continue
            }
            mergeAssetCandidates(current, candidate)
            // sameTransition already guarantees equal new versions, so here shouldReplace only
            // swaps metadata when the newcomer has an asset URL and the existing step has none.
            if (shouldReplace(current, candidate)) {
                copyTransitionMetadata(current, candidate)
            }
            return
        }
        bucket.add(candidate)
    }

    /**
     * Returns an empty list when there are no transitions. The start state is marked as visited so
     * no chain can loop back to it.
     */
    private fun buildUpdateChain(
        currentBase: String?,
        currentDlc: String?,
        transitions: Map<String, List<ReleaseStep>>?
    ): List<ReleaseStep> {
        if (transitions == null || transitions.isEmpty()) {
            return listOf()
        }
        val currentKey = stateKey(currentBase, currentDlc)
        val visiting = mutableSetOf<String>()
        visiting.add(currentKey)
        return buildBestUpdateChain(currentKey, transitions, visiting)
    }

    /**
     * Exhaustive depth-first search. visiting holds the states on the current path and is restored
     * after each branch, so other branches may pass through the same state. For example, with A→B,
     * B→C and A→C, both [A→B, B→C] and [A→C] end at C, and isBetterChain keeps the longer one.
     */
    private fun buildBestUpdateChain(
        currentKey: String,
        transitions: Map<String, List<ReleaseStep>>,
        visiting: MutableSet<String>
    ): List<ReleaseStep> {
        val options = transitions[currentKey]
        if (options.isNullOrEmpty()) {
            return listOf()
        }

        var best: List<ReleaseStep> = emptyList()
        for (step in options) {
            val nextKey = stateKey(step.newBase, step.newDlc)
            // Self-loops such as a tag with identical old and new states, and moves back to a
            // state already on the path, are skipped. This is what keeps the recursion finite.
            if (nextKey == currentKey || visiting.contains(nextKey)) {
                continue
            }
            visiting.add(nextKey)
            val tail = buildBestUpdateChain(nextKey, transitions, visiting)
            visiting.remove(nextKey)

            val candidate = ArrayList<ReleaseStep>()
            candidate.add(step)
            candidate.addAll(tail)
            // Ties keep the earlier option, so bucket insertion order settles chains that are
            // equal in every compared respect.
            if (isBetterChain(candidate, best)) {
                best = candidate
            }
        }
        return best
    }

    /**
     * Ranks chains by a higher final state, then by more steps, then at the first position where
     * they differ by a higher intermediate state, then by a lower repoIndex. An empty candidate
     * never wins, and any non-empty candidate beats an empty current.
     */
    private fun isBetterChain(candidate: List<ReleaseStep>?, current: List<ReleaseStep>?): Boolean {
        if (candidate.isNullOrEmpty()) {
            return false
        }
        if (current.isNullOrEmpty()) {
            return true
        }

        val candidateTail = candidate[candidate.size - 1]
        val currentTail = current[current.size - 1]
        val tailCompare = compareState(candidateTail.newBase, candidateTail.newDlc, currentTail.newBase, currentTail.newDlc)
        if (tailCompare != 0) {
            return tailCompare > 0
        }

        // Longer chains win when they end at the same state, so an upgrade path through
        // intermediate releases is preferred over one that skips them.
        val lengthCompare = candidate.size.compareTo(current.size)
        if (lengthCompare != 0) {
            return lengthCompare > 0
        }

        // Lengths are equal by now, so limit covers both chains entirely.
        val limit = minOf(candidate.size, current.size)
        for (i in 0 until limit) {
            val candidateStep = candidate[i]
            val currentStep = current[i]
            val versionCompare = compareState(candidateStep.newBase, candidateStep.newDlc, currentStep.newBase, currentStep.newDlc)
            if (versionCompare != 0) {
                return versionCompare > 0
            }
            val repoCompare = candidateStep.repoIndex.compareTo(currentStep.repoIndex)
            if (repoCompare != 0) {
                return repoCompare < 0
            }
        }
        return false
    }

    /**
     * Splits on commas and drops blank pieces after trimming. A null or blank input gives an empty
     * list, which checkForUpdates treats as nothing to query.
     */
    private fun splitRepoUrls(raw: String?): MutableList<String> {
        if (raw.isNullOrBlank()) {
            return mutableListOf()
        }
        val urls = ArrayList<String>()
        for (part in raw.split(',')) {
            val trimmed = part.trim()
            if (trimmed.isNotBlank()) {
                urls.add(trimmed)
            }
        }
        return urls
    }

    /**
     * 记录用户跳过从当前版本到目标版本这段更新的提示。
     */
    @JvmStatic
    fun skipPromptForUpdate(result: CheckResult?, side: Side?) {
        // Only a result that has an update produces a span; otherwise nothing is written.
        val span = resolvePromptSpan(result, side) ?: return
        try {
            // A missing section starts as an empty object, so the first skip creates it.
            var root = DlcUpdateSkipStore.readSection(DlcUpdateSkipStore.SECTION_PACK_UPDATE)
            if (root == null) {
                root = JsonObject()
            }

            // The stored span runs from current to the full target, not to the download end, so a
            // later release that raises the target brings the prompt back.
            val section = JsonObject()
            section.addProperty("repoUrl", span.repoUrl)
            section.addProperty("fromBase", span.fromBase)
            section.addProperty("fromDlc", span.fromDlc)
            section.addProperty("toBase", span.toBase)
            section.addProperty("toDlc", span.toDlc)
            // The timestamp is stored only; isPromptSkippedForUpdate does not compare it.
            section.addProperty("skippedAt", Instant.now().toString())

            // One entry per side key, overwritten on each skip, so only the latest skipped span
            // per side is kept.
            root.add(span.sideKey, section)
            DlcUpdateSkipStore.writeSection(DlcUpdateSkipStore.SECTION_PACK_UPDATE, root)
        } catch (ex: Exception) {
        }
    }

    /**
     * 判断当前版本到目标版本这段更新的提示是否已被用户跳过。
     */
    @JvmStatic
    fun isPromptSkippedForUpdate(result: CheckResult?, side: Side?): Boolean {
        // No update, or no stored section, means the prompt is not skipped.
        val span = resolvePromptSpan(result, side) ?: return false
        val root = DlcUpdateSkipStore.readSection(DlcUpdateSkipStore.SECTION_PACK_UPDATE) ?: return false
        if (!root.has(span.sideKey) || !root.get(span.sideKey).isJsonObject) {
            return false
        }
        val section = root.getAsJsonObject(span.sideKey)
        // Stored fields are normalized the same way as the span, so a missing version field reads
        // as "1.0.0" and a missing URL as "".
        val repoUrl = normalizeString(getString(section, "repoUrl"))
        val fromBase = safeVersion(getString(section, "fromBase"))
        val fromDlc = safeVersion(getString(section, "fromDlc"))
        val toBase = safeVersion(getString(section, "toBase"))
        val toDlc = safeVersion(getString(section, "toDlc"))

        // All five values must match exactly as strings. A different repository list or a new
        // target makes the prompt show again.
        return span.repoUrl == repoUrl
            && span.fromBase == fromBase
            && span.fromDlc == fromDlc
            && span.toBase == toBase
            && span.toDlc == toDlc
    }

    /**
     * Polled before each step and, through the download callbacks, while bytes are being
     * transferred.
     */
    interface CancelChecker {
        fun isCanceled(): Boolean
    }

    /**
     * overallProgress is clamped to the range 0 to 1. stepIndex is zero-based.
     */
    interface ProgressListener {
        fun onProgress(
            stepIndex: Int,
            stepCount: Int,
            fileName: String?,
            downloaded: Long,
            total: Long,
            overallProgress: Float
        )
    }

    /**
     * Downloads each downloadable step into the update directory and imports it right away, in
     * chain order. Because each import happens as soon as its file arrives, a failure at step k
     * leaves steps before k already imported.
     */
    @JvmStatic
    fun downloadClientPackages(
        result: CheckResult?,
        progress: ProgressListener?,
        cancelChecker: CancelChecker?
    ): DownloadResult {
        if (result == null || !result.hasUpdate()) {
            return DownloadResult.failed("no_update")
        }
        if (!result.canDownload()) {
            return DownloadResult.failed("missing_release_asset")
        }

        // Without an update directory nothing is attempted, and the result carries
        // "missing_dlc_root".
        val updateDir = DlcUpdateService.getUpdateDir() ?: return DownloadResult.failed("missing_dlc_root")
        val files = ArrayList<Path>()
        val stepTotal = result.steps.size
        for (i in 0 until stepTotal) {
            // Cancellation is checked before each step; during a step it is checked through the
            // download's own cancel callback.
            if (cancelChecker != null && cancelChecker.isCanceled()) {
                return DownloadResult.canceled()
            }
            val step = result.steps[i]
            val stepIndex = i
            try {
                val path = downloadClientStepWithFallback(step, updateDir, stepIndex, stepTotal, progress, cancelChecker)
                files.add(path)
                // The import of one step must succeed before the next step is downloaded, because
                // each package expects the state the previous one produced.
                val imported = DlcUpdateService.importUpdatePackage(path)
                if (!imported) {
                    return DownloadResult.failed("import_failed")
                }
                // Reports the step as complete, so overall progress reaches (i+1)/n even when byte
                // totals were unknown.
                notifyProgress(progress, stepIndex, stepTotal, step.assetName, 1L, 1L)
            } catch (ex: DlcDownloadService.DownloadCanceledException) {
                return DownloadResult.canceled()
            } catch (ex: Exception) {
                return DownloadResult.failed(ex.message ?: "download_failed")
            }
        }
        // The skip marker is cleared only after every step succeeded.
        clearSkipPromptMarker(Side.CLIENT)
        return DownloadResult.success(files)
    }

    /**
     * 检查本地 updates 目录是否已包含当前结果需要的全部客户端更新包。
     * 只要某一段缺失就返回 false。
     */
    @JvmStatic
    fun hasDownloadedClientPackages(result: CheckResult?): Boolean {
        // Only checks that a regular file with each step's asset name exists in the update
        // directory. Sizes and contents are not verified.
        if (result == null || !result.hasUpdate() || result.steps.isEmpty()) {
            return false
        }
        val updateDir = DlcUpdateService.getUpdateDir() ?: return false
        for (step in result.steps) {
            val assetName = normalizeString(step.assetName)
            if (assetName.isBlank()) {
                return false
            }
            if (!Files.isRegularFile(updateDir.resolve(assetName))) {
                return false
            }
        }
        return true
    }

    /**
     * Server variant of downloadClientPackages: each asset URL is handed to DlcServerConnection,
     * which imports it on the server, so no local files are produced and the success result has an
     * empty list.
     */
    @JvmStatic
    fun downloadServerPackages(
        result: CheckResult?,
        entry: DlcServerEntry?,
        timeoutMs: Int,
        progress: ProgressListener?,
        cancelChecker: CancelChecker?
    ): DownloadResult {
        if (result == null || !result.hasUpdate()) {
            return DownloadResult.failed("no_update")
        }
        if (!result.canDownload()) {
            return DownloadResult.failed("missing_release_asset")
        }
        if (entry == null) {
            return DownloadResult.failed("missing_server_entry")
        }

        // Steps run in chain order, and a failed or false import stops the loop with earlier steps
        // already applied.
        val stepTotal = result.steps.size
        for (i in 0 until stepTotal) {
            if (cancelChecker != null && cancelChecker.isCanceled()) {
                return DownloadResult.canceled()
            }
            val step = result.steps[i]
            val stepIndex = i
            try {
                val imported = downloadServerStepWithFallback(step, entry, timeoutMs, stepIndex, stepTotal, progress, cancelChecker)
                if (!imported) {
                    return DownloadResult.failed("server_import_failed")
                }
                notifyProgress(progress, stepIndex, stepTotal, step.assetName, 1L, 1L)
            } catch (ex: Exception) {
                return DownloadResult.failed(ex.message ?: "download_failed")
            }
        }
        // The server-side skip marker is removed only when every step succeeded.
        clearSkipPromptMarker(Side.SERVER)
        return DownloadResult.success(listOf())
    }

    /**
     * Tries each asset candidate in order. Cancellation is rethrown at once, a non-retryable
     * IOException aborts the step, and a retryable one moves on to the next mirror; for example,
     * if the first repository times out, the second repository's URL is tried. If every candidate
     * failed, the last error is rethrown, and with no candidates an IOException "download_failed"
     * is thrown.
     */
    private fun downloadClientStepWithFallback(
        step: ReleaseStep?,
        updateDir: Path,
        stepIndex: Int,
        stepTotal: Int,
        progress: ProgressListener?,
        cancel: CancelChecker?
    ): Path {
        var lastError: IOException? = null
        for (candidate in resolveAssetCandidates(step)) {
            try {
                // The lambdas forward byte progress for this step and poll the cancel checker
                // during the transfer.
                return DlcDownloadService.download(
                    candidate.assetUrl,
                    updateDir,
                    candidate.assetName,
                    { downloaded, total ->
                        notifyProgress(progress, stepIndex, stepTotal, candidate.assetName, downloaded, total)
                    },
                    { cancel != null && cancel.isCanceled() }
                )
            } catch (ex: DlcDownloadService.DownloadCanceledException) {
                throw ex
            } catch (ex: IOException) {
                lastError = ex
                if (!isRetryableDownloadFailure(ex)) {
                    throw ex
                }
            }
        }
        if (lastError != null) {
            throw lastError
        }
        throw IOException("download_failed")
    }

    /**
     * Same fallback rules as the client variant, but a candidate returning false is not retried:
     * that false is returned at once. With no candidates the result is false, which the caller
     * reports as "server_import_failed".
     */
    private fun downloadServerStepWithFallback(
        step: ReleaseStep?,
        entry: DlcServerEntry,
        timeoutMs: Int,
        stepIndex: Int,
        stepTotal: Int,
        progress: ProgressListener?,
        cancel: CancelChecker?
    ): Boolean {
        var lastError: Exception? = null
        for (candidate in resolveAssetCandidates(step)) {
            // Checked before each mirror so cancellation can stop the fallback between attempts.
            if (cancel != null && cancel.isCanceled()) {
                throw DlcDownloadService.DownloadCanceledException("canceled")
            }
            try {
                // The server import reports no byte progress, so 0 of 1 is sent to show the step
                // starting.
                notifyProgress(progress, stepIndex, stepTotal, candidate.assetName, 0L, 1L)
                return DlcServerConnection.importUpdatePackageFromUrl(entry, timeoutMs, candidate.assetUrl, candidate.assetName)
            } catch (ex: Exception) {
                lastError = ex
                if (!isRetryableDownloadFailure(ex)) {
                    throw ex
                }
            }
        }
        if (lastError != null) {
            throw lastError
        }
        return false
    }

    /**
     * Prefers the merged candidate list. An empty list falls back to one candidate built from the
     * step's own fields, and no URL at all yields an empty list.
     */
    private fun resolveAssetCandidates(step: ReleaseStep?): List<AssetCandidate> {
        if (step == null) {
            return mutableListOf()
        }
        if (!step.assetCandidates.isEmpty()) {
            return step.assetCandidates.filterNotNull()
        }
        if (step.assetUrl.isNullOrBlank()) {
            return listOf()
        }
        return listOf(AssetCandidate(step.repoIndex, step.repoUrl, step.assetName, step.assetUrl))
    }

    /**
     * Walks the cause chain, so an IOException wrapping a SocketTimeoutException counts as
     * retryable. An HTTP error or a file error does not.
     */
    private fun isRetryableDownloadFailure(throwable: Throwable?): Boolean {
        var current = throwable
        while (current != null) {
            if (current is SocketTimeoutException
                || current is ConnectException
                || current is InterruptedIOException
            ) {
                return true
            }
            current = current.cause
        }
        return false
    }

    /**
     * Case-insensitive substring match on the message text; "Read timed out" matches, "http 504 @
     * ..." does not.
     */
    private fun isTimeoutFailureMessage(message: String?): Boolean {
        if (message.isNullOrBlank()) {
            return false
        }
        val normalized = message.trim().lowercase(Locale.ROOT)
        return normalized.contains("timed out")
            || normalized.contains("timeout")
            || normalized.contains("connect timed out")
            || normalized.contains("read timed out")
    }

    /**
     * overall = (stepIndex + fraction) / stepTotal. Step 1 of 4 at 50 of 100 bytes gives (1 + 0.5)
     * / 4 = 0.375. A total of 0 or less, meaning unknown, makes the fraction 0.
     */
    private fun notifyProgress(
        progress: ProgressListener?,
        stepIndex: Int,
        stepTotal: Int,
        fileName: String?,
        downloaded: Long,
        total: Long
    ) {
        // A missing listener or a zero step count sends nothing, which also avoids dividing by
        // zero.
        if (progress == null || stepTotal <= 0) {
            return
        }
        var stepProgress = if (total > 0) downloaded.toFloat() / total else 0f
        if (stepProgress < 0f) stepProgress = 0f
        if (stepProgress > 1f) stepProgress = 1f
        var overall = (stepIndex + stepProgress) / stepTotal
        if (overall < 0f) overall = 0f
        if (overall > 1f) overall = 1f
        progress.onProgress(stepIndex, stepTotal, fileName, downloaded, total, overall)
    }

    /**
     * Prefers the higher new base, then the higher new DLC, and only then a candidate that brings
     * an asset URL the current step lacks. Ties keep the current step.
     */
    private fun shouldReplace(current: ReleaseStep?, candidate: ReleaseStep?): Boolean {
        if (candidate == null) {
            return false
        }
        if (current == null) {
            return true
        }

        val targetCompare = DlcUpdateService.compareVersions(
            safeVersion(candidate.newBase),
            safeVersion(current.newBase)
        )
        if (targetCompare != 0) {
            return targetCompare > 0
        }

        val dlcCompare = DlcUpdateService.compareVersions(safeVersion(candidate.newDlc), safeVersion(current.newDlc))
        if (dlcCompare != 0) {
            return dlcCompare > 0
        }

        val currentHasAsset = !current.assetUrl.isNullOrBlank()
        val candidateHasAsset = !candidate.assetUrl.isNullOrBlank()
        return candidateHasAsset && !currentHasAsset
    }

    /**
     * Overwrites every field from source, but keeps the target's asset candidate list, which
     * mergeAssetCandidates has just extended. The bucket therefore keeps its original object with
     * all mirrors.
     */
    private fun copyTransitionMetadata(target: ReleaseStep?, source: ReleaseStep?) {
        if (target == null || source == null) {
            return
        }
        val mergedCandidates = target.assetCandidates
        target.tag = source.tag
        target.oldBase = source.oldBase
        target.oldDlc = source.oldDlc
        target.newBase = source.newBase
        target.newDlc = source.newDlc
        target.assetName = source.assetName
        target.assetUrl = source.assetUrl
        target.repoIndex = source.repoIndex
        target.repoUrl = source.repoUrl
        target.rawChangelog = source.rawChangelog
        target.changelog = source.changelog
        target.assetCandidates = mergedCandidates
    }

    /**
     * Compares normalized strings exactly, not through compareVersions, so "1.0" and "1.0.0" count
     * as different transitions, consistent with stateKey.
     */
    private fun sameTransition(left: ReleaseStep?, right: ReleaseStep?): Boolean {
        if (left == null || right == null) {
            return false
        }
        return safeVersion(left.oldBase) == safeVersion(right.oldBase)
            && safeVersion(left.oldDlc) == safeVersion(right.oldDlc)
            && safeVersion(left.newBase) == safeVersion(right.newBase)
            && safeVersion(left.newDlc) == safeVersion(right.newDlc)
    }

    /**
     * The existing sources come first and the new ones follow, so the order repositories were
     * merged in becomes the download fallback order.
     */
    private fun mergeAssetCandidates(target: ReleaseStep?, candidate: ReleaseStep?) {
        if (target == null || candidate == null) {
            return
        }
        val merged = ArrayList<AssetCandidate>()
        appendAssetCandidates(merged, target.assetCandidates)
        appendAssetCandidates(merged, candidate.assetCandidates)
        target.assetCandidates = merged
    }

    /**
     * Sources without a URL are dropped, and a source with the same repoIndex and URL as one
     * already present is kept only once.
     */
    private fun appendAssetCandidates(merged: MutableList<AssetCandidate>?, candidates: List<AssetCandidate?>?) {
        if (merged == null || candidates.isNullOrEmpty()) {
            return
        }
        for (candidate in candidates) {
            if (candidate == null || candidate.assetUrl.isBlank()) {
                continue
            }
            var exists = false
            for (current in merged) {
                if (current.repoIndex == candidate.repoIndex && current.assetUrl == candidate.assetUrl) {
                    exists = true
                    break
                }
            }
            if (!exists) {
                merged.add(candidate)
            }
        }
    }

    /**
     * Tries every "Universal_" name first and then every side-prefixed name, each in delimiter
     * order. For base 2.0, DLC 3 and CLIENT that means "Universal_2.0_3.zip" through
     * "Universal_2.0 3.zip", then "Client_2.0_3.zip" and so on. When nothing matches, it returns
     * the first side-prefixed name with an empty URL.
     */
    private fun resolvePreferredAsset(
        release: JsonObject?,
        side: Side?,
        base: String?,
        dlc: String?
    ): AssetChoice {
        val universalCandidates = buildAssetNameCandidates(UNIVERSAL_PREFIX, base, dlc)
        // A null side gives an empty prefix, so the side names become bare, such as "2.0_3.zip".
        val sideCandidates = buildAssetNameCandidates(side?.assetPrefix() ?: "", base, dlc)

        for (candidate in universalCandidates) {
            val url = findAssetUrl(release, candidate)
            if (url.isNotBlank()) {
                return AssetChoice(candidate, url)
            }
        }

        for (candidate in sideCandidates) {
            val url = findAssetUrl(release, candidate)
            if (url.isNotBlank()) {
                return AssetChoice(candidate, url)
            }
        }

        val fallbackName = if (sideCandidates.isNotEmpty()) {
            sideCandidates[0]
        } else if (universalCandidates.isEmpty()) {
            ""
        } else {
            universalCandidates[0]
        }
        return AssetChoice(fallbackName, "")
    }

    /**
     * Builds one "<prefix><base><delimiter><dlc>.zip" name per delimiter. The LinkedHashSet drops
     * duplicates while keeping the delimiter order.
     */
    private fun buildAssetNameCandidates(
        prefix: String?,
        base: String?,
        dlc: String?
    ): MutableList<String> {
        val namePrefix = prefix ?: ""
        val safeBase = safeVersion(base)
        val safeDlc = safeVersion(dlc)
        val names = LinkedHashSet<String>()

        for (delimiter in VERSION_PAIR_DELIMITERS) {
            names.add("$namePrefix$safeBase$delimiter$safeDlc.zip")
        }
        return ArrayList(names)
    }

    /**
     * Handles two listing shapes: an "assets" array of objects with name, browser_download_url and
     * url, and an "assets" object whose "links" array has name, direct_asset_url and url. For a
     * match, the first URL field is preferred over the second.
     */
    private fun findAssetUrl(release: JsonObject?, expectedName: String?): String {
        if (release == null || expectedName.isNullOrBlank()) {
            return ""
        }
        if (!release.has("assets") || release.get("assets").isJsonNull) {
            return ""
        }
        val assetsEl = release.get("assets")
        if (assetsEl.isJsonArray) {
            val assets = assetsEl.asJsonArray
            for (assetEl in assets) {
                if (assetEl == null || !assetEl.isJsonObject) {
                    continue
                }
                val asset = assetEl.asJsonObject
                val name = getString(asset, "name")
                val browserDownloadUrl = getString(asset, "browser_download_url")
                val directUrl = getString(asset, "url")
                if (assetMatchesExpected(name, browserDownloadUrl, directUrl, expectedName)) {
                    // A match with both URLs blank is passed over, and the search continues with
                    // the next asset.
                    if (browserDownloadUrl.isNotBlank()) return browserDownloadUrl
                    if (directUrl.isNotBlank()) return directUrl
                }
            }
            return ""
        }
        if (assetsEl.isJsonObject) {
            val assetsObj = assetsEl.asJsonObject
            if (!assetsObj.has("links") || !assetsObj.get("links").isJsonArray) {
                return ""
            }
            val links = assetsObj.getAsJsonArray("links")
            for (linkEl in links) {
                if (linkEl == null || !linkEl.isJsonObject) {
                    continue
                }
                val link = linkEl.asJsonObject
                val name = getString(link, "name")
                val directAssetUrl = getString(link, "direct_asset_url")
                val url = getString(link, "url")
                if (assetMatchesExpected(name, directAssetUrl, url, expectedName)) {
                    if (directAssetUrl.isNotBlank()) return directAssetUrl
                    if (url.isNotBlank()) return url
                }
            }
        }
        return ""
    }

    /**
     * Matches when the asset name, or the last path segment of either URL, equals the expected
     * name ignoring case, so an asset with an unrelated display name still matches through its
     * URL.
     */
    private fun assetMatchesExpected(
        name: String?,
        primaryUrl: String?,
        secondaryUrl: String?,
        expectedName: String?
    ): Boolean {
        if (expectedName.isNullOrBlank()) {
            return false
        }
        if (name != null && name.equals(expectedName, ignoreCase = true)) {
            return true
        }
        val fromPrimary = extractFileNameFromUrl(primaryUrl)
        if (fromPrimary.isNotBlank() && fromPrimary.equals(expectedName, ignoreCase = true)) {
            return true
        }
        val fromSecondary = extractFileNameFromUrl(secondaryUrl)
        return fromSecondary.isNotBlank() && fromSecondary.equals(expectedName, ignoreCase = true)
    }

    private fun extractFileNameFromUrl(url: String?): String {
        if (url.isNullOrBlank()) {
            return ""
        }
        try {
            val uri = URI.create(url.trim())
            val path = uri.getPath()
            if (path.isNullOrBlank()) {
                return ""
            }
            val slash = path.lastIndexOf('/')
            return if (slash >= 0 && slash + 1 < path.length) {
                path.substring(slash + 1).trim()
            } else {
                path.trim()
            }
        } catch (ex: Exception) {
            val normalized = url.trim()
            val slash = normalized.lastIndexOf('/')
            return if (slash >= 0 && slash + 1 < normalized.length) {
                normalized.substring(slash + 1).trim()
            } else ""
        }
    }

    /**
     * "1.0.0_2.0.0-1.1.0_2.0.0" parses to old 1.0.0/2.0.0 and new 1.1.0/2.0.0. Blank or
     * unparseable tags yield null, and callers skip them.
     */
    private fun parseTag(tag: String?): ParsedTag? {
        if (tag.isNullOrBlank()) {
            return null
        }
        val parts = parseTagParts(tag.trim()) ?: return null
        val parsed = ParsedTag()
        parsed.oldBase = parts.oldPair?.base
        parsed.oldDlc = parts.oldPair?.dlc
        parsed.newBase = parts.newPair?.base
        parsed.newDlc = parts.newPair?.dlc
        return parsed
    }

    /**
     * Tries a single split at the first "/" first, then splits at each "-" from left to right
     * until both halves parse. This lets versions contain hyphens: in "1.0-beta_1-1.1_1" the first
     * split leaves "1.0", which is not a pair, and the second gives 1.0-beta/1 to 1.1/1.
     */
    private fun parseTagParts(tag: String?): ParsedTagParts? {
        if (tag.isNullOrBlank()) {
            return null
        }

        val slashParts = tag.split("/", limit = 2)
        if (slashParts.size == 2) {
            val parsed = parseTagParts(slashParts[0], slashParts[1])
            if (parsed != null) {
                return parsed
            }
        }

        var index = tag.indexOf('-')
        while (index >= 0) {
            // A hyphen at the very start or end would leave one side empty, so it is skipped.
            if (index <= 0 || index >= tag.length - 1) {
                index = tag.indexOf('-', index + 1)
                continue
            }
            val parsed = parseTagParts(tag.substring(0, index), tag.substring(index + 1))
            if (parsed != null) {
                return parsed
            }
            index = tag.indexOf('-', index + 1)
        }
        return null
    }

    /**
     * Both halves must be full base-and-DLC pairs, otherwise the split is rejected and the caller
     * tries the next one.
     */
    private fun parseTagParts(oldRaw: String?, newRaw: String?): ParsedTagParts? {
        val oldPair = parseVersionPair(oldRaw) ?: return null
        val newPair = parseVersionPair(newRaw) ?: return null
        val parts = ParsedTagParts()
        parts.oldPair = oldPair
        parts.newPair = newPair
        return parts
    }

    /**
     * Returns null unless the trimmed text splits into exactly two non-blank parts, each
     * normalized through safeVersion.
     */
    private fun parseVersionPair(value: String?): VersionPair? {
        if (value == null) {
            return null
        }
        val trimmed = value.trim()
        if (trimmed.isBlank()) {
            return null
        }
        val parts = splitVersionPair(trimmed)
        if (parts.size != 2) {
            return null
        }
        val base = safeVersion(parts[0])
        val dlc = safeVersion(parts[1])
        if (base.isBlank() || dlc.isBlank()) {
            return null
        }
        val pair = VersionPair()
        pair.base = base
        pair.dlc = dlc
        return pair
    }

    /**
     * Uses only the first occurrence of each delimiter, taken in list order. "2.0+3" has no "_",
     * so "+" splits it into "2.0" and "3". If nothing applies, a split on any whitespace run that
     * gives exactly two parts is tried, which covers tabs.
     */
    private fun splitVersionPair(value: String?): Array<String> {
        if (value == null) {
            return arrayOf<String>()
        }

        for (delimiter in VERSION_PAIR_DELIMITERS) {
            val idx = value.indexOf(delimiter)
            // An occurrence at the first or last character would leave one side empty, so the next
            // delimiter is tried.
            if (idx <= 0 || idx >= value.length - 1) {
                continue
            }
            val left = value.substring(0, idx).trim()
            val right = value.substring(idx + delimiter.length).trim()
            if (left.isNotBlank() && right.isNotBlank()) {
                return arrayOf<String>(left, right)
            }
        }

        val whitespaceParts = value.trim().split("\\s+".toRegex())
        if (whitespaceParts.size == 2) {
            val left = whitespaceParts[0].trim()
            val right = whitespaceParts[1].trim()
            if (left.isNotBlank() && right.isNotBlank()) {
                return arrayOf<String>(left, right)
            }
        }
        return arrayOf<String>()
    }

    /**
     * Tries endpoints in order and returns the first that answers. An IOException moves on to the
     * next endpoint; other exceptions propagate. With no endpoints at all, an IOException
     * "release_fetch_failed" is thrown.
     */
    private fun fetchReleases(
        repo: RepoCoordinates?,
        currentBase: String?,
        currentDlc: String?
    ): JsonArray {
        val endpoints = buildReleaseApiEndpoints(repo)
        var lastException: IOException? = null
        for (endpoint in endpoints) {
            try {
                return fetchReleasesFromEndpoint(endpoint, currentBase, currentDlc)
            } catch (ex: IOException) {
                lastException = ex
            }
        }
        if (lastException != null) {
            throw lastException
        }
        throw IOException("release_fetch_failed")
    }

    /**
     * Pages from 1 upwards. It stops on an empty page, when the boundary scan says to stop, or on
     * a short page; 250 releases at 100 per page means pages 1, 2 and 3, with the 50-item page
     * ending the loop.
     */
    private fun fetchReleasesFromEndpoint(
        endpoint: ApiEndpoint,
        currentBase: String?,
        currentDlc: String?
    ): JsonArray {
        val releases = JsonArray()
        val safeCurrentBase = safeVersion(currentBase)
        val safeCurrentDlc = safeVersion(currentDlc)

        for (page in 1..RELEASES_MAX_PAGES) {
            val pageReleases = fetchReleasePage(endpoint, page)
            if (pageReleases.isEmpty()) {
                break
            }

            val shouldStop = appendReleasesUntilCurrentBoundary(
                releases,
                pageReleases,
                safeCurrentBase,
                safeCurrentDlc
            )
            if (shouldStop || pageReleases.size() < RELEASES_PER_PAGE) {
                break
            }
        }
        return releases
    }

    /**
     * Connect timeout is 5 s and read timeout 20 s. The auth header is sent only when both its
     * name and value are non-blank.
     */
    private fun fetchReleasePage(endpoint: ApiEndpoint, page: Int): JsonArray {
        val api = appendPageParameter(endpoint.url, page)
        val conn = URI.create(api).toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 20000
        conn.setRequestProperty("User-Agent", "DLC-Manager")
        if (!endpoint.accept.isNullOrBlank()) {
            conn.setRequestProperty("Accept", endpoint.accept)
        }
        if (!endpoint.authHeaderName.isNullOrBlank() && !endpoint.authHeaderValue.isNullOrBlank()) {
            conn.setRequestProperty(endpoint.authHeaderName, endpoint.authHeaderValue)
        }
        conn.connect()

        try {
            val code = conn.responseCode
            // The error body is read so the connection can be released; for responses of 400 or
            // more the code and URL are then thrown. A missing stream reads as an empty body.
            val stream: InputStream? = if (code >= 400) conn.errorStream else conn.inputStream
            val body: String = stream?.use {
                InputStreamReader(it, StandardCharsets.UTF_8).use { reader ->
                    reader.readText()
                }
            } ?: ""
            if (code >= 400) {
                throw IOException("http $code @ $api")
            }
            // A body that parses but holds no release array becomes an IOException, so
            // fetchReleases can fall back to the next endpoint.
            val releases = parseReleaseArray(body, api) ?: throw IOException("invalid_release_response @ $api")
            return releases
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Returns true to stop paging. A release whose old state is below the current one is dropped,
     * and once any release at or above current has been collected (earlier or on this page),
     * meeting such a release ends the scan. Non-object and unparseable entries are kept. With
     * current 1.2/1 and tags [1.2_1-1.3_1, 1.1_1-1.2_1], the first is kept and the second stops
     * paging.
     */
    private fun appendReleasesUntilCurrentBoundary(
        collected: JsonArray?,
        pageReleases: JsonArray?,
        currentBase: String?,
        currentDlc: String?
    ): Boolean {
        if (collected == null || pageReleases == null || pageReleases.isEmpty()) {
            return false
        }

        // Computed once per page from what was already collected, then updated as relevant
        // releases are added from this page.
        var hasRelevantRelease = hasRelevantRelease(collected, currentBase, currentDlc)
        for (el in pageReleases) {
            if (el == null || !el.isJsonObject) {
                collected.add(el)
                continue
            }

            val release = el.asJsonObject
            var tag = getString(release, "tag_name")
            if (tag.isBlank()) {
                tag = getString(release, "name")
            }
            val parsed = parseTag(tag)
            if (parsed == null) {
                collected.add(release)
                continue
            }

            val compare = compareState(parsed.oldBase, parsed.oldDlc, currentBase, currentDlc)
            if (compare < 0) {
                if (hasRelevantRelease) {
                    return true
                }
                continue
            }

            collected.add(release)
            hasRelevantRelease = true
        }
        return false
    }

    /**
     * True when any already collected release has a parseable tag whose old state is at or above
     * the current state.
     */
    private fun hasRelevantRelease(
        releases: JsonArray?,
        currentBase: String?,
        currentDlc: String?
    ): Boolean {
        if (releases == null || releases.isEmpty()) {
            return false
        }
        for (el in releases) {
            if (el == null || !el.isJsonObject) {
                continue
            }
            val release = el.asJsonObject
            var tag = getString(release, "tag_name")
            if (tag.isBlank()) {
                tag = getString(release, "name")
            }
            val parsed = parseTag(tag) ?: continue
            if (compareState(parsed.oldBase, parsed.oldDlc, currentBase, currentDlc) >= 0) {
                return true
            }
        }
        return false
    }

    /**
     * Base first, DLC only on a tie, both through safeVersion, so null on either side compares as
     * "1.0.0".
     */
    private fun compareState(
        baseA: String?,
        dlcA: String?,
        baseB: String?,
        dlcB: String?
    ): Int {
        val baseCompare = DlcUpdateService.compareVersions(
            safeVersion(baseA),
            safeVersion(baseB)
        )
        if (baseCompare != 0) {
            return baseCompare
        }
        return DlcUpdateService.compareVersions(safeVersion(dlcA), safeVersion(dlcB))
    }

    /**
     * "...?per_page=100" becomes "...?per_page=100&page=2". Pages below 1 are sent as 1, and a
     * blank URL gives "".
     */
    private fun appendPageParameter(url: String?, page: Int): String {
        if (url.isNullOrBlank()) {
            return ""
        }
        val separator = if (url.contains("?")) "&" else "?"
        return url + separator + "page=" + Math.max(page, 1)
    }

    /**
     * A null or blank body is an empty array, which the paging loop treats as the end. Parsing is
     * lenient. A bare array is returned as is, a wrapping object is searched, and any other shape
     * gives null. Parse exceptions become an IOException naming the URL.
     */
    private fun parseReleaseArray(payload: String?, api: String?): JsonArray? {
        if (payload == null) {
            return JsonArray()
        }
        val text = stripJsonPrefix(payload)
        if (text.isBlank()) {
            return JsonArray()
        }

        try {
            val jsonReader = JsonReader(StringReader(text))
            jsonReader.isLenient = true
            val parsed: JsonElement? = JsonParser.parseReader(jsonReader)
            if (parsed == null || parsed.isJsonNull) {
                return JsonArray()
            }
            if (parsed.isJsonArray) {
                return parsed.asJsonArray
            }
            if (parsed.isJsonObject) {
                val wrapped = unwrapReleaseArray(parsed.asJsonObject)
                if (wrapped != null) {
                    return wrapped
                }
            }
            return null
        } catch (ex: Exception) {
            throw IOException("malformed_release_json @ $api", ex)
        }
    }

    /**
     * Removes a leading byte-order mark, then a ")]}'" guard line up to its first newline. If no
     * newline follows the guard, the text is left as it is.
     */
    private fun stripJsonPrefix(payload: String): String {
        var text = payload
        if (text.length > 0 && text[0] == '\uFEFF') {
            text = text.substring(1)
        }
        text = text.trim()
        if (text.startsWith(")]}'")) {
            val newline = text.indexOf('\n')
            if (newline >= 0 && newline + 1 < text.length) {
                text = text.substring(newline + 1).trim()
            }
        }
        return text
    }

    /**
     * Checks the keys in order and descends depth-first into nested objects, so
     * {"data":{"list":[...]}} yields the inner array.
     */
    private fun unwrapReleaseArray(obj: JsonObject?): JsonArray? {
        if (obj == null) {
            return null
        }
        val keys = arrayOf("data", "list", "items", "releases", "records")
        for (key in keys) {
            if (!obj.has(key) || obj.get(key).isJsonNull) {
                continue
            }
            val candidate = obj.get(key)
            if (candidate.isJsonArray) {
                return candidate.asJsonArray
            }
            if (candidate.isJsonObject) {
                val nested = unwrapReleaseArray(candidate.asJsonObject)
                if (nested != null) {
                    return nested
                }
            }
        }
        return null
    }

    /**
     * Accepts the SSH form "git@host:path" or an http(s) or scheme-less URL. Both need a host and
     * a path with at least two segments, otherwise the result is null.
     */
    private fun parseRepoCoordinates(url: String?): RepoCoordinates? {
        if (url.isNullOrBlank()) {
            return null
        }
        val normalized = url.trim()
        val sshMatcher = SSH_REPO_PATTERN.matcher(normalized)
        if (sshMatcher.matches()) {
            val host = normalizeHost(sshMatcher.group(1))
            val provider = detectProvider(host)
            val repoPath = parseRepoPathSegments(sshMatcher.group(2), provider)
            if (host.isBlank() || repoPath == null) return null
            
            val coords = RepoCoordinates()
            coords.host = host
            coords.owner = repoPath.owner
            coords.repo = repoPath.repo
            coords.namespacePath = repoPath.namespacePath
            coords.provider = provider
            return coords
        }

        val uri = parseRepoUri(normalized) ?: return null
        if (uri.host.isNullOrBlank()) return null

        val host = normalizeHost(uri.host)
        val provider = detectProvider(host)
        if (uri.path.isNullOrBlank()) return null
        
        val repoPath = parseRepoPathSegments(uri.path, provider) ?: return null
        val coords = RepoCoordinates()
        coords.host = host
        coords.owner = repoPath.owner
        coords.repo = repoPath.repo
        coords.namespacePath = repoPath.namespacePath
        coords.provider = provider
        return coords
    }

    private fun parseRepoUri(value: String): URI? {
        return try {
            if (value.startsWith("http://") || value.startsWith("https://")) {
                URI.create(value)
            } else {
                URI.create("https://$value")
            }
        } catch (ignored: Exception) {
            null
        }
    }

    private fun normalizeHost(host: String?): String {
        if (host == null) {
            return ""
        }
        return host.trim().lowercase(Locale.ROOT)
    }

    /**
     * Suffix match on the lowercased host, so subdomains of a known host map to the same provider.
     * Any host containing "gitlab" is treated as GITLAB.
     */
    private fun detectProvider(host: String): Provider {
        if (host.endsWith(GITHUB_HOST)) return Provider.GITHUB
        if (host.endsWith(GITCODE_HOST)) return Provider.GITCODE
        if (host.endsWith(GITEE_HOST)) return Provider.GITEE
        if (host.endsWith(GITLAB_HOST) || host.contains("gitlab")) return Provider.GITLAB
        return Provider.GENERIC
    }

    /**
     * Known providers get one endpoint at their fixed API host, whatever subdomain was configured.
     * GENERIC gets three guesses, tried in this order by fetchReleases. Only the GitCode endpoint
     * carries an auth header.
     */
    private fun buildReleaseApiEndpoints(repo: RepoCoordinates?): MutableList<ApiEndpoint> {
        val owner = repo?.owner
        val project = repo?.repo
        if (repo == null || owner == null || project == null) {
            return mutableListOf()
        }
        val host = repo.host ?: ""
        val namespacePath = repo.namespacePath
        val relativePath = if (namespacePath.isNullOrBlank()) "$owner/$project" else namespacePath
        // The full namespace is encoded as one path segment, so "g/sub/proj" becomes
        // "g%2Fsub%2Fproj", the project-path form the GitLab v4 API takes.
        val projectPath = urlEncode(relativePath)
        val endpoints = ArrayList<ApiEndpoint>()

        when (repo.provider) {
            Provider.GITHUB -> endpoints.add(
                ApiEndpoint(
                    "https://api.github.com/repos/$owner/$project/releases?per_page=$RELEASES_PER_PAGE",
                    "application/vnd.github+json"
                )
            )
            Provider.GITCODE -> endpoints.add(
                ApiEndpoint(
                    "https://api.gitcode.com/api/v5/repos/$owner/$project/releases?per_page=$RELEASES_PER_PAGE",
                    "application/json",
                    "PRIVATE-TOKEN",
                    getGitCodeAccessToken()
                )
            )
            Provider.GITEE -> endpoints.add(
                ApiEndpoint(
                    "https://gitee.com/api/v5/repos/$owner/$project/releases?per_page=$RELEASES_PER_PAGE",
                    "application/json"
                )
            )
            Provider.GITLAB -> endpoints.add(
                ApiEndpoint(
                    "https://$host/api/v4/projects/$projectPath/releases?per_page=$RELEASES_PER_PAGE",
                    "application/json"
                )
            )
            Provider.GENERIC, null -> {
                endpoints.add(
                    ApiEndpoint(
                        "https://$host/api/v5/repos/$owner/$project/releases?per_page=$RELEASES_PER_PAGE",
                        "application/json"
                    )
                )
                endpoints.add(
                    ApiEndpoint(
                        "https://api.$host/repos/$owner/$project/releases?per_page=$RELEASES_PER_PAGE",
                        "application/json"
                    )
                )
                endpoints.add(
                    ApiEndpoint(
                        "https://$host/api/v4/projects/$projectPath/releases?per_page=$RELEASES_PER_PAGE",
                        "application/json"
                    )
                )
            }
        }
        return endpoints
    }

    /**
     * Splits on "/", strips ".git" and drops empty segments; at least two must remain. GITLAB and
     * GENERIC keep nested groups: "/g/sub/proj/-/releases" gives owner g, repo proj and namespace
     * "g/sub/proj". The other providers keep only the first two segments, so
     * "/owner/repo/releases/tag/x" gives owner/repo.
     */
    private fun parseRepoPathSegments(rawPath: String?, provider: Provider?): RepoPath? {
        if (rawPath.isNullOrBlank()) {
            return null
        }

        val parts = ArrayList<String>()
        for (part in rawPath.split('/')) {
            val trimmed = normalizeRepoPart(part)
            if (trimmed.isNotBlank()) {
                parts.add(trimmed)
            }
        }
        if (parts.size < 2) {
            return null
        }

        var repoParts: MutableList<String> = ArrayList(parts)
        if (provider == Provider.GITLAB || provider == Provider.GENERIC) {
            // A "-" marker at index 0 or 1 would leave fewer than two segments, so it is ignored
            // and the route-word stripping runs instead.
            val routeMarker = repoParts.indexOf("-")
            if (routeMarker >= 2) {
                repoParts = ArrayList(repoParts.subList(0, routeMarker))
            } else {
                // Strips trailing known route words while more than two segments remain;
                // "/g/proj/tags" leaves "g/proj".
                while (repoParts.size > 2) {
                    val tail = repoParts[repoParts.size - 1].lowercase(Locale.ROOT)
                    if (!isKnownRepoRouteSegment(tail)) {
                        break
                    }
                    repoParts.removeAt(repoParts.size - 1)
                }
            }
        } else {
            repoParts = ArrayList(repoParts.subList(0, 2))
        }

        if (repoParts.size < 2) {
            return null
        }

        val repoPath = RepoPath()
        repoPath.owner = normalizeRepoPart(repoParts[0])
        repoPath.repo = normalizeRepoPart(repoParts[repoParts.size - 1])
        repoPath.namespacePath = java.lang.String.join("/", repoParts)

        val owner = repoPath.owner
        val repo = repoPath.repo
        val namespacePath = repoPath.namespacePath
        if (owner.isNullOrBlank()
            || repo.isNullOrBlank()
            || namespacePath.isNullOrBlank()
        ) {
            return null
        }
        return repoPath
    }

    /**
     * Route words recognized at the end of a GitLab-style or generic path; the caller lowercases
     * the segment before checking it.
     */
    private fun isKnownRepoRouteSegment(tail: String?): Boolean {
        return tail == "releases"
            || tail == "tags"
            || tail == "issues"
            || tail == "merge_requests"
            || tail == "wikis"
            || tail == "blob"
            || tail == "tree"
            || tail == "raw"
            || tail == "commit"
            || tail == "commits"
            || tail == "pipelines"
            || tail == "activity"
    }

    /**
     * Form encoding turns "/" into "%2F" and spaces into "+"; the "+" is then rewritten as "%20"
     * for use inside a URL path.
     */
    private fun urlEncode(value: String?): String {
        return try {
            URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")
        } catch (ex: Exception) {
            (value ?: "").toString()
        }
    }

    /**
     * Only a lowercase ".git" suffix is removed, after trimming.
     */
    private fun normalizeRepoPart(value: String?): String {
        var normalized = value?.trim() ?: ""
        if (normalized.endsWith(".git")) {
            normalized = normalized.substring(0, normalized.length - 4)
        }
        return normalized
    }

    /**
     * Null when there is no update, so skipping and checking both do nothing. All fields are
     * normalized so stored and live spans compare as plain strings.
     */
    private fun resolvePromptSpan(result: CheckResult?, side: Side?): PromptSpan? {
        if (result == null || !result.hasUpdate()) {
            return null
        }
        val span = PromptSpan()
        span.sideKey = normalizeSideKey(side)
        span.repoUrl = normalizeString(result.repoUrl)
        span.fromBase = safeVersion(result.currentBase)
        span.fromDlc = safeVersion(result.currentDlc)
        span.toBase = safeVersion(result.targetBase)
        span.toDlc = safeVersion(result.targetDlc)
        return span
    }

    /**
     * Anything but SERVER, including null, maps to "client".
     */
    private fun normalizeSideKey(side: Side?): String {
        return if (side == Side.SERVER) "server" else "client"
    }

    /**
     * Removes this side's entry and drops the whole section once no side is left. A missing
     * section and any store errors are ignored.
     */
    private fun clearSkipPromptMarker(side: Side?) {
        try {
            val root = DlcUpdateSkipStore.readSection(DlcUpdateSkipStore.SECTION_PACK_UPDATE) ?: return
            root.remove(normalizeSideKey(side))
            if (root.entrySet().isEmpty()) {
                DlcUpdateSkipStore.removeSection(DlcUpdateSkipStore.SECTION_PACK_UPDATE)
            } else {
                DlcUpdateSkipStore.writeSection(DlcUpdateSkipStore.SECTION_PACK_UPDATE, root)
            }
        } catch (ignored: Exception) {
            // ignore
        }
    }

    /**
     * Trims the value; null or blank becomes DEFAULT_VERSION.
     */
    private fun safeVersion(value: String?): String {
        if (value == null) {
            return DEFAULT_VERSION
        }
        val normalized = value.trim()
        return if (normalized.isBlank()) DEFAULT_VERSION else normalized
    }

    /**
     * Shows only the part that changed. 1.0.0/2.0 to 1.1.0/2.0 gives "1.0.0 -> 1.1.0", and both
     * changed gives "1.0.0+2.0 -> 1.1.0+2.1". When nothing changed it falls back to the full form.
     */
    private fun formatCompactTransition(
        oldBase: String?,
        oldDlc: String?,
        newBase: String?,
        newDlc: String?
    ): String {
        val sourceBase = safeVersion(oldBase)
        val sourceDlc = safeVersion(oldDlc)
        val targetBase = safeVersion(newBase)
        val targetDlc = safeVersion(newDlc)
        val baseChanged = sourceBase != targetBase
        val dlcChanged = sourceDlc != targetDlc

        if (baseChanged && dlcChanged) {
            return sourceBase + "+" + sourceDlc + " -> " + targetBase + "+" + targetDlc
        }
        if (baseChanged) {
            return "$sourceBase -> $targetBase"
        }
        if (dlcChanged) {
            return "$sourceDlc -> $targetDlc"
        }
        return sourceBase + "+" + sourceDlc + " -> " + targetBase + "+" + targetDlc
    }

    /**
     * "1.2" and "3" give "1.2|3". The transition maps and the visited set in the chain search use
     * this as their key.
     */
    private fun stateKey(base: String?, dlc: String?): String {
        return safeVersion(base) + "|" + safeVersion(dlc)
    }

    private fun normalizeString(value: String?): String {
        return value?.trim() ?: ""
    }

    /**
     * Lowercases and swaps "-" for "_", so "zh-CN" becomes "zh_cn". A null or blank lang gives
     * "en_us".
     */
    private fun normalizeLangKey(lang: String?): String {
        if (lang.isNullOrBlank()) {
            return "en_us"
        }
        val normalized = lang.trim().lowercase(Locale.ROOT)
        return normalized.replace('-', '_')
    }

    /**
     * Returns the first non-blank of body, description, release_notes and notes, in that order.
     */
    private fun resolveReleaseChangelog(release: JsonObject?): String {
        if (release == null) {
            return ""
        }
        val keys = arrayOf("body", "description", "release_notes", "notes")
        for (key in keys) {
            val value = getString(release, key)
            if (value.isNotBlank()) {
                return value
            }
        }
        return ""
    }

    /**
     * Missing or JSON-null keys give "". Values Gson cannot read as a string make getAsString
     * throw, and these also give "". Results are trimmed.
     */
    private fun getString(obj: JsonObject?, key: String?): String {
        if (obj == null || key.isNullOrBlank()) {
            return ""
        }
        if (obj.has(key) && !obj.get(key).isJsonNull) {
            return try {
                obj.get(key).getAsString().trim()
            } catch (ex: Exception) {
                ""
            }
        }
        return ""
    }

    // Decodes the GitCode token from the encoded bytes and a generated byte sequence, then caches it.
    private fun getGitCodeAccessToken(): String {
        // Once computed, the cached token is returned without rebuilding it.
        val cached = gitcodeTokenCache
        if (cached != null) {
            return cached
        }

        // The token length follows the stored byte array, and the generated sequence is made just
        // as long.
        val totalLen = GITCODE_TOKEN_PART1.size
        val part2 = generateGitCodeTokenPart2(totalLen)
        val decoded = ByteArray(totalLen)
        for (i in 0 until totalLen) {
            // Each byte combines the stored byte, the generated byte, the fixed mask and a term
            // that depends on its position.
            val mixed = (GITCODE_TOKEN_PART1[i].toInt() xor part2[i].toInt()) and 0xFF
            decoded[i] = (mixed xor GITCODE_TOKEN_MASK.toInt() xor ((i * 17) and 0xFF)).toByte()
        }

        // Rotate the decoded bytes left by GITCODE_TOKEN_SHIFT.
        val shifted = ByteArray(totalLen)
        for (i in 0 until totalLen) {
            // Output byte i takes input byte i + shift, wrapping around at the end.
            shifted[i] = decoded[(i + GITCODE_TOKEN_SHIFT) % totalLen]
        }
        // The assembled bytes are read as UTF-8 and cached for all later endpoint builds.
        val token = String(shifted, StandardCharsets.UTF_8)
        gitcodeTokenCache = token
        return token
    }

    /**
     * Deterministic: each byte comes from the previous seed value, so the same length always gives
     * the same sequence.
     */
    private fun generateGitCodeTokenPart2(length: Int): ByteArray {
        val bytes = ByteArray(length)
        var seed = GITCODE_TOKEN_PART2_SEED
        for (i in 0 until length) {
            seed = (seed * 73 + 41) and 0xFF
            bytes[i] = seed.toByte()
        }
        return bytes
    }

    /**
     * Parsed repository location. namespacePath is the full group path, which the GitLab and
     * generic endpoints need; owner and repo are its first and last segments.
     */
    private class RepoCoordinates {
        var host: String? = null
        var owner: String? = null
        var repo: String? = null
        var namespacePath: String? = null
        var provider: Provider? = null
    }

    private enum class Provider {
        GITHUB,
        GITCODE,
        GITEE,
        GITLAB,
        GENERIC
    }

    /**
     * One release-listing URL with its Accept header and an optional auth header pair, which is
     * sent only when both parts are non-blank.
     */
    private class ApiEndpoint @JvmOverloads constructor(
        val url: String,
        val accept: String?,
        val authHeaderName: String? = null,
        val authHeaderValue: String? = null
    )

    private class RepoPath {
        var owner: String? = null
        var repo: String? = null
        var namespacePath: String? = null
    }

    /**
     * Old and new version pair of one tag. parseTag fills all four fields from a successful parse.
     */
    private class ParsedTag {
        var oldBase: String? = null
        var oldDlc: String? = null
        var newBase: String? = null
        var newDlc: String? = null
    }

    private class ParsedTagParts {
        var oldPair: VersionPair? = null
        var newPair: VersionPair? = null
    }

    private class VersionPair {
        var base: String? = null
        var dlc: String? = null
    }

    /**
     * An empty url means no asset matched; name then holds the fallback file name.
     */
    private class AssetChoice(name: String?, url: String?) {
        val name: String
        val url: String

        init {
            this.name = name ?: ""
            this.url = url ?: ""
        }
    }

    /**
     * A skipped update span, stored and compared field by field. Every field is already
     * normalized.
     */
    private class PromptSpan {
        var sideKey: String = ""
        var repoUrl: String = ""
        var fromBase: String = ""
        var fromDlc: String = ""
        var toBase: String = ""
        var toDlc: String = ""
    }

    /**
     * Host suffixes detectProvider matches against the lowercased host.
     */
    private const val GITHUB_HOST = "github.com"
    private const val GITCODE_HOST = "gitcode.com"
    private const val GITEE_HOST = "gitee.com"
    private const val GITLAB_HOST = "gitlab.com"
}
