/*
 * Shows the items a server reports as missing and lets the user tick which to fetch. It asks the
 * server to start the download and polls its status on a background thread, drawing progress for
 * each row and for the whole download. The list fetch and the download start run on the common
 * pool. Their results come back through the client executor. The volatile fields and progressByKey
 * are written by worker threads and read while rendering. pollGeneration acts as a cancellation
 * token: each poll loop captures a value and exits once it changes. Teardown bumps it too, and a
 * later method_25426 resumes polling if a download was still marked as running.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerRemoteItem
import com.selladex.dlc_manager.client.server.DlcServerRemoteStatus
import com.selladex.dlc_manager.core.DlcDcConfigIO
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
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
 * parent is the screen returned to on back, on an empty list and on finish. serverEntry is passed
 * unchanged to every DlcServerConnection call.
 */
class DlcServerRemoteDownloadScreen(
    private val parent: class_437?,
    private val serverEntry: DlcServerEntry?
) : DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.remote.title")) {
    /**
     * Holds either ALL_MARKER alone or individual item keys, never both, as toggleSelectAll and
     * toggleSelection maintain. It starts as the marker, so everything is selected until the user
     * unticks something.
     */
    private val selectedKeys = HashSet<String>(setOf(ALL_MARKER))
    /**
     * Written by the poll thread and read during rendering, hence the concurrent map. Values are
     * raw ratios, clamped only when drawn.
     */
    private val progressByKey = ConcurrentHashMap<String, Float>()
    @Volatile
    private var items: List<DlcServerRemoteItem> = emptyList()
    private var downloadButton: class_4185? = null
    private var backButton: class_4185? = null
    @Volatile
    private var loading = true
    /**
     * Set true by handleDownload and cleared by the poll thread on finish or by the start-failure
     * callback. It is also the poll loop's run condition.
     */
    @Volatile
    private var downloading = false
    @Volatile
    private var status: DlcServerRemoteStatus? = null
    @Volatile
    private var errorText: String? = null
    private var scrollIndex = 0
    private var draggingScrollBar = false
    private var scrollBarDragOffset = 0
    /**
     * High-water mark for the overall bar, so a poll that computes a lower ratio never moves it
     * backwards. It is never reset while this screen object lives.
     */
    private var lastTotalProgress = 0f
    private val pollGeneration = AtomicInteger(0)
    /**
     * Marks that teardown cut polling short, so the next method_25426 knows to start a fresh poll
     * thread.
     */
    private var pollStopped = false

    /**
     * Both buttons sit 40 pixels above field_22790, centred with a 12 pixel gap. The download
     * button starts inactive and is only enabled once a non-empty list arrives. Every call reloads
     * the list.
     */
    override fun method_25426() {
        val buttonWidth = 120
        val buttonHeight = 20
        val y = field_22790 - 40
        val download = class_4185.method_46430(class_2561.method_43471("dlc_manager.remote.download")) {
            handleDownload()
        }.method_46434(field_22789 / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight).method_46431()
        download.field_22763 = false
        val back = class_4185.method_46430(class_2561.method_43471("dlc_manager.required.skip")) {
            class_310.method_1551().method_1507(parent)
        }.method_46434(field_22789 / 2 + 6, y, buttonWidth, buttonHeight).method_46431()
        downloadButton = download
        backButton = back
        method_37063(download)
        method_37063(back)
        loadMissingList()
        // The old poll thread exited when teardown bumped the generation. If the download is still
        // flagged as running, a new thread with a fresh generation picks up the polling.
        if (downloading && pollStopped) {
            pollStopped = false
            startPolling()
        }
    }

    /**
     * Bumping the generation makes a running poll thread leave its loop at the next check. It also
     * stops that thread's finish callback from switching screens.
     */
    override fun method_25432() {
        pollGeneration.incrementAndGet()
        pollStopped = true
        super.method_25432()
    }

    /**
     * Fetches off-thread and applies the result on the client executor. A null list shows the
     * failure text. An empty list returns straight to parent. Otherwise the download button is
     * enabled. The exception slot of whenComplete can be ignored because fetchMissing already
     * turns exceptions into null.
     */
    private fun loadMissingList() {
        loading = true
        val future = CompletableFuture.supplyAsync { fetchMissing() }
        future.whenComplete { list, _ ->
            class_310.method_1551().execute {
                loading = false
                if (list == null) {
                    errorText = class_2561.method_43471("dlc_manager.server.remote_missing_failed").string
                } else {
                    items = list
                    if (items.isEmpty()) {
                        class_310.method_1551().method_1507(parent)
                    } else {
                        downloadButton?.field_22763 = true
                    }
                }
            }
        }
    }

    /**
     * Any exception from the connection becomes null, which loadMissingList treats as a failed
     * fetch.
     */
    private fun fetchMissing(): List<DlcServerRemoteItem>? {
        return try {
            DlcServerConnection.fetchRemoteMissingList(serverEntry, 8000)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Ignored while a download is running or when nothing is selected, meaning no marker and no
     * keys. The generation is captured before the request so that a teardown during the request
     * can be detected.
     */
    private fun handleDownload() {
        if (downloading || (!isAllSelected() && selectedKeys.isEmpty())) {
            return
        }
        downloading = true
        downloadButton?.field_22763 = false
        val generation = pollGeneration.get()
        val future = CompletableFuture.supplyAsync { startDownload() }
        future.whenComplete { started, _ ->
            if (started != null) {
                // Example: generation 3 is captured and the screen is torn down, raising it to 4.
                // The mismatch skips polling here, but downloading stays true and pollStopped is
                // set, so a later method_25426 resumes polling.
                if (generation == pollGeneration.get()) {
                    startPolling()
                }
            } else {
                // A null start result rolls back on the client executor: downloading is cleared,
                // the button is re-enabled and the failure text is shown.
                class_310.method_1551().execute {
                    downloading = false
                    downloadButton?.field_22763 = true
                    errorText = class_2561.method_43471("dlc_manager.server.remote_missing_failed").string
                }
            }
        }
    }

    /**
     * The key list is built on the worker thread just before the request. Any exception yields
     * null, which handleDownload treats as a failed start.
     */
    private fun startDownload(): DlcServerRemoteStatus? {
        return try {
            val keys = resolveSelectionKeys()
            DlcServerConnection.startRemoteDownload(serverEntry, 8000, keys)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Incrementing claims the poll loop for this thread, and any older loop sees the mismatch and
     * quits. The thread asks for status every 200 ms. A null status from a failed fetch is
     * skipped, and the loop simply tries again.
     */
    private fun startPolling() {
        val generation = pollGeneration.incrementAndGet()
        Thread({
            while (downloading && generation == pollGeneration.get()) {
                val next = fetchStatus()
                if (next != null) {
                    updateStatus(next)
                    // Clearing downloading stops this loop and any other. The ok result is
                    // computed before posting, so the executor task works from this snapshot.
                    if (next.finished) {
                        downloading = false
                        val ok = isStatusOk(next)
                        class_310.method_1551().execute {
                            if (ok) {
                                DlcScreenCompat.addOrUpdatePeriodicNotification(class_310.method_1551().method_1566(),
                                    class_2561.method_43471("dlc_manager.server.remote_missing_success"), class_2561.method_43473()
                                )
                            } else {
                                DlcScreenCompat.addOrUpdatePeriodicNotification(class_310.method_1551().method_1566(),
                                    class_2561.method_43471("dlc_manager.server.remote_missing_failed"), class_2561.method_43473()
                                )
                            }
                            // Only the two known parent screen types are told to refresh. Any
                            // other parent is left as is.
                            when (val parentScreen = parent) {
                                is DlcServerManagerScreen -> parentScreen.refreshServerInfo()
                                is DlcServerMaLiLibScreen -> parentScreen.refreshServerInfo()
                            }
                            // If the screen was torn down or polling restarted meanwhile, the
                            // notification and refresh still happen but the screen switch is
                            // skipped.
                            if (generation == pollGeneration.get()) {
                                class_310.method_1551().method_1507(parent)
                            }
                        }
                        return@Thread
                    }
                }
                // An interrupt ends the loop without a finish result, leaving downloading true.
                try {
                    Thread.sleep(200)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }, "dlc-server-remote-poll").start()
    }

    /**
     * Success needs the overall success flag and no item that is done but failed. Items still in
     * progress do not count against it. Example: items [done and ok, done and failed] with success
     * true give false.
     */
    private fun isStatusOk(next: DlcServerRemoteStatus?): Boolean {
        if (next == null) {
            return false
        }
        for (item in next.items) {
            if (item!!.done && !item.success) {
                return false
            }
        }
        return next.success
    }

    private fun fetchStatus(): DlcServerRemoteStatus? {
        return try {
            DlcServerConnection.fetchRemoteDownloadStatus(serverEntry, 3000)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Stores the snapshot for rendering, then records a per-item ratio. Example: 512 of 2048 bytes
     * gives 0.25. An unknown size gives 1 if the item is done and 0 otherwise. Keyless items are
     * skipped, and entries are never removed.
     */
    private fun updateStatus(next: DlcServerRemoteStatus?) {
        status = next
        if (next == null) {
            return
        }
        for (item in next.items) {
            val key = item!!.key ?: continue
            val progress = if (item.totalBytes > 0L) {
                item.downloadedBytes.toFloat() / item.totalBytes.toFloat()
            } else if (item.done) {
                1f
            } else {
                0f
            }
            progressByKey.put(key, progress)
        }
    }

    /**
     * Layout: the title is at y 20 and the description at 38. The list starts at 54, pushed down
     * 12 pixels each by the detecting line and the error line when shown.
     */
    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = field_22789 / 2
        var y = 20
        guiGraphics.method_27534(field_22793, field_22785, centerX, y, 0xFFFFFF)
        y += 18
        guiGraphics.method_27534(field_22793,
            class_2561.method_43471("dlc_manager.remote.desc"), centerX, y, 0xC8C8C8
        )
        y += 16

        if (loading) {
            guiGraphics.method_27534(field_22793,
                class_2561.method_43471("dlc_manager.remote.detecting"), centerX, y, 0xE6E6E6
            )
            y += 12
        }

        val error = errorText
        if (!error.isNullOrBlank()) {
            guiGraphics.method_27534(field_22793, DlcTextFormatter.parse(error), centerX, y, 0xE6E6E6)
            y += 12
        }

        val listTop = y
        // With neither optional line shown, listTop is 54, matching getListTop, which the input
        // handlers use.
        drawCheckbox(guiGraphics, CHECKBOX_X, listTop + 1, CHECKBOX_SIZE, isAllSelected())
        guiGraphics.method_51439(field_22793,
            class_2561.method_43471("dlc_manager.remote.select_all"),
            CHECKBOX_X + CHECKBOX_SIZE + 6, listTop, 0xE6E6E6, false
        )

        val listStart = listTop + LINE_HEIGHT
        val listBottom = this.field_22790 - 70
        // Example: with field_22790 at 240, listBottom is 170 and listStart is 64, giving 106 / 10
        // = 10 rows. With 30 items, maxScroll is 20.
        val maxVisible = maxOf(1, (listBottom - listStart) / LINE_HEIGHT)
        val totalLines = items.size
        val maxScroll = maxOf(0, totalLines - maxVisible)
        // Re-clamped each frame because the item count or the window height may have shrunk since
        // the last scroll.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }
        val end = min(totalLines, scrollIndex + maxVisible)
        var index = scrollIndex
        while (index < end) {
            val item = items[index]
            val rowY = listStart + (index - scrollIndex) * LINE_HEIGHT
            val checked = isAllSelected() || selectedKeys.contains(item!!.key)
            drawCheckbox(guiGraphics, CHECKBOX_X, rowY + 1, CHECKBOX_SIZE, checked)
            val name = resolveDisplayName(item)
            guiGraphics.method_51439(field_22793, DlcTextFormatter.parse(name),
                CHECKBOX_X + CHECKBOX_SIZE + 6, rowY, 0xE6E6E6, false
            )
            if (downloading) {
                // Progress appears only for keys that some status snapshot has reported.
                val progress = progressByKey[item!!.key]
                if (progress != null) {
                    // Example: a ratio of 0.456 gives 46%.
                    val percent = (clampProgress(progress) * 100f).roundToInt()
                    val progressText = "$percent%"
                    val textWidth = field_22793.method_1727(progressText)
                    // The percent column is as wide as "100%", so the bar stays put as digits
                    // change and the text is right-aligned inside it.
                    val percentBoxWidth = field_22793.method_1727("100%")
                    val barWidth = 36
                    val barHeight = 6
                    val percentRight = this.field_22789 - 18
                    val percentLeft = percentRight - percentBoxWidth
                    val barRight = percentLeft - 6
                    val barLeft = barRight - barWidth
                    val barY = rowY + 2
                    drawProgressBar(guiGraphics, barLeft, barY, barWidth, barHeight, progress)
                    guiGraphics.method_51433(field_22793, progressText, percentRight - textWidth, rowY, 0xC8C8C8, false)
                }
            }
            index++
        }

        drawScrollBar(guiGraphics, listStart, listBottom, totalLines, maxVisible, maxScroll)

        val currentStatus = status
        // The overall block starts at field_22790 - 70, the same line used as the list bottom.
        if (downloading && currentStatus != null) {
            y = this.field_22790 - 70
            val totalProgress = resolveTotalProgress(currentStatus)
            val statusText = if ("selecting_source" == currentStatus.statusKey) {
                class_2561.method_43471("dlc_manager.remote.selecting_source")
            } else {
                class_2561.method_43471("dlc_manager.remote.downloading_multi")
            }
            guiGraphics.method_27534(field_22793, statusText, centerX, y, 0xE6E6E6)
            y += 12
            drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, totalProgress)
            val percent = (totalProgress * 100f).roundToInt()
            guiGraphics.method_25300(field_22793, "$percent%", centerX, y + 10, 0xC8C8C8)
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * Fallback order: the name for the normalized current language key, then "en_us", then the
     * first map value, then item.name, then the key, and finally an empty string. Blank names are
     * skipped at each step.
     */
    private fun resolveDisplayName(item: DlcServerRemoteItem?): String {
        if (item == null) {
            return ""
        }
        if (!item.displayNames.isEmpty()) {
            val lang = DlcDcConfigIO.normalizeLangKey(class_310.method_1551().field_1690.field_1883)
            var name = if (lang == null) null else item.displayNames.get(lang)
            if (name.isNullOrBlank()) {
                name = item.displayNames.get("en_us")
            }
            if (name.isNullOrBlank()) {
                name = item.displayNames.values.firstOrNull()
            }
            if (!name.isNullOrBlank()) {
                return name
            }
        }
        if (!item.name.isNullOrBlank()) {
            return item.name!!
        }
        return item.key ?: ""
    }

    /**
     * Averages the clamped per-item ratios, falling back to the overall byte counts, then to the
     * completed item count. Example: items at 0.5, 1.0 and 0 average 0.5. If a later poll computes
     * 0.4, 0.5 is still returned. The final fallback returns 0 without consulting the high-water
     * mark.
     */
    private fun resolveTotalProgress(status: DlcServerRemoteStatus?): Float {
        if (status == null) {
            return 0f
        }
        if (!status.items.isEmpty()) {
            var sum = 0f
            var count = 0
            for (item in status.items) {
                val progress = if (item!!.totalBytes > 0L) {
                    item.downloadedBytes.toFloat() / item.totalBytes.toFloat()
                } else if (item.done) {
                    1f
                } else {
                    0f
                }
                sum += clampProgress(progress)
                count++
            }
            if (count > 0) {
                val computed = clampProgress(sum / count.toFloat())
                lastTotalProgress = maxOf(lastTotalProgress, computed)
                return lastTotalProgress
            }
        }
        if (status.totalBytes > 0L) {
            val computed = clampProgress(status.downloadedBytes.toFloat() / status.totalBytes.toFloat())
            lastTotalProgress = maxOf(lastTotalProgress, computed)
            return lastTotalProgress
        }
        if (status.totalCount > 0) {
            val computed = clampProgress(status.completedCount.toFloat() / status.totalCount.toFloat())
            lastTotalProgress = maxOf(lastTotalProgress, computed)
            return lastTotalProgress
        }
        return 0f
    }

    private fun clampProgress(value: Float): Float {
        return max(0f, min(1f, value))
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(deltaY)
    }

    /**
     * Moves exactly one row per wheel event whatever the magnitude, with positive deltaY scrolling
     * up. Returns false when the list fits, so the event is not consumed.
     */
    private fun handleMouseScrolled(deltaY: Double): Boolean {
        val listTop = getListTop() + LINE_HEIGHT
        val listBottom = this.field_22790 - 70
        val maxVisible = maxOf(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = items.size
        val maxScroll = maxOf(0, totalLines - maxVisible)
        if (maxScroll > 0) {
            val direction = if ((deltaY > 0)) -1 else 1
            scrollIndex = max(0, min(maxScroll, scrollIndex + direction))
            return true
        }
        return false
    }

    /**
     * The scrollbar gets the first chance at a left click. Checkbox hits count only while no
     * download runs, and only inside the checkbox square itself, not the whole row.
     */
    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0) {
            if (beginScrollDrag(mouseX, mouseY)) {
                return true
            }
        }
        if (!downloading) {
            val listTop = getListTop()
            val listBottom = this.field_22790 - 70
            if (mouseY >= listTop && mouseY < listTop + LINE_HEIGHT) {
                val boxX = CHECKBOX_X
                val boxY = listTop + 1
                if (mouseX >= boxX && mouseX <= boxX + CHECKBOX_SIZE && mouseY >= boxY && mouseY <= boxY + CHECKBOX_SIZE) {
                    toggleSelectAll()
                    return true
                }
            }
            val listStart = listTop + LINE_HEIGHT
            if (mouseY >= listStart && mouseY < listBottom) {
                // Example: with listStart 64, mouseY 87.5 maps to row 2, so item scrollIndex + 2.
                val row = ((mouseY - listStart) / LINE_HEIGHT).toInt()
                val index = scrollIndex + row
                if (index >= 0 && index < items.size) {
                    val boxX = CHECKBOX_X
                    val boxY = listStart + row * LINE_HEIGHT + 1
                    if (mouseX >= boxX && mouseX <= boxX + CHECKBOX_SIZE && mouseY >= boxY && mouseY <= boxY + CHECKBOX_SIZE) {
                        toggleSelection(items[index])
                        return true
                    }
                }
            }
        }
        return super.method_25402(mouseX, mouseY, button)
    }

    /**
     * Dragging only takes effect after beginScrollDrag has set draggingScrollBar.
     */
    override fun method_25403(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        if (button == 0 && draggingScrollBar) {
            updateScrollFromDrag(mouseY)
            return true
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY)
    }

    override fun method_25406(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0 && draggingScrollBar) {
            draggingScrollBar = false
            return true
        }
        return super.method_25406(mouseX, mouseY, button)
    }

    private fun drawScrollBar(
        guiGraphics: class_332,
        top: Int,
        bottom: Int,
        totalLines: Int,
        maxVisible: Int,
        maxScroll: Int
    ) {
        // The thumb height is proportional to the visible share, with a minimum of 12. Example:
        // track 106, 10 visible of 30 gives 35. maxTrack is then 71, and scrollIndex 10 of
        // maxScroll 20 puts the thumb 35 pixels down.
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }
        val barX = this.field_22789 - 12
        val barWidth = 4
        val barHeight = max(12, ((bottom - top) * maxVisible) / totalLines)
        val trackHeight = bottom - top
        val maxTrack = max(1, trackHeight - barHeight)
        val barY = top + ((scrollIndex.toFloat() / maxScroll.toFloat()) * maxTrack).toInt()
        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, -0xd4d4d5)
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, -0x949495)
    }

    /**
     * Repeats drawScrollBar's geometry, but takes the list top from getListTop. A press on the
     * thumb starts a drag and remembers where it was grabbed. A press elsewhere on the track jumps
     * so the thumb centres on the pointer, without starting a drag.
     */
    private fun beginScrollDrag(mouseX: Double, mouseY: Double): Boolean {
        val listTop = getListTop() + LINE_HEIGHT
        val listBottom = this.field_22790 - 70
        val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = items.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return false
        }
        val barX = this.field_22789 - 12
        val barWidth = 4
        val barHeight = max(12, ((listBottom - listTop) * maxVisible) / totalLines)
        val trackHeight = listBottom - listTop
        val maxTrack = max(1, trackHeight - barHeight)
        val barY = listTop + ((scrollIndex.toFloat() / maxScroll.toFloat()) * maxTrack).toInt()
        if (mouseX < barX || mouseX > barX + barWidth || mouseY < listTop || mouseY > listBottom) {
            return false
        }
        if (mouseY in barY.toDouble()..(barY + barHeight).toDouble()) {
            draggingScrollBar = true
            scrollBarDragOffset = mouseY.toInt() - barY
            return true
        }
        var targetBarY = mouseY.toInt() - barHeight / 2
        targetBarY = max(listTop, min(listTop + maxTrack, targetBarY))
        val newIndex = (((targetBarY - listTop).toFloat() / maxTrack.toFloat()) * maxScroll).roundToInt()
        scrollIndex = max(0, min(maxScroll, newIndex))
        return true
    }

    /**
     * Subtracts the grab offset so the thumb does not snap its top edge to the pointer. The thumb
     * position is then mapped back to a rounded row index.
     */
    private fun updateScrollFromDrag(mouseY: Double) {
        val listTop = getListTop() + LINE_HEIGHT
        val listBottom = this.field_22790 - 70
        val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = items.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }
        val barHeight = max(12, ((listBottom - listTop) * maxVisible) / totalLines)
        val trackHeight = listBottom - listTop
        val maxTrack = max(1, trackHeight - barHeight)
        var targetBarY = mouseY.toInt() - scrollBarDragOffset
        targetBarY = max(listTop, min(listTop + maxTrack, targetBarY))
        val newIndex = (((targetBarY - listTop).toFloat() / maxTrack.toFloat()) * maxScroll).roundToInt()
        scrollIndex = max(0, min(maxScroll, newIndex))
    }

    /**
     * The filled width is truncated. Example: width 36 at 0.5 fills 18 pixels.
     */
    private fun drawProgressBar(guiGraphics: class_332, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        val bg = -0xd4d4d5
        val fg = -0xb350b0
        guiGraphics.method_25294(x, y, x + width, y + height, bg)
        val filled = (width * clampProgress(progress)).toInt()
        guiGraphics.method_25294(x, y, x + filled, y + height, fg)
    }

    /**
     * Draws a 1 pixel outline, a background inset by 1, and when checked a fill inset by 2. A size
     * of 8 leaves a 4 by 4 fill.
     */
    private fun drawCheckbox(guiGraphics: class_332, x: Int, y: Int, size: Int, checked: Boolean) {
        val bg = -0xd4d4d5
        val outline = -0x949495
        val fill = -0xb350b0
        guiGraphics.method_25294(x, y, x + size, y + size, outline)
        guiGraphics.method_25294(x + 1, y + 1, x + size - 1, y + size - 1, bg)
        if (checked) {
            guiGraphics.method_25294(x + 2, y + 2, x + size - 2, y + size - 2, fill)
        }
    }

    /**
     * Fixed at 54, which is 20 + 18 + 16, the same list top render uses when no optional line is
     * drawn.
     */
    private fun getListTop(): Int {
        return 54
    }

    private fun isAllSelected(): Boolean {
        return selectedKeys.contains(ALL_MARKER)
    }

    /**
     * With the marker present, this clears to nothing selected. Otherwise any individual keys are
     * replaced by the marker.
     */
    private fun toggleSelectAll() {
        if (isAllSelected()) {
            selectedKeys.clear()
            return
        }
        selectedKeys.clear()
        selectedKeys.add(ALL_MARKER)
    }

    /**
     * Unticking while all are selected expands the selection to every other key. Reaching as many
     * keys as items collapses it back to the marker. Example: items A, B and C with all selected;
     * clicking B leaves {A, C}, and clicking B again gives three keys, which become the marker.
     * Blank keys are ignored.
     */
    private fun toggleSelection(item: DlcServerRemoteItem?) {
        val key = item?.key
        if (key.isNullOrBlank()) {
            return
        }
        if (isAllSelected()) {
            selectedKeys.clear()
            for (entry in items) {
                val entryKey = entry!!.key
                if (entryKey != null && entryKey != key) {
                    selectedKeys.add(entryKey)
                }
            }
            return
        }
        if (selectedKeys.contains(key)) {
            selectedKeys.remove(key)
        } else {
            selectedKeys.add(key)
        }
        if (!items.isEmpty() && selectedKeys.size == items.size) {
            selectedKeys.clear()
            selectedKeys.add(ALL_MARKER)
        }
    }

    private fun resolveSelectionKeys(): List<String> {
        // An empty key list asks the server for every missing item.
        if (isAllSelected()) {
            return emptyList()
        }
        // A copy, so the request carries a fixed list rather than the live set.
        return ArrayList(selectedKeys)
    }

    companion object {
        /**
         * Row pitch in pixels, shared by render, scrolling and click hit tests.
         */
        private const val LINE_HEIGHT = 10
        private const val CHECKBOX_SIZE = 8
        private const val CHECKBOX_X = 12
        /**
         * Sentinel stored in selectedKeys to mean every item, including ones without a key.
         */
        private const val ALL_MARKER = "__ALL__"
    }
}
