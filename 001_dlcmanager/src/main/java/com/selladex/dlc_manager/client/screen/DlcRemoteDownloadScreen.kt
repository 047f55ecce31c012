/*
 * Shows the missing remote DLC entries as a checkbox list, lets the user pick some, and downloads
 * the picked entries in the background. Opening the screen starts a worker thread that widens the
 * missing list with every remote dependency; the download button stays off until that finishes.
 * Pressing download copies the selection into downloadTargets and starts a second worker, which
 * runs runDownloadBatch up to twice, either sequentially or on a fixed pool. downloadEntry walks
 * resolver candidate batches with retries, then verifies and moves the file into place. Render and
 * input read volatile fields and concurrent maps keyed by progressKey that the workers write, and
 * a part marker under the first DLC root records skipped or partial selections.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.download.DlcDownloadCandidate
import com.selladex.dlc_manager.client.download.DlcDownloadHeaderUtil
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.download.DlcModrinthClient
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.remote.DlcRemoteMarker
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcType
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.ArrayDeque
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437

/**
 * partMarkerKey names the marker that writeSkipMarker and clearSkipMarker set or remove under the
 * first configured DLC root.
 */
class DlcRemoteDownloadScreen(
    private val parent: class_437?,
    missing: List<DlcRemoteEntry>?,
    private val partMarkerKey: String = "dlc",
    title: class_2561 = class_2561.method_43471("dlc_manager.remote.title")
) : DlcScreenCompat.MouseScroll(title) {
    /**
     * Never null after init; a null constructor argument becomes an empty list, which makes
     * method_25426 return straight to parent.
     */
    private val missing: List<DlcRemoteEntry>
    /**
     * Filled by buildPreviewQueue with the missing entries plus their remote dependencies; while
     * it is empty every list, scroll and click path falls back to missing.
     */
    private var previewQueue: MutableList<DlcRemoteEntry> = mutableListOf()
    /**
     * Entries picked when download was pressed; the same objects as in the shown list, so their
     * progressKey values match the rows drawn by render.
     */
    private var downloadTargets: MutableList<DlcRemoteEntry> = mutableListOf()
    /**
     * The four limits below are read from DlcConfig once and clamped to at least 1, so a
     * configured 0 concurrent downloads behaves like 1 and selects the sequential path.
     */
    private val maxConcurrentDownloads: Int
    private val maxRetry: Int
    private val connectTimeoutMs: Int
    private val taskTimeoutMs: Int
    /**
     * Holds either ALL_MARKER, NONE_MARKER, or the selectionKey of each checked row; starts as
     * ALL_MARKER so every row begins checked.
     */
    private val selectedKeys = HashSet<String>(setOf(ALL_MARKER))
    /**
     * Progress from 0 to 1 per progressKey; written from download threads and read by render,
     * hence the concurrent map.
     */
    private val progressByKey: MutableMap<String, Float> = ConcurrentHashMap()
    /**
     * Latest attempt id per progressKey; setEntryProgress drops updates carrying any other id so a
     * finished or abandoned attempt cannot overwrite the current bar.
     */
    private val attemptByKey: MutableMap<String, Int> = ConcurrentHashMap()
    /**
     * Shared across all entries and threads, so every attempt gets a distinct id even when
     * downloads run in parallel.
     */
    private val attemptCounter = AtomicInteger()
    /**
     * Start time of the current attempt per key; shouldShowSwitch needs it to wait SWITCH_DELAY_MS
     * before offering a source switch.
     */
    private val downloadStartByKey: MutableMap<String, Long> = ConcurrentHashMap()
    /**
     * Keys whose user clicked the switch button; the download cancel predicate checks it, and
     * downloadEntry clears it once it has moved on.
     */
    private val switchRequested: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Set only in sequential mode, so the single progress bar knows which entry the switch button
     * belongs to.
     */
    @Volatile
    private var activeDownloadEntry: DlcRemoteEntry? = null
    private var downloadButton: class_4185? = null
    private var skipButton: class_4185? = null
    /**
     * These volatile fields are written by the worker threads and read by render and input
     * handlers, so they must stay visible across threads.
     */
    @Volatile
    private var downloading = false
    @Volatile
    private var cancelRequested = false
    @Volatile
    private var detecting = true
    @Volatile
    private var statusText: String? = null
    @Volatile
    private var errorText: String? = null
    /**
     * completedCount counts only successful entries; totalCount is the size of the first batch and
     * is not changed by the retry pass.
     */
    @Volatile
    private var totalCount = 0
    @Volatile
    private var completedCount = 0
    /**
     * Mirrors the current entry's progress only when maxConcurrentDownloads is 1; in parallel mode
     * render uses progressByKey instead.
     */
    @Volatile
    private var currentProgress = 0f
    /**
     * Index of the first visible row; clamped to maxScroll on every render in case the list shrank
     * or the window changed size.
     */
    private var scrollIndex = 0
    private var draggingScrollBar = false
    /**
     * Distance between the mouse and the thumb top at the moment of grabbing, so dragging keeps
     * the thumb under the same point.
     */
    private var scrollBarDragOffset = 0

    /**
     * Clamping here means every later comparison such as maxConcurrentDownloads <= 1 and the
     * 1..maxRetry loop can rely on positive values.
     */
    init {
        this.missing = missing ?: mutableListOf()
        maxConcurrentDownloads = max(1, DlcConfig.getMaxConcurrentDownloads())
        maxRetry = max(1, DlcConfig.getMaxRetryCount())
        connectTimeoutMs = max(1, DlcConfig.getConnectTimeoutMs())
        taskTimeoutMs = max(1, DlcConfig.getTaskTimeoutMs())
    }

    /**
     * Builds the two buttons and starts the preview worker; nothing is downloaded until the user
     * presses download after the preview is ready.
     */
    override fun method_25426() {
        // With nothing missing the screen gives way to parent immediately instead of showing an
        // empty list.
        if (missing.isEmpty()) {
            class_310.method_1551().method_1507(parent)
            return
        }
        val btnWidth = 120
        val btnHeight = 20
        val startX = this.field_22789 / 2 - btnWidth - 6
        val startY = this.field_22790 - 40
        val download = class_4185.method_46430(
            class_2561.method_43471("dlc_manager.remote.download")
        ) { b: class_4185 -> this.handleDownloadButton() }
            .method_46434(startX, startY, btnWidth, btnHeight).method_46431()
        // The download button starts with field_22763 and field_22764 both false;
        // buildPreviewQueue sets them true once the dependency preview exists, so download cannot
        // start on a partial list.
        download.field_22763 = false
        download.field_22764 = false
        val skip = class_4185.method_46430(
            class_2561.method_43471("dlc_manager.remote.skip")
        ) { b: class_4185 -> this.handleSkip() }
            .method_46434(this.field_22789 / 2 + 6, startY, btnWidth, btnHeight).method_46431()
        downloadButton = download
        skipButton = skip
        this.method_37063(download)
        this.method_37063(skip)

        // Reset here so the detecting line and the shifted getListTop apply until the worker
        // clears the flag.
        detecting = true
        statusText = class_2561.method_43471("dlc_manager.remote.preparing").getString()

        // Dependency expansion runs off this thread; its result reaches render through the
        // previewQueue reference and the volatile detecting flag.
        Thread({ this.buildPreviewQueue() }, "dlc-remote-preview").start()
    }

    /**
     * Lays out from the top down: title at y 20, description at 38, an optional detecting line,
     * then the list starting at 54 or 66, matching getListTop.
     */
    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = this.field_22789 / 2
        var y = 20
        guiGraphics.method_27534(this.field_22793, this.field_22785, centerX, y, 0xFFFFFF)
        y += 18
        guiGraphics.method_27534(
            this.field_22793,
            class_2561.method_43471("dlc_manager.remote.desc"),
            centerX,
            y,
            0xC8C8C8
        )
        y += 16

        // Shown only before downloading; getListTop adds the same 12 pixels under the same
        // condition so click rows line up with drawn rows.
        if (detecting && !downloading) {
            guiGraphics.method_27534(
                this.field_22793,
                class_2561.method_43471("dlc_manager.remote.detecting"),
                centerX,
                y,
                0xE6E6E6
            )
            y += 12
        }

        // The same fallback to missing appears in every list handler so rows, scrolling and clicks
        // agree before the preview is built.
        val showList = if (previewQueue.isEmpty()) missing else previewQueue
        val listTop = y
        drawCheckbox(guiGraphics, CHECKBOX_X, listTop + 1, CHECKBOX_SIZE, this.isAllSelected())
        guiGraphics.method_51439(
            this.field_22793,
            class_2561.method_43471("dlc_manager.remote.select_all"),
            CHECKBOX_X + CHECKBOX_SIZE + 6,
            listTop,
            0xE6E6E6,
            false
        )
        val listStart = listTop + LINE_HEIGHT
        val listBottom = this.field_22790 - 70
        // Rows that fit between the header row and height - 70, at least 1; for example with
        // listStart 64 and listBottom 170 this is (170 - 64) / 10 = 10 rows.
        val maxVisible = max(1, (listBottom - listStart) / LINE_HEIGHT)
        val totalLines = showList.size
        val maxScroll = max(0, totalLines - maxVisible)
        // Keeps the window in range if the list or the screen height shrank since the last frame.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }
        val visibleEnd = min(totalLines, scrollIndex + maxVisible)
        for (i in scrollIndex until visibleEnd) {
            val entry = showList.get(i)
            val name: String = entry.resolveDisplayName()
            // With ALL_MARKER present every row shows as checked no matter what other keys are in
            // selectedKeys.
            val checked = this.isAllSelected() || selectedKeys.contains(this.selectionKey(entry))
            val rowY = listStart + (i - scrollIndex) * LINE_HEIGHT
            drawCheckbox(
                guiGraphics,
                CHECKBOX_X,
                rowY + 1,
                CHECKBOX_SIZE,
                checked
            )
            guiGraphics.method_51439(
                this.field_22793, DlcTextFormatter.parse(name),
                CHECKBOX_X + CHECKBOX_SIZE + 6, rowY,
                0xE6E6E6, false
            )
            // Per-row bars appear only in parallel mode, and only for rows seeded by
            // initProgressMap, so unselected rows show no bar.
            if (downloading && maxConcurrentDownloads > 1) {
                val key = this.progressKey(entry)
                val progress = progressByKey.get(key)
                if (progress != null) {
                    // Progress is clamped to 0..1 before rounding, so 0.456 gives 46% and an
                    // overshoot of 1.2 shows 100%.
                    val pct = (max(0f, min(1f, progress)) * 100f).roundToInt()
                    val label = "$pct%"
                    val labelWidth: Int = this.field_22793.method_1727(label)
                    val maxLabelWidth: Int = this.field_22793.method_1727("100%")
                    val barWidth = 36
                    val barHeight = 6
                    val barRight = this.field_22789 - 18
                    // The bar is placed left of a slot as wide as "100%", so it does not move
                    // while the right-aligned label changes width.
                    val barLeft = barRight - maxLabelWidth - 6 - barWidth
                    val barTop = rowY + 2
                    drawProgressBar(guiGraphics, barLeft, barTop, barWidth, barHeight, progress)
                    // The switch button is drawn left of the bar, SWITCH_BUTTON_PAD pixels away;
                    // handleSwitchClick repeats this exact geometry for hit testing.
                    if (this.shouldShowSwitch(key, entry, progress)) {
                        drawSwitchButton(guiGraphics, barLeft - SWITCH_BUTTON_PAD - SWITCH_BUTTON_SIZE, barTop - 1)
                    }
                    guiGraphics.method_51433(
                        this.field_22793,
                        label,
                        barRight - labelWidth,
                        rowY,
                        0xC8C8C8,
                        false
                    )
                }
            }
        }
        drawScrollBar(guiGraphics, listStart, listBottom, totalLines, maxVisible, maxScroll)

        if (downloading) {
            val barY = this.field_22790 - 70
            // Sequential mode shows the current status text, one wide bar for the active entry and
            // its own switch button; parallel mode shows the average over all targets instead.
            if (maxConcurrentDownloads <= 1) {
                guiGraphics.method_27534(this.field_22793, DlcTextFormatter.parse(if (statusText != null) statusText!! else ""), centerX, barY, 0xE6E6E6)
                val singleBarY = barY + 12
                val activeEntry = activeDownloadEntry
                val activeKey = if (activeEntry != null) this.progressKey(activeEntry) else null
                // The switch button sits left of the 240-pixel bar that starts at centerX - 120;
                // handleSwitchClick uses the same position.
                if (activeKey != null && this.shouldShowSwitch(activeKey, activeEntry, currentProgress)) {
                    val barLeft = centerX - 120
                    drawSwitchButton(guiGraphics, barLeft - SWITCH_BUTTON_PAD - SWITCH_BUTTON_SIZE, singleBarY - 1)
                }
                drawProgressBar(guiGraphics, centerX - 120, singleBarY, 240, 8, currentProgress)
                val pct = (max(0f, min(1f, currentProgress)) * 100f).roundToInt()
                guiGraphics.method_25300(this.field_22793, "$pct%", centerX, singleBarY + 10, 0xC8C8C8)
            } else {
                val totalText = class_2561.method_43471("dlc_manager.remote.downloading_multi")
                    .getString()
                guiGraphics.method_25300(this.field_22793, totalText, centerX, barY, 0xE6E6E6)
                val totalBarY = barY + 12
                // Averages the per-entry values, so for two targets at 0.5 and 1.0 the bar shows
                // 75%.
                val totalProgress = this.getTotalProgress()
                drawProgressBar(guiGraphics, centerX - 120, totalBarY, 240, 8, totalProgress)
                val totalPct = (max(0f, min(1f, totalProgress)) * 100f).roundToInt()
                guiGraphics.method_25300(this.field_22793, "$totalPct%", centerX, totalBarY + 10, 0xC8C8C8)
            }
        } else if (errorText != null && !errorText!!.isBlank()) {
            // Errors are only drawn once downloading has stopped, in the same spot as the status
            // text.
            guiGraphics.method_27534(this.field_22793, DlcTextFormatter.parse(errorText), centerX, this.field_22790 - 70, 0xFF6B6B)
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * Forwards only the delta; the cursor position is ignored, so scrolling works anywhere on the
     * screen.
     */
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, delta: Double): Boolean {
        return handleMouseScrolled(delta)
    }

    /**
     * Moves exactly one row per wheel event, recomputing the same layout as render; returns false
     * when the list fits so the event can go elsewhere.
     */
    private fun handleMouseScrolled(delta: Double): Boolean {
        val showList = if (previewQueue.isEmpty()) missing else previewQueue
        val listStart = this.getListTop() + LINE_HEIGHT
        val listBottom = this.field_22790 - 70
        val maxVisible = max(1, (listBottom - listStart) / LINE_HEIGHT)
        val totalLines = showList.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll > 0) {
            // A positive delta moves up one row, anything else moves down; the result is clamped
            // to 0..maxScroll.
            val step = if (delta > 0.0) -1 else 1
            scrollIndex = max(0, min(maxScroll, scrollIndex + step))
            return true
        }
        return false
    }

    /**
     * Order matters: a scroll bar grab wins, then the switch button during downloads, and checkbox
     * clicks are taken only when no download is running.
     */
    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0 && this.beginScrollDrag(mouseX, mouseY)) {
            return true
        }
        if (downloading && this.handleSwitchClick(mouseX, mouseY)) {
            return true
        }
        // Selection is frozen while downloading, because downloadTargets was already fixed by
        // startDownload.
        if (!downloading) {
            val showList = if (previewQueue.isEmpty()) missing else previewQueue
            val listStart = this.getListTop()
            val listBottom = this.field_22790 - 70
            // The header row holds the select-all checkbox; only a hit inside the box itself
            // toggles it, not the label.
            if (mouseY >= listStart.toDouble() && mouseY < (listStart + LINE_HEIGHT).toDouble()) {
                val boxX = CHECKBOX_X
                val boxY = listStart + 1
                if (mouseX >= boxX.toDouble() && mouseX <= (boxX + CHECKBOX_SIZE).toDouble() && mouseY >= boxY.toDouble() && mouseY <= (boxY + CHECKBOX_SIZE).toDouble()) {
                    this.toggleSelectAll()
                    return true
                }
            }

            val listTopContent = listStart + LINE_HEIGHT
            if (mouseY >= listTopContent.toDouble() && mouseY < listBottom.toDouble()) {
                // Row under the cursor relative to the first visible row; with listTopContent 64
                // and mouseY 87.5 this is row 2, index scrollIndex + 2.
                val row = ((mouseY - listTopContent).toInt()) / LINE_HEIGHT
                val index = scrollIndex + row
                if (index >= 0 && index < showList.size) {
                    val boxX = CHECKBOX_X
                    val boxY = listTopContent + row * LINE_HEIGHT + 1
                    if (mouseX >= boxX.toDouble() && mouseX <= (boxX + CHECKBOX_SIZE).toDouble() && mouseY >= boxY.toDouble() && mouseY <= (boxY + CHECKBOX_SIZE).toDouble()) {
                        this.toggleSelection(showList.get(index), showList)
                        return true
                    }
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button)
    }

    /**
     * While the thumb is held, every drag event recomputes scrollIndex from the mouse position.
     */
    override fun method_25403(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (button == 0 && draggingScrollBar) {
            this.updateScrollFromDrag(mouseY)
            return true
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY)
    }

    /**
     * Releasing button 0 ends a thumb drag and consumes the event; other releases go to the
     * superclass.
     */
    override fun method_25406(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0 && draggingScrollBar) {
            draggingScrollBar = false
            return true
        }
        return super.method_25406(mouseX, mouseY, button)
    }

    /**
     * Thumb height is proportional to the visible share with a 12-pixel minimum; with trackHeight
     * 100, 30 lines and 10 visible it is 33 pixels, so maxBarY is 67.
     */
    private fun drawScrollBar(guiGraphics: class_332, top: Int, bottom: Int, totalLines: Int, maxVisible: Int, maxScroll: Int) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }
        val barX = this.field_22789 - 12
        val barWidth = 4
        val trackHeight = bottom - top
        val barHeight = max(12, trackHeight * maxVisible / totalLines)
        // At least 1 so the later division by maxBarY in the drag math never divides by zero.
        val maxBarY = max(1, trackHeight - barHeight)
        // Continuing the example, maxScroll 20 and scrollIndex 10 put the thumb 33 pixels below
        // top.
        val barY = top + (scrollIndex.toFloat() / maxScroll.toFloat() * maxBarY.toFloat()).toInt()
        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF2B2B2B.toInt())
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B.toInt())
    }

    /**
     * Repeats render's layout so the hit zone matches the drawn bar; returns false when there is
     * no bar or the click is outside it.
     */
    private fun beginScrollDrag(mouseX: Double, mouseY: Double): Boolean {
        val showList = if (previewQueue.isEmpty()) missing else previewQueue
        val listStart = this.getListTop() + LINE_HEIGHT
        val listBottom = this.field_22790 - 70
        val maxVisible = max(1, (listBottom - listStart) / LINE_HEIGHT)
        val totalLines = showList.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return false
        }
        val barX = this.field_22789 - 12
        val barWidth = 4
        val trackHeight = listBottom - listStart
        val barHeight = max(12, trackHeight * maxVisible / totalLines)
        val maxBarY = max(1, trackHeight - barHeight)
        val barY = listStart + (scrollIndex.toFloat() / maxScroll.toFloat() * maxBarY.toFloat()).toInt()
        if (mouseX < barX || mouseX > barX + barWidth || mouseY < listStart || mouseY > listBottom) {
            return false
        }
        // A hit on the thumb starts a drag and records where inside the thumb it was grabbed.
        if (mouseY >= barY && mouseY <= barY + barHeight) {
            draggingScrollBar = true
            scrollBarDragOffset = mouseY.toInt() - barY
            return true
        }
        // Clicking the track outside the thumb jumps the thumb to the cursor.
        var targetY = mouseY.toInt() - barHeight / 2
        // The thumb is centred on the cursor and clamped to the track; with maxBarY 67, maxScroll
        // 20 and targetY 30 pixels down, scrollIndex becomes round(30 / 67 * 20) = 9.
        targetY = max(listStart, min(listStart + maxBarY, targetY))
        val ratio = (targetY - listStart).toFloat() / maxBarY.toFloat()
        val newScroll = (ratio * maxScroll.toFloat()).roundToInt()
        scrollIndex = max(0, min(maxScroll, newScroll))
        return true
    }

    /**
     * Same mapping as a track click, but offset by scrollBarDragOffset instead of half the thumb
     * height.
     */
    private fun updateScrollFromDrag(mouseY: Double) {
        val showList = if (previewQueue.isEmpty()) missing else previewQueue
        val listStart = this.getListTop() + LINE_HEIGHT
        val listBottom = this.field_22790 - 70
        val maxVisible = max(1, (listBottom - listStart) / LINE_HEIGHT)
        val totalLines = showList.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }
        val trackHeight = listBottom - listStart
        val barHeight = max(12, trackHeight * maxVisible / totalLines)
        val maxBarY = max(1, trackHeight - barHeight)
        // Subtracting the grab offset keeps the thumb from jumping when the drag starts away from
        // its top edge.
        var targetY = mouseY.toInt() - scrollBarDragOffset
        targetY = max(listStart, min(listStart + maxBarY, targetY))
        val ratio = (targetY - listStart).toFloat() / maxBarY.toFloat()
        val newScroll = (ratio * maxScroll.toFloat()).roundToInt()
        scrollIndex = max(0, min(maxScroll, newScroll))
    }

    /**
     * Draws the background and then the filled part over it; progress outside 0..1 is clamped.
     */
    private fun drawProgressBar(guiGraphics: class_332, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        val bg = -0xD4D4D5
        val fill = -0xB350B0
        guiGraphics.method_25294(x, y, x + width, y + height, bg)
        // The fill width is truncated, so 0.999 on a 240-pixel bar fills 239 pixels.
        val fillWidth = (width * max(0f, min(1f, progress))).toInt()
        guiGraphics.method_25294(x, y, x + fillWidth, y + height, fill)
    }

    /**
     * Runs on the preview thread and does a breadth-first walk over remote dependencies, keeping
     * the first entry seen for each unique key.
     */
    private fun buildPreviewQueue() {
        val queue = mutableListOf<DlcRemoteEntry>()
        val work = ArrayDeque<DlcRemoteEntry>(missing)
        val seen = HashSet<String>()
        // For missing [A] where A needs B and C and B also needs C, the queue becomes A, B, C; the
        // second C is dropped by the seen set.
        while (!work.isEmpty()) {
            val entry = work.poll() ?: continue
            val key = entry.getUniqueKey()
            // Deduplication also guards against dependency cycles, which would otherwise keep the
            // loop running forever.
            if (!seen.add(key)) {
                continue
            }
            queue.add(entry)
            for (dep in entry.getRemoteDependencies()) {
                work.add(dep)
            }
        }
        // The whole list is swapped in at once, so the other threads see either the old empty list
        // or the finished one.
        previewQueue = queue
        detecting = false
        statusText = class_2561.method_43471("dlc_manager.remote.ready").getString()
        scrollIndex = 0
        // Button changes are handed to execute on the class_310 instance instead of being made
        // from this worker thread.
        class_310.method_1551().execute {
            if (downloadButton != null) {
                downloadButton!!.field_22764 = true
            }
            if (downloadButton != null) {
                downloadButton!!.field_22763 = true
            }
        }
    }

    /**
     * The same button starts and cancels, since updateDownloadButtonLabel switches its label while
     * a download runs.
     */
    private fun handleDownloadButton() {
        if (downloading) {
            this.requestCancel()
            return
        }
        startDownload()
    }

    /**
     * Skipping writes the part marker before leaving, so the skip is recorded under the first DLC
     * root.
     */
    private fun handleSkip() {
        writeSkipMarker()
        class_310.method_1551().method_1507(parent)
    }

    /**
     * Only sets a flag; the workers stop at their next checkCanceled call or through the cancel
     * predicate handed to DlcDownloadService.
     */
    private fun requestCancel() {
        if (!downloading || cancelRequested) {
            return
        }
        // Both buttons are turned off until downloadAll sees the flag and turns them back on, so
        // cancel cannot be pressed twice and skip cannot be used mid-cancel.
        cancelRequested = true
        statusText = class_2561.method_43471("dlc_manager.remote.canceling").getString()
        if (downloadButton != null) {
            downloadButton!!.field_22763 = false
        }
        if (skipButton != null) {
            skipButton!!.field_22763 = false
        }
    }

    /**
     * Swaps the label between cancel and download through translation keys.
     */
    private fun updateDownloadButtonLabel(isDownloading: Boolean) {
        val textKey = if (isDownloading) "dlc_manager.remote.cancel" else "dlc_manager.remote.download"
        if (downloadButton != null) {
            downloadButton!!.method_25355(class_2561.method_43471(textKey))
        }
    }

    /**
     * Freezes the selection into downloadTargets, resets per-key state and hands the list to a new
     * download thread.
     */
    private fun startDownload() {
        if (downloading) {
            return
        }
        downloading = true
        cancelRequested = false
        errorText = null
        updateDownloadButtonLabel(true)
        if (downloadButton != null) {
            downloadButton!!.field_22763 = true
        }
        if (skipButton != null) {
            skipButton!!.field_22763 = false
        }
        // The fallback copies missing into a new list, but the entries are the same objects, so
        // their progressKey values still match the rows that render draws.
        val showList: MutableList<DlcRemoteEntry> = if (previewQueue.isEmpty()) missing.toMutableList() else previewQueue
        val downloadAll = this.isAllSelected()
        // With NONE_MARKER set this is empty; downloadAll then finishes at once and returns to
        // parent, and since that is not all selected the skip marker has already been written.
        val targets = this.resolveSelectionTargets(showList)
        downloadTargets = targets.toMutableList()
        // A partial pick counts as skipping the rest, so the marker is written up front;
        // downloadAll clears it only after a full download succeeds.
        if (!downloadAll) {
            writeSkipMarker()
        }
        // Must run before the thread starts so render finds a 0 entry for each target and draws
        // empty bars instead of none.
        this.initProgressMap(downloadTargets)
        Thread({ this.downloadAll(downloadTargets, downloadAll) }, "dlc-remote-download").start()
    }

    /**
     * Runs on the download thread: a first pass over every target, then one more pass over only
     * the failures, checking for cancellation after each pass.
     */
    private fun downloadAll(pending: MutableList<DlcRemoteEntry>, downloadAll: Boolean) {
        totalCount = pending.size
        completedCount = 0
        // totalCount stays at the first batch size during the retry pass, so status numbering
        // keeps counting against the full total.
        var failed = this.runDownloadBatch(pending)

        // On cancel the screen stays open with buttons restored, so the user can start again or
        // skip.
        if (cancelRequested) {
            downloading = false
            statusText = class_2561.method_43471("dlc_manager.remote.canceled").getString()
            class_310.method_1551().execute {
                updateDownloadButtonLabel(false)
                if (downloadButton != null) {
                    downloadButton!!.field_22763 = true
                }
                if (skipButton != null) {
                    skipButton!!.field_22763 = true
                }
            }
            return
        }

        // Entries that failed the first pass get exactly one more full pass, each still with its
        // own per-candidate retries.
        if (!failed.isEmpty()) {
            failed = this.runDownloadBatch(failed)
        }

        if (cancelRequested) {
            downloading = false
            statusText = class_2561.method_43471("dlc_manager.remote.canceled").getString()
            class_310.method_1551().execute {
                updateDownloadButtonLabel(false)
                if (downloadButton != null) {
                    downloadButton!!.field_22763 = true
                }
                if (skipButton != null) {
                    skipButton!!.field_22763 = true
                }
            }
            return
        }

        // If failures remain, errorText still holds the message of the last failure and the screen
        // stays open.
        if (!failed.isEmpty()) {
            downloading = false
            class_310.method_1551().execute {
                updateDownloadButtonLabel(false)
                if (downloadButton != null) {
                    downloadButton!!.field_22763 = true
                }
                if (skipButton != null) {
                    skipButton!!.field_22763 = true
                }
            }
            return
        }

        // Success clears any error left from the first pass before the screen returns to parent.
        errorText = null
        downloading = false
        // The marker is removed only when everything was selected and every target finished.
        if (downloadAll) {
            clearSkipMarker()
        }
        class_310.method_1551().execute {
            updateDownloadButtonLabel(false)
            class_310.method_1551().method_1507(parent)
        }
    }

    /**
     * Builds new entries for each required dependency reported for this entry's Modrinth version,
     * copying root, base dir and type from the parent entry.
     */
    private fun fetchModrinthRequired(entry: DlcRemoteEntry): MutableList<DlcRemoteEntry> {
        val result = mutableListOf<DlcRemoteEntry>()
        if (entry.modrinthVersionId.isNullOrBlank()) {
            return result
        }
        try {
            val version = DlcModrinthClient.fetchVersion(entry.modrinthVersionId)
                ?: return result
            // Dependencies without a version id are skipped, since the version id is what the new
            // entry is built around.
            for (dep in version.requiredDependencies) {
                if (dep.versionId.isNullOrBlank()) {
                    continue
                }
                // Each dependency entry is made visible, listed and enabled by all, unlike a
                // hidden helper entry.
                val depEntry = DlcRemoteEntry(null, entry.dlcRoot, entry.baseDir, null as String?)
                depEntry.modrinthProjectId = dep.projectId ?: ""
                depEntry.modrinthVersionId = dep.versionId
                depEntry.type = entry.type
                depEntry.isInList = true
                depEntry.isHidden = false
                depEntry.isAllowEnableByAll = true
                // A failed lookup of the dependency's own version only loses the file name hint;
                // the entry is still added.
                try {
                    val depVersion = DlcModrinthClient.fetchVersion(dep.versionId)
                    if (depVersion != null && !depVersion.fileName.isNullOrBlank()) {
                        depEntry.fileNameHint = depVersion.fileName
                        if (depEntry.dlcIdentifier.isNullOrBlank()) {
                            depEntry.dlcIdentifier = depVersion.fileName
                        }
                    }
                } catch (e: Exception) {
                }
                // Falls back to the project id as identifier when no file name could be found.
                if (depEntry.dlcIdentifier.isNullOrBlank() && !dep.projectId.isNullOrBlank()) {
                    depEntry.dlcIdentifier = dep.projectId
                }
                result.add(depEntry)
            }
        } catch (e: Exception) {
        }
        return result
    }

    /**
     * Downloads one entry on the calling thread; returns normally on success or when the target
     * file already exists, and throws on cancel or when every candidate failed.
     */
    private fun downloadEntry(entry: DlcRemoteEntry?) {
        if (entry == null) {
            return
        }
        // Checked before any work so a pending cancel stops entries that have not started yet.
        this.checkCanceled()
        currentProgress = 0f
        val progressKey = this.progressKey(entry)
        // In parallel mode several entries run at once, so no single active entry is tracked.
        if (maxConcurrentDownloads <= 1) {
            activeDownloadEntry = entry
        }
        // The finally block clears the start time and switch request for this key on every exit
        // path, so a stale switch cannot hit a later download.
        try {
            val resolver = DlcDownloadCandidate.resolver(entry)
            // Precheck failures are swallowed, so a problem here never stops the download itself.
            this.precheckDownloadSources(entry, progressKey)
            var lastError: IOException? = null
            var attemptId = 0
            // Each candidate batch is tried with retries; a switch request moves on to the next candidate.
            while (true) {
                val candidates = resolver.next()
                // An empty batch means the resolver ran out of sources; the error thrown prefers
                // the last attempt's error, then the resolver's, then a generic missing URL error.
                if (candidates.isEmpty()) {
                    if (cancelRequested) {
                        throw DownloadCanceledException("canceled")
                    }
                    // Resets the bar only if an attempt actually ran, so a failed entry shows 0
                    // rather than partial progress.
                    if (attemptId > 0) {
                        this.setEntryProgress(progressKey, attemptId, 0f)
                    }
                    if (lastError == null) {
                        lastError = resolver.lastError()
                    }
                    if (lastError != null) {
                        throw lastError
                    }
                    throw IOException("missing download url")
                }
                // Candidates within a batch are tried in order; a break leaves the retry loop and
                // moves to the next candidate in the same batch.
                for (candidate in candidates) {
                    // Plain IO failures retry the same candidate up to maxRetry times; switch
                    // requests and segment failures skip the remaining retries.
                    for (attempt in 1..maxRetry) {
                        try {
                            this.checkCanceled()
                            // A new attempt id is recorded before any progress is reported, so
                            // updates from the previous attempt on this key are ignored from now
                            // on.
                            attemptId = attemptCounter.incrementAndGet()
                            attemptByKey.put(progressKey, attemptId)
                            this.markDownloadStart(progressKey)
                            var headerInfo: DownloadInfo? = null
                            var headerFileName: String? = null
                            // Headers are probed for direct links, or when the candidate's file
                            // name override does not look like a file name; the probe connection
                            // is closed at once and only its name, length and Content-MD5 are
                            // kept.
                            val shouldProbeHeaders = candidate.direct
                                || !DlcDownloadUtil.isLikelyFileName(candidate.fileNameOverride)
                            if (shouldProbeHeaders) {
                                headerInfo = this.openDownload(candidate.url, 0)
                                headerFileName = DlcDownloadUtil.sanitizeFileName(headerInfo.fileName)
                                this.closeQuietly(headerInfo.connection)
                            }

                            // File name priority: the candidate override, else the entry hint;
                            // unless the override is explicit, a direct link's header name wins,
                            // then a header name replaces a name that does not look like a file,
                            // then a name suggested from the URL.
                            var fileName = candidate.fileNameOverride
                            val preferExplicit = entry.isFileNameExplicit && !fileName.isNullOrBlank()
                            if (fileName.isNullOrBlank()) {
                                fileName = entry.fileNameHint
                            }
                            if (!preferExplicit) {
                                if (candidate.direct && headerFileName != null) {
                                    fileName = headerFileName
                                }
                                if (!DlcDownloadUtil.isLikelyFileName(fileName) && headerFileName != null) {
                                    fileName = headerFileName
                                }
                                if (!DlcDownloadUtil.isLikelyFileName(fileName)) {
                                    fileName = DlcDownloadService.suggestFileName(candidate.url)
                                }
                            }
                            // Also fills in a name when all sources above were blank and adds an
                            // extension when the name has no dot.
                            fileName = this.finalizeFileName(fileName, entry, candidate.url)

                            val targetPath = entry.resolveTargetPath(fileName)
                                ?: throw IOException("invalid target path")
                            Files.createDirectories(targetPath.parent)
                            // An existing file at the target counts as done: no download, no
                            // verification, and fileNameHint is not updated.
                            if (Files.exists(targetPath)) {
                                this.setEntryProgress(progressKey, attemptId, 1f)
                                return
                            }

                            // Probed candidates use the general download; others use downloadKnown
                            // with the candidate's expected size. Both stop when the user cancels
                            // or asks to switch this key.
                            val tempFile: Path = if (shouldProbeHeaders) {
                                DlcDownloadService.download(
                                    candidate.url,
                                    targetPath.parent,
                                    fileName,
                                    progressListener(progressKey, attemptId, entry),
                                    { cancelRequested || isSwitchRequested(progressKey) }
                                )
                            } else {
                                DlcDownloadService.downloadKnown(
                                    candidate.url,
                                    targetPath.parent,
                                    fileName,
                                    candidate.expectedSize,
                                    progressListener(progressKey, attemptId, entry),
                                    { cancelRequested || isSwitchRequested(progressKey) }
                                )
                            }

                            // The service may already have written to the target path; otherwise
                            // the temp file is moved over it, replacing any file that appeared
                            // meanwhile.
                            val storedPath = if (tempFile == targetPath) {
                                tempFile
                            } else {
                                Files.move(tempFile, targetPath, StandardCopyOption.REPLACE_EXISTING)
                            }

                            // Verification runs on the file already in place and deletes it on
                            // mismatch, so a bad download does not count as existing on the next
                            // try.
                            this.verifyDownloadedFile(
                                storedPath,
                                candidate,
                                headerInfo
                            )

                            this.setEntryProgress(progressKey, attemptId, 1f)
                            // The chosen name is stored on the entry and in the remote manager so
                            // later checks look for the same file.
                            entry.fileNameHint = fileName
                            DlcRemoteManager.updateFileNameKey(entry, fileName)
                            return
                        } catch (ex: DlcDownloadService.DownloadCanceledException) {
                            // The service stopped because of the cancel predicate; a switch
                            // request turns that into moving to the next candidate, anything else
                            // becomes a cancel.
                            if (isSwitchRequested(progressKey)) {
                                lastError = DownloadSwitchException("switch")
                                clearSwitchRequest(progressKey)
                                this.setEntryProgress(progressKey, attemptId, 0f)
                                break
                            }
                            throw DownloadCanceledException("canceled")
                        } catch (ex: DownloadCanceledException) {
                            // Rethrown first because it is also an IOException and would otherwise
                            // be retried by the branch below.
                            throw ex
                        } catch (ex: IOException) {
                            // A switch that surfaced as an IOException, directly or as its cause,
                            // also moves to the next candidate instead of retrying.
                            if (isSwitchException(ex)) {
                                lastError = ex
                                clearSwitchRequest(progressKey)
                                this.setEntryProgress(progressKey, attemptId, 0f)
                                break
                            }
                            // A cancel wrapped inside another IOException still ends the whole
                            // entry rather than being retried.
                            if (ex.cause is DownloadCanceledException) {
                                throw ex.cause as DownloadCanceledException
                            }
                            lastError = ex
                            // A segment failure gives up on this candidate at once instead of
                            // spending further retries on it.
                            if (ex is DlcDownloadService.SegmentDownloadException) {
                                this.setEntryProgress(progressKey, attemptId, 0f)
                                break
                            }
                            // After the last retry the bar drops to 0 before the next candidate
                            // starts.
                            if (attempt >= maxRetry) {
                                this.setEntryProgress(progressKey, attemptId, 0f)
                            }
                        }
                    }
                }
            }
        } finally {
            downloadStartByKey.remove(progressKey)
            switchRequested.remove(progressKey)
            if (activeDownloadEntry === entry) {
                activeDownloadEntry = null
            }
        }
    }

    /**
     * Runs the service precheck only when at least one hosted candidate is not already on disk;
     * progress reports go to this key with attempt id 0.
     */
    private fun precheckDownloadSources(entry: DlcRemoteEntry, progressKey: String) {
        try {
            val candidates = DlcDownloadCandidate.resolve(entry)
            if (!hasMissingHostedDownloadCandidate(entry, candidates)) {
                return
            }
            // Attempt id 0 is accepted by setEntryProgress only until the first real attempt
            // registers its id for this key.
            DlcDownloadService.precheckDownloadSources(
                candidates,
                progressListener(progressKey, 0, entry)
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Direct candidates are ignored; the first hosted candidate whose planned target path does not
     * exist makes this true, and unresolvable paths are skipped.
     */
    private fun hasMissingHostedDownloadCandidate(
        entry: DlcRemoteEntry,
        candidates: MutableList<DlcDownloadCandidate>
    ): Boolean {
        for (candidate in candidates) {
            if (candidate.direct) {
                continue
            }
            val plannedFileName = finalizeFileName(candidate.fileNameOverride, entry, candidate.url)
            val plannedTargetPath = entry.resolveTargetPath(plannedFileName) ?: continue
            if (!Files.exists(plannedTargetPath)) {
                return true
            }
        }
        return false
    }

    /**
     * Builds the listener passed to DlcDownloadService; progress is scoped to one key and attempt,
     * while status text is shared screen-wide.
     */
    private fun progressListener(progressKey: String, attemptId: Int, entry: DlcRemoteEntry?): DlcDownloadService.ProgressListener {
        return object : DlcDownloadService.StatusProgressListener {
            override fun onProgress(downloadedBytes: Long, totalBytes: Long) {
                // Reports with an unknown or zero total are ignored, so the bar holds its last
                // value instead of dividing by zero.
                if (totalBytes > 0L) {
                    setEntryProgress(
                        progressKey,
                        attemptId,
                        min(1f, downloadedBytes.toFloat() / totalBytes.toFloat())
                    )
                }
            }

            /**
             * In sequential mode the status names the entry and counts it as completedCount + 1 of
             * totalCount, for example 3 of 5 after two successes.
             */
            override fun onStatusKey(statusKey: String) {
                statusText = if (statusKey == "selecting_source") {
                    class_2561.method_43471("dlc_manager.remote.selecting_source").getString()
                } else if (maxConcurrentDownloads <= 1 && entry != null) {
                    class_2561.method_43469(
                        "dlc_manager.remote.downloading",
                        entry.resolveDisplayName(),
                        completedCount + 1,
                        totalCount
                    ).getString()
                } else {
                    class_2561.method_43471("dlc_manager.remote.downloading_multi").getString()
                }
            }
        }
    }

    /**
     * Marks a user-requested switch so the IOException handling in downloadEntry can tell it apart
     * from a real failure.
     */
    private class DownloadSwitchException(message: String?) : IOException(message)

    /**
     * Thrown from the download threads; runDownloadBatch and downloadEntryWithResult turn it into
     * a cancel instead of a failure.
     */
    private fun checkCanceled() {
        if (cancelRequested) {
            throw DownloadCanceledException("canceled")
        }
    }

    /**
     * Called at the start of every attempt, so the switch delay restarts each time a new candidate
     * or retry begins.
     */
    private fun markDownloadStart(key: String?) {
        if (key == null) {
            return
        }
        downloadStartByKey.put(key, System.currentTimeMillis())
    }

    /**
     * Read from the download threads inside the cancel predicate while the UI thread adds keys.
     */
    private fun isSwitchRequested(key: String?): Boolean {
        return key != null && switchRequested.contains(key)
    }

    private fun clearSwitchRequest(key: String?) {
        if (key != null) {
            switchRequested.remove(key)
        }
    }

    /**
     * The switch may arrive wrapped by the service, so the cause is checked as well.
     */
    private fun isSwitchException(ex: IOException): Boolean {
        if (ex is DownloadSwitchException) {
            return true
        }
        return ex.cause is DownloadSwitchException
    }

    /**
     * Counts distinct ways to fetch the entry: CurseForge counts once whether by project or file
     * id, Modrinth once by project or version id, and each direct URL once. Modrinth plus one
     * direct URL gives 2, so true.
     */
    private fun hasMultipleSources(entry: DlcRemoteEntry?): Boolean {
        if (entry == null) {
            return false
        }
        var count = 0
        if (!entry.curseforgeProjectId.isNullOrBlank()) {
            count++
        } else if (!entry.curseforgeFileId.isNullOrBlank()) {
            count++
        }
        if (!entry.modrinthProjectId.isNullOrBlank()) {
            count++
        } else if (!entry.modrinthVersionId.isNullOrBlank()) {
            count++
        }
        val directUrls = entry.getDirectUrls()
        if (directUrls.isNotEmpty()) {
            count += directUrls.size
        }
        return count > 1
    }

    /**
     * The switch button appears only for an unfinished download that has run at least
     * SWITCH_DELAY_MS on its current attempt and has more than one source.
     */
    private fun shouldShowSwitch(key: String?, entry: DlcRemoteEntry?, progress: Float): Boolean {
        if (!downloading || key == null || entry == null) {
            return false
        }
        if (progress >= 1f) {
            return false
        }
        // No recorded start means no attempt is running for this key, so nothing to switch.
        val start = downloadStartByKey.get(key) ?: return false
        if (System.currentTimeMillis() - start < SWITCH_DELAY_MS) {
            return false
        }
        return this.hasMultipleSources(entry)
    }

    /**
     * A small square with a ">" glyph; handleSwitchClick tests clicks against the same
     * SWITCH_BUTTON_SIZE box.
     */
    private fun drawSwitchButton(guiGraphics: class_332, x: Int, y: Int) {
        val right = x + SWITCH_BUTTON_SIZE
        val bottom = y + SWITCH_BUTTON_SIZE
        guiGraphics.method_25294(x, y, right, bottom, -0xB4B4B5)
        guiGraphics.method_51433(this.field_22793, ">", x + 2, y + 1, 0xE6E6E6, false)
    }

    /**
     * Recomputes the positions used by render to find which switch button was hit; a hit only adds
     * the key to switchRequested and the download thread reacts.
     */
    private fun handleSwitchClick(mouseX: Double, mouseY: Double): Boolean {
        if (!downloading) {
            return false
        }
        if (maxConcurrentDownloads <= 1) {
            val activeEntry = activeDownloadEntry
            val key = if (activeEntry != null) this.progressKey(activeEntry) else null
            if (key != null && this.shouldShowSwitch(key, activeEntry, currentProgress)) {
                val centerX = this.field_22789 / 2
                val barLeft = centerX - 120
                // Matches render's singleBarY, which is height - 70 + 12.
                val barY = (this.field_22790 - 70) + 12
                val btnX = barLeft - SWITCH_BUTTON_PAD - SWITCH_BUTTON_SIZE
                val btnY = barY - 1
                if (mouseX >= btnX.toDouble() && mouseX <= (btnX + SWITCH_BUTTON_SIZE).toDouble()
                    && mouseY >= btnY.toDouble() && mouseY <= (btnY + SWITCH_BUTTON_SIZE).toDouble()
                ) {
                    switchRequested.add(key)
                    return true
                }
            }
            return false
        }
        // Only visible rows are checked, using the same right-aligned bar layout that render draws
        // for each row.
        val showList = if (previewQueue.isEmpty()) missing else previewQueue
        val listStart = this.getListTop() + LINE_HEIGHT
        val listBottom = this.field_22790 - 70
        val maxVisible = max(1, (listBottom - listStart) / LINE_HEIGHT)
        val totalLines = showList.size
        val visibleEnd = min(totalLines, scrollIndex + maxVisible)
        for (i in scrollIndex until visibleEnd) {
            val entry = showList.get(i)
            val key = this.progressKey(entry)
            val progress = progressByKey.get(key) ?: continue
            if (!this.shouldShowSwitch(key, entry, progress)) {
                continue
            }
            val row = i - scrollIndex
            val rowY = listStart + row * LINE_HEIGHT
            val barWidth = 36
            val maxLabelWidth: Int = this.field_22793.method_1727("100%")
            val barRight = this.field_22789 - 18
            val barLeft = barRight - maxLabelWidth - 6 - barWidth
            val barTop = rowY + 2
            val btnX = barLeft - SWITCH_BUTTON_PAD - SWITCH_BUTTON_SIZE
            val btnY = barTop - 1
            if (mouseX >= btnX.toDouble() && mouseX <= (btnX + SWITCH_BUTTON_SIZE).toDouble()
                && mouseY >= btnY.toDouble() && mouseY <= (btnY + SWITCH_BUTTON_SIZE).toDouble()
            ) {
                switchRequested.add(key)
                return true
            }
        }
        return false
    }

    /**
     * An IOException subclass so it passes through the IOException-typed paths, while
     * downloadEntry rethrows it ahead of the generic handler.
     */
    private class DownloadCanceledException(message: String?) : IOException(message)

    /**
     * Opens a connection following redirects with the configured timeouts and reads the file name,
     * status, length and Content-MD5 from the response headers.
     */
    private fun openDownload(url: String, offset: Long): DownloadInfo {
        val connection = URI.create(url).toURL().openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = true
        connection.connectTimeout = connectTimeoutMs
        connection.readTimeout = taskTimeoutMs
        connection.setRequestProperty("User-Agent", "DLC-Manager")
        /**
         * A Range header is sent only for a positive offset; downloadEntry always passes 0.
         */
        if (offset > 0L) {
            connection.setRequestProperty("Range", "bytes=$offset-")
        }
        connection.connect()
        /**
         * A header-supplied name is preferred; otherwise the name comes from the final URL after
         * redirects.
         */
        var fileName = DlcDownloadHeaderUtil.extractFileNameFromHeaders(connection)
        if (fileName.isNullOrBlank()) {
            fileName = DlcDownloadUtil.extractFileNameFromUrl(connection.url.toString())
        }
        val responseCode = connection.responseCode
        val contentLength = connection.contentLengthLong
        /**
         * With a Range request the total is the remaining length plus the offset, for example 500
         * remaining at offset 1000 gives 1500; an unknown length gives -1.
         */
        val totalLength = if (contentLength > 0L) contentLength + Math.max(0L, offset) else -1L
        val contentMd5 = connection.getHeaderField("Content-MD5")
        return DownloadInfo(connection, fileName, responseCode, totalLength, contentMd5)
    }

    /**
     * Never returns blank: it falls back to the file name hint, then the identifier, then
     * "dlc-download", and adds a type-based extension only when the name has no dot.
     */
    private fun finalizeFileName(fileName: String?, entry: DlcRemoteEntry, url: String?): String {
        var result = if (fileName == null) "" else fileName
        if (result.isBlank()) {
            var fallback = entry.fileNameHint
            if (fallback.isNullOrBlank()) {
                fallback = entry.dlcIdentifier
            }
            if (fallback.isNullOrBlank()) {
                fallback = "dlc-download"
            }
            result = fallback
        }

        // A name like "mymod" for a MOD entry becomes "mymod.jar"; "mymod.v2" already has a dot
        // and is left alone.
        if (!result.contains(".")) {
            val extension = this.guessExtension(entry)
            if (extension != null) {
                result = result + extension
            }
        }

        return result
    }

    /**
     * Mods get ".jar" and the listed pack types plus UNKNOWN get ".zip"; other types or a null
     * type add nothing.
     */
    private fun guessExtension(entry: DlcRemoteEntry?): String? {
        if (entry == null || entry.type == null) {
            return null
        }
        when (entry.type) {
            DlcType.MOD -> return ".jar"
            DlcType.RESOURCE_PACK, DlcType.DATA_PACK, DlcType.TACZ_PACK, DlcType.DLC_PACK, DlcType.UNKNOWN -> return ".zip"
            else -> return null
        }
    }

    /**
     * Errors from disconnect are swallowed because only the headers were needed.
     */
    private fun closeQuietly(connection: HttpURLConnection?) {
        if (connection != null) {
            try {
                connection.disconnect()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Clears all per-key state from any previous run before seeding each target at 0.
     */
    private fun initProgressMap(pending: List<DlcRemoteEntry>?) {
        progressByKey.clear()
        attemptByKey.clear()
        downloadStartByKey.clear()
        switchRequested.clear()
        activeDownloadEntry = null
        if (pending == null) {
            return
        }
        for (entry in pending) {
            progressByKey.put(this.progressKey(entry), 0f)
        }
    }

    /**
     * Writes go to progressByKey for both modes and also to currentProgress when downloads are
     * sequential.
     */
    private fun setEntryProgress(key: String?, attemptId: Int, progress: Float) {
        if (key == null) {
            return
        }
        // Ignore updates from superseded attempts.
        val active = attemptByKey.get(key)
        if (active != null && active != attemptId) {
            return
        }
        progressByKey.put(key, progress)
        // In parallel mode currentProgress would be written by several threads at once, so only
        // the per-key map is updated.
        if (maxConcurrentDownloads <= 1) {
            currentProgress = progress
        }
    }

    /**
     * Divides by totalCount rather than the map size, so entries with no recorded progress pull
     * the average down.
     */
    private fun getTotalProgress(): Float {
        if (totalCount <= 0) {
            return 0f
        }
        var sum = 0f
        for (value in progressByKey.values) {
            sum += value
        }
        return sum / max(1, totalCount)
    }

    // The identity suffix keeps entries with the same unique key apart.
    private fun progressKey(entry: DlcRemoteEntry?): String {
        if (entry == null) {
            return ""
        }
        // For unique key "abc" this gives "abc#" plus the identity hash; a blank key leaves just
        // the "#" suffix.
        val key = entry.getUniqueKey()
        val suffix = "#" + System.identityHashCode(entry)
        return if (key.isNullOrBlank()) suffix else key + suffix
    }

    /**
     * Returns copies in the shown order: empty for NONE_MARKER, the whole list for ALL_MARKER,
     * otherwise only rows whose selectionKey is in selectedKeys.
     */
    private fun resolveSelectionTargets(showList: List<DlcRemoteEntry>?): MutableList<DlcRemoteEntry> {
        if (showList == null || showList.isEmpty()) {
            return mutableListOf()
        }
        if (this.isNoneSelected()) {
            return mutableListOf()
        }
        if (this.isAllSelected()) {
            return ArrayList<DlcRemoteEntry>(showList)
        }
        val targets = mutableListOf<DlcRemoteEntry>()
        for (entry in showList) {
            if (selectedKeys.contains(this.selectionKey(entry))) {
                targets.add(entry)
            }
        }
        return targets
    }

    /**
     * Does nothing when no DLC root is configured; only the first root ever gets a marker.
     */
    private fun writeSkipMarker() {
        val dlcRoot = this.firstDlcRoot() ?: return
        DlcRemoteMarker.writePartMarker(dlcRoot, partMarkerKey)
    }

    private fun clearSkipMarker() {
        val dlcRoot = this.firstDlcRoot() ?: return
        DlcRemoteMarker.clearPartMarker(dlcRoot, partMarkerKey)
    }

    /**
     * Returns the first configured root, or null when none is configured.
     */
    private fun firstDlcRoot(): Path? {
        val roots = DlcConfig.getDlcRoots()
        return if (roots.isEmpty()) null else roots[0]
    }

    /**
     * Keeps the set normalised: clicking a row while all are selected turns the set into every
     * other row, and checking the last missing row turns it back into ALL_MARKER.
     */
    private fun toggleSelection(entry: DlcRemoteEntry, showList: List<DlcRemoteEntry>) {
        val key = this.selectionKey(entry)
        if (key.isBlank()) {
            return
        }
        // With rows A, B and C all selected, clicking B leaves {A, C}; for a single-row list the
        // set would become empty and NONE_MARKER is added.
        if (this.isAllSelected() && !showList.isEmpty()) {
            selectedKeys.clear()
            for (item in showList) {
                val itemKey = this.selectionKey(item)
                if (!itemKey.isBlank() && itemKey != key) {
                    selectedKeys.add(itemKey)
                }
            }
            if (selectedKeys.isEmpty()) {
                selectedKeys.add(NONE_MARKER)
            }
            return
        }
        // NONE_MARKER is removed before the first real key is added so the set never mixes a
        // marker with keys.
        if (this.isNoneSelected()) {
            selectedKeys.clear()
        }
        if (selectedKeys.contains(key)) {
            selectedKeys.remove(key)
        } else {
            selectedKeys.add(key)
        }
        // Continuing the example, clicking B again makes the set {A, B, C}; its size equals the 3
        // rows, so it collapses to ALL_MARKER.
        if (!showList.isEmpty() && selectedKeys.size == showList.size) {
            selectedKeys.clear()
            selectedKeys.add(ALL_MARKER)
            return
        }
        // An empty set is stored as NONE_MARKER so isNoneSelected and resolveSelectionTargets see
        // an explicit empty selection.
        if (selectedKeys.isEmpty()) {
            selectedKeys.add(NONE_MARKER)
        }
    }

    /**
     * The config path wins, then the identifier, then the unique key; unlike progressKey it has no
     * identity suffix, so the choice survives the list being rebuilt.
     */
    private fun selectionKey(entry: DlcRemoteEntry?): String {
        if (entry == null) {
            return ""
        }
        val config = entry.configPath
        if (config != null) {
            return config.toString()
        }
        val identifier = entry.dlcIdentifier
        if (!identifier.isNullOrBlank()) {
            return identifier
        }
        return entry.getUniqueKey()
    }

    /**
     * Three nested rectangles: a 1-pixel border, an inner background and, when checked, a fill
     * inset by 2 pixels.
     */
    private fun drawCheckbox(guiGraphics: class_332, x: Int, y: Int, size: Int, checked: Boolean) {
        val border = -0x949495
        val bg = -0xD4D4D5
        val fill = -0xB350B0
        guiGraphics.method_25294(x, y, x + size, y + size, border)
        guiGraphics.method_25294(x + 1, y + 1, x + size - 1, y + size - 1, bg)
        if (checked) {
            guiGraphics.method_25294(x + 2, y + 2, x + size - 2, y + size - 2, fill)
        }
    }

    /**
     * 54 is render's 20 + 18 + 16 above the list, plus 12 while the detecting line is shown.
     */
    private fun getListTop(): Int {
        var y = 54
        if (detecting && !downloading) {
            y += 12
        }
        return y
    }

    /**
     * Flips between ALL_MARKER and NONE_MARKER; any partial selection becomes all.
     */
    private fun toggleSelectAll() {
        if (this.isAllSelected()) {
            selectedKeys.clear()
            selectedKeys.add(NONE_MARKER)
            return
        }
        selectedKeys.clear()
        selectedKeys.add(ALL_MARKER)
    }

    /**
     * The markers live in the same set as real keys, so these checks are plain membership tests.
     */
    private fun isAllSelected(): Boolean {
        return selectedKeys.contains(ALL_MARKER)
    }

    private fun isNoneSelected(): Boolean {
        return selectedKeys.contains(NONE_MARKER)
    }

    /**
     * Returns the entries that failed; canceled and unstarted entries are not added, and a cancel
     * ends the batch early.
     */
    private fun runDownloadBatch(pending: MutableList<DlcRemoteEntry>): MutableList<DlcRemoteEntry> {
        val failed = mutableListOf<DlcRemoteEntry>()
        if (pending.isEmpty()) {
            return failed
        }
        if (cancelRequested) {
            return failed
        }
        // Sequential mode runs each entry on this thread and sets the status line before each
        // download.
        if (maxConcurrentDownloads <= 1) {
            for (entry in pending) {
                if (cancelRequested) {
                    break
                }
                statusText = class_2561.method_43469(
                    "dlc_manager.remote.downloading",
                    entry.resolveDisplayName(),
                    completedCount + 1,
                    totalCount
                ).getString()
                try {
                    downloadEntry(entry)
                    completedCount++
                } catch (e: Exception) {
                    if (e is DownloadCanceledException) {
                        cancelRequested = true
                        break
                    }
                    failed.add(entry)
                    val message: String? = e.message
                    errorText = class_2561.method_43469("dlc_manager.remote.error", message)
                        .getString()
                }
            }
            return failed
        }

        // Parallel mode uses a fresh pool per batch and takes results in the order they finish,
        // not the order submitted.
        val executor = Executors.newFixedThreadPool(maxConcurrentDownloads)
        val completion = ExecutorCompletionService<DownloadResult>(executor)
        for (entry in pending) {
            completion.submit(Callable { this.downloadEntryWithResult(entry) })
        }

        val total = pending.size
        // Exactly one result is taken per submitted entry unless a cancel breaks the loop first.
        for (i in 0..<total) {
            try {
                val future = completion.take()
                val result = future.get()
                if (result.canceled) {
                    cancelRequested = true
                } else if (result.success) {
                    completedCount++
                } else {
                    failed.add(result.entry)
                    if (result.error != null) {
                        errorText = class_2561.method_43469(
                            "dlc_manager.remote.error",
                            result.error.message
                        ).getString()
                    }
                }
            } catch (e: Exception) {
                if (e is DownloadCanceledException) {
                    cancelRequested = true
                } else {
                    errorText = class_2561.method_43469("dlc_manager.remote.error", e.message)
                        .getString()
                    failed.add(pending.get(i))
                }
            }
            // On cancel the loop stops waiting for the remaining results.
            if (cancelRequested) {
                break
            }
        }

        // Interrupts any workers still running, since the results are no longer collected.
        executor.shutdownNow()
        return failed
    }

    /**
     * Turns the outcome into a value so the pool loop can tell success, cancel and failure apart
     * without exceptions.
     */
    private fun downloadEntryWithResult(entry: DlcRemoteEntry): DownloadResult {
        return try {
            downloadEntry(entry)
            DownloadResult(entry, true, false, null)
        } catch (e: DownloadCanceledException) {
            return DownloadResult(entry, false, true, null)
        } catch (e: Exception) {
            return DownloadResult(entry, false, false, e)
        }
    }

    /**
     * Produced only by downloadEntryWithResult: success true, canceled true, or a non-null error,
     * one per result.
     */
    private class DownloadResult(val entry: DlcRemoteEntry, val success: Boolean, val canceled: Boolean, val error: java.lang.Exception?) {
    }

    /**
     * Keeps the probed connection next to its header values; downloadEntry closes the connection
     * right after reading them.
     */
    private class DownloadInfo(val connection: HttpURLConnection, val fileName: String?, val responseCode: Int, val totalBytes: Long, val contentMd5: String?) {
    }

    /**
     * Checks one thing in order of preference: the candidate's hash, else the Content-MD5 header,
     * else the expected size; a mismatch deletes the file and throws, and with none of these the
     * file is accepted.
     */
    private fun verifyDownloadedFile(
        tempFile: Path?,
        candidate: DlcDownloadCandidate?,
        info: DownloadInfo?
    ) {
        this.checkCanceled()
        // Hash types go through mapHashAlgorithm, so "sha-256" becomes "SHA-256" and the
        // comparison ignores case.
        var hashType = candidate?.hashType
        val hashValue = candidate?.hashValue
        if (hashType != null && !hashValue.isNullOrBlank()) {
            val algorithm = this.mapHashAlgorithm(hashType)
            val actual = DlcDownloadUtil.computeHashHex(tempFile, algorithm)
            val expected = DlcDownloadUtil.normalizeHash(hashValue)
            if (actual != null && actual.equals(expected, true)) {
                return
            }
            Files.deleteIfExists(tempFile)
            throw IOException("hash mismatch")
        }

        if (info != null && !info.contentMd5.isNullOrBlank()) {
            val expectedMd5 = DlcDownloadUtil.normalizeHash(info.contentMd5)
            val actualHex = DlcDownloadUtil.computeHashHex(tempFile, "MD5")
            val actualBase64 = DlcDownloadUtil.computeMd5Base64(tempFile)
            // Content-MD5 may be sent as hex or Base64, so both forms are computed and either may
            // match.
            if (actualHex != null && actualBase64 != null
                && (expectedMd5.equals(actualHex, true) || expectedMd5.equals(actualBase64, true))
            ) {
                return
            }
            Files.deleteIfExists(tempFile)
            throw IOException("hash mismatch")
        }

        // The candidate's size is preferred; the header total is only used when the candidate has
        // none and headers were probed.
        var expectedSize = candidate?.expectedSize ?: -1L
        if (expectedSize <= 0L && info != null && info.totalBytes > 0L) {
            expectedSize = info.totalBytes
        }
        if (expectedSize > 0L) {
            val actualSize = Files.size(tempFile)
            if (actualSize != expectedSize) {
                Files.deleteIfExists(tempFile)
                throw IOException("size mismatch")
            }
        }
    }

    /**
     * Maps common spellings in any case to standard algorithm names and passes other values
     * through unchanged, so "crc32" reaches computeHashHex as it is.
     */
    private fun mapHashAlgorithm(hashType: String?): String? {
        if (hashType == null) {
            return null
        }
        when (hashType.lowercase()) {
            "sha1", "sha-1" -> return "SHA-1"
            "sha256", "sha-256" -> return "SHA-256"
            "sha512", "sha-512" -> return "SHA-512"
            "md5" -> return "MD5"
            else -> return hashType
        }
    }

    /**
     * Delegates the extension stripping to DlcDcFormatUtil.stripConfigExtension.
     */
    private fun stripJson(name: String): String {
        return DlcDcFormatUtil.stripConfigExtension(name)
    }

    /**
     * Layout sizes in pixels shared by drawing and hit testing, the selection markers, and the
     * switch button settings.
     */
    companion object {
        private const val LINE_HEIGHT = 10
        private const val CHECKBOX_SIZE = 8
        private const val CHECKBOX_X = 12
        private const val NONE_MARKER = "__NONE__"
        private const val ALL_MARKER = "__ALL__"
        /**
         * 20,000 ms, so a source switch is offered only after an attempt has run for 20 seconds.
         */
        private const val SWITCH_DELAY_MS = 20000L
        private const val SWITCH_BUTTON_SIZE = 8
        private const val SWITCH_BUTTON_PAD = 4
    }
}
