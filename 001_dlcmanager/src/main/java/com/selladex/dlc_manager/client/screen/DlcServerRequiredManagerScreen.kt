/*
 * Shows the server's list of required DLC entries, with per-entry download or uninstall buttons,
 * an apply-all button with a progress overlay, and a back button. The list is fetched off the
 * client thread and applied back on it through class_310.method_1551().execute. A download request
 * either finishes at once or starts a polling thread that reads status every 200 ms and writes
 * progress into shared volatile and concurrent fields. Drawing reads those fields each frame. When
 * a run ends, finishDownload shows a notification, resets the buttons and reloads the list, so
 * entry states always come from the server. Uninstall first walks the dependency graph to collect
 * every id to remove.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.required.DlcRequiredNotice
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerRequiredItem
import com.selladex.dlc_manager.client.server.DlcServerRequiredStatus
import com.selladex.dlc_manager.core.DlcConfig

import java.util.ArrayDeque
import java.util.HashSet
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_437
import net.minecraft.class_4185

class DlcServerRequiredManagerScreen(
    private val parent: class_437?,
    private val serverEntry: DlcServerEntry?
) : DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.required.manage_title")) {

    /**
     * Every item from the last successful fetch, in server order, including hidden ones, ones not
     * in the list and ones with a null or blank id.
     */
    private val allItems: MutableList<DlcServerRequiredItem> = mutableListOf()
    /**
     * Items that are drawn and get a button: non-blank id, inList true and hidden false.
     * scrollIndex and every row loop index into this list.
     */
    private val visibleItems: MutableList<DlcServerRequiredItem> = mutableListOf()
    /**
     * Lookup by id for all non-blank ids; if the server sends a duplicate id, the later item
     * overwrites the earlier one.
     */
    private val index: MutableMap<String, DlcServerRequiredItem> = mutableMapOf()
    /**
     * Dependency id mapped to the ids of the entries that list it, rebuilt by setItems from
     * allItems.
     */
    private var dependents: Map<String, Set<String>> = emptyMap()
    /**
     * One button per visible id; cleared together with the screen's widgets so no stale button is
     * kept.
     */
    private val entryButtons: MutableMap<String, class_4185> = mutableMapOf()
    /**
     * Written by updateStatus on the poll thread and read while drawing, hence the concurrent map.
     * Values are stored unclamped; the drawing code clamps them to 0..1.
     */
    private val progressById: MutableMap<String, Float> = ConcurrentHashMap()
    private var applyAllButton: class_4185? = null
    private var backButton: class_4185? = null
    /**
     * Apply-all state; running makes renderInstallOverlays draw a progress bar over the apply-all
     * button.
     */
    private val batchState = InstallState()
    /**
     * Description lines computed once per method_25426 call and drawn under the title.
     */
    private var noticeLines: List<String> = emptyList()

    /**
     * Volatile because the flags below are written from the async fetch, the poll thread and the
     * client thread.
     */
    @Volatile
    private var loading = false
    @Volatile
    private var downloading = false
    @Volatile
    private var status: DlcServerRequiredStatus? = null
    @Volatile
    private var errorText: String? = null
    @Volatile
    private var lastError: String? = null

    /**
     * Index of the first visible row, clamped to the current maximum both while drawing and while
     * scrolling.
     */
    private var scrollIndex = 0
    /**
     * Ids sent in the current download request; their buttons show an empty label while
     * downloading.
     */
    private var activeIds: Set<String> = emptySet()
    private var pollThread: Thread? = null

    /**
     * Rebuilds everything and refetches the list each time it runs, including after method_25410.
     */
    override fun method_25426() {
        noticeLines = splitLines(DlcRequiredNotice.load().resolveManageDesc())
        rebuildAllWidgets()
        loadRequiredList()
        // Restarts polling when an earlier poll thread has ended while a download is still marked
        // active, for example one stopped by the interrupt in method_25432.
        if (pollThread != null && pollThread?.isAlive != true && downloading) {
            startPolling()
        }
    }

    override fun method_25432() {
        super.method_25432()
        // The poll loop exits when this interrupt hits its sleep, or when a failed fetch finds the
        // interrupt flag set.
        pollThread?.interrupt()
    }

    override fun method_25410(minecraft: class_310, width: Int, height: Int) {
        super.method_25410(minecraft, width, height)
        // Running method_25426 again rebuilds widgets for the new size and refetches the list.
        method_25426()
    }

    private fun rebuildAllWidgets() {
        // Clears all existing child widgets before re-adding them, so entryButtons is cleared as
        // well to stay in step.
        method_37067()
        entryButtons.clear()

        val buttonWidth = 140
        val buttonHeight = 20
        // The bottom buttons sit 40 px above the bottom edge, 6 px either side of the centre; with
        // width 400 the apply-all button starts at 54 and back at 206.
        val y = field_22790 - 40
        applyAllButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.required.apply_all")) {
            applyAll()
        }.method_46434(field_22789 / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight).method_46431()
        backButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.back")) {
            handleBack()
        }.method_46434(field_22789 / 2 + 6, y, buttonWidth, buttonHeight).method_46431()

        applyAllButton?.let { method_37063(it) }
        backButton?.let { method_37063(it) }
        buildEntryButtons()
    }

    private fun buildEntryButtons() {
        val buttonWidth = 72
        val buttonHeight = 16
        // Buttons are right-aligned 20 px from the edge. y is 0 here because render moves each
        // button to its row every frame with method_46419.
        val x = field_22789 - 20 - buttonWidth
        visibleItems.forEach { entry ->
            val id = entry.id
            if (id.isNullOrBlank()) {
                return@forEach
            }
            val label = getEntryButtonLabel(entry)
            val button = class_4185.method_46430(class_2561.method_43470(label)) {
                onEntryAction(entry)
            }.method_46434(x, 0, buttonWidth, buttonHeight).method_46431()
            entryButtons[id] = button
            method_37063(button)
        }
        // Applies labels and enabled state right after creation so new buttons reflect an ongoing
        // download.
        updateEntryButtons()
    }

    private fun loadRequiredList() {
        loading = true
        // Fetch runs on the common pool. The result is handled on the client thread so list and
        // widget changes never race with drawing. fetchRequiredList catches its own exceptions, so
        // the throwable argument is ignored and failure shows up as a null list.
        CompletableFuture.supplyAsync { fetchRequiredList() }
            .whenComplete { list, _ ->
                class_310.method_1551().execute {
                    loading = false
                    if (list == null) {
                        // A blank or missing exception message falls back to the translated
                        // generic error.
                        errorText = lastError?.takeIf { it.isNotBlank() }
                            ?: class_2561.method_43469("dlc_manager.required.error", "").string
                        return@execute
                    }
                    errorText = null
                    setItems(list)
                }
            }
    }

    /**
     * Replaces the whole model: items, id index, visible subset and dependents map, then rebuilds
     * widgets so buttons match the new visible list.
     */
    private fun setItems(list: List<DlcServerRequiredItem>) {
        allItems.clear()
        allItems.addAll(list)
        index.clear()
        visibleItems.clear()
        allItems.forEach { entry ->
            val id = entry.id
            if (id.isNullOrBlank()) {
                return@forEach
            }
            index[id] = entry
            if (entry.inList && !entry.hidden) {
                visibleItems.add(entry)
            }
        }
        dependents = buildDependents(allItems)
        rebuildAllWidgets()
    }

    private fun fetchRequiredList(): List<DlcServerRequiredItem>? {
        return try {
            lastError = null
            // 8000 is the timeout passed to the connection call; any exception becomes a null
            // result with its message kept in lastError.
            DlcServerConnection.fetchRequiredList(serverEntry, 8000)
        } catch (ex: Exception) {
            lastError = ex.message
            null
        }
    }

    /**
     * One button toggles. An applied item is uninstalled together with its collected targets;
     * anything else is downloaded on its own as a non-batch request.
     */
    private fun onEntryAction(item: DlcServerRequiredItem?) {
        if (item == null || downloading) {
            return
        }
        // Uninstall is not blocked by the downloading flag once past the check above, and it runs
        // without setting any flag.
        if (isApplied(item)) {
            uninstallEntry(item)
            return
        }
        val id = item.id ?: return
        startDownload(listOf(id), false)
    }

    private fun applyAll() {
        if (downloading) {
            return
        }
        // Sends every visible non-blank id, including ones already applied.
        val ids = visibleItems.mapNotNull { entry ->
            entry.id?.takeIf { id -> id.isNotBlank() }
        }
        startDownload(ids, true)
    }

    /**
     * Marks the download active and updates buttons before the request is sent, so a second click
     * returns early instead of starting a parallel run.
     */
    private fun startDownload(ids: List<String>, batch: Boolean) {
        if (downloading) {
            return
        }
        downloading = true
        activeIds = HashSet(ids)
        batchState.running = batch
        batchState.progress = 0f
        updateEntryButtons()
        updateApplyAllButton(batch, true)
        CompletableFuture.supplyAsync { startDownloadRequest(ids) }
            .whenComplete { started, _ ->
                if (started == null) {
                    class_310.method_1551().execute {
                        downloading = false
                        errorText = lastError?.takeIf { it.isNotBlank() }
                            ?: class_2561.method_43469("dlc_manager.required.error", "").string
                        updateEntryButtons()
                        updateApplyAllButton(false, false)
                    }
                    return@whenComplete
                }
                class_310.method_1551().execute {
                    updateStatus(started)
                    // The server may report the run as finished in the start reply, in which case
                    // no polling thread is created.
                    if (started.finished) {
                        finishDownload(started)
                    } else {
                        startPolling()
                    }
                }
            }
    }

    private fun startDownloadRequest(ids: List<String>): DlcServerRequiredStatus? {
        return try {
            lastError = null
            DlcServerConnection.startRequiredDownload(serverEntry, 8000, ids)
        } catch (ex: Exception) {
            lastError = ex.message
            null
        }
    }

    /**
     * Sends the uninstall for the whole target set, then reloads the list whether or not the call
     * succeeded, so the shown state comes from the server.
     */
    private fun uninstallEntry(root: DlcServerRequiredItem?) {
        val ids = collectUninstallTargets(root)
        CompletableFuture.runAsync {
            try {
                DlcServerConnection.uninstallRequired(serverEntry, 8000, ArrayList(ids))
            } catch (_: Exception) {
            }
        }.whenComplete { _, _ ->
            class_310.method_1551().execute {
                loadRequiredList()
            }
        }
    }

    private fun startPolling() {
        // Only one poll thread runs at a time; a live thread is reused.
        if (pollThread?.isAlive == true) {
            return
        }
        val thread = Thread({
            // Counts consecutive failed status fetches and resets on any success. With a retry
            // limit of 3, three failures in a row (about 600 ms) end the run through
            // finishDownload(null), which reports an error.
            var failures = 0
            while (downloading) {
                val next = fetchStatus()
                if (next == null) {
                    if (Thread.currentThread().isInterrupted) {
                        return@Thread
                    }
                    // downloading is cleared on this thread before finishDownload runs on the
                    // client thread, so the loop cannot continue meanwhile.
                    if (++failures >= DlcConfig.getMaxRetryCount()) {
                        downloading = false
                        class_310.method_1551().execute {
                            finishDownload(null)
                        }
                        return@Thread
                    }
                }
                if (next != null) {
                    failures = 0
                    // Called on the poll thread; it only writes volatile or concurrent state,
                    // which render reads.
                    updateStatus(next)
                    if (next.finished) {
                        downloading = false
                        class_310.method_1551().execute {
                            finishDownload(next)
                        }
                        return@Thread
                    }
                }
                try {
                    // Poll interval; an interrupt during the sleep ends the thread without
                    // touching the download flag.
                    Thread.sleep(200L)
                } catch (_: InterruptedException) {
                    return@Thread
                }
            }
        }, "dlc-server-required-poll")
        pollThread = thread
        thread.start()
    }

    private fun fetchStatus(): DlcServerRequiredStatus? {
        return try {
            // Uses a shorter 3000 timeout than the other requests because it is called repeatedly.
            DlcServerConnection.fetchRequiredDownloadStatus(serverEntry, 3000)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Caches the status and derives per-item and batch progress. The error kept is the
     * status-level error or, failing that, the first non-blank item error.
     */
    private fun updateStatus(next: DlcServerRequiredStatus?) {
        status = next
        if (next == null) {
            return
        }
        var statusError = next.error
        next.items.forEach { item ->
            val id = item.id ?: return@forEach
            if (statusError.isNullOrBlank() && !item.error.isNullOrBlank()) {
                statusError = item.error
            }
            // Byte ratio when the size is known, for example 50 of 200 bytes gives 0.25; a done
            // item with unknown size counts as 1; anything else counts as 0.
            val progress = when {
                item.totalBytes > 0 -> item.downloadedBytes.toFloat() / item.totalBytes
                item.done -> 1f
                else -> 0f
            }
            progressById[id] = progress
        }
        // Bytes take priority over counts; with no byte totals, 3 of 4 completed gives 0.75.
        batchState.progress = when {
            next.totalBytes > 0 -> next.downloadedBytes.toFloat() / next.totalBytes
            next.totalCount > 0 -> next.completedCount.toFloat() / next.totalCount
            else -> 0f
        }
        // An error is shown only once the run has finished, not while it is still in progress.
        if (next.finished && !statusError.isNullOrBlank()) {
            errorText = statusError
        }
    }

    /**
     * Runs on the client thread at the end of every run, successful or not. The list reload
     * afterwards refreshes each item's applied state.
     */
    private fun finishDownload(next: DlcServerRequiredStatus?) {
        downloading = false
        val ok = isStatusOk(next)
        val reason = getStatusError(next)
        if (ok) {
            val toast = class_310.method_1551().method_1566()
            DlcScreenCompat.addOrUpdatePeriodicNotification(
                toast,
                class_2561.method_43471("dlc_manager.required.ready"),
                class_2561.method_43473()
            )
        } else {
            val toast = class_310.method_1551().method_1566()
            DlcScreenCompat.addOrUpdatePeriodicNotification(
                toast,
                class_2561.method_43469("dlc_manager.required.error", ""),
                if (reason.isBlank()) class_2561.method_43473() else class_2561.method_43470(reason)
            )
        }
        updateEntryButtons()
        updateApplyAllButton(false, false)
        activeIds = emptySet()
        loadRequiredList()
    }

    /**
     * Success needs the status-level success flag and no item that is done without success; a null
     * status, from the poll giving up, counts as failure.
     */
    private fun isStatusOk(next: DlcServerRequiredStatus?): Boolean {
        if (next == null) {
            return false
        }
        next.items.forEach { item ->
            if (item.done && !item.success) {
                return false
            }
        }
        return next.success
    }

    /**
     * Same error order as updateStatus: status error first, then the first item error, otherwise
     * empty.
     */
    private fun getStatusError(next: DlcServerRequiredStatus?): String {
        if (next == null) {
            return ""
        }
        if (!next.error.isNullOrBlank()) {
            return next.error ?: ""
        }
        next.items.forEach { item ->
            if (!item.error.isNullOrBlank()) {
                return item.error ?: ""
            }
        }
        return ""
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        val centerX = field_22789 / 2
        var y = 20
        // Text starts at y 20; the title takes 18 px and each description line takes the font
        // height plus 2. getListTop repeats this arithmetic.
        guiGraphics.method_27534(field_22793, field_22785, centerX, y, 0xFFFFFF)
        y += 18
        getManageDescLines().forEach { line ->
            guiGraphics.method_25300(field_22793, line, centerX, y, 0xC8C8C8)
            y += field_22793.field_2000 + 2
        }
        val error = errorText
        if (!error.isNullOrBlank()) {
            y += 4
            guiGraphics.method_25300(field_22793, error, centerX, y, 0xE6E6E6)
            y += field_22793.field_2000 + 2
        }

        y += 8
        val listTop = y
        // The list ends 70 px above the bottom, clear of the bottom buttons. With listTop 60 and
        // height 300, 170 px / 18 gives 9 rows; 12 items then give maxScroll 3.
        val listBottom = field_22790 - 70
        val lineHeight = 18
        val maxVisible = max(1, (listBottom - listTop) / lineHeight)
        val totalLines = visibleItems.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        var rowY = listTop
        visibleItems.forEachIndexed { idx, entry ->
            val id = entry.id
            val button = if (id == null) null else entryButtons[id]
            // Rows outside the scroll window hide their buttons so they cannot be clicked, and
            // they take no vertical space.
            val visible = idx >= scrollIndex && idx < scrollIndex + maxVisible
            if (!visible) {
                if (button != null) {
                    button.field_22764 = false
                }
                return@forEachIndexed
            }
            if (button != null) {
                button.field_22764 = true
                // Buttons are 16 px tall and drawn 2 px above the 18 px row, moved every frame to
                // follow scrolling.
                button.method_46419(rowY - 2)
            }
            val label = buildEntryLabel(entry)
            guiGraphics.method_51439(field_22793, label, 20, rowY, 0xE6E6E6, false)
            entry.id?.let { entryId ->
                progressById[entryId]?.let { progress ->
                    drawRightProgress(guiGraphics, rowY, button, progress)
                }
            }
            // The tooltip is skipped while the pointer is over the row's button, so the two do not
            // overlap.
            if (isMouseOverRow(mouseX, mouseY, rowY, lineHeight) && !isMouseOverButton(button, mouseX, mouseY)) {
                renderTooltip(guiGraphics, entry, mouseX, mouseY)
            }
            rowY += lineHeight
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
        // Drawn after the widgets so the batch progress bar covers the apply-all button.
        renderInstallOverlays(guiGraphics)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(mouseX, mouseY, deltaY)
    }

    /**
     * Moves one row per event, up for positive delta and down otherwise. It returns false when
     * everything fits, so the event is not consumed.
     */
    private fun handleMouseScrolled(mouseX: Double, mouseY: Double, delta: Double): Boolean {
        val listTop = getListTop()
        val listBottom = field_22790 - 70
        val lineHeight = 18
        val maxVisible = max(1, (listBottom - listTop) / lineHeight)
        val totalLines = visibleItems.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll > 0) {
            val step = if (delta > 0.0) -1 else 1
            scrollIndex = max(0, min(maxScroll, scrollIndex + step))
            return true
        }
        return false
    }

    /**
     * Recomputes render's listTop without drawing: 38 for title and top margin, description lines,
     * 4 + height + 2 for an error, then 8. It must match render or scrolling would use a different
     * row count.
     */
    private fun getListTop(): Int {
        var y = 38
        y += getManageDescLines().size * (field_22793.field_2000 + 2)
        if (!errorText.isNullOrBlank()) {
            y += field_22793.field_2000 + 6
        }
        y += 8
        return y
    }

    private fun getManageDescLines(): List<String> {
        return noticeLines
    }

    /**
     * Splits on newline characters and drops empty pieces, so "A\n\nB" gives [A, B]. Text with no
     * usable pieces is returned as a single line.
     */
    private fun splitLines(text: String?): List<String> {
        if (text.isNullOrBlank()) {
            return mutableListOf()
        }
        if (text.contains("\n")) {
            val parts = text.split("\\n".toRegex()).dropLastWhile { it.isEmpty() }
            val lines = mutableListOf<String>()
            parts.forEach { part ->
                if (part.isNotEmpty()) {
                    lines.add(part)
                }
            }
            if (lines.isNotEmpty()) {
                return lines
            }
        }
        return mutableListOf(text)
    }

    private fun handleBack() {
        class_310.method_1551().method_1507(parent)
    }

    /**
     * Applied items are formatted with class_124.field_1060. Items that have a file and still need
     * applying get the pending_restart text appended, formatted with field_1060 and field_1056.
     * Other items keep the parsed name unchanged.
     */
    private fun buildEntryLabel(item: DlcServerRequiredItem?): class_2561 {
        val name = resolveDisplayName(item)
        var label: class_2561 = DlcTextFormatter.parse(name)
        val applied = isApplied(item)
        val pending = item != null && item.hasFile && item.needsApply
        if (applied) {
            label = label.method_27661().method_27692(class_124.field_1060)
        } else if (pending) {
            label = DlcTextFormatter.parse(name).method_27661()
                .method_10852(class_2561.method_43470(" "))
                .method_10852(class_2561.method_43471("dlc_manager.required.pending_restart"))
                .method_27695(class_124.field_1060, class_124.field_1056)
        }
        return label
    }

    private fun getEntryButtonLabel(item: DlcServerRequiredItem?): String {
        return if (isApplied(item)) {
            class_2561.method_43471("dlc_manager.required.uninstall").string
        } else {
            class_2561.method_43471("dlc_manager.required.download").string
        }
    }

    /**
     * While downloading, every entry button is disabled. Buttons of requested items, or of items
     * with recorded progress, show an empty label; the others keep their normal label.
     */
    private fun updateEntryButtons() {
        visibleItems.forEach { entry ->
            val id = entry.id ?: return@forEach
            val button = entryButtons[id] ?: return@forEach
            if (downloading) {
                button.field_22763 = false
                if (!activeIds.contains(id) && !progressById.containsKey(id)) {
                    button.method_25355(class_2561.method_43470(getEntryButtonLabel(entry)))
                } else {
                    button.method_25355(class_2561.method_43470(""))
                }
            } else {
                button.field_22763 = true
                button.method_25355(class_2561.method_43470(getEntryButtonLabel(entry)))
            }
        }
        updateApplyAllAvailability()
    }

    /**
     * Inactive resets the button and the batch state. Active disables it, and for a batch also
     * blanks its label so only the overlay's percentage shows.
     */
    private fun updateApplyAllButton(batch: Boolean, active: Boolean) {
        val button = applyAllButton ?: return
        if (!active) {
            button.field_22763 = true
            button.method_25355(class_2561.method_43471("dlc_manager.required.apply_all"))
            batchState.running = false
            batchState.progress = 0f
            return
        }
        button.field_22763 = false
        if (batch) {
            button.method_25355(class_2561.method_43470(""))
        }
    }

    /**
     * Left alone during a run. Otherwise enabled only if some visible item is not applied, so an
     * empty list leaves it disabled.
     */
    private fun updateApplyAllAvailability() {
        val button = applyAllButton ?: return
        if (downloading || batchState.running) {
            return
        }
        var allApplied = true
        visibleItems.forEach { entry ->
            if (!isApplied(entry)) {
                allApplied = false
            }
        }
        button.field_22763 = !allApplied
        button.method_25355(class_2561.method_43471("dlc_manager.required.apply_all"))
    }

    private fun renderInstallOverlays(guiGraphics: class_332) {
        val applyAll = applyAllButton
        if (batchState.running && applyAll != null) {
            drawProgressButton(
                guiGraphics,
                applyAll.method_46426(),
                applyAll.method_46427(),
                applyAll.method_25368(),
                applyAll.method_25364(),
                batchState.progress
            )
        }
    }

    /**
     * Fills the whole button. With width 140 and progress 0.42, 58 px are filled, since the width
     * is truncated, and the centred label reads 42%.
     */
    private fun drawProgressButton(guiGraphics: class_332, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        val bg = 0xFF2B2B2B.toInt()
        val fg = 0xFF4CAF50.toInt()
        guiGraphics.method_25294(x, y, x + width, y + height, bg)
        val clamped = max(0f, min(1f, progress))
        val filled = (width * clamped).toInt()
        guiGraphics.method_25294(x, y, x + filled, y + height, fg)
        val percent = (clamped * 100f).roundToInt()
        val label = "$percent%"
        val textX = x + (width - field_22793.method_1727(label)) / 2
        val textY = y + (height - field_22793.field_2000) / 2 + 1
        guiGraphics.method_51433(field_22793, label, textX, textY, 0xFFFFFF, false)
    }

    /**
     * Lays out from right to left: the percentage ends 6 px left of the button, or 18 px from the
     * screen edge without one. Its box is as wide as "100%", so the 36 px bar, 6 px further left,
     * does not shift as the number changes.
     */
    private fun drawRightProgress(guiGraphics: class_332, rowY: Int, button: class_4185?, progress: Float) {
        val percent = (max(0f, min(1f, progress)) * 100f).roundToInt()
        val progressText = "$percent%"
        val textWidth = field_22793.method_1727(progressText)
        val percentBoxWidth = field_22793.method_1727("100%")
        val barWidth = 36
        val barHeight = 6
        val percentRight = if (button != null) {
            button.method_46426() - 6
        } else {
            field_22789 - 18
        }
        val percentLeft = percentRight - percentBoxWidth
        val barRight = percentLeft - 6
        val barLeft = barRight - barWidth
        val barY = rowY + 2
        drawProgressBar(guiGraphics, barLeft, barY, barWidth, barHeight, progress)
        guiGraphics.method_51433(field_22793, progressText, percentRight - textWidth, rowY, 0xC8C8C8, false)
    }

    private fun drawProgressBar(guiGraphics: class_332, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        val bg = 0xFF2B2B2B.toInt()
        val fg = 0xFF4CAF50.toInt()
        guiGraphics.method_25294(x, y, x + width, y + height, bg)
        val filled = (width * max(0f, min(1f, progress))).toInt()
        guiGraphics.method_25294(x, y, x + filled, y + height, fg)
    }

    /**
     * Wraps the chosen tip to at most 260 px, or to the screen width minus 40 if that is smaller.
     */
    private fun renderTooltip(guiGraphics: class_332, item: DlcServerRequiredItem?, mouseX: Int, mouseY: Int) {
        if (item == null || item.tips.isEmpty()) {
            return
        }
        val tip = resolveTip(item)
        if (tip.isBlank()) {
            return
        }
        val maxWidth = min(260, field_22789 - 40)
        val lines = DlcTextFormatter.splitMultiline(field_22793, tip, maxWidth)
        guiGraphics.method_51447(field_22793, lines, mouseX, mouseY)
    }

    /**
     * Lookup order: the language stored in field_1690.field_1883, then en_us, then whatever the
     * map's first value is.
     */
    private fun resolveTip(item: DlcServerRequiredItem?): String {
        if (item == null || item.tips.isEmpty()) {
            return ""
        }
        val lang = class_310.method_1551().field_1690.field_1883
        var value = item.tips[lang]
        if (!value.isNullOrBlank()) {
            return value
        }
        value = item.tips["en_us"]
        if (!value.isNullOrBlank()) {
            return value
        }
        return item.tips.values.firstOrNull().orEmpty()
    }

    private fun isApplied(item: DlcServerRequiredItem?): Boolean {
        return item != null && item.applied
    }

    /**
     * Falls back through the current language, en_us, the name field and finally the id. It reads
     * the language from method_1526 rather than the field used by resolveTip.
     */
    private fun resolveDisplayName(item: DlcServerRequiredItem?): String {
        if (item == null) {
            return ""
        }
        val lang = class_310.method_1551().method_1526().method_4669()
        var value = item.displayNames[lang]
        if (!value.isNullOrBlank()) {
            return value
        }
        value = item.displayNames["en_us"]
        if (!value.isNullOrBlank()) {
            return value
        }
        if (!item.name.isNullOrBlank()) {
            return item.name ?: ""
        }
        return item.id.orEmpty()
    }

    /**
     * The row hit area spans the width minus 16 px margins and includes the pixel row just below
     * the row.
     */
    private fun isMouseOverRow(mouseX: Int, mouseY: Int, y: Int, height: Int): Boolean {
        return mouseX >= 16 && mouseX <= field_22789 - 16 && mouseY >= y && mouseY <= y + height
    }

    private fun isMouseOverButton(button: class_4185?, mouseX: Int, mouseY: Int): Boolean {
        return button != null && button.field_22764 && button.method_25405(mouseX.toDouble(), mouseY.toDouble())
    }

    /**
     * The thumb is proportional with a 12 px minimum. For a 170 px track with 9 of 12 rows shown
     * it is 127 px, leaving 43 px of travel; scrollIndex 1 of 3 puts it 14 px down.
     */
    private fun drawScrollBar(guiGraphics: class_332, top: Int, bottom: Int, totalLines: Int, maxVisible: Int, maxScroll: Int) {
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }
        val barX = field_22789 - 12
        val barWidth = 4
        val barHeight = max(12, (bottom - top) * maxVisible / totalLines)
        val trackHeight = bottom - top
        val maxTrack = max(1, trackHeight - barHeight)
        val barY = top + (scrollIndex.toFloat() / maxScroll * maxTrack).toInt()
        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF2B2B2B.toInt())
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B.toInt())
    }

    // Maps each dependency id to the ids of the entries that depend on it.
    private fun buildDependents(entries: List<DlcServerRequiredItem>): Map<String, Set<String>> {
        // Entries with a null id are skipped; blank dependency ids are ignored. A and C both
        // depending on B gives {B: {A, C}}.
        val map: MutableMap<String, MutableSet<String>> = mutableMapOf()
        entries.forEach { entry ->
            val id = entry.id ?: return@forEach
            entry.dependencies.forEach { dep ->
                if (dep.isBlank()) {
                    return@forEach
                }
                map.getOrPut(dep) { mutableSetOf() }.add(id)
            }
        }
        return map
    }

    // Walks dependencies no longer needed by other enabled entries, plus enabled entries that depend on the removed ones.
    private fun collectUninstallTargets(root: DlcServerRequiredItem?): Set<String> {
        // Breadth-first walk from the root. Dependencies are followed only when enabled or unknown
        // and not needed by another enabled entry outside the removal set. Enabled or unknown
        // dependents are always followed. If A and C need B and C is enabled, removing A leaves B.
        val remove: MutableSet<String> = mutableSetOf()
        val rootId = root?.id ?: return remove
        val queue: ArrayDeque<String> = ArrayDeque()
        queue.add(rootId)
        while (!queue.isEmpty()) {
            val id = queue.poll()
            // A set add that returns false marks an id already visited, which stops cycles in the
            // graph.
            if (!remove.add(id)) {
                continue
            }
            // Ids absent from the index stay in the result but are not expanded further.
            val item = index[id] ?: continue
            item.dependencies.forEach { depId ->
                if (depId.isBlank()) {
                    return@forEach
                }
                val depEntry = index[depId]
                if (depEntry != null && !isEnabled(depEntry)) {
                    return@forEach
                }
                if (hasOtherDependents(depId, remove)) {
                    return@forEach
                }
                queue.add(depId)
            }
            val ups = dependents[id] ?: continue
            ups.forEach { up ->
                if (remove.contains(up)) {
                    return@forEach
                }
                val upEntry = index[up]
                if (upEntry != null && !isEnabled(upEntry)) {
                    return@forEach
                }
                queue.add(up)
            }
        }
        return remove
    }

    /**
     * True only when some entry depending on id is outside the removal set and is enabled; unknown
     * dependents do not count.
     */
    private fun hasOtherDependents(id: String, removing: Set<String>): Boolean {
        val deps = dependents[id] ?: return false
        if (deps.isEmpty()) {
            return false
        }
        deps.forEach { dep ->
            if (removing.contains(dep)) {
                return@forEach
            }
            val entry = index[dep]
            if (entry != null && isEnabled(entry)) {
                return true
            }
        }
        return false
    }

    /**
     * An entry counts as enabled when it is applied or its file is present, even if it is not yet
     * applied.
     */
    private fun isEnabled(item: DlcServerRequiredItem?): Boolean {
        return item != null && (item.applied || item.hasFile)
    }

    /**
     * Volatile fields because updateStatus writes progress from the poll thread while the client
     * thread draws it.
     */
    private class InstallState {
        @Volatile
        var running = false
        @Volatile
        var progress = 0f
    }
}
