/*
 * Shows a file browser rooted at the game directory where the user ticks files, then pushes those
 * files to the given server entry in overwrite or diff mode. Selections live in selectedFiles as
 * root-relative paths that use forward slashes. A directory's tri-state checkbox is worked out
 * from a cached recursive list of the regular files under it. Browsing stays inside rootDir
 * through normalize-and-startsWith checks. A push needs two confirmations, runs the connection
 * call on a background future, and hands the result back to the client thread. Button text and
 * active flags change only in updateLabels, so every change to the selection, mode, directory or
 * pushing flag must be followed by a call to it.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_410
import net.minecraft.class_4185
import net.minecraft.class_437
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * The parent screen is reopened by the Back button. The nullable entry is handed unchanged to
 * DlcServerConnection.push.
 */
class DlcServerPushScreen(
    private val parent: class_437?,
    private val entry: DlcServerEntry?
) : DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.server.push_title")) {
    companion object {
        /**
         * The row pitch is used by rendering, click hit-testing and scrollbar dragging alike. For
         * example, with field_22790 = 300 the list spans y 80..240, which gives (240 - 80) / 10 =
         * 16 visible rows.
         */
        private const val LINE_HEIGHT = 10
        private const val CHECKBOX_X = 12
        private const val CHECKBOX_SIZE = 8
    }

    /**
     * The root is stored absolute and normalized so that the startsWith and relativize calls in
     * openDirectory, goUp and toRelative compare paths in the same form.
     */
    private val rootDir: Path = DlcPaths.gameDir().toAbsolutePath().normalize()
    private var currentDir: Path = rootDir
    private var modeButton: class_4185? = null
    private var pushButton: class_4185? = null
    private var backButton: class_4185? = null
    private var upButton: class_4185? = null
    private var clearButton: class_4185? = null
    /**
     * When true, doPush sends "overwrite"; when false it sends "diff".
     */
    private var overwriteMode = true
    /**
     * While true, mode toggling and a second startPush are ignored, and updateLabels greys out
     * every button.
     */
    private var pushing = false
    private var statusText: String? = null
    private var errorText: String? = null
    /**
     * A linked set rejects duplicates and keeps the order of selection, which is also the order of
     * the list doPush sends.
     */
    private val selectedFiles = linkedSetOf<String>()
    /**
     * Each directory's recursive file list is computed on its first lookup and then reused for the
     * life of this screen.
     */
    private val dirFilesCache = HashMap<Path, List<String>>()

    private var entries: List<FileEntry> = emptyList()
    /**
     * This is the index of the first visible row. Scrolling clamps it at 0, and rendering clamps
     * it at the upper end.
     */
    private var scrollIndex = 0
    /**
     * The flag is set by a left press inside the scrollbar track and cleared by a left release, so
     * drag events between those two calls move the list.
     */
    private var draggingScrollBar = false

    /**
     * The mode button starts with empty text and the clear button starts with a count of 0. The
     * real labels come from updateLabels once all buttons are stored.
     */
    override fun method_25426() {
        val buttonHeight = 20
        val bottomY = field_22790 - 28
        val modeWidth = 96
        val pushWidth = 96
        val backWidth = 96
        val gap = 6
        val modeLabel = class_2561.method_43471("dlc_manager.server.push_mode")
        val modeLabelWidth = field_22793.method_27525(modeLabel)
        // The mode button sits just to the right of the mode label that rendering draws at x = 20.
        val modeX = 20 + modeLabelWidth + gap
        val mode = class_4185.method_46430(class_2561.method_43473()) {
            toggleMode()
        }.method_46434(modeX, bottomY, modeWidth, buttonHeight).method_46431()
        val rightMargin = 10
        // Push and Back are right-aligned. For example, with field_22789 = 400, backX = 400 - 10 -
        // 96 = 294 and pushX = 294 - 6 - 96 = 192.
        val backX = field_22789 - rightMargin - backWidth
        val pushX = backX - gap - pushWidth
        val push = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.push_start")) {
            confirmPush()
        }.method_46434(pushX, bottomY, pushWidth, buttonHeight).method_46431()
        val back = class_4185.method_46430(class_2561.method_43471("gui.back")) {
            class_310.method_1551().method_1507(parent)
        }.method_46434(backX, bottomY, backWidth, buttonHeight).method_46431()
        // The top button row at y 56 lies between the text lines at y 36/48 and the list starting
        // at y 80.
        val topButtonY = 56
        val up = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.push_up")) {
            goUp()
        }.method_46434(20, topButtonY, 70, buttonHeight).method_46431()

        val clear = class_4185.method_46430(class_2561.method_43469("dlc_manager.server.push_clear_selection", 0)) {
            clearSelection()
        }.method_46434(field_22789 - 20 - 140, topButtonY, 140, buttonHeight).method_46431()

        modeButton = mode
        pushButton = push
        backButton = back
        upButton = up
        clearButton = clear
        method_37063(mode)
        method_37063(push)
        method_37063(back)
        method_37063(up)
        method_37063(clear)

        // The buttons are assigned before this call, so its updateLabels can set their state.
        refreshEntries()
        updateLabels()
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = field_22789 / 2
        // Render order is: title, current directory, selected count, error, list rows, scrollbar,
        // mode label, push status, and finally the widgets on top.
        guiGraphics.method_27534(this.field_22793, this.field_22785, centerX, 20, 0xFFFFFF)
        guiGraphics.method_51439(
            this.field_22793,
            class_2561.method_43469("dlc_manager.server.push_current_dir", getCurrentDirLabel()),
            20,
            36,
            0xC8C8C8,
            false
        )

        if (selectedFiles.isNotEmpty()) {
            guiGraphics.method_51439(
                this.field_22793,
                class_2561.method_43469("dlc_manager.server.push_selected_count", selectedFiles.size),
                20,
                48,
                0xC8C8C8,
                false
            )
        }

        val error = errorText
        if (!error.isNullOrBlank()) {
            guiGraphics.method_51433(this.field_22793, error, 20, 48, 0xE6E6E6, false)
        }

        // This list geometry is repeated in method_25402 and updateScrollFromDrag, and all three
        // must match.
        val listTop = 80
        val listBottom = field_22790 - 60
        val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val totalLines = entries.size
        val maxScroll = max(0, totalLines - maxVisible)
        // Scrolling only enforces the lower bound, so the upper bound is clamped here every frame.
        // This also covers a list that has shrunk.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }
        val end = min(totalLines, scrollIndex + maxVisible)

        for (i in scrollIndex until end) {
            val fileEntry = entries[i]
            // Rows are placed relative to scrollIndex, so the first visible entry always draws at
            // listTop.
            val rowY = listTop + (i - scrollIndex) * LINE_HEIGHT
            val state = getEntryState(fileEntry)
            drawCheckbox(guiGraphics, CHECKBOX_X, rowY + 1, CHECKBOX_SIZE, state)
            val color = if (fileEntry.isDir) 0x66A8FF else 0xE6E6E6
            val label = if (fileEntry.isDir) "${fileEntry.name}/" else fileEntry.name
            guiGraphics.method_51433(field_22793, label, CHECKBOX_X + CHECKBOX_SIZE + 6, rowY, color, false)
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible)

        guiGraphics.method_51439(
            field_22793,
            class_2561.method_43471("dlc_manager.server.push_mode"),
            20,
            field_22790 - 23,
            0xC8C8C8,
            false
        )

        // The status line is shown only during a push. statusText is left as it is afterwards but
        // is no longer drawn.
        if (pushing) {
            val text = statusText ?: ""
            guiGraphics.method_25300(field_22793, text, centerX, field_22790 - 48, 0xC8C8C8)
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * A left click in the checkbox column toggles the row's selection. A click elsewhere on a
     * directory row opens that directory. Any other click, including one on a file name, is
     * checked against the scrollbar and then passed to the superclass.
     */
    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0) {
            val listTop = 80
            val listBottom = field_22790 - 60
            val maxVisible = max(1, (listBottom - listTop) / LINE_HEIGHT)
            // For example, mouseY = 95 with scrollIndex = 3 gives (95 - 80) / 10 = 1, plus 3,
            // which is row 3 of entries.
            val index = ((mouseY - listTop) / LINE_HEIGHT).toInt() + scrollIndex
            // The index check guards clicks below the last entry when the list is shorter than the
            // visible area.
            if (mouseY in listTop.toDouble()..listBottom.toDouble() && index in entries.indices) {
                val fileEntry = entries[index]
                // The hit zone runs from x 12 to 24, which is 4 pixels wider than the drawn
                // 8-pixel box.
                if (mouseX in CHECKBOX_X.toDouble()..(CHECKBOX_X + CHECKBOX_SIZE + 4).toDouble()) {
                    toggleEntry(fileEntry)
                    return true
                }
                if (fileEntry.isDir) {
                    openDirectory(fileEntry.path)
                    return true
                }
            }
            // The track position and width match drawScrollBar. Pressing on it jumps the list
            // straight to the pointer.
            val barX = field_22789 - 10
            if (mouseX in barX.toDouble()..(barX + 6).toDouble() && mouseY in listTop.toDouble()..listBottom.toDouble()) {
                draggingScrollBar = true
                updateScrollFromDrag(mouseY)
                return true
            }
        }
        return super.method_25402(mouseX, mouseY, button)
    }

    override fun method_25406(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0) {
            draggingScrollBar = false
        }
        return super.method_25406(mouseX, mouseY, button)
    }

    override fun method_25403(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (draggingScrollBar) {
            updateScrollFromDrag(mouseY)
            return true
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(deltaY)
    }

    /**
     * Each event moves exactly one row in the direction of deltaY's sign, whatever its size. A
     * positive delta scrolls toward the top.
     */
    private fun handleMouseScrolled(deltaY: Double): Boolean {
        if (deltaY != 0.0) {
            scrollIndex = max(0, scrollIndex - deltaY.sign.toInt())
            return true
        }
        return false
    }

    /**
     * This maps the pointer's y to a scroll index, keeping the thumb centred on the pointer. For
     * example, with a 160-pixel list, 32 entries and 16 visible: barHeight = 80, maxBarTravel =
     * 80, maxScroll = 16. At mouseY = 160, relY = 160 - 80 - 40 = 40, so scrollIndex = 40 × 16 /
     * 80 = 8.
     */
    private fun updateScrollFromDrag(mouseY: Double) {
        val listTop = 80
        val listBottom = field_22790 - 60
        val total = entries.size
        val visible = max(1, (listBottom - listTop) / LINE_HEIGHT)
        val maxScroll = max(0, total - visible)
        // When every entry fits, the thumb has no travel, so the index is pinned to 0.
        if (maxScroll <= 0) {
            scrollIndex = 0
            return
        }
        val barHeight = max(10, (listBottom - listTop) * visible / total)
        val maxBarTravel = (listBottom - listTop) - barHeight
        var relY = mouseY.toInt() - listTop - (barHeight / 2)
        relY = max(0, min(maxBarTravel, relY))
        scrollIndex = (relY * (maxScroll.toDouble() / maxBarTravel)).roundToInt()
    }

    private fun toggleMode() {
        if (pushing) return
        overwriteMode = !overwriteMode
        updateLabels()
    }

    /**
     * The up button is disabled at the root. The clear button is disabled while nothing is
     * selected. All buttons are disabled while pushing.
     */
    private fun updateLabels() {
        modeButton?.let { btn ->
            val modeLabel = if (overwriteMode) {
                class_2561.method_43471("dlc_manager.server.push_mode_overwrite")
            } else {
                class_2561.method_43471("dlc_manager.server.push_mode_diff")
            }
            btn.method_25355(modeLabel)
            btn.field_22763 = !pushing
        }
        pushButton?.field_22763 = !pushing
        backButton?.field_22763 = !pushing
        clearButton?.let { btn ->
            btn.method_25355(class_2561.method_43469("dlc_manager.server.push_clear_selection", selectedFiles.size))
            btn.field_22763 = !pushing && selectedFiles.isNotEmpty()
        }
        upButton?.field_22763 = !pushing && currentDir != rootDir
    }

    /**
     * With an empty selection, only a notification is shown. Otherwise a yes/no dialog replaces
     * this screen, and declining returns to it.
     */
    private fun confirmPush() {
        if (selectedFiles.isEmpty()) {
            DlcScreenCompat.addOrUpdatePeriodicNotification(
                class_310.method_1551().method_1566(),
                class_2561.method_43471("dlc_manager.server.push_no_selection"),
                class_2561.method_43473()
            )
            return
        }
        val title = class_2561.method_43471("dlc_manager.server.push_title")
        val message = class_2561.method_43469(
            "dlc_manager.server.push_confirm",
            buildTargetLabel(),
            getModeLabel()
        )
        class_310.method_1551().method_1507(
            class_410({ accepted ->
                if (accepted) {
                    confirmPushAgain()
                } else {
                    class_310.method_1551().method_1507(this)
                }
            }, title, message, DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo())
        )
    }

    /**
     * This screen is reopened before startPush runs, whatever the answer, so the pushing status is
     * drawn here.
     */
    private fun confirmPushAgain() {
        val title = class_2561.method_43471("dlc_manager.server.push_title")
        val message = class_2561.method_43471("dlc_manager.server.push_confirm_again")
        class_310.method_1551().method_1507(
            class_410({ accepted ->
                class_310.method_1551().method_1507(this)
                if (accepted) {
                    startPush()
                }
            }, title, message, DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo())
        )
    }

    /**
     * The pushing flag is set on the calling thread before the async work starts, so buttons are
     * disabled at once. whenComplete hands the result back through execute so the fields and
     * buttons change on the client thread. An exceptional completion leaves ok null, which counts
     * as failure.
     */
    private fun startPush() {
        if (pushing) return
        pushing = true
        statusText = class_2561.method_43471("dlc_manager.server.pushing").string
        updateLabels()
        val future = CompletableFuture.supplyAsync {
            doPush()
        }
        future.whenComplete { ok, _ ->
            class_310.method_1551().execute {
                pushing = false
                if (ok == true) {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        class_310.method_1551().method_1566(),
                        class_2561.method_43471("dlc_manager.server.push_success"),
                        class_2561.method_43473()
                    )
                } else {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(
                        class_310.method_1551().method_1566(),
                        class_2561.method_43471("dlc_manager.server.push_failed"),
                        class_2561.method_43473()
                    )
                }
                updateLabels()
            }
        }
    }

    /**
     * This runs on the future's worker thread. The selection is copied into a list before being
     * passed on. Any exception from the push becomes false, and an empty selection returns false
     * without contacting the server.
     */
    private fun doPush(): Boolean {
        return try {
            val files = ArrayList(selectedFiles)
            if (files.isEmpty()) return false
            DlcServerConnection.push(
                entry,
                20_000,
                emptyList(),
                files,
                if (overwriteMode) "overwrite" else "diff",
                CrossPlatformRuntime.playerName(),
                CrossPlatformRuntime.playerUuid()
            )
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The confirmation message names only how many files are selected, not the files themselves.
     */
    private fun buildTargetLabel(): String {
        return class_2561.method_43469("dlc_manager.server.push_selected_count", selectedFiles.size).string
    }

    private fun getModeLabel(): String {
        return if (overwriteMode) {
            class_2561.method_43471("dlc_manager.server.push_mode_overwrite").string
        } else {
            class_2561.method_43471("dlc_manager.server.push_mode_diff").string
        }
    }

    /**
     * Any directory change restarts the list at the top and refreshes the up button's state.
     */
    private fun refreshEntries() {
        entries = listEntries(currentDir)
        scrollIndex = 0
        updateLabels()
    }

    /**
     * A null or non-directory path yields an empty list. If reading fails partway, the entries
     * read so far are kept. Directories sort before files, and names compare case-insensitively.
     * For example, b.txt, Mods, a.json sort as Mods/, a.json, b.txt.
     */
    private fun listEntries(dir: Path?): List<FileEntry> {
        val result = mutableListOf<FileEntry>()
        if (dir == null || !Files.isDirectory(dir)) return result
        try {
            Files.newDirectoryStream(dir).use { stream ->
                for (path in stream) {
                    val isDir = Files.isDirectory(path)
                    result.add(FileEntry(path, path.fileName?.toString() ?: path.toString(), isDir))
                }
            }
        } catch (e: Exception) {
            // Unreadable directories keep whatever was listed so far
        }
        result.sortWith(compareBy<FileEntry> { !it.isDir }.thenBy { it.name.lowercase() })
        return result
    }

    /**
     * A target that normalizes to a path outside rootDir, or that is not a directory, is ignored.
     */
    private fun openDirectory(dir: Path?) {
        if (dir == null) return
        val normalized = dir.toAbsolutePath().normalize()
        if (!normalized.startsWith(rootDir) || !Files.isDirectory(normalized)) return
        currentDir = normalized
        refreshEntries()
    }

    /**
     * Moving up stops at rootDir and never leaves it.
     */
    private fun goUp() {
        if (currentDir == rootDir) return
        val parentDir = currentDir.parent
        if (parentDir != null && parentDir.startsWith(rootDir)) {
            currentDir = parentDir
            refreshEntries()
        }
    }

    /**
     * A file shows ALL or NONE depending on whether its relative path is selected. A directory is
     * judged by every regular file below it at any depth, and a directory with no such files is
     * NONE. The loop returns early only when an unselected file follows a selected one; the final
     * check covers the opposite order.
     */
    private fun getEntryState(entry: FileEntry?): SelectionState {
        if (entry == null) return SelectionState.NONE
        if (!entry.isDir) {
            val rel = toRelative(entry.path)
            return if (rel != null && selectedFiles.contains(rel)) SelectionState.ALL else SelectionState.NONE
        }
        val files = getDirFiles(entry.path)
        if (files.isEmpty()) return SelectionState.NONE
        var anySelected = false
        var anyUnselected = false
        for (file in files) {
            if (selectedFiles.contains(file)) {
                anySelected = true
                continue
            }
            anyUnselected = true
            if (anySelected) return SelectionState.PARTIAL
        }
        return if (anySelected) {
            if (anyUnselected) SelectionState.PARTIAL else SelectionState.ALL
        } else SelectionState.NONE
    }

    /**
     * A file flips between selected and not: add returns false for an already present path, which
     * then gets removed. A directory whose files are all selected is cleared. A directory that is
     * partly selected or not selected at all gets every one of its files added. A directory with
     * no files does nothing.
     */
    private fun toggleEntry(entry: FileEntry?) {
        if (entry == null) return
        if (!entry.isDir) {
            val rel = toRelative(entry.path)
            if (rel.isNullOrBlank()) return
            if (!selectedFiles.add(rel)) {
                selectedFiles.remove(rel)
            }
            updateLabels()
            return
        }
        val files = getDirFiles(entry.path)
        if (files.isEmpty()) return
        var allSelected = true
        for (file in files) {
            if (!selectedFiles.contains(file)) {
                allSelected = false
                break
            }
        }
        if (allSelected) {
            // Converting to a set keeps each membership test during removal constant-time.
            selectedFiles.removeAll(files.toSet())
        } else {
            selectedFiles.addAll(files)
        }
        updateLabels()
    }

    /**
     * The recursive walk keeps only regular files, stored as root-relative paths. A failed walk
     * caches whatever it collected before the failure.
     */
    private fun getDirFiles(dir: Path?): List<String> {
        if (dir == null) return emptyList()
        dirFilesCache[dir]?.let { return it }
        val files = mutableListOf<String>()
        try {
            Files.walk(dir).use { stream ->
                stream.filter { Files.isRegularFile(it) }
                    .forEach { path ->
                        val rel = toRelative(path)
                        if (!rel.isNullOrBlank()) {
                            files.add(rel)
                        }
                    }
            }
        } catch (e: Exception) {
            // Walk failures keep the files collected so far
        }
        dirFilesCache[dir] = files
        return files
    }

    /**
     * For example, with root /game, /game/config/a.toml becomes "config/a.toml", and Windows
     * separators become '/'. Paths outside the root give null. So does the root itself, because it
     * relativizes to a blank string.
     */
    private fun toRelative(path: Path?): String? {
        if (path == null) return null
        val normalized = path.toAbsolutePath().normalize()
        if (!normalized.startsWith(rootDir)) return null
        val relative = rootDir.relativize(normalized).toString()
        if (relative.isBlank()) return null
        return relative.replace('\\', '/')
    }

    private fun clearSelection() {
        selectedFiles.clear()
        updateLabels()
    }

    /**
     * The label is "/" at the root; otherwise it is the relative path with a leading slash, such
     * as "/config/sub".
     */
    private fun getCurrentDirLabel(): String {
        if (currentDir == rootDir) return "/"
        val rel = rootDir.relativize(currentDir).toString().replace('\\', '/')
        return "/$rel"
    }

    /**
     * The box is an outer border (green when ALL, grey otherwise) with a black interior. ALL fills
     * the interior green. PARTIAL draws a 2-pixel bar across the middle: for size 8, that is y + 3
     * to y + 5, from x + 2 to x + 6.
     */
    private fun drawCheckbox(guiGraphics: class_332, x: Int, y: Int, size: Int, state: SelectionState) {
        val checked = state == SelectionState.ALL
        val color = if (checked) 0xFF66FF66.toInt() else 0xFF777777.toInt()
        guiGraphics.method_25294(x, y, x + size, y + size, color)
        guiGraphics.method_25294(x + 1, y + 1, x + size - 1, y + size - 1, 0xFF000000.toInt())
        if (checked) {
            guiGraphics.method_25294(x + 2, y + 2, x + size - 2, y + size - 2, 0xFF66FF66.toInt())
        } else if (state == SelectionState.PARTIAL) {
            val barY = y + size / 2 - 1
            guiGraphics.method_25294(x + 2, barY, x + size - 2, barY + 2, 0xFFBBBBBB.toInt())
        }
    }

    /**
     * Nothing is drawn when every entry fits. For example, with a 160-pixel list, 32 entries, 16
     * visible and scrollIndex = 8: barHeight = 80 and barY = top + 80 × 8 / 16 = top + 40.
     */
    private fun drawScrollBar(guiGraphics: class_332, top: Int, bottom: Int, total: Int, visible: Int) {
        if (total <= visible) return
        val barHeight = max(10, (bottom - top) * visible / total)
        val barX = field_22789 - 10
        val maxScroll = total - visible
        val barY = top + (bottom - top - barHeight) * scrollIndex / max(1, maxScroll)
        guiGraphics.method_25294(barX, top, barX + 6, bottom, 0xFF2B2B2B.toInt())
        guiGraphics.method_25294(barX, barY, barX + 6, barY + barHeight, 0xFFCCCCCC.toInt())
    }

    /**
     * The name is the last path element, or the whole path string when there is none. isDir is
     * captured once at listing time.
     */
    class FileEntry(
        val path: Path,
        val name: String,
        val isDir: Boolean
    )

    /**
     * PARTIAL only ever applies to directories with a mix of selected and unselected files; a
     * single file is always NONE or ALL.
     */
    private enum class SelectionState {
        NONE,
        PARTIAL,
        ALL
    }
}
