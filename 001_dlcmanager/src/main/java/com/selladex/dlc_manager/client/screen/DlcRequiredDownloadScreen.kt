/*
 * Lists required entries that are missing or still need applying, downloads the missing files,
 * copies them into their applied targets and then opens the next screen. Init starts detectEntries
 * on a background thread, which fills displayList, downloadQueue and applyQueue and then enables
 * the download button through execute. The download button runs startDownload, which starts
 * downloadAll on its own thread; downloadAll runs runDownloadBatch at most twice and then calls
 * applyAll. Worker threads and the render loop share volatile flags and concurrent maps keyed by
 * progressKey, and attemptByKey keeps callbacks from an older attempt from overwriting
 * progressByKey.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.DlcClientRuntime
import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.download.DlcDownloadCandidate
import com.selladex.dlc_manager.client.download.DlcDownloadHeaderUtil
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredEntry
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.required.DlcRequiredNotice
import com.selladex.dlc_manager.client.required.DlcRequiredRuntimeState
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcPaths

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.roundToInt

import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_410
import net.minecraft.class_4185
import net.minecraft.class_437

/**
 * Required downloads page with optional post-update download flow.
 */
class DlcRequiredDownloadScreen @JvmOverloads constructor(
    private val parent: class_437?,
    entries: List<DlcRequiredEntry>?,
    private val postUpdateResult: DlcUpdateService.UpdateApplyResult? = null
) : DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.required.title")) {

    /**
     * A null list from the caller becomes an empty one, and an empty list makes method_25426 leave
     * this screen before any widget is built.
     */
    private val entries: List<DlcRequiredEntry> = entries ?: emptyList()
    /**
     * Rows shown in the list: entries with no local file, plus entries whose file exists but
     * DlcRequiredManager.entryNeedsApply reports them. Only detectEntries fills it.
     */
    private val displayList: MutableList<DlcRequiredEntry> = ArrayList()
    /**
     * Entries with no usable local file. downloadAll copies it before each run, and when it is
     * empty startDownload goes straight to applyAll.
     */
    private val downloadQueue: MutableList<DlcRequiredEntry> = ArrayList()
    /**
     * Every entry with isInList set, whether or not it needed a download. applyAll copies each of
     * these, and ensureAllRequiredReady demands an existing file for each before anything is
     * copied.
     */
    private val applyQueue: MutableList<DlcRequiredEntry> = ArrayList()
    /**
     * Read once at construction. When set, skip is hidden, the download button is centered and
     * method_25422 refuses to close the screen.
     */
    private val forceRequired: Boolean = DlcRequiredManager.hasForceMarker()
    /**
     * Read once at construction. When set, applyAll ends at RestartRequiredScreen, which offers no
     * way back, instead of the restart confirm prompt.
     */
    private val forceRestartRequired: Boolean = DlcRequiredManager.hasForceRestartMarker()
    /**
     * Set by detectEntries when any applied target lies under the dlc root's update folder. It
     * makes applyAll run an update check and apply after copying.
     */
    private var updatePackageRequired = false
    /**
     * These four limits are assigned in the init block at the end of the class from DlcConfig,
     * each raised to at least 1. A value of 1 for maxConcurrentDownloads selects the sequential
     * path, with one status line, one bottom bar and activeDownloadEntry in use.
     */
    private val maxConcurrentDownloads: Int
    private val maxRetry: Int
    private val connectTimeoutMs: Int
    private val taskTimeoutMs: Int
    /**
     * Fraction from 0 to 1 per progressKey. Listeners on worker threads write it and render reads
     * it. initProgressMap seeds 0 for every queued entry, so getTotalProgress also counts entries
     * that have not started.
     */
    private val progressByKey: MutableMap<String, Float> = ConcurrentHashMap()
    /**
     * Latest attempt id per key. setEntryProgress drops writes carrying any other id, so a late
     * callback from an abandoned attempt cannot overwrite the progress of the current one.
     */
    private val attemptByKey: MutableMap<String, Int> = ConcurrentHashMap()
    /**
     * One counter for all entries and retries, so every attempt id is unique within this screen.
     */
    private val attemptCounter = AtomicInteger()
    /**
     * Start time in epoch milliseconds of the current attempt per key. shouldShowSwitch requires
     * SWITCH_DELAY_MS to have passed since then, and downloadEntry removes the key when it
     * finishes.
     */
    private val downloadStartByKey: MutableMap<String, Long> = ConcurrentHashMap()
    /**
     * Keys whose switch button was clicked. The cancel check passed to DlcDownloadService reads
     * this set, so the running transfer stops and downloadEntry moves on to the next candidate.
     */
    private val switchRequested: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile
    private var activeDownloadEntry: DlcRequiredEntry? = null
    private var downloadButton: class_4185? = null
    private var skipButton: class_4185? = null
    @Volatile
    private var detecting = true
    @Volatile
    private var downloading = false
    @Volatile
    private var cancelRequested = false
    @Volatile
    private var statusText: String? = null
    @Volatile
    private var errorText: String? = null
    @Volatile
    private var totalCount = 0
    @Volatile
    private var completedCount = 0
    @Volatile
    private var currentProgress = 0f
    @Volatile
    private var downloadedAny = false
    /**
     * Index of the first visible row. render and handleMouseScrolled both clamp it to the current
     * maximum scroll.
     */
    private var scrollIndex = 0
    private var noticeLines: List<String> = emptyList()
    /**
     * True only for names that DlcDcFormatUtil.isDcName accepts, and false for null. detectEntries
     * and resolveExistingFileName discard such names, so they are never treated as the entry's
     * file.
     */
    private fun isConfigFileName(fileName: String?): Boolean {
        if (fileName == null) {
            return false
        }
        val name = fileName
        if (DlcDcFormatUtil.isDcName(name)) {
            return true
        }
        return false
    }

    /**
     * Names ending in ".part", in any case, count as unfinished downloads. For example,
     * "Mod.JAR.PART" matches.
     */
    private fun isTempFileName(fileName: String?): Boolean {
        if (fileName == null) {
            return false
        }
        val lower = fileName.lowercase(Locale.ROOT)
        return lower.endsWith(".part")
    }

    /**
     * Returns 1f when the entry's file already sits at its required path and null otherwise, never
     * a partial value. render uses it for rows without live progress, so finished entries show
     * 100%.
     */
    private fun getCompletedProgress(entry: DlcRequiredEntry?): Float? {
        if (entry == null) {
            return null
        }
        val fileName = resolveExistingFileName(entry)
        if (fileName == null || isTempFileName(fileName)) {
            return null
        }
        val requiredPath = entry.resolveRequiredPath(fileName)
        return if (requiredPath == null || !Files.exists(requiredPath)) {
            null
        } else 1f
    }

    /**
     * With no entries this screen never builds widgets: it opens the post-update follow-up or
     * result screen, or continues first run, or returns to parent. Otherwise it adds both buttons,
     * keeps the download button off until detection ends, and starts the detect thread.
     */
    override fun method_25426() {
        if (entries.isEmpty()) {
            if (postUpdateResult != null) {
                if (!tryShowPostUpdateDownloads(postUpdateResult)) {
                    val mc = class_310.method_1551()
                    mc.method_1507(createPostUpdateResultScreen(postUpdateResult))
                }
                return
            }
            if (!DlcClientRuntime.tryContinueFirstRun(parent)) {
                val mc = class_310.method_1551()
                mc.method_1507(parent)
            }
            return
        }
        val buttonW = 140
        val buttonH = 20
        val y = field_22790 - 40
        // In forced mode skip is absent, so download is centered. Otherwise the two buttons sit
        // 6px on either side of center. For example, at width 400, download starts at 200-140-6=54
        // and skip starts at 206.
        val downloadX = if (forceRequired) field_22789 / 2 - buttonW / 2 else field_22789 / 2 - buttonW - 6
        downloadButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.required.download")) {
            handleDownloadButton()
        }.method_46434(downloadX, y, buttonW, buttonH).method_46431().also {
            // Both flags stay false until detectEntries finds something to download or apply.
            it.field_22763 = false
            it.field_22764 = false
        }
        // Skip records prompted and skipped first, then leaves by the same route as the
        // empty-entries case in method_25426.
        skipButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.required.skip")) {
            DlcRequiredManager.markPrompted()
            DlcRequiredManager.markSkipped()
            if (postUpdateResult != null) {
                if (!tryShowPostUpdateDownloads(postUpdateResult)) {
                    val mc = class_310.method_1551()
                    mc.method_1507(createPostUpdateResultScreen(postUpdateResult))
                }
            } else if (!DlcClientRuntime.tryContinueFirstRun(parent)) {
                val mc = class_310.method_1551()
                mc.method_1507(parent)
            }
        }.method_46434(field_22789 / 2 + 6, y, buttonW, buttonH).method_46431().also {
            // Both flags follow !forceRequired, so in forced mode skip is never drawn or
            // clickable.
            it.field_22764 = !forceRequired
            it.field_22763 = !forceRequired
        }
        method_37063(downloadButton!!)
        method_37063(skipButton!!)
        // The notice is loaded once here, and getDescLines appends it after the localized
        // description on every frame.
        noticeLines = splitLines(DlcRequiredNotice.load().resolveDownloadDesc())
        detecting = true
        statusText = class_2561.method_43471("dlc_manager.required.preparing").getString()
        // Detection reads the file system and may query DlcDownloadCandidate resolvers for names,
        // so it runs off this thread. It ends by posting its widget changes through execute.
        Thread({ detectEntries() }, "dlc-required-detect").start()
    }

    /**
     * Layout runs top down: title at 20, then 18px, the description lines, an optional force
     * notice, 6px, and the detecting line while it is shown. Status and bars start 70px above the
     * bottom edge.
     */
    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        val centerX = field_22789 / 2
        var y = 20
        guiGraphics.method_27534(field_22793, field_22785, centerX, y, 0xFFFFFF)
        y += 18
        for (line in getDescLines()) {
            guiGraphics.method_25300(field_22793, line, centerX, y, 0xC8C8C8)
            y += field_22793.field_2000 + 2
        }
        if (forceRequired) {
            val forceText = class_2561.method_43471("dlc_manager.required.force_notice")
            guiGraphics.method_27534(field_22793, forceText, centerX, y, 0xFFAA55)
            y += field_22793.field_2000 + 2
        }
        y += 6

        if (detecting && !downloading) {
            val detect = class_2561.method_43471("dlc_manager.required.detecting")
            guiGraphics.method_27534(field_22793, detect, centerX, y, 0xE6E6E6)
            y += 12
        }

        val listTop = y
        val listBottom = field_22790 - 70
        val lineHeight = 10
        // At least one row is visible. For example, with height 240 and listTop 80, listBottom is
        // 170 and (170-80)/10 gives 9 rows; with 15 entries, maxScroll is 6.
        val maxVisible = Math.max(1, (listBottom - listTop) / lineHeight)
        val totalLines = displayList.size
        val maxScroll = Math.max(0, totalLines - maxVisible)
        // Clamped on each frame because the list or the window may have shrunk since the last
        // scroll.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }
        val end = Math.min(totalLines, scrollIndex + maxVisible)
        for (i in scrollIndex until end) {
            val entry = displayList[i]
            val display = entry.resolveDisplayName()
            val line = "- $display"
            guiGraphics.method_51439(field_22793, DlcTextFormatter.parse(line), 24, y, 0xE6E6E6, false)
            // Per-row bars show when idle or in parallel mode. In sequential mode the single
            // bottom bar covers the active entry, so row bars are skipped while downloading.
            if (!downloading || maxConcurrentDownloads > 1) {
                val key = progressKey(entry)
                // While downloading, the live map value wins. Otherwise, or when the key is
                // missing, the disk check decides, so finished rows read 100% and the rest show no
                // bar.
                var progress = if (downloading) progressByKey[key] else null
                if (progress == null) {
                    progress = getCompletedProgress(entry)
                }
                if (progress != null) {
                    // The value is clamped before rounding. For example, 0.456 shows as 46%.
                    val percent = (Math.max(0f, Math.min(1f, progress)) * 100).roundToInt()
                    val text = "$percent%"
                    val textWidth = field_22793.method_1727(text)
                    val widthLabel = field_22793.method_1727("100%")
                    val barW = 36
                    val barH = 6
                    // The row is laid out right to left. The label ends 18px from the right edge
                    // and reserves the width of "100%", so the bar does not shift as the text
                    // narrows. The 36px bar sits 6px left of the label, and the switch button 4px
                    // left of the bar; handleSwitchClick repeats this arithmetic for its hit test.
                    val rightX = field_22789 - 18
                    val labelLeft = rightX - widthLabel
                    val barRight = labelLeft - 6
                    val barLeft = barRight - barW
                    val barTop = y + 2
                    drawProgressBar(guiGraphics, barLeft, barTop, barW, barH, progress)
                    if (shouldShowSwitch(key, entry, progress)) {
                        val switchRight = barLeft - 4
                        val switchLeft = switchRight - SWITCH_BUTTON_SIZE
                        val switchTop = barTop - 1
                        drawSwitchButton(guiGraphics, switchLeft, switchTop)
                    }
                    guiGraphics.method_51433(field_22793, text, rightX - textWidth, y, 0xC8C8C8, false)
                }
            }
            y += lineHeight
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll)

        if (downloading) {
            y = field_22790 - 70
            // Sequential mode shows a status line, the switch button left of a centered 240px bar,
            // and the percent below the bar. The switch top is (height-70+12)-1, the same value
            // handleSwitchClick tests.
            if (maxConcurrentDownloads <= 1) {
                val statusText = this.statusText ?: ""
                guiGraphics.method_27534(field_22793, DlcTextFormatter.parse(statusText), centerX, y, 0xE6E6E6)
                y += 12
                val active = activeDownloadEntry
                val key = if (active != null) progressKey(active) else null
                if (key != null && shouldShowSwitch(key, active, currentProgress)) {
                    val barLeft = centerX - 120
                    val switchLeft = barLeft - SWITCH_BUTTON_PAD - SWITCH_BUTTON_SIZE
                    val switchTop = y - 1
                    drawSwitchButton(guiGraphics, switchLeft, switchTop)
                }
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, currentProgress)
                val percent = (Math.max(0f, Math.min(1f, currentProgress)) * 100).roundToInt()
                guiGraphics.method_25300(field_22793, "$percent%", centerX, y + 10, 0xC8C8C8)
            } else {
                // Parallel mode shows one summary label and an overall bar built from
                // getTotalProgress.
                val info = class_2561.method_43471("dlc_manager.required.downloading_multi").getString()
                guiGraphics.method_25300(field_22793, info, centerX, y, 0xE6E6E6)
                y += 12
                val total = getTotalProgress()
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, total)
                val percent = (Math.max(0f, Math.min(1f, total)) * 100).roundToInt()
                guiGraphics.method_25300(field_22793, "$percent%", centerX, y + 10, 0xC8C8C8)
            }
        } else if (!errorText.isNullOrBlank()) {
            y = field_22790 - 70
            guiGraphics.method_27534(field_22793, DlcTextFormatter.parse(errorText!!), centerX, y, 0xFF6B6B)
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, scrollY: Double): Boolean {
        return handleMouseScrolled(scrollY)
    }

    /**
     * Each event moves exactly one row, whatever its size: a positive scrollY moves up and a
     * negative one moves down. When the list fits, it returns false so the event stays unhandled
     * here.
     */
    private fun handleMouseScrolled(scrollY: Double): Boolean {
        val listTop = getListTop()
        val listBottom = field_22790 - 70
        val lineHeight = 10
        val maxVisible = Math.max(1, (listBottom - listTop) / lineHeight)
        val totalLines = displayList.size
        val maxScroll = Math.max(0, totalLines - maxVisible)
        if (maxScroll > 0) {
            val delta = if (scrollY > 0) -1 else 1
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + delta))
            return true
        }
        return false
    }

    /**
     * Switch clicks are consumed only while downloading. Every other click goes to the normal
     * widget handling.
     */
    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (downloading && handleSwitchClick(mouseX, mouseY)) {
            return true
        }
        return super.method_25402(mouseX, mouseY, button)
    }

    /**
     * Closing the screen directly is allowed only when the required entries are not forced.
     */
    override fun method_25422(): Boolean {
        return !forceRequired
    }

    /**
     * Runs on the detect thread. For each listed entry it picks a file name from three sources in
     * order: the stored requiredFileName, unless it is a config or temp name; a resolver-derived
     * name; and, only when no name resulted, a scan of requiredDir. Entries without a file are
     * queued for download and shown. Entries with a file are shown only when entryNeedsApply says
     * so.
     */
    private fun detectEntries() {
        val missing: MutableList<DlcRequiredEntry> = ArrayList()
        val toDownload: MutableList<DlcRequiredEntry> = ArrayList()
        val applyKnown: MutableList<DlcRequiredEntry> = ArrayList()
        for (entry in entries) {
            // Entries not in the list are left out of all three lists, so they are never
            // downloaded, applied or shown.
            if (!entry.isInList) {
                continue
            }
            applyKnown.add(entry)
            var fileName = entry.requiredFileName
            // Config names are discarded both before and after resolving, and temp names after, so
            // neither a stored nor a resolved name of those kinds is used.
            if (isConfigFileName(fileName)) {
                fileName = null
            }
            if (fileName.isNullOrBlank()) {
                fileName = resolveFileName(entry)
            }
            if (isConfigFileName(fileName)) {
                fileName = null
            }
            if (isTempFileName(fileName)) {
                fileName = null
            }
            entry.resolvedFileName = fileName
            // A file counts only when resolveRequiredPath gives a path and that path exists.
            var hasFile = fileName != null
                    && entry.resolveRequiredPath(fileName) != null
                    && Files.exists(entry.resolveRequiredPath(fileName))
                    && !isTempFileName(fileName)
            // The directory scan runs only when no name was found at all. A chosen name whose file
            // is absent sends the entry to download under that name. For example, with baseName
            // "foo" and files foo.jar.part and foo.jar, the .part file is skipped and foo.jar is
            // taken.
            if (!hasFile && fileName == null) {
                val baseName = entry.baseName
                val requiredDir = entry.requiredDir
                if (!baseName.isNullOrBlank() && requiredDir != null) {
                    try {
                        Files.newDirectoryStream(requiredDir, "$baseName.*").use { stream ->
                            for (path in stream) {
                                if (isConfigFile(entry, path)) {
                                    continue
                                }
                                val candidate = path.fileName.toString()
                                if (!isTempFileName(candidate)) {
                                    fileName = candidate
                                    entry.resolvedFileName = fileName
                                    hasFile = true
                                    break
                                }
                            }
                        }
                    } catch (ignored: IOException) {
                    }
                }
            }
            if (!hasFile) {
                toDownload.add(entry)
                missing.add(entry)
                continue
            }
            // A present file is still listed when the manager reports it needs applying. The entry
            // stays out of downloadQueue.
            if (DlcRequiredManager.entryNeedsApply(entry)) {
                missing.add(entry)
            }
            // The name key is recorded only for entries whose file exists.
            if (!fileName.isNullOrBlank()) {
                DlcRequiredManager.ensureFileNameKey(entry, fileName)
            }
        }
        displayList.clear()
        displayList.addAll(missing)
        downloadQueue.clear()
        downloadQueue.addAll(toDownload)
        applyQueue.clear()
        applyQueue.addAll(applyKnown)
        // Checked against applyQueue because every listed entry is copied during applyAll.
        updatePackageRequired = hasUpdatePackageTargets(applyQueue)
        detecting = false
        statusText = class_2561.method_43471("dlc_manager.required.ready").getString()
        scrollIndex = 0
        val mc = class_310.method_1551()
        // The follow-up is posted through execute on the class_310.method_1551() object instead of
        // running on the detect thread.
        mc.execute {
            // Nothing to download and nothing to apply: it leaves the same way as when entries is
            // empty.
            if (downloadQueue.isEmpty() && applyQueue.isEmpty()) {
                if (!DlcClientRuntime.tryContinueFirstRun(parent)) {
                    val client = class_310.method_1551()
                    client.method_1507(parent)
                }
            } else if (downloadButton != null) {
                downloadButton!!.field_22764 = true
                downloadButton!!.field_22763 = true
            }
        }
    }

    /**
     * Repeats render's running y for the list top: 20 plus 18, the description lines, 6, and 12
     * while detecting. handleMouseScrolled and handleSwitchClick use it to find rows.
     */
    private fun getListTop(): Int {
        var y = 20 + 18
        y += getDescLines().size * (field_22793.field_2000 + 2)
        y += 6
        if (detecting && !downloading) {
            y += 12
        }
        return y
    }

    /**
     * Rebuilt on every call: the localized description split into lines, followed by the cached
     * notice lines.
     */
    private fun getDescLines(): List<String> {
        val lines: MutableList<String> = ArrayList()
        lines.addAll(splitLines(class_2561.method_43471("dlc_manager.required.desc").getString()))
        if (noticeLines.isNotEmpty()) {
            lines.addAll(noticeLines)
        }
        return lines
    }

    /**
     * Splits on newlines and drops empty parts. For example, "a\n\nb" gives [a, b]. Null or blank
     * text gives an empty list, and text without a newline comes back as one line.
     */
    private fun splitLines(text: String?): List<String> {
        if (text.isNullOrBlank()) {
            return ArrayList()
        }
        if (text.contains("\n")) {
            val lines: MutableList<String> = ArrayList()
            for (part in text.split("\\n".toRegex()).dropLastWhile { it.isEmpty() }) {
                if (part.isNotEmpty()) {
                    lines.add(part)
                }
            }
            if (!lines.isEmpty()) {
                return lines
            }
        }
        return ArrayList(listOf(text))
    }

    /**
     * One button does two jobs: it starts a download when idle and requests cancel while a
     * download runs.
     */
    private fun handleDownloadButton() {
        if (downloading) {
            requestCancel()
        } else {
            startDownload()
        }
    }

    /**
     * Cancel only sets the flag, and workers stop at their next check. The download button is
     * disabled so a second press does nothing, and skip stays disabled until the download thread
     * re-enables both.
     */
    private fun requestCancel() {
        if (!downloading || cancelRequested) {
            return
        }
        cancelRequested = true
        statusText = class_2561.method_43471("dlc_manager.required.canceling").getString()
        if (downloadButton != null) {
            downloadButton!!.field_22763 = false
        }
        if (!forceRequired && skipButton != null) {
            skipButton!!.field_22763 = false
        }
    }

    /**
     * The label shows "cancel" while downloading, because a click then cancels.
     */
    private fun updateDownloadButtonLabel(isDownloading: Boolean) {
        if (downloadButton == null) {
            return
        }
        val label = if (isDownloading) {
            "dlc_manager.required.cancel"
        } else {
            "dlc_manager.required.download"
        }
        downloadButton!!.method_25355(class_2561.method_43471(label))
    }

    /**
     * Resets per-run state, turns the button into cancel and disables skip. With an empty download
     * queue it runs applyAll on its own thread, since applyAll does file copies and may run update
     * checks. Otherwise it starts downloadAll on its own thread.
     */
    private fun startDownload() {
        if (downloading) {
            return
        }
        downloading = true
        cancelRequested = false
        errorText = null
        downloadedAny = false
        updateDownloadButtonLabel(true)
        if (downloadButton != null) {
            // The button stays enabled while downloading because it now acts as cancel.
            downloadButton!!.field_22763 = true
        }
        if (!forceRequired && skipButton != null) {
            skipButton!!.field_22763 = false
        }
        // Must run before any thread starts, so every queued row begins at 0 and no stale attempt
        // id or switch request from an earlier run survives.
        initProgressMap(downloadQueue)
        if (downloadQueue.isEmpty()) {
            Thread({
                try {
                    class_310.method_1551().execute {
                        // With nothing to cancel, the button is disabled for the whole apply.
                        updateDownloadButtonLabel(false)
                        if (downloadButton != null) {
                            downloadButton!!.field_22763 = false
                        }
                    }
                    applyAll()
                } catch (e: Exception) {
                    errorText = class_2561.method_43469("dlc_manager.required.error", e.message).getString()
                    class_310.method_1551().execute {
                        updateDownloadButtonLabel(false)
                        if (downloadButton != null) {
                            downloadButton!!.field_22763 = true
                        }
                        if (!forceRequired && skipButton != null) {
                            skipButton!!.field_22763 = true
                        }
                    }
                } finally {
                    // Cleared on both the success and the failure path, so render switches from
                    // progress to the error or idle view.
                    downloading = false
                }
            }, "dlc-required-apply").start()
            return
        }
        Thread({ downloadAll() }, "dlc-required-download").start()
    }

    /**
     * Runs on the download thread. It does one full batch and then one more pass over the
     * failures, so each entry gets at most two passes on top of the per-candidate retries inside
     * downloadEntry. Cancel is checked after each pass. Failures left after the second pass end
     * the run with the buttons re-enabled and no apply.
     */
    private fun downloadAll() {
        val pending: MutableList<DlcRequiredEntry> = ArrayList(downloadQueue)
        // totalCount is fixed at the first batch size, and the second pass does not reset
        // completedCount. For example, with 5 entries and 3 done, the retry status reads "4 of 5".
        totalCount = pending.size
        completedCount = 0
        var failed: List<DlcRequiredEntry> = runDownloadBatch(pending)
        if (cancelRequested) {
            downloading = false
            statusText = class_2561.method_43471("dlc_manager.required.canceled").getString()
            class_310.method_1551().execute {
                updateDownloadButtonLabel(false)
                if (downloadButton != null) {
                    downloadButton!!.field_22763 = true
                }
                if (!forceRequired && skipButton != null) {
                    skipButton!!.field_22763 = true
                }
            }
            return
        }
        if (!failed.isEmpty()) {
            failed = runDownloadBatch(failed)
        }
        if (cancelRequested) {
            downloading = false
            statusText = class_2561.method_43471("dlc_manager.required.canceled").getString()
            class_310.method_1551().execute {
                updateDownloadButtonLabel(false)
                if (downloadButton != null) {
                    downloadButton!!.field_22763 = true
                }
                if (!forceRequired && skipButton != null) {
                    skipButton!!.field_22763 = true
                }
            }
            return
        }
        // Still failing after the retry pass: it stops without applying. errorText keeps the last
        // failure message.
        if (!failed.isEmpty()) {
            downloading = false
            class_310.method_1551().execute {
                updateDownloadButtonLabel(false)
                if (downloadButton != null) {
                    downloadButton!!.field_22763 = true
                }
                if (!forceRequired && skipButton != null) {
                    skipButton!!.field_22763 = true
                }
            }
            return
        }
        // Ensure progress map shows 100% before applying.
        for (entry in downloadQueue) {
            val key = progressKey(entry)
            // Reuses the latest attempt id so setEntryProgress accepts the write. A key that was
            // never attempted gets a fresh id stored first.
            val attemptId = attemptByKey[key] ?: attemptCounter.incrementAndGet().also { attemptByKey[key] = it }
            setEntryProgress(key, attemptId, 1f)
        }
        // Messages from a failed first pass are cleared, because every entry has now succeeded.
        errorText = null
        try {
            // The button is disabled during apply since there is no download left to cancel.
            class_310.method_1551().execute {
                updateDownloadButtonLabel(false)
                if (downloadButton != null) {
                    downloadButton!!.field_22763 = false
                }
            }
            applyAll()
        } catch (e: Exception) {
            errorText = class_2561.method_43469("dlc_manager.required.error", e.message).getString()
            downloading = false
            class_310.method_1551().execute {
                updateDownloadButtonLabel(false)
                if (downloadButton != null) {
                    downloadButton!!.field_22763 = true
                }
                if (!forceRequired && skipButton != null) {
                    skipButton!!.field_22763 = true
                }
            }
            return
        }
        // On success, downloading is cleared after applyAll has queued the next screen.
        downloading = false
    }

    /**
     * Returns the entries that failed, not counting canceled ones. It returns an empty list when
     * pending is empty or cancel was already requested. Sequential mode runs on the caller thread
     * and updates the status text per entry. Parallel mode submits each entry to a fixed pool and
     * handles results in completion order.
     */
    private fun runDownloadBatch(pending: List<DlcRequiredEntry>): List<DlcRequiredEntry> {
        val failed: MutableList<DlcRequiredEntry> = ArrayList()
        if (pending.isEmpty()) {
            return failed
        }
        if (cancelRequested) {
            return failed
        }
        if (maxConcurrentDownloads <= 1) {
            for (entry in pending) {
                if (cancelRequested) {
                    break
                }
                statusText = class_2561.method_43469(
                    "dlc_manager.required.downloading",
                    entry.resolveDisplayName(),
                    completedCount + 1,
                    totalCount
                ).getString()
                try {
                    downloadEntry(entry)
                    completedCount++
                } catch (e: Exception) {
                    // checkCanceled and the service-cancel path both raise this type. It stops the
                    // loop without marking the entry as failed.
                    if (e is DownloadCanceledException) {
                        cancelRequested = true
                        break
                    }
                    failed.add(entry)
                    errorText = class_2561.method_43469("dlc_manager.required.error", e.message).getString()
                }
            }
            return failed
        }

        // The pool is sized by config, and the completion service hands out results as they
        // finish, not in submission order.
        val executor = Executors.newFixedThreadPool(maxConcurrentDownloads)
        val completion = ExecutorCompletionService<DownloadResult>(executor)
        for (entry in pending) {
            // downloadEntryWithResult turns exceptions into result objects, so take().get()
            // normally returns rather than throws.
            completion.submit { downloadEntryWithResult(entry) }
        }
        val total = pending.size
        for (i in 0 until total) {
            try {
                val result = completion.take().get()
                // A canceled result sets the flag, the loop then breaks, and results not yet taken
                // are dropped.
                if (result.canceled) {
                    cancelRequested = true
                } else if (result.success) {
                    completedCount++
                } else {
                    failed.add(result.entry)
                    if (result.error != null) {
                        errorText =
                            class_2561.method_43469("dlc_manager.required.error", result.error!!.message).getString()
                    }
                }
            } catch (e: Exception) {
                if (e is DownloadCanceledException) {
                    cancelRequested = true
                } else {
                    errorText = class_2561.method_43469("dlc_manager.required.error", e.message).getString()
                    failed.add(pending[i])
                }
            }
            if (cancelRequested) {
                break
            }
        }
        // shutdownNow interrupts workers still running after a cancel. When every result has been
        // taken, no task remains.
        executor.shutdownNow()
        return failed
    }

    /**
     * Wraps downloadEntry: success true on return, canceled true on this class's cancel exception,
     * and any other exception stored as error.
     */
    private fun downloadEntryWithResult(entry: DlcRequiredEntry): DownloadResult {
        return try {
            downloadEntry(entry)
            DownloadResult(entry, true, false, null)
        } catch (canceled: DownloadCanceledException) {
            DownloadResult(entry, false, true, null)
        } catch (e: Exception) {
            DownloadResult(entry, false, false, e)
        }
    }

    /**
     * Walks the resolver's candidate groups and gives each candidate up to maxRetry attempts. Each
     * attempt takes a new attempt id, picks a file name, downloads through DlcDownloadService,
     * moves the result into place and verifies it. It returns on the first success or when the
     * target already exists. A switch request or a segment error moves on to the next candidate.
     * When candidates run out, it throws the last error, the resolver's last error, or "missing
     * download url".
     */
    private fun downloadEntry(entry: DlcRequiredEntry?) {
        if (entry == null) {
            return
        }
        checkCanceled()
        currentProgress = 0f
        val progressKey = progressKey(entry)
        // Only set in sequential mode. The finally block clears it only if it still points to this
        // entry.
        if (maxConcurrentDownloads <= 1) {
            activeDownloadEntry = entry
        }
        try {

            val resolver = DlcDownloadCandidate.resolver(entry)
            var lastError: IOException? = null
            var attemptId = 0
            // resolver.next returns groups of candidates until it returns an empty one.
            while (true) {
                val candidates = resolver.next()
                if (candidates.isEmpty()) {
                    break
                }
                for (candidate in candidates) {
                    var attempt = 1
                    while (attempt <= maxRetry) {
                        try {
                            checkCanceled()
                            // A fresh id per attempt makes setEntryProgress ignore late callbacks
                            // from the previous attempt of the same key.
                            attemptId = attemptCounter.incrementAndGet()
                            attemptByKey[progressKey] = attemptId
                            markDownloadStart(progressKey)
                            // File name precedence runs in this order: the detected
                            // resolvedFileName, the candidate's override, the name in the URL, the
                            // header name from the probe, suggestFileName, and finally baseName
                            // without its query. Each earlier source is sanitized first.
                            var fileNameOverride: String? = entry.resolvedFileName
                            fileNameOverride = DlcDownloadUtil.sanitizeFileName(fileNameOverride)
                            if (fileNameOverride == null && candidate.fileNameOverride != null) {
                                fileNameOverride = DlcDownloadUtil.sanitizeFileName(candidate.fileNameOverride)
                            }
                            if (fileNameOverride == null) {
                                val fromUrl = DlcDownloadUtil.sanitizeFileName(
                                    DlcDownloadUtil.extractFileNameFromUrl(candidate.url)
                                )
                                fileNameOverride = fromUrl
                            }
                            var download: DownloadInfo? = null
                            // A probe connection opens when the candidate is direct or the name
                            // does not look like a file name. Its header name fills a missing
                            // name, and the connection is closed before the real download starts.
                            // The probe's DownloadInfo is kept for verifyDownloadedFile.
                            val needInfo = candidate.direct || !DlcDownloadUtil.isLikelyFileName(fileNameOverride)
                            if (needInfo) {
                                download = openDownload(candidate.url, 0L)
                                if (fileNameOverride == null) {
                                    fileNameOverride = DlcDownloadUtil.sanitizeFileName(download.fileName)
                                }
                                closeQuietly(download.connection)
                            }
                            if (fileNameOverride == null) {
                                val suggested = DlcDownloadService.suggestFileName(candidate.url)
                                fileNameOverride = suggested
                            }
                            if (fileNameOverride == null) {
                                fileNameOverride = DlcDownloadUtil.stripQuery(entry.baseName)
                            }
                            val target: Path =
                                entry.resolveRequiredPath(fileNameOverride) ?: throw IOException("invalid target path")
                            Files.createDirectories(target.parent)
                            // A file already at the target counts as success without any transfer.
                            // downloadedAny stays unchanged, so this alone does not trigger a
                            // restart prompt.
                            if (Files.exists(target)) {
                                entry.resolvedFileName = fileNameOverride
                                setEntryProgress(progressKey, attemptId, 1f)
                                return
                            }
                            val currentAttemptId = attemptId
                            // The listener is bound to this attempt's id, so its updates stop
                            // counting once a newer attempt starts.
                            val progressListener: DlcDownloadService.ProgressListener =
                                progressListener(progressKey, currentAttemptId, entry)
                            // The cancel lambda is true on a global cancel or a switch request for
                            // this key. Probed candidates use download, and the others use
                            // downloadKnown with the candidate's expected size.
                            val tempFile = if (needInfo) {
                                DlcDownloadService.download(
                                    candidate.url,
                                    target.parent,
                                    fileNameOverride,
                                    progressListener
                                ) { cancelRequested || isSwitchRequested(progressKey) }
                            } else {
                                DlcDownloadService.downloadKnown(
                                    candidate.url,
                                    target.parent,
                                    fileNameOverride,
                                    candidate.expectedSize,
                                    progressListener
                                ) { cancelRequested || isSwitchRequested(progressKey) }
                            }
                            // The service may already have written to the target. Otherwise the
                            // temp file replaces anything at the target.
                            val finalTarget = if (tempFile == target) {
                                tempFile
                            } else {
                                Files.move(tempFile, target, StandardCopyOption.REPLACE_EXISTING)
                            }
                            // Verification runs after the move. On a mismatch it deletes the file
                            // and throws an IOException, which the catch below treats like any
                            // other failed attempt.
                            verifyDownloadedFile(finalTarget, candidate, download)
                            downloadedAny = true
                            setEntryProgress(progressKey, currentAttemptId, 1f)
                            entry.resolvedFileName = fileNameOverride
                            // Stores the final name so that later detection and applyAll find this
                            // file.
                            DlcRequiredManager.updateFileNameKey(entry, fileNameOverride)
                            return
                        } catch (e: DlcDownloadService.DownloadCanceledException) {
                            if (isSwitchRequested(progressKey)) {
                                lastError = DownloadSwitchException("switch")
                                clearSwitchRequest(progressKey)
                                setEntryProgress(progressKey, attemptId, 0f)
                                break
                            }
                            throw DownloadCanceledException("canceled")
                        } catch (e: DownloadCanceledException) {
                            throw e
                        } catch (e: IOException) {
                            if (isSwitchException(e)) {
                                lastError = e
                                clearSwitchRequest(progressKey)
                                setEntryProgress(progressKey, attemptId, 0f)
                                break
                            }
                            // A cancel wrapped by the service is unwrapped and aborts the entry.
                            if (e.cause is DownloadCanceledException) {
                                throw e.cause as DownloadCanceledException
                            }
                            lastError = e
                            // A segment failure skips the remaining retries on this candidate.
                            if (e is DlcDownloadService.SegmentDownloadException) {
                                setEntryProgress(progressKey, attemptId, 0f)
                                break
                            }
                            // Before the last attempt it counts up and retries. On the last
                            // attempt it resets the bar to 0 and falls through to the break. For
                            // example, with maxRetry 3, attempts 1, 2 and 3 run, then the next
                            // candidate.
                            if (attempt >= maxRetry) {
                                setEntryProgress(progressKey, attemptId, 0f)
                            }
                            if (attempt != maxRetry) {
                                attempt++
                                continue
                            }
                        }
                        // Reached after the last failed attempt, or after a switch or segment
                        // failure. It leaves the retry loop for the next candidate.
                        break
                    }
                }
            }

            // Once candidates are exhausted, a pending cancel takes precedence over any stored
            // error.
            if (cancelRequested) {
                throw DownloadCanceledException("canceled")
            }
            // The bar resets to 0 only when at least one attempt was made.
            if (attemptId > 0) {
                setEntryProgress(progressKey, attemptId, 0f)
            }
            if (lastError == null) {
                lastError = resolver.lastError()
            }
            if (lastError != null) {
                throw lastError
            }
            throw IOException("missing download url")
        } finally {
            // Clearing the start time and any switch request here keeps a stale click from
            // affecting a later attempt under the same key.
            downloadStartByKey.remove(progressKey)
            switchRequested.remove(progressKey)
            if (activeDownloadEntry === entry) {
                activeDownloadEntry = null
            }
        }
    }

    /**
     * Runs on a worker thread and keeps this order: check that every applyQueue entry has a file,
     * snapshot the prior applied state, copy files into targets that lack them, clear user-removed
     * flags and set runtime overrides, run the update package if required, then choose the next
     * screen. It throws IOException("download incomplete") when a file is missing, which callers
     * show as an error.
     */
    private fun applyAll() {
        val mc = class_310.method_1551()
        var didApply = downloadedAny
        var updateApplied = false
        if (!ensureAllRequiredReady()) {
            throw IOException("download incomplete")
        }
        // The snapshot is taken before copying, so each identifier goes to
        // DlcRequiredRuntimeState.getBaseline with its applied state as it was before this apply.
        val setupSnapshot: MutableMap<String, Boolean> = HashMap()
        for (entry in applyQueue) {
            val id = entry.identifier
            if (!id.isNullOrBlank()) {
                setupSnapshot[id] = isApplied(entry)
                DlcRequiredRuntimeState.getBaseline(id, setupSnapshot[id] == true)
            }
        }
        for (entry in applyQueue) {
            val fileName = entry.resolvedFileName
            if (fileName.isNullOrBlank()) {
                continue
            }
            val source = entry.resolveRequiredPath(fileName)
            if (source == null || !Files.exists(source)) {
                continue
            }
            // An entry with no targets counts as an applied change.
            if (entry.resolveAppliedTargets().isEmpty()) {
                didApply = true
            }
            for (targetDir in entry.resolveAppliedTargets()) {
                // Archive targets are used as the path itself, and directory targets get the file
                // name appended.
                val target = resolveTargetPath(targetDir, fileName) ?: continue
                try {
                    Files.createDirectories(target.parent)
                    // Existing targets are never overwritten; only missing ones are copied and
                    // counted. A copy error skips that target silently.
                    if (!Files.exists(target)) {
                        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
                        didApply = true
                    }
                } catch (ignored: IOException) {
                }
            }
        }
        for (entry in applyQueue) {
            val id = entry.identifier
            if (id.isNullOrBlank()) {
                continue
            }
            DlcRequiredManager.updateUserRemoved(entry, false)
            DlcRequiredRuntimeState.setOverride(id, true)
        }
        // When the update check finds updates, it applies them. Missing paths open
        // DlcUpdateMissingScreen, failure opens a result screen with the failure message, and
        // success may open a post-update download screen.
        if (updatePackageRequired) {
            val updateCheck = DlcUpdateService.checkForUpdates(true)
            if (!updateCheck.updates.isEmpty()) {
                val updateResult = DlcUpdateService.applyUpdates(updateCheck.updates, false)
                if (updateResult != null && updateResult.isMissing) {
                    mc.execute {
                        mc.method_1507(
                            DlcUpdateMissingScreen(parent, updateCheck, updateResult.missingPaths)
                        )
                    }
                    return
                }
                if (updateResult == null || !updateResult.isSuccess) {
                    val message = DlcUpdateService.toFailureComponent(updateResult)
                    mc.execute {
                        mc.method_1507(DlcUpdateResultScreen(parent, false, message))
                    }
                    return
                }
                updateApplied = true
                if (tryShowPostUpdateDownloads(updateResult)) {
                    return
                }
            }
        }
        // When this screen was itself a follow-up to an update, it continues to that update's
        // downloads or result screen instead of asking for a restart.
        if (postUpdateResult != null) {
            if (tryShowPostUpdateDownloads(postUpdateResult)) {
                return
            }
            mc.execute {
                mc.method_1507(createPostUpdateResultScreen(postUpdateResult))
            }
            return
        }
        // Nothing was downloaded, copied or updated, so it leaves without any restart prompt.
        if (!didApply && !updateApplied) {
            mc.execute {
                if (!DlcClientRuntime.tryContinueFirstRun(parent)) {
                    mc.method_1507(parent)
                }
            }
            return
        }
        if (forceRestartRequired) {
            mc.execute {
                mc.method_1507(RestartRequiredScreen())
            }
            return
        }
        // The confirm callback's true branch calls method_1592. The false branch continues first
        // run or returns to parent.
        mc.execute {
            mc.method_1507(
                class_410(
                    { confirmed ->
                        if (confirmed) {
                            mc.method_1592()
                        } else if (!DlcClientRuntime.tryContinueFirstRun(parent)) {
                            mc.method_1507(parent)
                        }
                    },
                    class_2561.method_43471("dlc_manager.title"),
                    class_2561.method_43471("dlc_manager.required.restart_prompt"),
                    class_2561.method_43471("dlc_manager.restart_now"),
                    class_2561.method_43471("dlc_manager.restart_later")
                )
            )
        }
    }

    /**
     * Returns false at the first entry without an existing file. As a side effect it stores the
     * found name in each checked entry, which the copy loop in applyAll then uses.
     */
    private fun ensureAllRequiredReady(): Boolean {
        for (entry in applyQueue) {
            val fileName = resolveExistingFileName(entry)
            if (fileName.isNullOrBlank()) {
                return false
            }
            entry.resolvedFileName = fileName
            val requiredPath = entry.resolveRequiredPath(fileName)
            if (requiredPath == null || !Files.exists(requiredPath)) {
                return false
            }
        }
        return true
    }

    /**
     * Returns true only when it has queued a new screen. Required additions are checked before
     * remote ones. A null or unsuccessful result returns false.
     */
    private fun tryShowPostUpdateDownloads(result: DlcUpdateService.UpdateApplyResult?): Boolean {
        if (result == null || !result.isSuccess) {
            return false
        }
        if (result.hasRequiredAdd()) {
            val missing = DlcRequiredManager.collectMissingDownloadsForPrompt()
            if (!missing.isEmpty()) {
                val mc = class_310.method_1551()
                mc.execute {
                    // A new instance of this screen gets the same parent and this result, so its
                    // own applyAll later takes the postUpdateResult branch.
                    class_310.method_1551().method_1507(DlcRequiredDownloadScreen(parent, missing, result))
                }
                return true
            }
        }
        if (result.hasRemoteAdd()) {
            val missing = DlcRemoteManager.collectMissing()
            if (!missing.isEmpty()) {
                val mc = class_310.method_1551()
                mc.execute {
                    class_310.method_1551().method_1507(
                        DlcRemoteDownloadScreen(createPostUpdateResultScreen(result), missing)
                    )
                }
                return true
            }
        }
        return false
    }

    /**
     * Uses the deferred-restart message when the result has a helper scheduled, and the success
     * message otherwise, including for null.
     */
    private fun createPostUpdateResultScreen(result: DlcUpdateService.UpdateApplyResult?): class_437 {
        val message = if (result != null && result.isHelperScheduled) {
            class_2561.method_43471("dlc_manager.update.deferred_restart")
        } else {
            class_2561.method_43471("dlc_manager.update.success")
        }
        return DlcUpdateResultScreen(parent, true, message)
    }

    /**
     * True when any applied target, after normalization, equals or lies under dlcRoot/update; a
     * null root gives false. For example, with root /g/dlc, /g/dlc/update/x matches but
     * /g/dlc/updates does not, because Path.startsWith compares whole name elements.
     */
    private fun hasUpdatePackageTargets(entries: List<DlcRequiredEntry>?): Boolean {
        if (entries.isNullOrEmpty()) {
            return false
        }
        val root = DlcPaths.dlcRoot() ?: return false
        val updateRoot = root.resolve("update").normalize()
        for (entry in entries) {
            for (targetDir in entry.resolveAppliedTargets()) {
                val normalized = targetDir.normalize()
                if (normalized == updateRoot || normalized.startsWith(updateRoot)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * For example, mods with foo.jar gives mods/foo.jar, while bundle.zip is returned as it is.
     * The suffix test is case-sensitive, so a target named "X.JAR" is treated as a directory.
     */
    private fun resolveTargetPath(targetDir: Path?, fileName: String?): Path? {
        if (targetDir == null) {
            return null
        }
        val name = targetDir.fileName?.toString() ?: ""
        val isArchive = name.endsWith(".jar") || name.endsWith(".zip")
        return if (isArchive) targetDir else targetDir.resolve(fileName)
    }

    /**
     * An entry with no targets counts as applied. Otherwise every target must exist, using the
     * name from resolveAppliedFileName for directory targets.
     */
    private fun isApplied(entry: DlcRequiredEntry?): Boolean {
        if (entry == null) {
            return false
        }
        val targets = entry.resolveAppliedTargets()
        if (targets.isEmpty()) {
            return true
        }
        val fileName = resolveAppliedFileName(entry, targets)
        for (targetDir in targets) {
            val name = targetDir.fileName?.toString() ?: ""
            val isArchive = name.endsWith(".jar") || name.endsWith(".zip")
            val target = if (isArchive) targetDir else resolveTargetPath(targetDir, fileName)
            if (target == null || !Files.exists(target)) {
                return false
            }
        }
        return true
    }

    /**
     * True when the path equals the entry's configPath exactly, or when its file name passes
     * isConfigFileName.
     */
    private fun isConfigFile(entry: DlcRequiredEntry?, path: Path?): Boolean {
        if (entry == null || path == null) {
            return false
        }
        val configPath = entry.configPath
        if (configPath != null && path == configPath) {
            return true
        }
        val name = path.fileName?.toString() ?: ""
        return isConfigFileName(name)
    }

    /**
     * Tries the sources in order: resolvedFileName, the name of the first archive target, then the
     * first baseName.* file in a target directory that isDcName rejects. Returns null when none
     * applies.
     */
    private fun resolveAppliedFileName(entry: DlcRequiredEntry?, targets: List<Path>?): String? {
        if (entry == null) {
            return null
        }
        val fileName = entry.resolvedFileName
        if (!fileName.isNullOrBlank()) {
            return fileName
        }
        if (targets != null) {
            for (targetDir in targets) {
                val name = targetDir.fileName?.toString() ?: ""
                if (name.endsWith(".jar") || name.endsWith(".zip")) {
                    return name
                }
            }
        }
        val baseName = entry.baseName
        if (baseName.isNullOrBlank() || targets == null) {
            return null
        }
        for (targetDir in targets) {
            if (!Files.isDirectory(targetDir)) {
                continue
            }
            try {
                Files.newDirectoryStream(targetDir, "$baseName.*").use { stream ->
                    for (path in stream) {
                        val name = path.fileName?.toString() ?: ""
                        if (!DlcDcFormatUtil.isDcName(name)) {
                            return name
                        }
                    }
                }
            } catch (ignored: IOException) {
            }
        }
        return null
    }

    /**
     * Returns the stored name if its file exists and is not a config file. Otherwise it returns
     * the first baseName.* file in requiredDir, skipping config and .part files. Failing both, it
     * returns the stored name, cleared when it was a config or temp name, which may point to no
     * file; callers check existence again.
     */
    private fun resolveExistingFileName(entry: DlcRequiredEntry): String? {
        var fileName = entry.resolvedFileName
        if (isConfigFileName(fileName) || isTempFileName(fileName)) {
            fileName = null
        }
        if (!fileName.isNullOrBlank()) {
            val existing = entry.resolveRequiredPath(fileName)
            if (existing != null && Files.exists(existing) && !isConfigFile(entry, existing)) {
                return fileName
            }
        }
        val baseName = entry.baseName
        val requiredDir = entry.requiredDir
        if (requiredDir == null || baseName.isNullOrBlank()) {
            return fileName
        }
        return try {
            Files.newDirectoryStream(requiredDir, "$baseName.*").use { stream ->
                for (path in stream) {
                    if (isConfigFile(entry, path)) {
                        continue
                    }
                    val candidate = path.fileName.toString()
                    if (!isTempFileName(candidate)) {
                        return candidate
                    }
                }
            }
            fileName
        } catch (ignored: IOException) {
            fileName
        }
    }

    /**
     * Asks the resolver for candidate groups and returns the first name that isLikelyFileName
     * accepts after sanitizing. The URL fallback applies only to direct candidates. Any
     * IOException or interrupt ends the search with null.
     */
    private fun resolveFileName(entry: DlcRequiredEntry?): String? {
        if (entry == null) {
            return null
        }
        val resolver = DlcDownloadCandidate.resolver(entry)
        while (true) {
            try {
                val candidates = resolver.next()
                if (candidates.isEmpty()) {
                    break
                }
                for (candidate in candidates) {
                    val fileName = candidate.fileNameOverride
                    var resolved = fileName
                    if (!DlcDownloadUtil.isLikelyFileName(resolved) && candidate.direct) {
                        resolved = DlcDownloadUtil.extractFileNameFromUrl(candidate.url)
                    }
                    resolved = DlcDownloadUtil.sanitizeFileName(resolved)
                    if (DlcDownloadUtil.isLikelyFileName(resolved)) {
                        return resolved
                    }
                }
            } catch (ignored: IOException) {
                if (Thread.currentThread().isInterrupted) {
                    Thread.currentThread().interrupt()
                }
                return null
            } catch (ignored: InterruptedException) {
                // Restores the interrupt flag so the calling thread can still observe it.
                Thread.currentThread().interrupt()
                return null
            }
        }
        return null
    }

    /**
     * The thumb height is proportional to the visible share, with a minimum of 12. For example, a
     * 90px track with 9 of 15 rows visible gives 54, maxBarTop 36, and scrollIndex 3 of 6 puts the
     * thumb at top+18.
     */
    private fun drawScrollBar(
        guiGraphics: class_332,
        top: Int,
        bottom: Int,
        totalLines: Int,
        maxVisible: Int,
        maxScroll: Int
    ) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }
        val x = field_22789 - 12
        val width = 4
        val barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines)
        val trackHeight = bottom - top
        val maxBarTop = Math.max(1, trackHeight - barHeight)
        val barTop = top + (scrollIndex.toFloat() / maxScroll.toFloat() * maxBarTop).toInt()
        guiGraphics.method_25294(x, top, x + width, bottom, -0xD4D4D5)
        guiGraphics.method_25294(x, barTop, x + width, barTop + barHeight, -0x949495)
    }

    private fun drawProgressBar(
        guiGraphics: class_332,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        progress: Float
    ) {
        val bg = -0xD4D4D5
        val fg = -0xB350B0
        guiGraphics.method_25294(x, y, x + width, y + height, bg)
        // The fill is clamped to the bar. For example, width 240 at progress 0.25 fills 60px.
        val fill = (width * Math.max(0f, Math.min(1f, progress))).toInt()
        guiGraphics.method_25294(x, y, x + fill, y + height, fg)
    }

    /**
     * Bytes become a fraction only when the total is known. Status key "selecting_source" shows
     * its own message. Other keys show the multi message in parallel mode, or the per-entry "n of
     * total" message otherwise.
     */
    private fun progressListener(
        progressKey: String, attemptId: Int, entry: DlcRequiredEntry?
    ): DlcDownloadService.ProgressListener {
        return object : DlcDownloadService.StatusProgressListener {
            override fun onProgress(downloadedBytes: Long, totalBytes: Long) {
                if (totalBytes > 0) {
                    setEntryProgress(progressKey, attemptId, Math.min(1f, downloadedBytes / totalBytes.toFloat()))
                }
            }

            override fun onStatusKey(statusKey: String) {
                statusText = if ("selecting_source" == statusKey) {
                    class_2561.method_43471("dlc_manager.required.selecting_source").getString()
                } else if (maxConcurrentDownloads > 1 || entry == null) {
                    class_2561.method_43471("dlc_manager.required.downloading_multi").getString()
                } else {
                    class_2561.method_43469(
                        "dlc_manager.required.downloading",
                        entry.resolveDisplayName(),
                        completedCount + 1,
                        totalCount
                    ).getString()
                }
            }
        }
    }

    /**
     * This is a subtype of IOException, so downloadEntry's catch for this class must come before
     * its IOException catch.
     */
    private fun checkCanceled() {
        if (cancelRequested) {
            throw DownloadCanceledException("canceled")
        }
    }

    private fun markDownloadStart(key: String?) {
        if (key == null) {
            return
        }
        downloadStartByKey[key] = System.currentTimeMillis()
    }

    private fun isSwitchRequested(key: String?): Boolean {
        return key != null && switchRequested.contains(key)
    }

    private fun clearSwitchRequest(key: String?) {
        if (key != null) {
            switchRequested.remove(key)
        }
    }

    /**
     * Recognizes a switch both when thrown directly and when wrapped as a cause.
     */
    private fun isSwitchException(ex: IOException): Boolean {
        if (ex is DownloadSwitchException) {
            return true
        }
        return ex.cause is DownloadSwitchException
    }

    /**
     * CurseForge counts as one source if either its project id or its file id is set, and Modrinth
     * likewise; each direct URL adds one more. For example, a Modrinth project plus one direct URL
     * gives 2, so switching is offered.
     */
    private fun hasMultipleSources(entry: DlcRequiredEntry?): Boolean {
        if (entry == null) {
            return false
        }
        var sourceCount = 0
        if (entry.curseforgeProjectId.isNullOrBlank()) {
            if (!entry.curseforgeFileId.isNullOrBlank()) {
                sourceCount++
            }
        } else {
            sourceCount++
        }
        if (entry.modrinthProjectId.isNullOrBlank()) {
            if (!entry.modrinthVersionId.isNullOrBlank()) {
                sourceCount++
            }
        } else {
            sourceCount++
        }
        val direct = entry.getDirectUrls()
        if (!direct.isEmpty()) {
            sourceCount += direct.size
        }
        return sourceCount > 1
    }

    /**
     * The switch shows only while downloading, before the entry completes, at least
     * SWITCH_DELAY_MS after the attempt started, and only when the entry has more than one source.
     * The start time is removed when downloadEntry finishes, so finished entries never show it.
     */
    private fun shouldShowSwitch(key: String?, entry: DlcRequiredEntry?, progress: Float): Boolean {
        if (!downloading || key == null || entry == null) {
            return false
        }
        if (progress >= 1f) {
            return false
        }
        val start = downloadStartByKey[key] ?: return false
        if (System.currentTimeMillis() - start < SWITCH_DELAY_MS) {
            return false
        }
        return hasMultipleSources(entry)
    }

    private fun drawSwitchButton(guiGraphics: class_332, x: Int, y: Int) {
        val right = x + SWITCH_BUTTON_SIZE
        val bottom = y + SWITCH_BUTTON_SIZE
        guiGraphics.method_25294(x, y, right, bottom, -0xB4B4B5)
        guiGraphics.method_51433(field_22793, ">", x + 2, y + 1, 0xE6E6E6, false)
    }

    /**
     * Repeats render's geometry for the hit test: a fixed position in sequential mode, and rows
     * with live progress in parallel mode. A hit adds the key to switchRequested, which the
     * running download's cancel lambda then sees.
     */
    private fun handleSwitchClick(mouseX: Double, mouseY: Double): Boolean {
        if (!downloading) {
            return false
        }
        if (maxConcurrentDownloads <= 1) {
            val active = activeDownloadEntry
            val key = if (active != null) progressKey(active) else null
            if (key == null || !shouldShowSwitch(key, active, currentProgress)) {
                return false
            }
            val centerX = field_22789 / 2
            val barLeft = centerX - 120
            val switchLeft = barLeft - SWITCH_BUTTON_PAD - SWITCH_BUTTON_SIZE
            // Equals render's y for the sequential bar, (height-70)+12, minus 1.
            val switchTop = field_22790 - 70 + 12 - 1
            if (mouseX >= switchLeft && mouseX <= switchLeft + SWITCH_BUTTON_SIZE
                && mouseY >= switchTop && mouseY <= switchTop + SWITCH_BUTTON_SIZE
            ) {
                switchRequested.add(key)
                return true
            }
            return false
        }

        val listTop = getListTop()
        val listBottom = field_22790 - 70
        val lineHeight = 10
        val maxVisible = Math.max(1, (listBottom - listTop) / lineHeight)
        val totalLines = displayList.size
        val end = Math.min(totalLines, scrollIndex + maxVisible)
        for (i in scrollIndex until end) {
            val entry = displayList[i]
            val key = progressKey(entry)
            // Rows without a live progress value are skipped.
            val progress = progressByKey[key] ?: continue
            if (!shouldShowSwitch(key, entry, progress)) {
                continue
            }
            val lineIndex = i - scrollIndex
            val y = listTop + lineIndex * lineHeight
            val barW = 36
            val widthLabel = field_22793.method_1727("100%")
            val rightX = field_22789 - 18
            val labelLeft = rightX - widthLabel
            val barRight = labelLeft - 6
            val barLeft = barRight - barW
            val barTop = y + 2
            val switchRight = barLeft - 4
            val switchLeft = switchRight - SWITCH_BUTTON_SIZE
            val switchTop = barTop - 1
            if (mouseX >= switchLeft && mouseX <= switchLeft + SWITCH_BUTTON_SIZE
                && mouseY >= switchTop && mouseY <= switchTop + SWITCH_BUTTON_SIZE
            ) {
                switchRequested.add(key)
                return true
            }
        }
        return false
    }

    /**
     * Follows redirects and sends a Range header when offset is above 0. The file name comes from
     * the headers, or else from the final URL after redirects. totalBytes adds the offset, so an
     * offset of 1000 with content length 4000 gives 5000; -1 means unknown. The caller must close
     * the connection.
     */
    @Throws(IOException::class)
    private fun openDownload(url: String, offset: Long): DownloadInfo {
        val connection = URI.create(url).toURL().openConnection() as HttpURLConnection
        connection.setInstanceFollowRedirects(true)
        connection.setConnectTimeout(connectTimeoutMs)
        connection.setReadTimeout(taskTimeoutMs)
        connection.setRequestProperty("User-Agent", "DLC-Manager")
        if (offset > 0L) {
            connection.setRequestProperty("Range", "bytes=$offset-")
        }
        connection.connect()
        var fileName = DlcDownloadHeaderUtil.extractFileNameFromHeaders(connection)
        if (fileName.isNullOrBlank()) {
            fileName = DlcDownloadUtil.extractFileNameFromUrl(connection.getURL().toString())
        }
        val responseCode = connection.getResponseCode()
        val contentLength = connection.getContentLengthLong()
        val totalBytes = if (contentLength > 0) contentLength + Math.max(0L, offset) else -1L
        val contentMd5 = connection.getHeaderField("Content-MD5")
        return DownloadInfo(connection, fileName, responseCode, totalBytes, contentMd5)
    }

    /**
     * Errors from disconnect are ignored.
     */
    private fun closeQuietly(connection: HttpURLConnection?) {
        if (connection != null) {
            try {
                connection.disconnect()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Resets every per-run map. Queued keys start at 0 so getTotalProgress counts entries that
     * have not begun.
     */
    private fun initProgressMap(pending: List<DlcRequiredEntry>?) {
        progressByKey.clear()
        attemptByKey.clear()
        downloadStartByKey.clear()
        switchRequested.clear()
        activeDownloadEntry = null
        if (pending == null) {
            return
        }
        for (entry in pending) {
            progressByKey[progressKey(entry)] = 0f
        }
    }

    /**
     * Drops writes from any attempt id but the latest for that key. A key with no attempt recorded
     * accepts any id.
     */
    private fun setEntryProgress(key: String?, attemptId: Int, progress: Float) {
        if (key == null) {
            return
        }
        val currentAttempt = attemptByKey[key]
        if (currentAttempt != null && currentAttempt != attemptId) {
            return
        }
        progressByKey[key] = progress
        if (maxConcurrentDownloads <= 1) {
            currentProgress = progress
        }
    }

    /**
     * The sum of the map divided by totalCount. For example, 4 entries at 1, 0.5, 0 and 0 give
     * 0.375.
     */
    private fun getTotalProgress(): Float {
        if (totalCount <= 0) {
            return 0f
        }
        var sum = 0f
        for (value in progressByKey.values) {
            sum += value
        }
        return sum / Math.max(1, totalCount).toFloat()
    }

    /**
     * Adds the identity hash, so two entry objects with the same identifier get separate keys
     * while the same object always maps to the same key. A blank id gives "#hash", and null gives
     * an empty key.
     */
    private fun progressKey(entry: DlcRequiredEntry?): String {
        if (entry == null) {
            return ""
        }
        val id = entry.identifier
        return if (id != null && !id.isBlank()) {
            id + "#" + System.identityHashCode(entry)
        } else {
            "#" + System.identityHashCode(entry)
        }
    }

    /**
     * Checks in order: the candidate's hash when one is given; otherwise a Content-MD5 header,
     * matched as hex or as Base64; otherwise the size, taken from the candidate's expected size or
     * the probe's totalBytes. With none of these, no check runs. A mismatch deletes the file and
     * throws.
     */
    @Throws(IOException::class)
    private fun verifyDownloadedFile(
        tempFile: Path,
        candidate: DlcDownloadCandidate?,
        info: DownloadInfo?
    ) {
        checkCanceled()
        val expectedHashType = candidate?.hashType
        val expectedHashValue = candidate?.hashValue
        if (expectedHashType != null && expectedHashValue != null && !expectedHashValue.isBlank()) {
            val algo = mapHashAlgorithm(expectedHashType)
            val actual = DlcDownloadUtil.computeHashHex(tempFile, algo)
            if (actual == null || !actual.equals(DlcDownloadUtil.normalizeHash(expectedHashValue), ignoreCase = true)) {
                Files.deleteIfExists(tempFile)
                throw IOException("hash mismatch")
            }
            return
        }
        if (info != null && !info.contentMd5.isNullOrBlank()) {
            val expected = DlcDownloadUtil.normalizeHash(info.contentMd5)
            val actualHex = DlcDownloadUtil.computeHashHex(tempFile, "MD5")
            val actualBase64 = DlcDownloadUtil.computeMd5Base64(tempFile)
            if (actualHex == null || actualBase64 == null
                || (!expected.equals(actualHex, ignoreCase = true) && !expected.equals(actualBase64, ignoreCase = true))
            ) {
                Files.deleteIfExists(tempFile)
                throw IOException("hash mismatch")
            }
            return
        }
        var expectedSize = candidate?.expectedSize ?: -1L
        if (expectedSize <= 0 && info != null && info.totalBytes > 0) {
            expectedSize = info.totalBytes
        }
        if (expectedSize > 0) {
            val size = Files.size(tempFile)
            if (size != expectedSize) {
                Files.deleteIfExists(tempFile)
                throw IOException("size mismatch")
            }
        }
    }

    /**
     * Maps common spellings to Java algorithm names, case-insensitively. Unknown types pass
     * through unchanged, and null stays null.
     */
    private fun mapHashAlgorithm(type: String?): String? {
        if (type == null) {
            return null
        }
        when (type.lowercase(Locale.ROOT)) {
            "md5" -> return "MD5"
            "sha1", "sha-1" -> return "SHA-1"
            "sha256", "sha-256" -> return "SHA-256"
            "sha512", "sha-512" -> return "SHA-512"
            else -> return type
        }
    }

    /**
     * Holds the results of the probe connection that verifyDownloadedFile and the file name choice
     * use.
     */
    private class DownloadInfo(
        val connection: HttpURLConnection,
        val fileName: String?,
        val responseCode: Int,
        val totalBytes: Long,
        val contentMd5: String?
    )

    /**
     * Extends IOException so it passes through the IOException catches in downloadEntry and is
     * recognized by isSwitchException.
     */
    private class DownloadSwitchException(message: String?) : IOException(message)

    private class DownloadCanceledException(message: String?) : IOException(message)

    /**
     * Exactly one of success, canceled or a non-null error describes the outcome, as set by
     * downloadEntryWithResult.
     */
    private class DownloadResult(
        val entry: DlcRequiredEntry,
        val success: Boolean,
        val canceled: Boolean,
        val error: Exception?
    )

    /**
     * A screen with a single centered button that calls method_1592. method_25422 returns false,
     * so it cannot be closed any other way.
     */
    private inner class RestartRequiredScreen : class_437(class_2561.method_43471("dlc_manager.title")) {

        override fun method_25426() {
            val buttonW = 140
            val buttonH = 20
            val y = field_22790 - 40
            method_37063(
                class_4185.method_46430(class_2561.method_43471("dlc_manager.restart_now")) {
                    class_310.method_1551().method_1592()
                }.method_46434(field_22789 / 2 - buttonW / 2, y, buttonW, buttonH).method_46431()
            )
        }

        override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
            DlcScreenCompat.renderBackground(this, guiGraphics, mouseX, mouseY, partialTick)
            val centerX = field_22789 / 2
            var y = 40
            val titleX = (field_22789 - field_22793.method_27525(field_22785)) / 2
            guiGraphics.method_51439(field_22793, field_22785, titleX, y, 0xFFFFFF, false)
            y += 20
            guiGraphics.method_27534(
                field_22793,
                class_2561.method_43471("dlc_manager.required.restart_prompt"),
                centerX, y, 0xC8C8C8
            )
            DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
        }

        override fun method_25422(): Boolean {
            return false
        }
    }

    companion object {

        /**
         * The switch button appears 20 seconds after an attempt starts, as an 8px square; in
         * sequential mode it sits 4px left of the bottom bar.
         */
        private const val SWITCH_DELAY_MS = 20000L
        private const val SWITCH_BUTTON_SIZE = 8
        private const val SWITCH_BUTTON_PAD = 4
        private const val LINE_HEIGHT = 10
    }

    /**
     * Runs after the property initializers above. Each config value is raised to at least 1, so
     * there is always at least one retry, one download slot and a positive timeout.
     */
    init {
        maxConcurrentDownloads = Math.max(1, DlcConfig.getMaxConcurrentDownloads())
        maxRetry = Math.max(1, DlcConfig.getMaxRetryCount())
        connectTimeoutMs = Math.max(1, DlcConfig.getConnectTimeoutMs())
        taskTimeoutMs = Math.max(1, DlcConfig.getTaskTimeoutMs())
    }
}
