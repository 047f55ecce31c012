/*
 * Browses, uploads to, downloads from and deletes files on the server described by `entry`, shown
 * as a scrolling list of rows under a path text field. The text in `pathField` is the current
 * remote folder: `refresh` lists it, opening a folder or going up edits it and then refreshes, and
 * save, upload and delete join it with an entry name. Each network call runs through
 * `CompletableFuture.supplyAsync` and turns exceptions into `null` or `false`. Its result is
 * applied inside `class_310.method_1551().execute`, which clears the shared `loading` flag that
 * drives the status line and blocks overlapping refreshes. `scrollIndex` is the first visible row;
 * the wheel and scrollbar dragging move it, and each render clamps it again.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcFilePicker
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerFileEntry
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.math.roundToInt
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_342
import net.minecraft.class_410
import net.minecraft.class_4185
import net.minecraft.class_437

class DlcServerFileManagerScreen(
    private val parent: class_437?,
    private val entry: DlcServerEntry?,
) : DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.server.files_title")) {
    companion object {
        /**
         * Height of one list row in pixels; click hit-testing, drawing and scroll sizing all
         * divide by it, so changing it affects all three together.
         */
        private const val ROW_HEIGHT = 18
    }

    private var pathField: class_342? = null
    /**
     * Replaced as a whole by each completed `refresh`; `selectedIndex`, `lastClickIndex` and
     * `scrollIndex` are positions in this list and lose meaning when it is swapped.
     */
    private var entries: List<DlcServerFileEntry> = ArrayList()
    private var scrollIndex = 0
    /**
     * -1 means no selection; `getSelectedEntry` also treats any index outside `entries` as no
     * selection.
     */
    private var selectedIndex = -1
    /**
     * Row and time of the previous single click, used to spot a double click; reset to -1 and 0
     * after a double click so a third click starts over.
     */
    private var lastClickIndex = -1
    private var lastClickTime = 0L
    private var refreshButton: class_4185? = null
    private var upButton: class_4185? = null
    private var uploadButton: class_4185? = null
    private var saveButton: class_4185? = null
    private var deleteButton: class_4185? = null
    private var backButton: class_4185? = null
    /**
     * True while a background request is running; it shows the loading line, and `refresh` returns
     * early while it is set.
     */
    private var loading = false
    private var draggingScroll = false
    /**
     * Distance from the top of the scrollbar thumb to the point where it was grabbed, so dragging
     * moves the thumb without snapping its top to the cursor.
     */
    private var scrollDragOffset = 0

    /**
     * Rebuilds every widget from the current screen size and then starts a listing; a new path
     * field is created here, so text typed into an earlier one is not carried over. The four top
     * buttons split the leftover panel width into five gaps of at least 6: for width 480 the panel
     * spans 24..456, gap = (432 - 360) / 5 = 14, so buttons start at x 38, 142, 246 and 350.
     */
    override fun method_25426() {
        val centerX = this.field_22789 / 2
        val fieldWidth = Math.max(160, this.field_22789 - 120)
        this.pathField = class_342(this.field_22793, centerX - fieldWidth / 2, 36, fieldWidth, 20, class_2561.method_43471("dlc_manager.server.files_path"))
        this.pathField!!.method_1880(512)
        this.method_37063(this.pathField!!)

        val panelLeft = 24
        val panelRight = this.field_22789 - 24
        val buttonWidth = 90
        val buttonHeight = 20
        val topButtonsY = 62
        val gap = Math.max(6, (panelRight - panelLeft - buttonWidth * 4) / 5)
        val startX = panelLeft + gap
        this.refreshButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.files_refresh")) { this.refresh() }
            .method_46434(startX, topButtonsY, buttonWidth, buttonHeight)
            .method_46431()
        this.deleteButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.files_delete")) { this.confirmDelete() }
            .method_46434(startX + buttonWidth + gap, topButtonsY, buttonWidth, buttonHeight)
            .method_46431()
        this.saveButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.files_save")) { this.saveSelected() }
            .method_46434(startX + (buttonWidth + gap) * 2, topButtonsY, buttonWidth, buttonHeight)
            .method_46431()
        this.uploadButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.files_upload")) { this.uploadFile() }
            .method_46434(startX + (buttonWidth + gap) * 3, topButtonsY, buttonWidth, buttonHeight)
            .method_46431()

        val bottomY = this.field_22790 - 28
        this.upButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.files_up")) { this.goUp() }
            .method_46434(centerX - buttonWidth - 6, bottomY, buttonWidth, buttonHeight)
            .method_46431()
        this.backButton = class_4185.method_46430(class_2561.method_43471("gui.back")) { class_310.method_1551().method_1507(this.parent) }
            .method_46434(centerX + 6, bottomY, buttonWidth, buttonHeight)
            .method_46431()
        this.method_37063(this.refreshButton!!)
        this.method_37063(this.upButton!!)
        this.method_37063(this.uploadButton!!)
        this.method_37063(this.saveButton!!)
        this.method_37063(this.deleteButton!!)
        this.method_37063(this.backButton!!)
        // Runs before `refresh` so the save button matches the empty selection at once; `refresh`
        // clears the selection again when its listing arrives.
        this.updateSelectionState()
        this.refresh()
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = this.field_22789 / 2
        guiGraphics.method_27534(this.field_22793, this.field_22785, centerX, 16, 16777215)

        this.pathField?.let {
            guiGraphics.method_51439(this.field_22793, class_2561.method_43471("dlc_manager.server.files_path"), it.method_46426(), it.method_46427() - 10, 13158600, false)
        }

        this.renderList(guiGraphics)
        if (this.loading) {
            guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.server.files_loading"), centerX, this.field_22790 - 62, 13158600)
        }

        // Widgets are drawn after the list and the status line, so buttons and the path field are
        // painted over them.
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * Only rows from `scrollIndex` to `scrollIndex + maxVisible - 1` are drawn, and `rowY`
     * advances only for those, so the first visible row always sits at `listTop`. With height 240
     * the list spans 90..200, giving `maxVisible` = 110 / 18 = 6; with 20 entries `maxScroll` is
     * 14.
     */
    private fun renderList(guiGraphics: class_332) {
        val listTop = 90
        val listBottom = this.field_22790 - 40
        val maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT)
        val totalLines = this.entries.size
        val maxScroll = Math.max(0, totalLines - maxVisible)
        // Clamps the scroll position when the list has shrunk, such as after a refresh returns
        // fewer entries.
        if (this.scrollIndex > maxScroll) {
            this.scrollIndex = maxScroll
        }

        var rowY = listTop
        for (i in this.entries.indices) {
            if (i >= this.scrollIndex && i < this.scrollIndex + maxVisible) {
                val fileEntry = this.entries[i]
                val selected = i == this.selectedIndex
                if (selected) {
                    val left = 24
                    val right = this.field_22789 - 24
                    val top = rowY + 1
                    val bottom = rowY + ROW_HEIGHT - 3
                    guiGraphics.method_25294(left, top, right, bottom, 857874978)
                    guiGraphics.method_25294(left, top, right, top + 1, -1)
                    guiGraphics.method_25294(left, bottom - 1, right, bottom, -1)
                    guiGraphics.method_25294(left, top, left + 1, bottom, -1)
                    guiGraphics.method_25294(right - 1, top, right, bottom, -1)
                }
                // A `null` name is drawn as an empty label. Folders get a trailing slash, their
                // own colour and no size column.
                val name = fileEntry.name ?: ""
                val label = if (fileEntry.dir) "$name/" else name
                val color = if (fileEntry.dir) 7055359 else 15132390
                guiGraphics.method_51433(this.field_22793, label, 32, rowY + 4, color, false)
                if (!fileEntry.dir) {
                    val sizeText = formatSize(fileEntry.size)
                    guiGraphics.method_51433(this.field_22793, sizeText, this.field_22789 - 90, rowY + 4, 10132122, false)
                }
                rowY += ROW_HEIGHT
            }
        }
        this.drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll)
    }

    /**
     * The scrollbar thumb is tested first, so a press on it starts a drag instead of selecting a
     * row. Clicks in the list area that land below the last entry fall through to the superclass.
     */
    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val listTop = 90
        val listBottom = this.field_22790 - 40
        val maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT)
        val maxScroll = Math.max(0, this.entries.size - maxVisible)
        if (this.startScrollDrag(mouseX, mouseY, listTop, listBottom, this.entries.size, maxVisible, maxScroll)) {
            return true
        }
        if (mouseY >= listTop.toDouble() && mouseY <= listBottom.toDouble()) {
            // Row under the cursor plus the scroll offset: `mouseY` 127 with `scrollIndex` 3 gives
            // (127 - 90) / 18 = 2, then 2 + 3 = row 5.
            val index = ((mouseY - listTop) / ROW_HEIGHT).toInt() + this.scrollIndex
            if (index in this.entries.indices) {
                val now = System.currentTimeMillis()
                // A second click on the same row within 250 ms opens it
                if (index == this.lastClickIndex && now - this.lastClickTime <= 250L) {
                    this.selectedIndex = index
                    this.openSelected()
                    this.lastClickIndex = -1
                    this.lastClickTime = 0L
                    return true
                }
                // A single click only selects and records time and row for double-click detection.
                // It refreshes the save button state but opens nothing.
                this.selectedIndex = index
                this.lastClickIndex = index
                this.lastClickTime = now
                this.updateSelectionState()
                return true
            }
        }
        return super.method_25402(mouseX, mouseY, button)
    }

    /**
     * While a thumb drag is active, every drag event is consumed and turned into a new
     * `scrollIndex`; otherwise the superclass handles it.
     */
    override fun method_25403(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (this.draggingScroll) {
            val listTop = 90
            val listBottom = this.field_22790 - 40
            val maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT)
            val maxScroll = Math.max(0, this.entries.size - maxVisible)
            this.updateScrollFromDrag(mouseY, listTop, listBottom, this.entries.size, maxVisible, maxScroll)
            return true
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY)
    }

    /**
     * Releasing any button ends a thumb drag. The release is consumed so the superclass does not
     * see it.
     */
    override fun method_25406(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (this.draggingScroll) {
            this.draggingScroll = false
            return true
        }
        return super.method_25406(mouseX, mouseY, button)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return this.handleMouseScrolled(mouseX, mouseY, deltaY)
    }

    /**
     * Wheel events outside the list's vertical band, or when everything already fits, return
     * `false` so other handlers may use them.
     */
    private fun handleMouseScrolled(mouseX: Double, mouseY: Double, verticalAmount: Double): Boolean {
        val listTop = 90
        val listBottom = this.field_22790 - 40
        if (mouseY < listTop.toDouble() || mouseY > listBottom.toDouble()) {
            return false
        }
        val maxVisible = Math.max(1, (listBottom - listTop) / ROW_HEIGHT)
        val maxScroll = Math.max(0, this.entries.size - maxVisible)
        if (maxScroll <= 0) {
            return false
        }
        // Moves exactly one row per event whatever the wheel amount; a positive amount scrolls
        // toward the top.
        val step = if (verticalAmount > 0.0) -1 else 1
        this.scrollIndex = Math.max(0, Math.min(maxScroll, this.scrollIndex + step))
        return true
    }

    /**
     * Lists the folder currently typed in the path field. A second call while any request is in
     * flight is ignored.
     */
    private fun refresh() {
        if (this.loading) {
            return
        }
        this.loading = true
        // The path is sent trimmed but otherwise as typed; an empty string stands for the listing
        // root used by `DlcServerConnection.listFiles`.
        val path = this.pathField?.method_1882()?.trim() ?: ""
        CompletableFuture.supplyAsync { this.loadEntries(path) }
            .whenComplete { list, _ ->
                class_310.method_1551().execute {
                    this.loading = false
                    // A failed listing arrives as `null` and is shown as an empty list with no
                    // error message.
                    this.entries = list ?: ArrayList()
                    // Selection is cleared because its index referred to the old list.
                    this.selectedIndex = -1
                    this.updateSelectionState()
                }
            }
    }

    private fun loadEntries(path: String): List<DlcServerFileEntry>? {
        return try {
            DlcServerConnection.listFiles(this.entry, 10000, path)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Drops the last path segment after turning backslashes into slashes: `"a/b/"` becomes `"a"`,
     * while `"a"` or `"/a"` becomes `""`. An already empty path does nothing and triggers no
     * refresh.
     */
    private fun goUp() {
        val pathEdit = this.pathField ?: return
        val path = pathEdit.method_1882().trim()
        if (path.isEmpty()) {
            return
        }
        var normalized = path.replace("\\", "/")
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length - 1)
        }
        val idx = normalized.lastIndexOf('/')
        if (idx <= 0) {
            pathEdit.method_1852("")
        } else {
            pathEdit.method_1852(normalized.substring(0, idx))
        }
        this.refresh()
    }

    /**
     * Reached by a double click; only folder entries with a name are opened, so double-clicking a
     * file just leaves it selected.
     */
    private fun openSelected() {
        val fileEntry = this.getSelectedEntry()
        if (fileEntry == null || !fileEntry.dir) {
            return
        }
        val entryName = fileEntry.name
        if (entryName == null) {
            return
        }
        val pathEdit = this.pathField ?: return
        val path = pathEdit.method_1882().trim()
        // Appends the folder name to the current path: `"mods"` plus `"x"` becomes `"mods/x"`;
        // from the root it is just `"x"`.
        val next = if (path.isEmpty()) entryName else "$path/$entryName"
        pathEdit.method_1852(next)
        this.refresh()
    }

    /**
     * Uploads one picked file or folder into the current remote folder under its local file name.
     * A cancelled picker returns without changing anything.
     */
    private fun uploadFile() {
        val file = DlcFilePicker.pickAnyFile(class_2561.method_43471("dlc_manager.server.files_upload").getString())
            ?: return
        val path = this.pathField?.method_1882()?.trim() ?: ""
        // Picking `/home/u/pack` while the path field reads `"mods"` gives the target
        // `"mods/pack"`.
        val target = if (path.isEmpty()) file.fileName.toString() else "$path/${file.fileName}"
        // Sets `loading` directly rather than through `refresh`, so a Refresh click during the
        // upload is ignored.
        this.loading = true
        CompletableFuture.supplyAsync { this.uploadPath(target, file) }
            .whenComplete { ok, _ ->
                class_310.method_1551().execute {
                    this.loading = false
                    if (ok == true) {
                        // `loading` was cleared just above, so this `refresh` is not skipped by
                        // its own guard.
                        this.refresh()
                    } else {
                        DlcScreenCompat.addOrUpdatePeriodicNotification(
                            class_310.method_1551().method_1566(),
                            class_2561.method_43471("dlc_manager.server.files_upload_failed"),
                            class_2561.method_43473(),
                        )
                    }
                }
            }
    }

    private fun upload(target: String, file: Path): Boolean {
        return try {
            DlcServerConnection.uploadFile(this.entry, 20000, target, file)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A single file is sent as one upload. A folder is walked, and each item passing the filter is
     * sent to the target plus its path relative to `source`.
     */
    private fun uploadPath(target: String, source: Path?): Boolean {
        try {
            if (source == null || !Files.exists(source)) {
                return false
            }
            if (!Files.isDirectory(source)) {
                return this.upload(target, source)
            }
            // `allMatch` stops at the first failed upload, so later files are not sent and the
            // result is `false`; a walk with no matching items yields `true`.
            return Files.walk(source).use { stream ->
                stream.filter { item -> DlcServerFileManagerScreenUploadPathClosure1x1.invoke(item) }
                    .allMatch { file ->
                        val relative = source.relativize(file)
                        // For source `/home/u/pack`, file `/home/u/pack/a/b.txt` and target
                        // `"mods/pack"`, this gives `"a/b.txt"` and the child target
                        // `"mods/pack/a/b.txt"`; separators are always slashes.
                        val rel = relative.toString().replace("\\", "/")
                        val childTarget = if (target.isEmpty()) rel else "$target/$rel"
                        try {
                            this.upload(childTarget, file)
                        } catch (_: Exception) {
                            false
                        }
                    }
            }
        } catch (_: Exception) {
            return false
        }
    }

    /**
     * Downloads the selected entry to a local path the user picks. Folders are offered under the
     * name `"<name>.zip"`.
     */
    private fun saveSelected() {
        val fileEntry = this.getSelectedEntry() ?: return
        val entryName = fileEntry.name ?: return
        val basePath = this.pathField?.method_1882()?.trim() ?: ""
        val remotePath = if (basePath.isEmpty()) entryName else "$basePath/$entryName"
        val fileName = if (fileEntry.dir) "$entryName.zip" else entryName
        val picked = DlcFilePicker.pickSaveFile(class_2561.method_43471("dlc_manager.server.files_save").getString(), fileName)
            ?: return
        // A picked folder gets the suggested name inside it. A folder entry saved to a path not
        // ending in `.zip` gets `.zip` appended: picking `/x/out` for a folder entry writes
        // `/x/out.zip`.
        val target = when {
            Files.isDirectory(picked) -> picked.resolve(fileName)
            fileEntry.dir && !picked.toString().endsWith(".zip") -> picked.resolveSibling("${picked.fileName}.zip")
            else -> picked
        }
        this.loading = true
        CompletableFuture.supplyAsync { this.download(remotePath, target) }
            .whenComplete { ok, _ ->
                class_310.method_1551().execute {
                    this.loading = false
                    if (ok == true) {
                        DlcScreenCompat.addOrUpdatePeriodicNotification(
                            class_310.method_1551().method_1566(),
                            class_2561.method_43471("dlc_manager.server.files_save_success"),
                            class_2561.method_43473(),
                        )
                    } else {
                        DlcScreenCompat.addOrUpdatePeriodicNotification(
                            class_310.method_1551().method_1566(),
                            class_2561.method_43471("dlc_manager.server.files_save_failed"),
                            class_2561.method_43473(),
                        )
                    }
                }
            }
    }

    private fun download(remotePath: String, target: Path): Boolean {
        return try {
            DlcServerConnection.downloadFile(this.entry, 20000, remotePath, target)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Only the save button's `field_22763` follows the selection; it is `true` exactly when
     * `getSelectedEntry` finds a row.
     */
    private fun updateSelectionState() {
        this.saveButton?.field_22763 = this.getSelectedEntry() != null
    }

    /**
     * First of two confirmation screens for deleting the selected entry. Choosing no returns to
     * this screen; choosing yes moves on to the second confirmation.
     */
    private fun confirmDelete() {
        val fileEntry = this.getSelectedEntry() ?: return
        val title = class_2561.method_43471("dlc_manager.server.files_delete")
        // `fileEntry` is captured now, so the later delete targets this entry even if the list
        // changes meanwhile.
        val message = class_2561.method_43469("dlc_manager.server.files_delete_confirm", fileEntry.name)
        class_310.method_1551().method_1507(
            class_410(
                { accepted ->
                    if (accepted) {
                        this.confirmDeleteAgain(fileEntry)
                    } else {
                        class_310.method_1551().method_1507(this)
                    }
                },
                title,
                message,
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo(),
            ),
        )
    }

    /**
     * Second confirmation; this screen is shown again after either answer. The delete starts
     * before the screen switch, so it reads the path field as it was.
     */
    private fun confirmDeleteAgain(fileEntry: DlcServerFileEntry) {
        val title = class_2561.method_43471("dlc_manager.server.files_delete")
        val message = class_2561.method_43469("dlc_manager.server.files_delete_confirm_again", fileEntry.name)
        class_310.method_1551().method_1507(
            class_410(
                { accepted ->
                    if (accepted) {
                        this.deleteSelected(fileEntry) // reads the path field, which going back makes anew
                    }
                    class_310.method_1551().method_1507(this)
                },
                title,
                message,
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo(),
            ),
        )
    }

    /**
     * Deletes `"<path>/<name>"` (or just the name at the root) and re-lists on success. On failure
     * it shows a notification instead.
     */
    private fun deleteSelected(fileEntry: DlcServerFileEntry) {
        val entryName = fileEntry.name ?: return
        val path = this.pathField?.method_1882()?.trim() ?: ""
        val target = if (path.isEmpty()) entryName else "$path/$entryName"
        this.loading = true
        CompletableFuture.supplyAsync { this.delete(target) }
            .whenComplete { ok, _ ->
                class_310.method_1551().execute {
                    this.loading = false
                    if (ok == true) {
                        this.refresh()
                    } else {
                        DlcScreenCompat.addOrUpdatePeriodicNotification(
                            class_310.method_1551().method_1566(),
                            class_2561.method_43471("dlc_manager.server.files_delete_failed"),
                            class_2561.method_43473(),
                        )
                    }
                }
            }
    }

    private fun delete(path: String): Boolean {
        return try {
            DlcServerConnection.deleteFile(this.entry, 15000, path)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Bounds-checked lookup: -1, or an index left over from a longer list, yields `null`.
     */
    private fun getSelectedEntry(): DlcServerFileEntry? {
        return if (this.selectedIndex >= 0 && this.selectedIndex < this.entries.size) this.entries[this.selectedIndex] else null
    }

    /**
     * Drawn only when rows overflow. The thumb height is proportional to the visible share, at
     * least 20 px, and its top moves linearly over the free track. With track 110, 6 visible rows,
     * 20 entries and `scrollIndex` 7 of 14: height = max(20, 660 / 20) = 33, y = 90 + 77 * 7 / 14
     * = 128.
     */
    private fun drawScrollBar(guiGraphics: class_332, top: Int, bottom: Int, totalLines: Int, maxVisible: Int, maxScroll: Int) {
        if (totalLines <= maxVisible) {
            return
        }
        val barX = this.field_22789 - 20
        val barWidth = 6
        val barHeight = Math.max(20, (bottom - top) * maxVisible / Math.max(1, totalLines))
        val trackHeight = bottom - top
        val barY = top + (trackHeight - barHeight) * this.scrollIndex / Math.max(1, maxScroll)
        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, -12895429)
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, -6579301)
    }

    /**
     * Recomputes the same thumb geometry as `drawScrollBar`, so the hit test matches what is
     * drawn; the two formulas must stay in step.
     */
    private fun startScrollDrag(mouseX: Double, mouseY: Double, top: Int, bottom: Int, totalLines: Int, maxVisible: Int, maxScroll: Int): Boolean {
        if (totalLines <= maxVisible) {
            return false
        }
        val barX = this.field_22789 - 20
        val barWidth = 6
        val trackHeight = bottom - top
        val barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, totalLines))
        val barY = top + (trackHeight - barHeight) * this.scrollIndex / Math.max(1, maxScroll)
        if (mouseX >= barX && mouseX <= barX + barWidth && mouseY >= barY && mouseY <= barY + barHeight) {
            this.draggingScroll = true
            this.scrollDragOffset = (mouseY - barY).toInt()
            return true
        }
        return false
    }

    /**
     * Inverts the thumb placement: the thumb top is clamped to the track, then its position over
     * the free range is scaled to `0..maxScroll`. With track 90..200 and thumb height 33, a thumb
     * top of 128.5 gives ratio 38 / 77 ≈ 0.49, and 0.49 * 14 rounds to `scrollIndex` 7.
     */
    private fun updateScrollFromDrag(mouseY: Double, top: Int, bottom: Int, totalLines: Int, maxVisible: Int, maxScroll: Int) {
        if (totalLines <= maxVisible || maxScroll <= 0) {
            this.scrollIndex = 0
            return
        }
        val trackHeight = bottom - top
        val barHeight = Math.max(20, trackHeight * maxVisible / Math.max(1, totalLines))
        val minY = top
        val maxY = bottom - barHeight
        val barY = Math.max(minY.toDouble(), Math.min(maxY.toDouble(), mouseY - this.scrollDragOffset)).toInt()
        val range = Math.max(1, maxY - minY)
        val ratio = (barY - minY).toDouble() / range.toDouble()
        this.scrollIndex = Math.max(0, Math.min(maxScroll, (ratio * maxScroll).roundToInt()))
    }

    /**
     * Zero or negative sizes show nothing. Thresholds are strict, so 1024 prints `"1024 B"` and
     * 1536 prints `"1.5 KB"`. `String.format` uses the default locale, so the decimal separator
     * can be a comma.
     */
    private fun formatSize(size: Long): String {
        if (size <= 0L) {
            return ""
        }
        if (size > 1048576L) {
            return String.format("%.1f MB", size.toDouble() / 1024.0 / 1024.0)
        }
        if (size > 1024L) {
            return String.format("%.1f KB", size.toDouble() / 1024.0)
        }
        return "$size B"
    }
}
