/*
 * Downloads a remote file into an output directory. Bytes are written to a "<name>.part" file,
 * which is moved over the final name only after the transfer succeeds and no cancel was requested.
 * download first probes the URL with HEAD and a one-byte Range request, then picks parallel Range
 * segments or a single resumable stream. downloadKnown trusts the caller's size and uses a
 * configured mirror mode to choose between the official CurseForge or Modrinth CDN URL and the
 * same path on MIRROR_HOST. It can also switch sources partway through, after a speed comparison,
 * a timeout or a failure. Two PlatformProbeState objects live in this singleton and are shared by
 * every download; they cache probe wins, failures and the chosen source, and their fields are read
 * and written under each state's lock.
 */
package com.selladex.dlc_manager.client.download

import com.selladex.dlc_manager.core.DlcConfig
import java.io.BufferedInputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Singleton holding all download logic and the per-platform probe state, so mirror decisions made
 * for one download carry over to later and concurrent downloads in the same process.
 */
object DlcDownloadService {
    private const val MEDIAFILEZ_HOST = "mediafilez.forgecdn.net"
    private const val EDGE_FORGECDN_HOST = "edge.forgecdn.net"
    private const val MODRINTH_CDN_HOST = "cdn.modrinth.com"
    private const val MIRROR_HOST = "mod.mcimirror.top"
    /**
     * Serves several purposes: how long a transfer runs before its source is compared, how long
     * each speed probe samples, and the read timeout of probe connections.
     */
    private const val MIRROR_COMPARE_WINDOW_MS = 3000L
    /**
     * Two recorded mirror probe failures on a platform set mirrorDisabled, and nothing in this
     * object clears it again.
     */
    private const val MIRROR_DISABLE_FAILURES = 2
    /**
     * Transfer speeds are measured over windows of at least this length; a window closes only when
     * a read returns after the window has elapsed.
     */
    private const val SPEED_WINDOW_MS = 1000L
    private const val BYTES_PER_MIB = 1048576L
    /**
     * Files no larger than this (1 MiB) get canSpeedCompare = false, so SMART_OFFICIAL and
     * SMART_MIRROR build no switch plan for them.
     */
    private const val MIN_MIRROR_SPEED_CHECK_BYTES = BYTES_PER_MIB
    /**
     * A segment whose window speed falls to a quarter or less of its best window reconnects; for
     * example, with a best of 4 MiB/s, a 1 MiB/s window triggers a retry.
     */
    private const val SEGMENT_SPEED_DROP_RETRY_RATIO = 0.25
    /**
     * Fixed project and file identifiers used only by the resolve*ProbeUrl functions to fetch a
     * reference file for SMART_PRECHECK; if either is blank, that platform has no dedicated probe.
     */
    private const val CURSEFORGE_PROBE_PROJECT_ID = "678295"
    private const val CURSEFORGE_PROBE_FILE_ID = "8110246"
    private const val MODRINTH_PROBE_PROJECT_ID = "X661i40C"
    private const val MODRINTH_PROBE_FILE_ID = "lAV6EKSR"

    /**
     * One state per platform; MirrorPlan.probeState() picks the state by the plan's platform, so
     * all downloads from the same CDN share counters and the selected source.
     */
    private val curseForgeProbeState = PlatformProbeState()
    private val modrinthProbeState = PlatformProbeState()

    /**
     * Returns a sanitized file name without downloading the body. A header-supplied name from
     * probeDownload is preferred, then the last part of the URL. Probe failures are swallowed, so
     * only a blank URL throws.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun suggestFileName(url: String?): String? {
        if (url.isNullOrBlank()) {
            throw IOException("empty url")
        }
        val probe = probeDownload(url)
        var fileName = probe.fileNameHint
        if (fileName.isNullOrBlank()) {
            fileName = DlcDownloadUtil.extractFileNameFromUrl(url)
        }
        return DlcDownloadUtil.sanitizeFileName(fileName)
    }

    /**
     * Generic entry point with no mirror logic. The probe decides between segmented and
     * single-stream transfer, and a segmented failure falls back once to a single stream starting
     * from byte zero.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun download(
        url: String?,
        outputDir: Path?,
        desiredFileName: String?,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?
    ): Path {
        if (url.isNullOrBlank()) {
            throw IOException("empty url")
        }
        if (outputDir == null) {
            throw IOException("missing output dir")
        }
        // Creating the directory up front lets both the .part file and the final target be
        // resolved and written without further checks.
        Files.createDirectories(outputDir)
        val probe = probeDownload(url)
        var fileName = desiredFileName
        if (fileName.isNullOrBlank()) {
            fileName = probe.fileNameHint
        }
        if (fileName.isNullOrBlank()) {
            fileName = DlcDownloadUtil.extractFileNameFromUrl(url)
        }
        // The name is sanitized after the fallbacks so that a header or URL name goes through the
        // same cleanup as a caller-supplied one; if nothing usable remains, the fixed default
        // below is used.
        fileName = DlcDownloadUtil.sanitizeFileName(fileName)
        if (fileName.isNullOrBlank()) {
            fileName = "download.bin"
        }
        val target = outputDir.resolve(fileName)
        val temp = outputDir.resolve("$fileName.part")
        // The first report carries the probed total, which is -1 when neither HEAD nor the Range
        // probe produced a length.
        listener?.onProgress(0, probe.totalBytes)

        // Segmenting needs a known size, Range support, a size of at least one minimum segment and
        // a configured limit above one. For example, a 100 MiB file with an 8 MiB minimum and a
        // limit of 4 qualifies.
        val useSegmented = probe.supportsRanges
            && probe.totalBytes > 0
            && probe.totalBytes >= DlcConfig.getMinSegmentBytes()
            && DlcConfig.getMaxSegmentsPerFile() > 1

        if (useSegmented) {
            // Segmented mode preallocates the whole file and starts every segment at its own
            // offset, so a leftover .part from an earlier run is removed rather than reused.
            Files.deleteIfExists(temp)
            try {
                downloadSegmented(url, temp, probe.totalBytes, listener, cancelChecker)
            } catch (ex: SegmentDownloadException) {
                Files.deleteIfExists(temp)
                downloadSingleWithRetry(url, temp, probe.totalBytes, 0, listener, cancelChecker)
            } catch (ex: IOException) {
                Files.deleteIfExists(temp)
                throw ex
            }
        } else {
            // A single stream resumes from whatever a previous attempt left in the .part file,
            // using a Range request from that byte.
            val existing = if (Files.exists(temp)) Files.size(temp) else 0L
            downloadSingleWithRetry(url, temp, probe.totalBytes, existing, listener, cancelChecker)
        }

        // A cancel requested after the last byte arrived still discards the completed temp file
        // instead of publishing it.
        if (cancelChecker?.isCanceled() == true) {
            Files.deleteIfExists(temp)
            throw DownloadCanceledException("canceled")
        }
        // REPLACE_EXISTING lets a new download overwrite an older file of the same name in the
        // output directory.
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
        return target
    }

    /**
     * Entry point for files whose size is known in advance, such as from a platform API. It skips
     * the HEAD probe, applies the mirror mode to choose a starting URL, and may attach a
     * SourceSwitchPlan that moves the transfer to the other source.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun downloadKnown(
        url: String?,
        outputDir: Path?,
        desiredFileName: String?,
        expectedSize: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?
    ): Path {
        if (url.isNullOrBlank()) {
            throw IOException("empty url")
        }
        if (outputDir == null) {
            throw IOException("missing output dir")
        }
        Files.createDirectories(outputDir)

        // No server probe runs here, so the name comes only from the caller or the URL path, never
        // from response headers.
        var fileName = desiredFileName
        if (fileName.isNullOrBlank()) {
            fileName = DlcDownloadUtil.extractFileNameFromUrl(url)
        }
        fileName = DlcDownloadUtil.sanitizeFileName(fileName)
        if (fileName.isNullOrBlank()) {
            fileName = "download.bin"
        }
        val target = outputDir.resolve(fileName)
        val temp = outputDir.resolve("$fileName.part")

        // A non-positive expectedSize is treated as unknown (-1). That makes every mirror speed
        // threshold negative, and segmenting is not attempted.
        val total = if (expectedSize > 0) expectedSize else -1L
        val mode = DownloadMirrorMode.fromConfig(DlcConfig.getDownloadMirrorMode())
        // The plan is null for URLs that are not recognised CDN download URLs or whose name does
        // not look like a file; every mode then downloads the original URL unchanged.
        val mirrorPlan = mirrorPlan(url, fileName, total)
        // The finally block guarantees the "downloading" status follows "selecting_source" even
        // when MIRROR_ONLY throws because no mirror URL exists.
        notifyStatus(listener, "selecting_source", mode, mirrorPlan)
        val downloadUrl = try {
            primaryDownloadUrl(url, mirrorPlan, mode)
        } finally {
            notifyStatus(listener, "downloading", mode, mirrorPlan)
        }
        val switchPlan = sourceSwitchPlan(url, mirrorPlan, mode, downloadUrl)
        listener?.onProgress(0, total)

        // The range check runs against the chosen URL (official or mirror) after following its
        // redirects, so segments later request the final location directly.
        val rangeProbe = if (total > 0
            && total >= DlcConfig.getMinSegmentBytes()
            && DlcConfig.getMaxSegmentsPerFile() > 1
        ) {
            probeRangeSupport(downloadUrl)
        } else {
            RangeProbe.unsupported(downloadUrl)
        }

        // With a switch plan and Range support, the transfer is segmented and may change source.
        // If segments fail, a switch-aware single stream takes over from byte zero.
        if (switchPlan != null && rangeProbe.supportsRanges) {
            Files.deleteIfExists(temp)
            try {
                downloadSegmentedSwitchAware(rangeProbe.url, switchPlan, temp, total, listener, cancelChecker)
            } catch (ex: SegmentDownloadException) {
                Files.deleteIfExists(temp)
                downloadSingleSwitchAware(rangeProbe.url, switchPlan, temp, total, listener, cancelChecker)
            } catch (ex: IOException) {
                Files.deleteIfExists(temp)
                throw ex
            }
        } else if (rangeProbe.supportsRanges) {
            Files.deleteIfExists(temp)
            try {
                downloadSegmented(rangeProbe.url, temp, total, listener, cancelChecker)
            } catch (ex: SegmentDownloadException) {
                Files.deleteIfExists(temp)
                downloadSingleWithRetry(rangeProbe.url, temp, total, 0, listener, cancelChecker)
            } catch (ex: IOException) {
                Files.deleteIfExists(temp)
                throw ex
            }
        } else if (switchPlan != null && (!Files.exists(temp) || switchPlan.mode == SourceSwitchMode.RETRY_FALLBACK)) {
            downloadSingleSwitchAware(downloadUrl, switchPlan, temp, total, listener, cancelChecker)
        } else {
            val existing = if (Files.exists(temp)) Files.size(temp) else 0L
            downloadSingleWithRetry(downloadUrl, temp, total, existing, listener, cancelChecker)
        }

        if (cancelChecker?.isCanceled() == true) {
            Files.deleteIfExists(temp)
            throw DownloadCanceledException("canceled")
        }
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
        return target
    }

    /**
     * Resolve the source used by the selected smart precheck policy before concrete downloads start.
     *
     * This only probes candidates that DLC Manager knows how to precheck. Unknown URLs keep their
     * original behavior and no error is surfaced from this best-effort pass.
     */
    @JvmStatic
    fun precheckDownloadSources(candidates: List<DlcDownloadCandidate>?, listener: ProgressListener?) {
        if (candidates.isNullOrEmpty()) {
            return
        }
        val mode = DownloadMirrorMode.fromConfig(DlcConfig.getDownloadMirrorMode())
        if (mode != DownloadMirrorMode.SMART_PRECHECK) {
            return
        }
        for (candidate in candidates) {
            if (candidate.url.isBlank()) {
                continue
            }
            val fileName = DlcDownloadUtil.sanitizeFileName(candidate.fileNameOverride)
            val total = if (candidate.expectedSize > 0) candidate.expectedSize else -1L
            // Candidates whose URL is not a recognised CDN download, or whose override does not
            // look like a file name, are skipped and the next one is tried.
            val plan = mirrorPlan(candidate.url, fileName, total) ?: continue
            notifyStatus(listener, "selecting_source", mode, plan)
            try {
                primaryDownloadUrl(candidate.url, plan, mode)
            } catch (ignored: IOException) {
            } finally {
                notifyStatus(listener, "downloading", mode, plan)
            }
            return
        }
    }

    /**
     * Builds the mirror description for a download. It returns null unless the name looks like a
     * file and the URL is a CurseForge CDN or Modrinth versions-path URL, and it derives the speed
     * thresholds from the expected size.
     */
    private fun mirrorPlan(url: String, fileName: String?, totalBytes: Long): MirrorPlan? {
        if (!DlcDownloadUtil.isLikelyFileName(fileName)) {
            return null
        }
        val mirrorUrl = mirrorDownloadUrl(url) ?: return null
        val platform = downloadPlatform(url) ?: return null
        val speedRule = mirrorSpeedRule(totalBytes)
        return MirrorPlan(
            mirrorUrl,
            platform,
            totalBytes,
            speedRule.timeoutSpeed,
            speedRule.bucketSpeed,
            speedRule.requiredSpeed,
            totalBytes > MIN_MIRROR_SPEED_CHECK_BYTES
        )
    }

    /**
     * Chooses the URL the transfer starts with. The fixed modes follow a simple rule; the smart
     * modes consult the platform's cached selection, and SMART_PRECHECK may run a live two-source
     * speed test first.
     */
    @Throws(IOException::class)
    private fun primaryDownloadUrl(url: String, mirrorPlan: MirrorPlan?, mode: DownloadMirrorMode): String {
        // Mode-specific logic decides whether the primary URL is the official CDN or the mirror.
        return when (mode) {
            DownloadMirrorMode.OFFICIAL_ONLY, DownloadMirrorMode.OFFICIAL_FIRST -> url
            // MIRROR_ONLY accepts a URL that already points at the mirror host. Otherwise, without
            // a plan, it fails rather than quietly using the official CDN.
            DownloadMirrorMode.MIRROR_ONLY -> mirrorPlan?.mirrorUrl ?: if (isMirrorUrl(url)) url else throw IOException("mirror download source unavailable")
            DownloadMirrorMode.MIRROR_FIRST -> mirrorPlan?.mirrorUrl ?: url
            // SMART_OFFICIAL starts on the official URL until earlier probes have selected the
            // mirror; a disabled mirror always means official.
            DownloadMirrorMode.SMART_OFFICIAL -> {
                if (mirrorPlan == null) {
                    return url
                }
                val state = mirrorPlan.probeState()
                synchronized(state.lock) {
                    if (state.mirrorDisabled) {
                        url
                    } else if (state.selectedMirror != null) {
                        if (state.selectedMirror!!) mirrorPlan.mirrorUrl else url
                    } else {
                        url
                    }
                }
            }
            // SMART_MIRROR is the opposite default: it starts on the mirror unless the mirror is
            // disabled or earlier probes selected the official side.
            DownloadMirrorMode.SMART_MIRROR -> {
                if (mirrorPlan == null) {
                    return url
                }
                val state = mirrorPlan.probeState()
                synchronized(state.lock) {
                    if (state.mirrorDisabled) {
                        url
                    } else if (state.selectedMirror != null) {
                        if (state.selectedMirror!!) mirrorPlan.mirrorUrl else url
                    } else {
                        mirrorPlan.mirrorUrl
                    }
                }
            }
            // SMART_PRECHECK measures a fixed reference file on the same platform, not the target
            // itself. An undecided result (null) falls back to the official URL.
            DownloadMirrorMode.SMART_PRECHECK -> {
                if (mirrorPlan == null) {
                    return url
                }
                var selected = selectedSourceFromCache(mirrorPlan)
                if (selected == null) {
                    val probePair = dedicatedProbePair(url)
                    if (probePair != null) {
                        selected = precheckDownloadSource(mirrorPlan, probePair.officialUrl, probePair.mirrorUrl)
                    }
                }
                // Comparing with Boolean.TRUE treats both false and null (undecided) as "use the
                // official URL".
                if (java.lang.Boolean.TRUE == selected) mirrorPlan.mirrorUrl else url
            }
        }
    }

    /**
     * The returned plan names the other source plus which side is the mirror. EARLY_TIMEOUT is
     * used for the *_FIRST modes, SPEED_COMPARE for SMART_OFFICIAL and SMART_MIRROR, and
     * RETRY_FALLBACK for SMART_PRECHECK. A null result means the transfer never changes URL.
     */
    private fun sourceSwitchPlan(officialUrl: String, mirrorPlan: MirrorPlan?, mode: DownloadMirrorMode, primaryUrl: String): SourceSwitchPlan? {
        // Create a switch plan only when both official and mirror URLs are valid for this task.
        // The selected mode controls whether tests compare speed, time out, or retry after failure.
        if (mirrorPlan == null) {
            return null
        }
        return when (mode) {
            DownloadMirrorMode.OFFICIAL_ONLY, DownloadMirrorMode.MIRROR_ONLY -> null
            // OFFICIAL_FIRST gets a plan only when the official URL was actually chosen; the same
            // pattern holds for MIRROR_FIRST and the mirror URL.
            DownloadMirrorMode.OFFICIAL_FIRST -> {
                if (primaryUrl == officialUrl) {
                    SourceSwitchPlan(mirrorPlan.mirrorUrl, false, true, SourceSwitchMode.EARLY_TIMEOUT, mirrorPlan)
                } else null
            }
            DownloadMirrorMode.MIRROR_FIRST -> {
                if (primaryUrl == mirrorPlan.mirrorUrl) {
                    SourceSwitchPlan(officialUrl, true, false, SourceSwitchMode.EARLY_TIMEOUT, mirrorPlan)
                } else null
            }
            DownloadMirrorMode.SMART_OFFICIAL -> {
                if (primaryUrl == officialUrl && mirrorPlan.canSpeedCompare) {
                    SourceSwitchPlan(mirrorPlan.mirrorUrl, false, true, SourceSwitchMode.SPEED_COMPARE, mirrorPlan)
                } else null
            }
            DownloadMirrorMode.SMART_MIRROR -> {
                if (primaryUrl == mirrorPlan.mirrorUrl && mirrorPlan.canSpeedCompare) {
                    SourceSwitchPlan(officialUrl, true, false, SourceSwitchMode.SPEED_COMPARE, mirrorPlan)
                } else null
            }
            // After a precheck, mirror to official is always allowed as a retry fallback, but
            // official to mirror only while the mirror is not disabled for this platform.
            DownloadMirrorMode.SMART_PRECHECK -> {
                if (primaryUrl == mirrorPlan.mirrorUrl) {
                    SourceSwitchPlan(officialUrl, true, false, SourceSwitchMode.RETRY_FALLBACK, mirrorPlan)
                } else if (primaryUrl == officialUrl) {
                    if (isMirrorFallbackAllowed(mirrorPlan)) {
                        SourceSwitchPlan(mirrorPlan.mirrorUrl, false, true, SourceSwitchMode.RETRY_FALLBACK, mirrorPlan)
                    } else null
                } else null
            }
        }
    }

    /**
     * Status keys are sent only for SMART_PRECHECK downloads that have a mirror plan, and only to
     * listeners that implement StatusProgressListener.
     */
    private fun notifyStatus(listener: ProgressListener?, statusKey: String, mode: DownloadMirrorMode, mirrorPlan: MirrorPlan?) {
        if (listener is StatusProgressListener
            && mode == DownloadMirrorMode.SMART_PRECHECK
            && mirrorPlan != null
        ) {
            (listener as StatusProgressListener).onStatusKey(statusKey)
        }
    }

    /**
     * Returns null to keep the primary, a preselected probe to switch at once, or a running
     * background probe of the alternate URL. For example, with a 100 MiB file and a 60 s task
     * timeout, timeoutSpeed is about 1.67 MiB/s, so an EARLY_TIMEOUT primary at 1 MiB/s switches.
     */
    private fun startSourceProbe(primarySpeed: Double, switchPlan: SourceSwitchPlan, cancelChecker: CancelChecker?): SourceProbe? {
        // Start low-cost source verification without keeping the primary transfer waiting too long.
        // Early-timeout mode switches to the alternate when the primary is slower than the timeout speed,
        // while speed comparison samples the alternate briefly and compares it with the current primary speed.
        if (switchPlan.mode == SourceSwitchMode.EARLY_TIMEOUT) {
            return if (primarySpeed >= switchPlan.mirrorPlan.timeoutSpeed) {
                null
            } else SourceProbe.selected(switchPlan)
        }
        // A primary that already meets requiredSpeed is kept, and its speed may count as a "fast
        // win" for its side.
        if (primarySpeed >= switchPlan.mirrorPlan.requiredSpeed) {
            recordPrimaryFastIfStable(primarySpeed, switchPlan)
            return null
        }

        val state = switchPlan.mirrorPlan.probeState()
        synchronized(state.lock) {
            // A disabled mirror is never probed as the alternate. An official alternate is still
            // compared while the primary is the mirror.
            if (state.mirrorDisabled && switchPlan.alternateIsMirror) {
                return null
            }
            // Once a side is selected for the platform, no new probe runs: the primary stays if it
            // is that side, otherwise the switch is immediate.
            if (state.selectedMirror != null) {
                return if (state.selectedMirror == switchPlan.primaryIsMirror) {
                    null
                } else SourceProbe.selected(switchPlan)
            }
            // mirrorComparisons is never reset, so this per-platform budget is shared by all
            // transfers and prechecks for the life of the process.
            if (state.mirrorComparisons >= maxMirrorProbeAttempts()) {
                return null
            }
            state.mirrorComparisons++
        }

        // Each probe gets its own thread; the executor is shut down either in finishSourceProbe or
        // in the caller's finally block.
        val executor = Executors.newSingleThreadExecutor()
        // The probe reads this reference and stops as soon as one of its windows beats the primary
        // speed, instead of sampling the full window.
        val primarySpeedRef = AtomicReference(primarySpeed)
        val future = executor.submit(
            Callable {
                probeDownloadSpeed(
                    switchPlan.alternateUrl,
                    MIRROR_COMPARE_WINDOW_MS,
                    cancelChecker,
                    primarySpeedRef
                )
            }
        )
        return SourceProbe(
            switchPlan.alternateUrl,
            switchPlan.primaryIsMirror,
            switchPlan.alternateIsMirror,
            future,
            executor,
            primarySpeedRef,
            false,
            switchPlan.mirrorPlan.probeState()
        )
    }

    /**
     * Returns true when the transfer should move to the alternate. It waits for the probe result,
     * records it in the platform state, and follows a settled selection if one now exists.
     * Otherwise it switches only when the alternate finished the whole file within the window, or
     * measured faster than the primary baseline.
     */
    private fun finishSourceProbe(primarySpeed: Double, probe: SourceProbe): Boolean {
        if (probe.preselected) {
            return true
        }
        // The baseline is the value the probe compared against. It equals the primary speed
        // measured when the probe started, because nothing updates the reference afterwards.
        val primaryBaseline = probe.primarySpeedRef?.get() ?: primarySpeed
        var alternateResult = ProbeSpeedResult.failed()
        try {
            // Callers reach this only once the future is done, so get() returns immediately; any
            // failure counts as a zero-speed alternate.
            alternateResult = probe.future?.get() ?: ProbeSpeedResult.failed()
        } catch (ex: Exception) {
            alternateResult = ProbeSpeedResult.failed()
        } finally {
            if (probe.executor != null) {
                probe.executor.shutdownNow()
            }
        }
        synchronized(probe.state.lock) {
            recordSourceProbeResult(
                probe.state,
                alternateResult.speed,
                primaryBaseline,
                probe.alternateIsMirror,
                probe.primaryIsMirror
            )
            if (probe.state.selectedMirror != null) {
                return probe.state.selectedMirror == probe.alternateIsMirror
            }
        }
        // Kotlin binds && tighter than ||, so a completed probe switches regardless of speed;
        // otherwise the alternate needs a positive speed above the baseline.
        return alternateResult.completed || alternateResult.speed > 0.0
            && alternateResult.speed > primaryBaseline
    }

    /**
     * Returns false when the mirror is disabled, else the cached selection, where null means no
     * decision yet.
     */
    private fun selectedSourceFromCache(mirrorPlan: MirrorPlan): Boolean? {
        val state = mirrorPlan.probeState()
        synchronized(state.lock) {
            if (state.mirrorDisabled) {
                return false
            }
            return state.selectedMirror
        }
    }

    /**
     * Runs up to maxMirrorProbeAttempts() paired probes until recordSourceProbeResult settles a
     * side. It returns that side, false when the mirror is disabled, or null when the shared
     * attempt budget runs out undecided.
     */
    private fun precheckDownloadSource(mirrorPlan: MirrorPlan, officialUrl: String, mirrorUrl: String): Boolean? {
        // Prechecks are serialized per platform so concurrent callers reuse the first selected source.
        val state = mirrorPlan.probeState()
        synchronized(state.precheckLock) {
            val probeAttempts = maxMirrorProbeAttempts()
            for (attempt in 0 until probeAttempts) {
                synchronized(state.lock) {
                    if (state.mirrorDisabled) {
                        return false
                    }
                    if (state.selectedMirror != null) {
                        return state.selectedMirror
                    }
                    if (state.mirrorComparisons >= probeAttempts) {
                        return null
                    }
                    // The attempt is counted before the network probe, so concurrent in-transfer
                    // probes see the reduced budget straight away.
                    state.mirrorComparisons++
                }
                // No cancel checker is passed, so a precheck cannot be interrupted by a download's
                // cancel request.
                val result = probeDownloadSpeedPair(officialUrl, mirrorUrl, MIRROR_COMPARE_WINDOW_MS, null)
                synchronized(state.lock) {
                    // The mirror is passed as the alternate and the official URL as the primary,
                    // so a tie counts as an official win and a mirror speed of 0 counts as a
                    // mirror failure.
                    recordSourceProbeResult(
                        state,
                        result.mirrorSpeed,
                        result.officialSpeed,
                        true,
                        false
                    )
                    if (state.selectedMirror != null) {
                        return state.selectedMirror
                    }
                }
            }
            synchronized(state.lock) {
                return state.selectedMirror
            }
        }
    }

    /**
     * Maps a target URL to a fixed reference file on the same platform and its mirror form. It
     * returns null for other hosts or when the reference lookup fails.
     */
    private fun dedicatedProbePair(targetUrl: String): ProbeUrlPair? {
        val officialUrl = if (isCurseForgeCdnUrl(targetUrl)) {
            resolveCurseForgeProbeUrl()
        } else if (isModrinthCdnUrl(targetUrl)) {
            resolveModrinthProbeUrl()
        } else {
            null
        }
        if (officialUrl == null) {
            return null
        }
        val mirrorUrl = mirrorDownloadUrl(officialUrl) ?: return null
        return ProbeUrlPair(officialUrl, mirrorUrl)
    }

    /**
     * Makes a network call through DlcCurseForgeClient on every invocation. Any exception, or a
     * URL not on a CurseForge CDN host, yields null.
     */
    private fun resolveCurseForgeProbeUrl(): String? {
        if (CURSEFORGE_PROBE_PROJECT_ID.isBlank() || CURSEFORGE_PROBE_FILE_ID.isBlank()) {
            return null
        }
        return try {
            val file = DlcCurseForgeClient.fetchFile(CURSEFORGE_PROBE_PROJECT_ID, CURSEFORGE_PROBE_FILE_ID)
            if (file?.url != null && isCurseForgeCdnUrl(file.url)) file.url else null
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * Same lookup for Modrinth. The returned URL must also match the Modrinth versions download
     * path, or it is rejected.
     */
    private fun resolveModrinthProbeUrl(): String? {
        if (MODRINTH_PROBE_PROJECT_ID.isBlank() || MODRINTH_PROBE_FILE_ID.isBlank()) {
            return null
        }
        return try {
            val file = DlcModrinthClient.fetchVersionByIdOrVersion(
                MODRINTH_PROBE_PROJECT_ID,
                MODRINTH_PROBE_FILE_ID,
                null,
                null
            )
            if (file?.url != null && isModrinthCdnUrl(file.url!!)) file.url else null
        } catch (ex: Exception) {
            null
        }
    }

    private fun isMirrorFallbackAllowed(mirrorPlan: MirrorPlan): Boolean {
        val state = mirrorPlan.probeState()
        synchronized(state.lock) {
            return !state.mirrorDisabled
        }
    }

    /**
     * Must be called under state.lock. A non-positive alternate speed counts as a failure only
     * when the alternate is the mirror. A faster alternate wins for its side, and a tie or slower
     * alternate wins for the primary. For example, if a mirror alternate fails twice,
     * mirrorDisabled becomes true.
     */
    private fun recordSourceProbeResult(
        state: PlatformProbeState,
        alternateSpeed: Double,
        primarySpeed: Double,
        alternateIsMirror: Boolean,
        primaryIsMirror: Boolean
    ) {
        if (alternateSpeed <= 0) {
            if (alternateIsMirror) {
                state.mirrorFailures++
                if (state.mirrorFailures >= MIRROR_DISABLE_FAILURES) {
                    state.mirrorDisabled = true
                }
            }
        } else if (alternateSpeed > primarySpeed) {
            if (alternateIsMirror) {
                state.mirrorWins++
            } else {
                state.officialWins++
            }
        } else if (primaryIsMirror) {
            state.mirrorWins++
        } else {
            state.officialWins++
        }

        // The mirror is checked first, so if both sides reach the threshold in the same call, the
        // mirror is selected. For example, with 5 probes the threshold is 5 / 2 + 1 = 3 wins.
        val requiredWins = requiredMirrorProbeWins()
        if (state.mirrorWins >= requiredWins) {
            state.selectedMirror = true
        } else if (state.officialWins >= requiredWins) {
            state.selectedMirror = false
        }
    }

    /**
     * Clamps the configured probe count to at least 1, so a zero or negative setting still allows
     * one comparison.
     */
    private fun maxMirrorProbeCount(): Int {
        return Math.max(1, DlcConfig.getDownloadMirrorProbeCount())
    }

    /**
     * The "single" strategy allows exactly one comparison and settles on its first win; any other
     * value uses the configured count and a majority of it.
     */
    private fun maxMirrorProbeAttempts(): Int {
        return if ("single" == DlcConfig.getDownloadMirrorProbeStrategy()) {
            1
        } else maxMirrorProbeCount()
    }

    private fun requiredMirrorProbeWins(): Int {
        return if ("single" == DlcConfig.getDownloadMirrorProbeStrategy()) {
            1
        } else maxMirrorProbeCount() / 2 + 1
    }

    /**
     * Records a fast primary as a vote only for files over 10 MiB whose bucket speed exceeds their
     * timeout speed and whose primary reached that bucket speed. Two such votes select the
     * primary's side. For example, a 50 MiB file with a 60 s timeout has thresholds of about 0.83
     * and 2 MiB/s, so a primary at 3 MiB/s counts.
     */
    private fun recordPrimaryFastIfStable(primarySpeed: Double, switchPlan: SourceSwitchPlan) {
        val mirrorPlan = switchPlan.mirrorPlan
        if (mirrorPlan.totalBytes <= 10 * BYTES_PER_MIB
            || mirrorPlan.bucketSpeed <= mirrorPlan.timeoutSpeed
            || primarySpeed < mirrorPlan.bucketSpeed
        ) {
            return
        }
        val state = switchPlan.mirrorPlan.probeState()
        synchronized(state.lock) {
            if (state.selectedMirror != null || state.mirrorDisabled) {
                return
            }
            if (switchPlan.primaryIsMirror) {
                state.mirrorFastWins++
                if (state.mirrorFastWins >= 2) {
                    state.selectedMirror = true
                }
            } else {
                state.officialFastWins++
                if (state.officialFastWins >= 2) {
                    state.selectedMirror = false
                }
            }
        }
    }

    /**
     * timeoutSpeed is the rate needed to finish within the task timeout, bucketSpeed is a
     * size-based floor, and requiredSpeed is the larger of the two. For example, a 5 MiB file with
     * a 30 s timeout gives about 0.17 MiB/s and 0.5 MiB/s, so 0.5 MiB/s is required.
     */
    private fun mirrorSpeedRule(totalBytes: Long): SpeedRule {
        // The timeout is floored at one second so that a zero or tiny setting cannot divide by
        // zero or inflate the speeds.
        val taskTimeoutSeconds = Math.max(1.0, DlcConfig.getTaskTimeoutMs() / 1000.0)
        val timeoutSpeed = totalBytes / taskTimeoutSeconds
        val bucketSpeed = if (totalBytes < 10 * BYTES_PER_MIB) {
            totalBytes / 10.0
        } else if (totalBytes <= 20 * BYTES_PER_MIB) {
            BYTES_PER_MIB.toDouble()
        } else {
            (2 * BYTES_PER_MIB).toDouble()
        }
        return SpeedRule(timeoutSpeed, bucketSpeed, Math.max(timeoutSpeed, bucketSpeed))
    }

    /**
     * Samples a URL's throughput with a "bytes=0-" GET for up to windowMs. The result is the best
     * one-second window or the overall average, whichever is higher, and completed is true only if
     * the body ended within the window. Cancellation propagates; every other error yields a failed
     * result with speed 0.
     */
    private fun probeDownloadSpeed(
        url: String,
        windowMs: Long,
        cancelChecker: CancelChecker?,
        primarySpeedRef: AtomicReference<Double>
    ): ProbeSpeedResult {
        var connection: HttpURLConnection? = null
        try {
            connection = URI.create(url).toURL().openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = true
            connection.connectTimeout = DlcConfig.getConnectTimeoutMs()
            // Using the window as the read timeout bounds a single blocking read, because the
            // deadline below is only checked between reads.
            connection.readTimeout = windowMs.toInt()
            connection.setRequestProperty("User-Agent", "DLC-Manager")
            connection.setRequestProperty("Range", "bytes=0-")
            connection.connect()
            // Any status below 400 is accepted, so a server that ignores Range and returns 200 is
            // still measured.
            if (connection.responseCode >= 400) {
                return ProbeSpeedResult.failed()
            }

            val start = System.nanoTime()
            val deadline = start + TimeUnit.MILLISECONDS.toNanos(windowMs)
            var bytes = 0L
            var windowStart = start
            var windowBytes = 0L
            var maxSpeed = 0.0
            val buffer = ByteArray(8192)
            BufferedInputStream(connection.inputStream).use { input ->
                while (System.nanoTime() < deadline) {
                    if (cancelChecker?.isCanceled() == true) {
                        throw DownloadCanceledException("canceled")
                    }
                    val read = input.read(buffer)
                    // When the whole body arrives inside the window, the overall average is used,
                    // because a short file may never fill a full speed window.
                    if (read < 0) {
                        val elapsed = Math.max(1L, System.nanoTime() - start)
                        maxSpeed = Math.max(maxSpeed, bytes * 1_000_000_000.0 / elapsed)
                        return ProbeSpeedResult(maxSpeed, true)
                    }
                    bytes += read.toLong()
                    windowBytes += read.toLong()
                    val now = System.nanoTime()
                    if (now - windowStart >= TimeUnit.MILLISECONDS.toNanos(SPEED_WINDOW_MS)) {
                        maxSpeed = Math.max(maxSpeed, windowBytes * 1_000_000_000.0 / Math.max(1L, now - windowStart))
                        // In probeDownloadSpeedPair the reference holds Double.MAX_VALUE, so this
                        // early exit applies only to in-transfer probes started by
                        // startSourceProbe.
                        if (maxSpeed > primarySpeedRef.get()) {
                            return ProbeSpeedResult(maxSpeed, false)
                        }
                        windowStart = now
                        windowBytes = 0L
                    }
                }
            }
            val elapsed = Math.max(1L, System.nanoTime() - start)
            maxSpeed = Math.max(maxSpeed, bytes * 1_000_000_000.0 / elapsed)
            return ProbeSpeedResult(maxSpeed, false)
        } catch (ex: DownloadCanceledException) {
            throw ex
        } catch (ex: Exception) {
            return ProbeSpeedResult.failed()
        } finally {
            closeQuietly(connection)
        }
    }

    /**
     * Probes both sources at once on two threads and polls every 50 ms. A source that downloads
     * the whole reference file first ends the race, and the other is reported as 0.0. That zero
     * then counts as a mirror failure when the official side finishes first.
     */
    private fun probeDownloadSpeedPair(
        officialUrl: String,
        mirrorUrl: String,
        windowMs: Long,
        cancelChecker: CancelChecker?
    ): ProbePairResult {
        val executor = Executors.newFixedThreadPool(2)
        try {
            val officialRef = AtomicReference(Double.MAX_VALUE)
            val mirrorRef = AtomicReference(Double.MAX_VALUE)
            val officialFuture = executor.submit(
                Callable { probeDownloadSpeed(officialUrl, windowMs, cancelChecker, mirrorRef) }
            )
            val mirrorFuture = executor.submit(
                Callable { probeDownloadSpeed(mirrorUrl, windowMs, cancelChecker, officialRef) }
            )
            // After the polling deadline or once both are done, getProbeSpeed blocks until each
            // probe returns; the probes' own window and read timeout bound that wait.
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(windowMs)
            while (System.nanoTime() < deadline) {
                val officialEarly = completedProbeResult(officialFuture)
                if (officialEarly.completed) {
                    mirrorFuture.cancel(true)
                    return ProbePairResult(officialEarly.speed, 0.0)
                }
                val mirrorEarly = completedProbeResult(mirrorFuture)
                if (mirrorEarly.completed) {
                    officialFuture.cancel(true)
                    return ProbePairResult(0.0, mirrorEarly.speed)
                }
                if (officialFuture.isDone && mirrorFuture.isDone) {
                    break
                }
                sleepQuietly(50L)
            }
            val officialSpeed = getProbeSpeed(officialFuture)
            val mirrorSpeed = getProbeSpeed(mirrorFuture)
            return ProbePairResult(officialSpeed.speed, mirrorSpeed.speed)
        } finally {
            // shutdownNow interrupts any probe still reading, on both the early-return and normal
            // paths.
            executor.shutdownNow()
        }
    }

    /**
     * A probe that is not done yet reads as failed, so its completed flag is false and the polling
     * loop keeps waiting.
     */
    private fun completedProbeResult(future: Future<ProbeSpeedResult>?): ProbeSpeedResult {
        return if (future != null && future.isDone) {
            getProbeSpeed(future)
        } else ProbeSpeedResult.failed()
    }

    /**
     * Collapses a null result, execution failure or cancellation into a failed result, so callers
     * never see an exception from a probe.
     */
    private fun getProbeSpeed(future: Future<ProbeSpeedResult>): ProbeSpeedResult {
        return try {
            future.get() ?: ProbeSpeedResult.failed()
        } catch (ex: Exception) {
            ProbeSpeedResult.failed()
        }
    }

    /**
     * Restores the interrupt flag so that an interrupted polling thread stays marked as
     * interrupted after this pause.
     */
    private fun sleepQuietly(millis: Long) {
        try {
            Thread.sleep(millis)
        } catch (ex: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Matches either CurseForge CDN host, ignoring case. Unparseable URLs return false instead of
     * throwing.
     */
    private fun isCurseForgeCdnUrl(url: String): Boolean {
        return try {
            val host = URI.create(url).host
            host.equals(MEDIAFILEZ_HOST, true) || host.equals(EDGE_FORGECDN_HOST, true)
        } catch (ignored: Exception) {
            false
        }
    }

    /**
     * Requires both the Modrinth CDN host and the versions download path, so other files on that
     * host get no mirror plan.
     */
    private fun isModrinthCdnUrl(url: String): Boolean {
        return try {
            val uri = URI.create(url)
            uri.host.equals(MODRINTH_CDN_HOST, true) && isModrinthDownloadPath(uri)
        } catch (ignored: Exception) {
            false
        }
    }

    /**
     * Returns null for any URL that neither CDN check accepts, which makes mirrorPlan skip it.
     */
    private fun downloadPlatform(url: String): DownloadPlatform? {
        if (isCurseForgeCdnUrl(url)) {
            return DownloadPlatform.CURSEFORGE
        }
        if (isModrinthCdnUrl(url)) {
            return DownloadPlatform.MODRINTH
        }
        return null
    }

    private fun isMirrorUrl(url: String): Boolean {
        return try {
            URI.create(url).host.equals(MIRROR_HOST, true)
        } catch (ignored: Exception) {
            false
        }
    }

    /**
     * Rewrites a recognised CDN URL to MIRROR_HOST, keeping scheme (https if missing), user info,
     * port, path, query and fragment. For example, cdn.modrinth.com/data/A/versions/B/f.jar keeps
     * the path /data/A/versions/B/f.jar on the mirror. A null or malformed input returns null
     * through the catch.
     */
    private fun mirrorDownloadUrl(url: String?): String? {
        return try {
            val uri = URI.create(url!!)
            val curseForge = uri.host.equals(MEDIAFILEZ_HOST, true)
                || uri.host.equals(EDGE_FORGECDN_HOST, true)
            val modrinth = uri.host.equals(MODRINTH_CDN_HOST, true)
                && isModrinthDownloadPath(uri)
            if (!curseForge && !modrinth) {
                null
            } else URI(
                if (uri.scheme != null) uri.scheme else "https",
                uri.userInfo,
                MIRROR_HOST,
                uri.port,
                uri.path,
                uri.query,
                uri.fragment
            ).toString()
        } catch (ignored: Exception) {
            null
        }
    }

    private fun isModrinthDownloadPath(uri: URI?): Boolean {
        val path = uri?.path
        return path != null && path.matches(Regex("/data/[^/]+/versions/[^/]+/[^/]+"))
    }

    /**
     * Single-stream transfer that may change source. RETRY_FALLBACK is delegated. Otherwise it
     * streams from byte zero with switch checks: a switch or an EARLY_TIMEOUT socket timeout
     * restarts from zero on the alternate URL, and other I/O errors resume the same URL from the
     * .part size. The fallback calls use plain retry and never switch again.
     */
    @Throws(IOException::class)
    private fun downloadSingleSwitchAware(
        url: String,
        switchPlan: SourceSwitchPlan,
        temp: Path,
        knownTotal: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?
    ) {
        if (switchPlan.mode == SourceSwitchMode.RETRY_FALLBACK) {
            downloadSingleWithRetryFallback(url, switchPlan.alternateUrl, temp, knownTotal, listener, cancelChecker)
            return
        }

        var info: DownloadInfo? = null
        try {
            info = openDownload(url, 0)
            if (info.responseCode >= 400) {
                throw IOException("http " + info.responseCode)
            }
            downloadToFileSwitchAware(info.connection, temp, knownTotal, listener, cancelChecker, switchPlan)
        } catch (ex: SwitchDownloadSourceException) {
            closeQuietly(info?.connection)
            Files.deleteIfExists(temp)
            downloadSingleWithRetry(ex.targetUrl, temp, knownTotal, 0, listener, cancelChecker)
        } catch (ex: DownloadCanceledException) {
            throw ex
        } catch (ex: IOException) {
            if (shouldFallbackAfterTimeout(ex, switchPlan)) {
                closeQuietly(info?.connection)
                Files.deleteIfExists(temp)
                downloadSingleWithRetry(switchPlan.alternateUrl, temp, knownTotal, 0, listener, cancelChecker)
            } else {
                val existing = if (Files.exists(temp)) Files.size(temp) else 0L
                downloadSingleWithRetry(url, temp, knownTotal, existing, listener, cancelChecker)
            }
        } finally {
            closeQuietly(info?.connection)
        }
    }

    /**
     * Resumes the primary with its full retry budget; only if all retries fail, the partial file
     * is dropped and the fallback URL starts from zero with its own retries. Cancellation is never
     * turned into a fallback.
     */
    @Throws(IOException::class)
    private fun downloadSingleWithRetryFallback(
        primaryUrl: String,
        fallbackUrl: String,
        temp: Path,
        knownTotal: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?
    ) {
        try {
            val existing = if (Files.exists(temp)) Files.size(temp) else 0L
            downloadSingleWithRetry(primaryUrl, temp, knownTotal, existing, listener, cancelChecker)
        } catch (ex: DownloadCanceledException) {
            throw ex
        } catch (ex: IOException) {
            Files.deleteIfExists(temp)
            downloadSingleWithRetry(fallbackUrl, temp, knownTotal, 0, listener, cancelChecker)
        }
    }

    /**
     * Always truncates the target and starts at zero, so it cannot resume. The response's
     * Content-Length is used only when the caller did not know the size.
     */
    @Throws(IOException::class)
    private fun downloadToFileSwitchAware(
        connection: HttpURLConnection?,
        target: Path,
        totalBytes: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?,
        switchPlan: SourceSwitchPlan
    ) {
        if (connection == null) {
            throw IOException("missing connection")
        }
        val total = if (totalBytes > 0) totalBytes else connection.contentLengthLong
        var read = 0L
        listener?.onProgress(read, total)
        try {
            BufferedInputStream(connection.inputStream).use { input ->
                Files.newOutputStream(
                    target,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING
                ).use { output ->
                    read = copyToFileWithSourceSwitch(input, output, total, read, listener, cancelChecker, switchPlan)
                }
            }
        } finally {
            connection.disconnect()
        }
        // A stream that ends early with a known total fails here; the caller then decides between
        // a fallback and a resume.
        if (total > 0 && read < total) {
            throw IOException("download incomplete")
        }
    }

    private fun shouldFallbackAfterTimeout(ex: IOException?, switchPlan: SourceSwitchPlan): Boolean {
        return switchPlan.mode == SourceSwitchMode.EARLY_TIMEOUT && ex is SocketTimeoutException
    }

    /**
     * Copies the stream while tracking one-second speed windows. Once MIRROR_COMPARE_WINDOW_MS has
     * passed it makes a single source decision through startSourceProbe and leaves the loop by
     * throwing SwitchDownloadSourceException when a switch is chosen. Every check runs only after
     * a read returns data.
     */
    @Throws(IOException::class)
    private fun copyToFileWithSourceSwitch(
        input: BufferedInputStream,
        output: OutputStream,
        total: Long,
        initialRead: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?,
        switchPlan: SourceSwitchPlan
    ): Long {
        val buffer = ByteArray(8192)
        var read = initialRead
        var len: Int
        val start = System.nanoTime()
        var windowStart = start
        var windowBytes = 0L
        var maxSpeed = 0.0
        var checked = false
        var sourceProbe: SourceProbe? = null
        val compareDeadline = start + TimeUnit.MILLISECONDS.toNanos(MIRROR_COMPARE_WINDOW_MS)
        try {
            while ((input.read(buffer).also { len = it }) >= 0) {
                if (cancelChecker?.isCanceled() == true) {
                    throw DownloadCanceledException("canceled")
                }
                output.write(buffer, 0, len)
                read += len.toLong()
                windowBytes += len.toLong()
                listener?.onProgress(read, total)

                val now = System.nanoTime()
                if (now - windowStart >= TimeUnit.MILLISECONDS.toNanos(SPEED_WINDOW_MS)) {
                    maxSpeed = Math.max(maxSpeed, windowBytes * 1_000_000_000.0 / Math.max(1L, now - windowStart))
                    windowStart = now
                    windowBytes = 0L
                }

                // The partial current window is folded in so that a transfer still short of a full
                // window reports a speed instead of 0.
                if (!checked && now >= compareDeadline) {
                    checked = true
                    if (windowBytes > 0) {
                        maxSpeed = Math.max(maxSpeed, windowBytes * 1_000_000_000.0 / Math.max(1L, now - windowStart))
                    }
                    sourceProbe = startSourceProbe(maxSpeed, switchPlan, cancelChecker)
                    if (sourceProbe != null && sourceProbe.preselected) {
                        throw SwitchDownloadSourceException(switchPlan.alternateUrl)
                    }
                }
                // The running probe is checked after each chunk without blocking; if it says to
                // stay, the reference is cleared and no further comparison happens in this
                // transfer.
                if (sourceProbe != null && sourceProbe.future != null && sourceProbe.future.isDone) {
                    if (windowBytes > 0) {
                        maxSpeed = Math.max(maxSpeed, windowBytes * 1_000_000_000.0 / Math.max(1L, now - windowStart))
                    }
                    if (finishSourceProbe(maxSpeed, sourceProbe)) {
                        throw SwitchDownloadSourceException(sourceProbe.alternateUrl)
                    }
                    sourceProbe = null
                }
            }
        } finally {
            // Always close the speed-comparison probe executor when returning, throwing, or switching.
            sourceProbe?.executor?.shutdownNow()
        }
        return read
    }

    /**
     * For segmented downloads with a speed or timeout plan, the first bytes are fetched over one
     * Range connection for the comparison window. Then the download either finishes, restarts
     * segmented on the alternate, or continues segmented on the same URL, reusing the prefix
     * already written.
     */
    @Throws(IOException::class)
    private fun downloadSegmentedSwitchAware(
        url: String,
        switchPlan: SourceSwitchPlan,
        tempFile: Path,
        totalBytes: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?
    ) {
        if (switchPlan.mode == SourceSwitchMode.RETRY_FALLBACK) {
            downloadSegmentedWithRetryFallback(url, switchPlan.alternateUrl, tempFile, totalBytes, listener, cancelChecker)
            return
        }

        val initial: InitialRangeResult
        try {
            initial = downloadInitialRangeForSourceSwitch(url, switchPlan, tempFile, totalBytes, listener, cancelChecker)
        } catch (ex: IOException) {
            // Only an EARLY_TIMEOUT plan turns a socket timeout into a segmented restart on the
            // alternate; other errors go to the caller, which falls back to a single stream for
            // segment failures.
            if (shouldFallbackAfterTimeout(ex, switchPlan)) {
                Files.deleteIfExists(tempFile)
                downloadSegmented(switchPlan.alternateUrl, tempFile, totalBytes, listener, cancelChecker)
                return
            }
            throw ex
        }

        if (initial.completed) {
            return
        }
        // When the alternate source was selected, the partial temp file is discarded and the
        // segmented download restarts from the alternate URL.
        if (initial.switchSource) {
            Files.deleteIfExists(tempFile)
            downloadSegmented(switchPlan.alternateUrl, tempFile, totalBytes, listener, cancelChecker)
            return
        }
        // The bytes written during the initial range form a prefix that downloadSegmented skips
        // instead of downloading again.
        downloadSegmented(url, tempFile, totalBytes, listener, cancelChecker, initial.downloadedBytes)
    }

    /**
     * Tries a segmented download on the primary, then a segmented download on the fallback, and
     * finally a single stream on the fallback from zero. Cancellation propagates at each stage.
     */
    @Throws(IOException::class)
    private fun downloadSegmentedWithRetryFallback(
        primaryUrl: String,
        fallbackUrl: String,
        tempFile: Path,
        totalBytes: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?
    ) {
        try {
            downloadSegmented(primaryUrl, tempFile, totalBytes, listener, cancelChecker)
        } catch (ex: DownloadCanceledException) {
            throw ex
        } catch (ex: IOException) {
            Files.deleteIfExists(tempFile)
            try {
                downloadSegmented(fallbackUrl, tempFile, totalBytes, listener, cancelChecker)
            } catch (fallbackEx: DownloadCanceledException) {
                throw fallbackEx
            } catch (fallbackSegmentEx: SegmentDownloadException) {
                Files.deleteIfExists(tempFile)
                downloadSingleWithRetry(fallbackUrl, tempFile, totalBytes, 0, listener, cancelChecker)
            } catch (fallbackEx: IOException) {
                Files.deleteIfExists(tempFile)
                downloadSingleWithRetry(fallbackUrl, tempFile, totalBytes, 0, listener, cancelChecker)
            }
        }
    }

    /**
     * Streams from byte 0 into a file preallocated to totalBytes, so later segments can write
     * their ranges in place. The result reports the bytes written, whether the file is complete,
     * and whether the alternate source was chosen.
     */
    @Throws(IOException::class)
    private fun downloadInitialRangeForSourceSwitch(
        url: String,
        switchPlan: SourceSwitchPlan,
        tempFile: Path,
        totalBytes: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?
    ): InitialRangeResult {
        RandomAccessFile(tempFile.toFile(), "rw").use { raf -> raf.setLength(totalBytes) }

        var read = 0L
        val connection = URI.create(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = true
            connection.connectTimeout = DlcConfig.getConnectTimeoutMs()
            connection.readTimeout = DlcConfig.getTaskTimeoutMs()
            connection.setRequestProperty("User-Agent", "DLC-Manager")
            connection.setRequestProperty("Range", "bytes=0-")
            connection.connect()
            // Unlike the speed probe, this connection insists on 206, because its bytes are kept
            // as a prefix for segmented resume.
            if (connection.responseCode != HttpURLConnection.HTTP_PARTIAL) {
                throw IOException("range not supported")
            }

            val start = System.nanoTime()
            var windowStart = start
            var windowBytes = 0L
            var maxSpeed = 0.0
            var checked = false
            var sourceProbe: SourceProbe? = null
            val compareDeadline = start + TimeUnit.MILLISECONDS.toNanos(MIRROR_COMPARE_WINDOW_MS)
            val buffer = ByteArray(8192)
            try {
                BufferedInputStream(connection.inputStream).use { input ->
                    RandomAccessFile(tempFile.toFile(), "rw").use { raf ->
                        raf.seek(0)
                        while (true) {
                            val nowBeforeRead = System.nanoTime()
                            if (checked && sourceProbe == null && nowBeforeRead >= compareDeadline) {
                                return InitialRangeResult(read, false, false)
                            }
                            if (cancelChecker?.isCanceled() == true) {
                                throw DownloadCanceledException("canceled")
                            }
                            val len = input.read(buffer)
                            if (len < 0) {
                                return InitialRangeResult(read, true, false)
                            }
                            raf.write(buffer, 0, len)
                            read += len.toLong()
                            windowBytes += len.toLong()
                            listener?.onProgress(read, totalBytes)
                            // Stopping at totalBytes keeps a longer server response from writing
                            // past the preallocated size.
                            if (read >= totalBytes) {
                                return InitialRangeResult(read, true, false)
                            }

                            val now = System.nanoTime()
                            if (now - windowStart >= TimeUnit.MILLISECONDS.toNanos(SPEED_WINDOW_MS)) {
                                maxSpeed = Math.max(maxSpeed, windowBytes * 1_000_000_000.0 / Math.max(1L, now - windowStart))
                                windowStart = now
                                windowBytes = 0L
                            }
                            if (!checked && now >= compareDeadline) {
                                checked = true
                                if (windowBytes > 0) {
                                    maxSpeed = Math.max(maxSpeed, windowBytes * 1_000_000_000.0 / Math.max(1L, now - windowStart))
                                }
                                sourceProbe = startSourceProbe(maxSpeed, switchPlan, cancelChecker)
                                if (sourceProbe?.preselected == true) {
                                    return InitialRangeResult(read, false, true)
                                }
                                if (sourceProbe == null) {
                                    // When no probe is needed, control returns at once so the rest
                                    // of the file can be fetched in parallel segments.
                                    return InitialRangeResult(read, false, false)
                                }
                            }
                            if (sourceProbe?.future?.isDone == true) {
                                if (windowBytes > 0) {
                                    maxSpeed = Math.max(maxSpeed, windowBytes * 1_000_000_000.0 / Math.max(1L, now - windowStart))
                                }
                                // A completed probe ends the initial range either way; true means
                                // the prefix is discarded and the alternate restarts.
                                return InitialRangeResult(read, false, finishSourceProbe(maxSpeed, sourceProbe!!))
                            }
                        }
                    }
                }
            } finally {
                // The initial Range request can finish through several early-return paths above;
                // this finally block guarantees the comparison probe does not outlive the segment.
                sourceProbe?.executor?.shutdownNow()
            }
        } finally {
            closeQuietly(connection)
        }
    }

    /**
     * Tries up to the configured retry count (at least 1), resuming each attempt from the current
     * .part size. For example, with 3 retries and a drop after 4 MiB, the second attempt requests
     * "bytes=4194304-". It throws the last I/O error once attempts run out.
     */
    @Throws(IOException::class)
    private fun downloadSingleWithRetry(
        url: String,
        temp: Path,
        knownTotal: Long,
        existing: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?
    ) {
        val maxRetry = Math.max(1, DlcConfig.getMaxRetryCount())
        var lastError: IOException? = null
        var offset = Math.max(0, existing)
        var attempt = 1
        while (attempt <= maxRetry) {
            if (cancelChecker?.isCanceled() == true) {
                throw DownloadCanceledException("canceled")
            }
            var info: DownloadInfo? = null
            try {
                info = openDownload(url, offset)
                if (info.responseCode >= 400) {
                    throw IOException("http " + info.responseCode)
                }
                var total = if (knownTotal > 0) knownTotal else info.totalBytes
                // A server that answers a resume request with anything but 206 is sending the
                // whole file, so the partial file is deleted and the request is repeated from byte
                // zero.
                if (offset > 0 && info.responseCode != 206) {
                    offset = 0
                    Files.deleteIfExists(temp)
                    closeQuietly(info.connection)
                    info = openDownload(url, 0)
                    if (info.responseCode >= 400) {
                        throw IOException("http " + info.responseCode)
                    }
                    total = if (knownTotal > 0) knownTotal else info.totalBytes
                }
                downloadToFile(info.connection, temp, offset, total, listener, cancelChecker)
                return
            } catch (ex: DownloadCanceledException) {
                throw ex
            } catch (ex: IOException) {
                lastError = ex
                // The next attempt resumes from whatever actually reached the disk, not from a
                // counted byte total.
                offset = if (Files.exists(temp)) Files.size(temp) else 0L
            } finally {
                closeQuietly(info?.connection)
            }
            attempt++
        }
        throw if (lastError != null) lastError else IOException("download failed")
    }

    /**
     * Opens a GET, with a Range from the given offset when it is positive. Content-Length of a
     * resumed response covers only the remainder, so the offset is added back; for example, offset
     * 4 MiB plus 6 MiB gives 10 MiB. A total of -1 means unknown.
     */
    @Throws(IOException::class)
    private fun openDownload(url: String, offset: Long): DownloadInfo {
        val connection = URI.create(url).toURL().openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = true
        connection.connectTimeout = DlcConfig.getConnectTimeoutMs()
        connection.readTimeout = DlcConfig.getTaskTimeoutMs()
        connection.setRequestProperty("User-Agent", "DLC-Manager")
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes=$offset-")
        }
        connection.connect()
        val code = connection.responseCode
        val contentLength = connection.contentLengthLong
        val total = if (contentLength > 0) contentLength + Math.max(0L, offset) else -1L
        var fileName = DlcDownloadHeaderUtil.extractFileNameFromHeaders(connection)
        if (fileName.isNullOrBlank()) {
            fileName = DlcDownloadUtil.extractFileNameFromUrl(connection.url.toString())
        }
        return DownloadInfo(connection, fileName, code, total)
    }

    /**
     * Appends when resuming and truncates when starting fresh, so the file position matches the
     * offset used in the request. The byte count starts at the offset, so the completeness check
     * compares whole-file sizes.
     */
    @Throws(IOException::class)
    private fun downloadToFile(
        connection: HttpURLConnection?,
        target: Path,
        offset: Long,
        totalBytes: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?
    ) {
        if (connection == null) {
            throw IOException("missing connection")
        }
        val total = if (totalBytes > 0) totalBytes else connection.contentLengthLong
        var read = offset
        listener?.onProgress(read, total)
        val options = if (offset > 0) {
            arrayOf(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND)
        } else {
            arrayOf(StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)
        }
        try {
            BufferedInputStream(connection.inputStream).use { input ->
                Files.newOutputStream(target, *options).use { output ->
                    read = copyToFile(input, output, total, read, listener, cancelChecker)
                }
            }
        } finally {
            connection.disconnect()
        }
        if (total > 0 && read < total) {
            throw IOException("download incomplete")
        }
    }

    /**
     * Cancellation is checked after each read and before writing, so a canceled transfer writes
     * nothing more and surfaces as DownloadCanceledException.
     */
    @Throws(IOException::class)
    private fun copyToFile(
        input: BufferedInputStream,
        output: OutputStream,
        total: Long,
        initialRead: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?
    ): Long {
        val buffer = ByteArray(8192)
        var read = initialRead
        var len: Int
        while ((input.read(buffer).also { len = it }) >= 0) {
            if (cancelChecker?.isCanceled() == true) {
                throw DownloadCanceledException("canceled")
            }
            output.write(buffer, 0, len)
            read += len.toLong()
            listener?.onProgress(read, total)
        }
        return read
    }

    /**
     * Collects size, Range support and a file name hint without failing: every network error is
     * swallowed. HEAD comes first, and a one-byte Range GET runs only when HEAD did not confirm
     * both Range support and a positive length.
     */
    private fun probeDownload(url: String): DownloadProbe {
        var total = -1L
        var supportsRange = false
        var fileName: String? = null

        var head: HttpURLConnection? = null
        try {
            head = URI.create(url).toURL().openConnection() as HttpURLConnection
            head.instanceFollowRedirects = true
            head.requestMethod = "HEAD"
            head.connectTimeout = DlcConfig.getConnectTimeoutMs()
            head.readTimeout = DlcConfig.getTaskTimeoutMs()
            head.setRequestProperty("User-Agent", "DLC-Manager")
            head.connect()
            fileName = DlcDownloadHeaderUtil.extractFileNameFromHeaders(head)
            if (fileName.isNullOrBlank()) {
                fileName = DlcDownloadUtil.extractFileNameFromUrl(head.url.toString())
            }
            val len = head.contentLengthLong
            if (len > 0) {
                total = len
            }
            val acceptRanges = head.getHeaderField("Accept-Ranges")
            // Any Accept-Ranges value containing "bytes", in any case, counts as Range support.
            supportsRange = acceptRanges != null && acceptRanges.lowercase().contains("bytes")
        } catch (ex: Exception) {
        } finally {
            closeQuietly(head)
        }

        if (supportsRange && total > 0) {
            return DownloadProbe(total, true, fileName)
        }

        var range: HttpURLConnection? = null
        try {
            range = URI.create(url).toURL().openConnection() as HttpURLConnection
            range.instanceFollowRedirects = true
            range.connectTimeout = DlcConfig.getConnectTimeoutMs()
            range.readTimeout = DlcConfig.getTaskTimeoutMs()
            range.setRequestProperty("User-Agent", "DLC-Manager")
            range.setRequestProperty("Range", "bytes=0-0")
            range.connect()
            val code = range.responseCode
            // A 206 answer proves Range support even when HEAD did not advertise it. The total
            // comes from Content-Range, for example "bytes 0-0/52428800" gives 52428800; a
            // non-numeric total such as "*" is ignored.
            if (code == 206) {
                supportsRange = true
                val contentRange = range.getHeaderField("Content-Range")
                if (contentRange != null && contentRange.contains("/")) {
                    val parts = contentRange.split("/")
                    val last = parts[parts.size - 1]
                    try {
                        val parsed = last.toLong()
                        if (parsed > 0) {
                            total = parsed
                        }
                    } catch (ignored: NumberFormatException) {
                    }
                }
            }
        } catch (ex: Exception) {
        } finally {
            closeQuietly(range)
        }

        return DownloadProbe(total, supportsRange, fileName)
    }

    /**
     * Follows redirects one hop at a time and then tests the final URL. The returned URL is the
     * one segmented downloads will request.
     */
    private fun probeRangeSupport(url: String): RangeProbe {
        val resolved = resolveRedirectTarget(url, 0)
        return probeFinalRangeSupport(resolved)
    }

    /**
     * Follows at most nine redirects, since the call with count 9 returns without a request. Any
     * error returns the last URL reached, so the range test still has something to try.
     */
    private fun resolveRedirectTarget(url: String, redirects: Int): String {
        if (redirects > 8 || url.isBlank()) {
            return url
        }
        var connection: HttpURLConnection? = null
        return try {
            connection = URI.create(url).toURL().openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = false
            connection.connectTimeout = DlcConfig.getConnectTimeoutMs()
            connection.readTimeout = DlcConfig.getTaskTimeoutMs()
            connection.setRequestProperty("User-Agent", "DLC-Manager")
            connection.connect()
            val code = connection.responseCode
            if (!isRedirect(code)) {
                return url
            }
            val location = connection.getHeaderField("Location")
            val redirected = resolveRedirectUrl(url, location)
            // The connection is closed and cleared before recursing, so only one connection is
            // open per hop and the finally block does not disconnect it a second time.
            closeQuietly(connection)
            connection = null
            resolveRedirectTarget(redirected, redirects + 1)
        } catch (ignored: Exception) {
            url
        } finally {
            closeQuietly(connection)
        }
    }

    /**
     * Redirects are not followed here, so a final URL that still redirects is reported as
     * unsupported.
     */
    private fun probeFinalRangeSupport(url: String): RangeProbe {
        if (url.isBlank()) {
            return RangeProbe.unsupported(url)
        }
        var range: HttpURLConnection? = null
        return try {
            range = URI.create(url).toURL().openConnection() as HttpURLConnection
            range.instanceFollowRedirects = false
            range.connectTimeout = DlcConfig.getConnectTimeoutMs()
            range.readTimeout = DlcConfig.getTaskTimeoutMs()
            range.setRequestProperty("User-Agent", "DLC-Manager")
            range.setRequestProperty("Range", "bytes=0-0")
            range.connect()
            val code = range.responseCode
            if (code == 206) RangeProbe.supported(url) else RangeProbe.unsupported(url)
        } catch (ex: Exception) {
            RangeProbe.unsupported(url)
        } finally {
            closeQuietly(range)
        }
    }

    private fun isRedirect(code: Int): Boolean {
        return code == 301 || code == 302 || code == 303 || code == 307 || code == 308
    }

    private fun resolveRedirectUrl(baseUrl: String, location: String?): String {
        if (location.isNullOrBlank()) {
            return baseUrl
        }
        return try {
            URI.create(baseUrl).resolve(location).toString()
        } catch (ignored: IllegalArgumentException) {
            location!!
        }
    }

    /**
     * Splits the file into up to the configured number of byte ranges, each at least about the
     * minimum segment size, and downloads them on a pool of the same size. For example, 100 MiB
     * with an 8 MiB minimum and a limit of 4 gives 4 segments of 25 MiB; the last segment absorbs
     * any remainder.
     */
    @Throws(IOException::class)
    private fun downloadSegmented(
        url: String,
        tempFile: Path,
        totalBytes: Long,
        listener: ProgressListener?,
        cancelChecker: CancelChecker?,
        initialDownloadedBytes: Long = 0L
    ) {
        val maxSegments = Math.max(1, DlcConfig.getMaxSegmentsPerFile())
        val segments = Math.max(
            1L,
            Math.min(maxSegments.toLong(), totalBytes / Math.max(1L, DlcConfig.getMinSegmentBytes()))
        ).toInt()
        val segmentSize = Math.max(1L, totalBytes / segments)

        // Preallocating the full length lets every segment seek to its own offset and write
        // independently.
        RandomAccessFile(tempFile.toFile(), "rw").use { raf -> raf.setLength(totalBytes) }
        val executor = Executors.newFixedThreadPool(segments)
        val futures = ArrayList<Future<*>>()
        // A prefix from downloadInitialRangeForSourceSwitch is credited to segments. For example,
        // 30 MiB already written with 25 MiB segments marks segment 0 complete and starts segment
        // 1 at 5 MiB.
        val initialRead = initialDownloadedBytes.coerceIn(0L, totalBytes)
        val totalRead = AtomicLong(initialRead)
        val maxRetries = Math.max(1, DlcConfig.getMaxRetryCount())

        for (i in 0 until segments) {
            val start = i * segmentSize
            val end = if (i == segments - 1) totalBytes - 1 else start + segmentSize - 1
            val segmentTotal = end - start + 1
            futures.add(executor.submit(Callable {
                var segmentRead = Math.max(0L, Math.min(segmentTotal, initialRead - start))
                // Attempts are counted per segment, including the first; each retry reconnects
                // from the segment's current position, so bytes already written are neither
                // fetched nor counted again.
                var attempts = 0
                var lastError: IOException? = null
                while (segmentRead < segmentTotal) {
                    attempts++
                    if (attempts > maxRetries) {
                        throw SegmentDownloadException("segment retry exceeded", lastError)
                    }
                    if (cancelChecker?.isCanceled() == true) {
                        throw DownloadCanceledException("canceled")
                    }
                    var connection: HttpURLConnection? = null
                    try {
                        connection = URI.create(url).toURL().openConnection() as HttpURLConnection
                        connection.instanceFollowRedirects = true
                        connection.connectTimeout = DlcConfig.getConnectTimeoutMs()
                        // A one-second read timeout means a segment stalled for longer than that
                        // raises an I/O error and reconnects, using one of its attempts.
                        connection.readTimeout = 1000
                        connection.setRequestProperty("User-Agent", "DLC-Manager")
                        val rangeStart = start + segmentRead
                        connection.setRequestProperty("Range", "bytes=$rangeStart-$end")
                        connection.connect()
                        val code = connection.responseCode
                        if (code != 206) {
                            throw IOException("range not supported")
                        }
                        BufferedInputStream(connection.inputStream).use { input ->
                            RandomAccessFile(tempFile.toFile(), "rw").use { raf ->
                                raf.seek(rangeStart)
                                val buffer = ByteArray(8192)
                                var len: Int
                                val speedTracker = SegmentSpeedTracker()
                                do {
                                    len = input.read(buffer)
                                    if (len < 0) {
                                        break
                                    }
                                    if (cancelChecker?.isCanceled() == true) {
                                        throw DownloadCanceledException("canceled")
                                    }
                                    raf.write(buffer, 0, len)
                                    segmentRead += len.toLong()
                                    speedTracker.record(len)
                                    // totalRead is shared across worker threads, so the listener
                                    // can be called concurrently from several segments.
                                    listener?.onProgress(totalRead.addAndGet(len.toLong()), totalBytes)
                                    if (speedTracker.shouldRetry()) {
                                        throw IOException("segment speed dropped")
                                    }
                                } while (true)
                            }
                        }
                    } catch (ex: IOException) {
                        lastError = ex
                    } finally {
                        closeQuietly(connection)
                    }
                }
            }))
        }

        // shutdown lets the submitted segments finish. Futures are then awaited in order, and the
        // first failure cancels every segment and is rethrown as a cancel, a segment exception, or
        // a wrapped SegmentDownloadException.
        executor.shutdown()
        for (future in futures) {
            try {
                future.get()
            } catch (ex: Exception) {
                for (cancel in futures) {
                    cancel.cancel(true)
                }
                val cause = ex.cause
                if (cause is DownloadCanceledException) {
                    throw cause
                }
                if (cause is SegmentDownloadException) {
                    throw cause
                }
                throw SegmentDownloadException("segment failed", ex)
            }
        }
    }

    /**
     * Disconnecting a null connection is skipped, which lets finally blocks run before a
     * connection was opened.
     */
    private fun closeQuietly(connection: HttpURLConnection?) {
        if (connection != null) {
            connection.disconnect()
        }
    }

    private enum class DownloadMirrorMode {
        SMART_OFFICIAL,
        SMART_MIRROR,
        SMART_PRECHECK,
        OFFICIAL_ONLY,
        MIRROR_ONLY,
        OFFICIAL_FIRST,
        MIRROR_FIRST;

        companion object {
            /**
             * Maps the normalized configuration string to a mode; any unrecognised or missing
             * value becomes SMART_OFFICIAL.
             */
            fun fromConfig(value: String?): DownloadMirrorMode {
                return when (DlcConfig.normalizeDownloadMirrorMode(value)) {
                    "mirror_only" -> MIRROR_ONLY
                    "smart_precheck" -> SMART_PRECHECK
                    "official_first" -> OFFICIAL_FIRST
                    "official_only" -> OFFICIAL_ONLY
                    "smart_mirror" -> SMART_MIRROR
                    "mirror_first" -> MIRROR_FIRST
                    else -> SMART_OFFICIAL
                }
            }
        }
    }

    /**
     * Polled between reads and before each attempt; a true result surfaces as
     * DownloadCanceledException.
     */
    fun interface CancelChecker {
        fun isCanceled(): Boolean
    }

    /**
     * totalBytes is -1 or another non-positive value when the size is unknown; in segmented mode
     * calls arrive from several worker threads.
     */
    fun interface ProgressListener {
        fun onProgress(downloadedBytes: Long, totalBytes: Long)
    }

    /**
     * Receives "selecting_source" and "downloading" only around SMART_PRECHECK source selection,
     * in that order.
     */
    interface StatusProgressListener : ProgressListener {
        fun onStatusKey(statusKey: String)
    }

    /**
     * Extends IOException, so every handler that must not turn a cancel into a retry or fallback
     * catches it first.
     */
    class DownloadCanceledException(message: String?) : IOException(message)

    /**
     * Marks a failure of the segmented path; callers answer it by restarting as a single stream.
     */
    class SegmentDownloadException(message: String?, cause: Throwable?) : IOException(message, cause)

    private enum class DownloadPlatform {
        CURSEFORGE,
        MODRINTH
    }

    /**
     * Shared per-platform counters and selection. Fields are read and written under lock, while
     * precheckLock serializes whole prechecks so that concurrent callers wait and reuse the first
     * result.
     */
    private class PlatformProbeState {
        val lock = Any()
        val precheckLock = Any()
        var mirrorComparisons = 0
        var officialWins = 0
        var officialFastWins = 0
        var mirrorFastWins = 0
        var mirrorWins = 0
        var mirrorFailures = 0
        /**
         * Null means undecided, true means the mirror is selected and false means the official CDN
         * is selected.
         */
        var selectedMirror: Boolean? = null
        var mirrorDisabled = false
    }

    /**
     * SPEED_COMPARE probes the alternate while the primary runs, EARLY_TIMEOUT switches when the
     * primary is below timeoutSpeed or times out, and RETRY_FALLBACK switches only after the
     * primary fails all its retries.
     */
    private enum class SourceSwitchMode {
        SPEED_COMPARE,
        EARLY_TIMEOUT,
        RETRY_FALLBACK
    }

    /**
     * totalBytes already includes the resume offset, or is -1 when the server sent no length.
     */
    private data class DownloadInfo(
        val connection: HttpURLConnection,
        val fileNameHint: String?,
        val responseCode: Int,
        val totalBytes: Long
    )

    /**
     * totalBytes is -1 when neither probe request yielded a positive size.
     */
    private data class DownloadProbe(
        val totalBytes: Long,
        val supportsRanges: Boolean,
        val fileNameHint: String?
    )

    /**
     * completed means the whole file is on disk, and switchSource means the alternate should
     * restart the download. When both are false, segmented download continues from
     * downloadedBytes.
     */
    private data class InitialRangeResult(
        val downloadedBytes: Long,
        val completed: Boolean,
        val switchSource: Boolean
    )

    /**
     * Speeds are in bytes per second, derived by mirrorSpeedRule from totalBytes. canSpeedCompare
     * is true only above 1 MiB.
     */
    private data class MirrorPlan(
        val mirrorUrl: String,
        val platform: DownloadPlatform,
        val totalBytes: Long,
        val timeoutSpeed: Double,
        val bucketSpeed: Double,
        val requiredSpeed: Double,
        val canSpeedCompare: Boolean
    ) {
        /**
         * CURSEFORGE maps to its own state and every other platform to the Modrinth state.
         */
        fun probeState(): PlatformProbeState {
            return if (platform === DownloadPlatform.CURSEFORGE) curseForgeProbeState else modrinthProbeState
        }
    }

    /**
     * url is the redirect-resolved address when probing got that far, and otherwise the address
     * that was tested.
     */
    private data class RangeProbe(val supportsRanges: Boolean, val url: String) {
        companion object {
            fun supported(url: String): RangeProbe {
                return RangeProbe(true, url)
            }

            fun unsupported(url: String): RangeProbe {
                return RangeProbe(false, url)
            }
        }
    }

    /**
     * Flags a segment connection whose latest window of one second or more fell to a quarter or
     * less of its best window. The first window only sets the best value, so it can never trigger
     * a retry.
     */
    private class SegmentSpeedTracker {
        private var windowStart = System.nanoTime()
        private var windowBytes = 0L
        private var bestSpeed = 0.0

        fun record(bytes: Int) {
            windowBytes += bytes.toLong()
        }

        fun shouldRetry(): Boolean {
            val now = System.nanoTime()
            if (now - windowStart < TimeUnit.MILLISECONDS.toNanos(SPEED_WINDOW_MS)) {
                return false
            }
            val currentSpeed = if (windowBytes <= 0) {
                0.0
            } else {
                windowBytes * 1_000_000_000.0 / Math.max(1L, now - windowStart)
            }
            // For example, with a best of 2 MiB/s, a window at 0.5 MiB/s gives 0.5 <= 2 × 0.25 and
            // triggers a retry.
            val retry = bestSpeed > 0 && currentSpeed <= bestSpeed * SEGMENT_SPEED_DROP_RETRY_RATIO
            if (currentSpeed > bestSpeed) {
                bestSpeed = currentSpeed
            }
            windowStart = now
            windowBytes = 0L
            return retry
        }
    }

    /**
     * A speed of 0.0 means that side failed or lost the race without reporting a speed.
     */
    private data class ProbePairResult(
        val officialSpeed: Double,
        val mirrorSpeed: Double
    )

    /**
     * completed is true only when the probe read the entire body before its window ended.
     */
    private data class ProbeSpeedResult(
        val speed: Double,
        val completed: Boolean
    ) {
        companion object {
            fun failed(): ProbeSpeedResult {
                return ProbeSpeedResult(0.0, false)
            }
        }
    }

    private data class ProbeUrlPair(
        val officialUrl: String,
        val mirrorUrl: String
    )

    /**
     * A preselected probe carries no future, executor or speed reference and means "switch now".
     * Otherwise the probe owns a single-thread executor that must be shut down.
     */
    private data class SourceProbe(
        val alternateUrl: String,
        val primaryIsMirror: Boolean,
        val alternateIsMirror: Boolean,
        val future: Future<ProbeSpeedResult>?,
        val executor: ExecutorService?,
        val primarySpeedRef: AtomicReference<Double>?,
        val preselected: Boolean,
        val state: PlatformProbeState
    ) {
        companion object {
            fun selected(switchPlan: SourceSwitchPlan): SourceProbe {
                return SourceProbe(
                    switchPlan.alternateUrl,
                    switchPlan.primaryIsMirror,
                    switchPlan.alternateIsMirror,
                    null,
                    null,
                    null,
                    true,
                    switchPlan.mirrorPlan.probeState()
                )
            }
        }
    }

    /**
     * primaryIsMirror and alternateIsMirror tell recordSourceProbeResult which side each speed
     * belongs to; mirrorPlan supplies the thresholds and shared state.
     */
    private data class SourceSwitchPlan(
        val alternateUrl: String,
        val primaryIsMirror: Boolean,
        val alternateIsMirror: Boolean,
        val mode: SourceSwitchMode,
        val mirrorPlan: MirrorPlan
    )

    /**
     * requiredSpeed is the larger of the other two thresholds.
     */
    private data class SpeedRule(
        val timeoutSpeed: Double,
        val bucketSpeed: Double,
        val requiredSpeed: Double
    )

    /**
     * Thrown only to leave the copy loop when a source switch is chosen; targetUrl is where the
     * restarted download goes.
     */
    private class SwitchDownloadSourceException(val targetUrl: String) : IOException("switch download source")
}
