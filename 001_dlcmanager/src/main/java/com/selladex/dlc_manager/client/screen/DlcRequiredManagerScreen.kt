/*
 * Lists the required DLC entries that are neither hidden nor out of list, and lets the player
 * install or uninstall each one or apply all of them at once. Installs run on a shared
 * three-thread pool: they resolve a file name, download into the required directory when the file
 * is missing, copy it into each applied target, and post UI updates back through mc.execute.
 * Uninstalls run on the calling thread and cascade through the dependency graph, deleting files
 * and recording overrides in DlcRequiredRuntimeState. InstallState objects are written by worker
 * threads and read every frame by the render path. Setup must rebuild the entry lists before it
 * creates the buttons, because buttons are keyed by entry identifier and placed again on every
 * frame.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.download.DlcDownloadCandidate
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.required.DlcRequiredEntry
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.required.DlcRequiredNotice
import com.selladex.dlc_manager.client.required.DlcRequiredRuntimeState
import com.selladex.dlc_manager.core.DlcDcFormatUtil

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_410
import net.minecraft.class_4185
import net.minecraft.class_437

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Required DLC 管理界面：展示 hide=false 的条目，支持应用/卸载操作。
 *
 * Client-only; runtime changes here are tracked as baseline + desired state.
 * 平台说明：界面与输入使用 DlcScreenCompat 做运行时兼容。
 */
class DlcRequiredManagerScreen(private val parent: class_437?) :
    DlcScreenCompat.MouseScroll(
        class_2561.method_43471("dlc_manager.required.manage_title")
    ) {
    /**
     * Every loaded entry, hidden ones included; the dependency graph and the hidden-entry cleanup
     * both work from this list, not from visibleEntries.
     */
    private val allEntries = ArrayList<DlcRequiredEntry>()
    /**
     * Entries shown as rows (not hidden and isInList), in load order; row order, scroll range,
     * per-entry buttons and apply-all targets all derive from this list.
     */
    private val visibleEntries = ArrayList<DlcRequiredEntry>()
    /**
     * Identifier to entry lookup used by the uninstall cascade; blank ids are never stored, and
     * with duplicate ids the first entry in allEntries wins because of putIfAbsent.
     */
    private val index = HashMap<String, DlcRequiredEntry>()
    /**
     * Maps an identifier to the identifiers that depend on it, as built by
     * DlcRequiredManager.buildDependents; autoCleanupHidden reads it, while
     * collectUninstallTargets builds its own fresh copy.
     */
    private var dependents: Map<String, Set<String>> = HashMap()
    /**
     * Per-identifier install progress, created on first install and kept for the screen's
     * lifetime; worker threads write into these while the render thread reads them, which is why
     * the map is concurrent.
     */
    private val installStates = ConcurrentHashMap<String, InstallState>()
    /**
     * Set on the client thread when apply-all starts and cleared on a worker thread when it ends,
     * so reads on either side need the volatile visibility.
     */
    @Volatile
    private var batchInstalling = false
    /**
     * One state object reused by every apply-all run; applyAll resets all of its fields before
     * each submission instead of allocating a new one.
     */
    private val batchState = InstallState()
    /**
     * Description lines shown under the title; the list top depends on how many there are, so
     * render and scroll handling must both read the same list.
     */
    private var noticeLines: List<String> = ArrayList()

    private var applyAllButton: class_4185? = null
    private var backButton: class_4185? = null
    private val entryButtons = HashMap<String, class_4185>()
    /**
     * Index of the first visible row in visibleEntries; render clamps it down when the list or the
     * window shrinks.
     */
    private var scrollIndex: Int = 0

    /**
     * Order matters here: rebuildEntries fills visibleEntries before buildEntryButtons reads it,
     * and updateApplyAllAvailability runs last because it does nothing until applyAllButton is
     * set.
     */
    override fun method_25426() {
        rebuildEntries()
        val notice = DlcRequiredNotice.load()
        noticeLines = splitLines(notice.resolveManageDesc())

        val buttonWidth = 140
        val buttonHeight = 20
        // Both buttons sit 40 px above the bottom edge, 12 px apart around the centre; for a width
        // of 400 the apply-all button starts at x 54 and the back button at x 206.
        val y = field_22790 - 40
        val applyAll = class_4185.method_46430(class_2561.method_43471("dlc_manager.required.apply_all")) { _ ->
            applyAll()
        }
            .method_46434(field_22789 / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
            .method_46431()
        val back = class_4185.method_46430(class_2561.method_43471("dlc_manager.back")) { _ ->
            handleBack()
        }
            .method_46434(field_22789 / 2 + 6, y, buttonWidth, buttonHeight)
            .method_46431()
        applyAllButton = applyAll
        backButton = back
        method_37063(applyAll)
        method_37063(back)

        // Entry buttons are created with y 0; render moves each one to its row on every frame.
        buildEntryButtons()
        updateApplyAllAvailability()
    }

    override fun method_25394(
        guiGraphics: class_332,
        mouseX: Int,
        mouseY: Int,
        partialTick: Float
    ) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = field_22789 / 2
        // The title is drawn at y 20 and the description starts 18 px lower at 38; getListTop
        // repeats these numbers, so the two must change together.
        var y = 20
        guiGraphics.method_27534(field_22793, field_22785, centerX, y, 0xFFFFFF)
        y += 18
        for (line in getManageDescLines()) {
            guiGraphics.method_25300(field_22793, line, centerX, y, 0xC8C8C8)
            y += field_22793.field_2000 + 2
        }

        // Each description line took font height plus 2 px, and a 10 px gap follows; this is the
        // same sum that getListTop returns.
        y += 10
        val listTop = y
        val listBottom = field_22790 - 70
        val lineHeight = 18
        // For example, with listTop 60 and a height of 240, listBottom is 170, so (170 - 60) / 18
        // gives 6 visible rows; with 10 entries, maxScroll is 4.
        val maxVisible = max(1, (listBottom - listTop) / lineHeight)
        val totalLines = visibleEntries.size
        val maxScroll = max(0, totalLines - maxVisible)
        // Keeps scrollIndex valid after a resize or rebuild shortens the list, so the visible
        // window never runs past the last row.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        var rowY = listTop
        for (i in visibleEntries.indices) {
            val entry = visibleEntries[i]
            val button = entryButtons[entry.identifier]
            // Rows outside the window still get their button flag cleared instead of only being
            // skipped, so that buttons scrolled out of view stop being drawn and stop receiving
            // clicks or hover.
            val visible = i >= scrollIndex && i < scrollIndex + maxVisible
            if (!visible) {
                if (button != null) button.field_22764 = false
                continue
            }
            if (button != null) {
                button.field_22764 = true
                // The 16 px button is lifted 2 px above the text baseline so that it sits inside
                // the 18 px row.
                button.method_46419(rowY - 2)
            }

            val label = buildEntryLabel(entry)
            guiGraphics.method_51439(field_22793, label, 20, rowY, 0xE6E6E6, false)
            // The tooltip is suppressed while the pointer is over the row's own button, so it does
            // not cover the action the player is about to click.
            if (isMouseOverRow(mouseX, mouseY, rowY, lineHeight) &&
                !isMouseOverButton(button, mouseX, mouseY)
            ) {
                renderTooltip(guiGraphics, entry, mouseX, mouseY)
            }
            rowY += lineHeight
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll)

        // Widgets are drawn after the rows and progress overlays after the widgets, so a running
        // install's bar covers its disabled, blank-labelled button.
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
        renderInstallOverlays(guiGraphics)
    }

    // 鼠标滚轮签名差异在 DlcScreenCompat.MouseScroll 中兼容。
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(mouseX, mouseY, deltaY)
    }

    /**
     * Recomputes the same geometry as render through getListTop, returning false when everything
     * fits so the scroll event is not consumed. Each notch moves exactly one row whatever the
     * magnitude of delta, with a positive delta moving up.
     */
    private fun handleMouseScrolled(mouseX: Double, mouseY: Double, delta: Double): Boolean {
        val listTop = getListTop()
        val listBottom = field_22790 - 70
        val lineHeight = 18
        val maxVisible = max(1, (listBottom - listTop) / lineHeight)
        val totalLines = visibleEntries.size
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll <= 0) return false
        val step = if (delta > 0) -1 else 1
        scrollIndex = max(0, min(maxScroll, scrollIndex + step))
        return true
    }

    /**
     * 38 is the title's y of 20 plus its 18 px step; the result must match where render starts the
     * list.
     */
    private fun getListTop(): Int {
        var y = 38
        y += getManageDescLines().size * (field_22793.field_2000 + 2)
        y += 10
        return y
    }

    private fun getManageDescLines(): List<String> {
        return noticeLines
    }

    /**
     * A null or blank text gives no lines. Otherwise the text is split on newlines and empty
     * pieces are dropped, so "a\n\nb" gives [a, b]; text without a newline stays as one line.
     */
    private fun splitLines(text: String?): List<String> {
        if (text.isNullOrBlank()) {
            return ArrayList()
        }
        if (text.contains("\n")) {
            val lines = ArrayList<String>()
            for (part in text.split(Regex("\\n"))) {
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
     * On resize, every widget and the button map are dropped and setup runs again, which also
     * reloads the entries and notice; scrollIndex survives and is clamped on the next frame.
     */
    override fun method_25410(minecraft: class_310, width: Int, height: Int) {
        super.method_25410(minecraft, width, height)
        method_37067()
        entryButtons.clear()
        method_25426()
    }

    private fun rebuildEntries() {
        allEntries.clear()
        // Null entries returned by the loader are dropped before anything indexes them.
        allEntries.addAll(DlcRequiredManager.loadAllEntries().filterNotNull())
        index.clear()
        for (entry in allEntries) {
            val id = entry.identifier
            if (id.isNotBlank()) {
                index.putIfAbsent(id, entry)
            }
        }
        dependents = DlcRequiredManager.buildDependents(allEntries)
        visibleEntries.clear()
        for (entry in allEntries) {
            if (!entry.isHidden && entry.isInList) {
                visibleEntries.add(entry)
            }
        }
        // This must run after dependents is assigned, because the cleanup skips any entry that
        // some other entry depends on.
        autoCleanupHidden()
    }

    /**
     * Uninstalls hidden in-list entries that are still applied on disk and that have no dependents
     * at all, whether or not those dependents are applied; it runs on every rebuild, so also after
     * each resize.
     */
    private fun autoCleanupHidden() {
        for (entry in allEntries) {
            if (!entry.isHidden || !entry.isInList) {
                continue
            }
            // 说明：hide=true 的条目不在本界面显示，进入界面时自动卸载。
            val id = entry.identifier
            if (dependents.containsKey(id)) {
                // 中文注释：仍被其他 DLC 依赖的条目保留，不自动卸载。
                continue
            }
            val applied = isApplied(entry)
            if (!applied) {
                continue
            }
            uninstallEntry(entry) // 自动级联卸载。
            DlcRequiredRuntimeState.setOverride(id, false)
        }
    }

    /**
     * Buttons are right-aligned at width - 92; entries with a blank identifier get no button, so
     * their rows have no action.
     */
    private fun buildEntryButtons() {
        val buttonWidth = 72
        val buttonHeight = 16
        val x = field_22789 - 20 - buttonWidth
        for (entry in visibleEntries) {
            val id = entry.identifier
            if (id.isBlank()) {
                continue
            }
            val label = getEntryButtonLabel(entry)
            val button = class_4185.method_46430(
                class_2561.method_43470(label)
            ) { _ ->
                onEntryAction(entry)
            }
                .method_46434(x, 0, buttonWidth, buttonHeight)
                .method_46431()
            entryButtons[id] = button
            method_37063(button)
        }
    }

    /**
     * Toggles based on the desired state, not on what is on disk, so an entry already marked for
     * removal but still present offers download again.
     */
    private fun onEntryAction(entry: DlcRequiredEntry?) {
        if (entry == null) {
            return
        }
        // 中文注释：用安装状态锁，防止安装进行中重复点击。
        val state = installStates[entry.identifier]
        if (batchInstalling || (state != null && state.running)) {
            return
        }
        val applied = getDesiredState(entry)
        // Uninstall runs synchronously on the calling thread and refreshes labels at once; install
        // goes to the worker pool.
        if (applied) {
            uninstallEntry(entry) // 中文注释：卸载时级联删除无依赖者，但保留仍被其他 DLC 依赖的条目。
            DlcRequiredRuntimeState.setOverride(entry.identifier, false)
            updateEntryButtons()
            return
        }
        // Passing false means a single install never shows the restart dialog, because
        // shouldPrompt is then always false.
        startInstall(entry, false)
    }

    private fun applyAll() {
        if (batchInstalling) {
            return
        }
        // 说明：批量应用同样复用后台线程，避免界面卡死。
        // 说明：应用全部必须展开所有依赖，包括 hidden 依赖。
        val targets = DlcRequiredManager.collectDependencies(visibleEntries)
        if (targets.isEmpty()) {
            showRequiredErrorToast("no_installable_entries")
            return
        }
        // The flag and the reset of batchState happen before submission, so render already shows a
        // 0% overlay on the next frame and further clicks are ignored.
        batchInstalling = true
        applyAllButton?.field_22763 = false
        // The label is blanked so that only the progress overlay text shows over the button while
        // the batch runs.
        applyAllButton?.method_25355(class_2561.method_43470(""))
        batchState.running = true
        batchState.done = false
        batchState.failed = false
        batchState.progress = 0f
        batchState.error = null
        INSTALL_EXECUTOR.submit {
            var didApply = false
            try {
                // Any exception, download failures included, ends the whole batch; entries
                // processed before it keep their installed state.
                didApply = installEntries(targets.filterNotNull(), batchState)
            } catch (ex: Exception) {
                batchState.failed = true
                batchState.error = ex.message
            }
            // Running flags are cleared on the worker before the UI callback is queued, so the
            // callback's button refresh sees the batch as finished.
            batchInstalling = false
            batchState.running = false
            batchState.done = true
            // The prompt also appears when nothing new was copied, as long as the runtime state
            // still reports pending changes from earlier uninstalls or installs.
            val shouldPrompt = didApply || DlcRequiredRuntimeState.hasPendingChanges()
            val mc = class_310.method_1551()
            // Button and screen changes are posted to the client executor instead of being made
            // from the pool thread.
            mc.execute {
                updateApplyAllAvailability()
                updateEntryButtons()
                if (batchState.failed) {
                    showRequiredErrorToast(batchState.error)
                    return@execute
                }
                if (shouldPrompt) {
                    mc.method_1507(
                        class_410(
                            { accepted ->
                                if (accepted) {
                                    mc.method_1592()
                                } else {
                                    mc.method_1507(null)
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
        }
    }

    private fun handleBack() {
        class_310.method_1551().method_1507(parent)
    }

    /**
     * Records the on-disk state with getBaseline, whose return value is ignored, before asking
     * getDesired with the same disk state as its default; installs and uninstalls make this same
     * getBaseline call before they change files.
     */
    private fun getDesiredState(entry: DlcRequiredEntry): Boolean {
        val applied = isApplied(entry)
        DlcRequiredRuntimeState.getBaseline(entry.identifier, applied)
        return DlcRequiredRuntimeState.getDesired(entry.identifier, applied)
    }

    /**
     * An entry with no applied targets always counts as applied. Otherwise every target must
     * resolve to an existing file; a missing file name makes resolveTarget return null, so the
     * entry reads as not applied.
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
        for (target in targets) {
            val targetFile = resolveTarget(target, fileName)
            if (targetFile == null || !Files.exists(targetFile)) {
                return false
            }
        }
        return true
    }

    /**
     * Tries, in order: requiredFileName as stored, with no existence check; resolvedFileName, if
     * that file exists in the required directory and is not a config; then the first name matching
     * "baseName.*" in requiredDir that is neither a config nor a dc name. If none of these match,
     * it returns resolvedFileName, which may name a missing file or be null.
     */
    private fun resolveExistingFileName(entry: DlcRequiredEntry): String? {
        // 说明：先尝试已记录的文件名。
        var fileName = entry.requiredFileName
        if (!fileName.isNullOrBlank()) {
            return fileName
        }
        fileName = entry.resolvedFileName
        if (!fileName.isNullOrBlank()) {
            val target = entry.resolveRequiredPath(fileName)
            if (target != null && Files.exists(target) && !isConfigFile(entry, target)) {
                return fileName
            }
        }
        // 说明：若文件名不同，尝试按 baseName 前缀在 required 目录中找到文件。
        val base = entry.baseName
        val requiredDir = entry.requiredDir
        if (requiredDir == null || base.isBlank()) {
            return fileName
        }
        try {
            // For baseName "pack", the glob matches names such as pack.zip or pack.jar but not
            // pack-extra.zip, since the pattern needs a dot right after the base.
            Files.newDirectoryStream(requiredDir, "$base.*").use { stream ->
                for (path in stream) {
                    if (isConfigFile(entry, path)) {
                        continue
                    }
                    val candidate = path.fileName?.toString() ?: ""
                    if (!DlcDcFormatUtil.isDcName(candidate)) {
                        return candidate
                    }
                }
            }
        } catch (_: IOException) {
            // 说明：目录枚举失败视为未找到，后续走下载逻辑重建。
        }
        return fileName
    }

    /**
     * Acts only on cascade members that are known and still desired; each has its baseline
     * recorded before its files are deleted, and is then flagged as user-removed with an override
     * of false.
     */
    private fun uninstallEntry(root: DlcRequiredEntry) {
        val removeIds = collectUninstallTargets(root)
        for (id in removeIds) {
            val entry = index[id] ?: continue
            val desired = getDesiredState(entry)
            if (!desired) {
                // 中文注释：仅对本轮期望卸载的目标动作，避免误删玩家主动卸载的依赖。
                continue
            }
            val applied = isApplied(entry)
            DlcRequiredRuntimeState.getBaseline(id, applied)
            removeEntryFiles(entry)
            DlcRequiredManager.updateUserRemoved(entry, true)
            DlcRequiredRuntimeState.setOverride(id, false)
        }
    }

    /**
     * Breadth-first walk from the root. A dependency is added when it is unknown or still desired
     * and no other desired entry outside the removal set needs it. A desired or unknown dependent
     * is always added, so removing a library also removes what uses it. remove.add rejects
     * repeats, so cycles end; for example, if A needs B and a desired C also needs B, uninstalling
     * A leaves B in place.
     */
    private fun collectUninstallTargets(root: DlcRequiredEntry?): Set<String> {
        val remove = HashSet<String>()
        if (root == null) {
            return remove
        }
        val dependents = DlcRequiredManager.buildDependents(allEntries)
        val queue = ArrayDeque<String>()
        queue.add(root.identifier)
        while (!queue.isEmpty()) {
            val id = queue.poll()
            if (!remove.add(id)) {
                continue
            }
            val entry = index[id] ?: continue
            for (dep in entry.dependencies) {
                val depId = dep?.identifier
                if (depId.isNullOrBlank()) {
                    continue
                }
                val depEntry = index[depId]
                if (depEntry == null || getDesiredState(depEntry)) {
                    if (!hasOtherDependents(depId, remove, dependents)) {
                        queue.add(depId)
                    }
                }
            }
            val ups = dependents[id]
            if (ups != null) {
                for (up in ups) {
                    if (remove.contains(up)) {
                        continue
                    }
                    val upEntry = index[up]
                    if (upEntry == null || getDesiredState(upEntry)) {
                        queue.add(up)
                    }
                }
            }
        }
        return remove
    }

    /**
     * Returns true only when some dependent is outside the current removal set, is known, and is
     * still desired; dependents missing from the index never count.
     */
    private fun hasOtherDependents(
        id: String,
        removing: Set<String>,
        dependents: Map<String, Set<String>>
    ): Boolean {
        val deps = dependents[id] ?: return false
        for (dep in deps) {
            val entry = index[dep]
            if (removing.contains(dep)) {
                continue
            }
            if (entry != null && getDesiredState(entry)) {
                // 中文注释：只计入期望保持应用的依赖方。
                return true
            }
        }
        return false
    }

    /**
     * Jar or zip targets are deleted directly; directory targets are deleted at dir/fileName.
     * Targets that do not resolve are skipped, and a failed delete is ignored so the remaining
     * targets are still processed.
     */
    private fun removeEntryFiles(entry: DlcRequiredEntry?) {
        if (entry == null) {
            return
        }
        val targets = entry.resolveAppliedTargets()
        if (targets.isEmpty()) {
            return
        }
        val fileName = resolveAppliedFileName(entry, targets)
        for (target in entry.resolveAppliedTargets()) {
            val name = target.fileName?.toString() ?: ""
            // 说明：目标本身是 jar/zip 文件时直接删除该文件。
            val jarTarget = name.endsWith(".jar") || name.endsWith(".zip")
            val targetFile = if (jarTarget) {
                target
            } else {
                resolveTarget(target, fileName)
            }
            if (targetFile == null) {
                continue
            }
            try {
                Files.deleteIfExists(targetFile)
            } catch (_: IOException) {
                // 说明：删除失败不影响后续流程，避免卸载链条被中断。
            }
        }
    }

    /**
     * A path counts as config when it equals the entry's configPath or its file name passes
     * DlcDcFormatUtil.isDcName; a null entry or path is never config.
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
        return DlcDcFormatUtil.isDcName(name)
    }

    /**
     * Precedence: resolvedFileName; then the name of the first target ending in .jar or .zip; then
     * the first non-dc "baseName.*" file found in a directory target. Otherwise null; an
     * unreadable directory is skipped.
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
            // 说明：优先使用目标本身的 jar/zip 文件名，避免 baseName 误判。
            for (target in targets) {
                val name = target.fileName?.toString() ?: ""
                if (name.endsWith(".jar") || name.endsWith(".zip")) {
                    return name
                }
            }
        }
        val base = entry.baseName
        if (base.isBlank() || targets == null) {
            return null
        }
        for (target in targets) {
            if (Files.isDirectory(target)) {
                try {
                    Files.newDirectoryStream(target, "$base.*").use { stream ->
                        for (path in stream) {
                            val candidate = path.fileName?.toString() ?: ""
                            if (!DlcDcFormatUtil.isDcName(candidate)) {
                                return candidate
                            }
                        }
                    }
                } catch (_: IOException) {
                    // 说明：枚举目录失败时直接跳过，后续按缺失处理。
                }
            }
        }
        return null
    }

    /**
     * A target whose own name ends in .jar or .zip is returned as is; any other target is treated
     * as a directory, so "mods" with "x.jar" gives mods/x.jar. A blank file name gives null even
     * for a jar target.
     */
    private fun resolveTarget(targetDir: Path?, fileName: String?): Path? {
        if (targetDir == null || fileName.isNullOrBlank()) {
            return null
        }
        val name = targetDir.fileName?.toString() ?: ""
        if (name.endsWith(".jar") || name.endsWith(".zip")) {
            return targetDir
        }
        return targetDir.resolve(fileName)
    }

    /**
     * "Applied" here means desired. Desired and pending gets two formats, desired alone one,
     * pending alone another, and every pending entry also gets the restart suffix appended.
     */
    private fun buildEntryLabel(entry: DlcRequiredEntry): class_2561 {
        val name = entry.resolveDisplayName()
        val applied = getDesiredState(entry)
        val baseline = DlcRequiredRuntimeState.getBaseline(entry.identifier, applied)
        val pending = DlcRequiredRuntimeState.isPending(entry.identifier, baseline)
        var label: class_2561 = DlcTextFormatter.parse(name)
        if (applied && pending) {
            label = label.method_27661()
                .method_27695(class_124.field_1060, class_124.field_1056)
        } else if (applied) {
            label = label.method_27661()
                .method_27692(class_124.field_1060)
        } else if (pending) {
            label = label.method_27661()
                .method_27692(class_124.field_1056)
        }
        if (pending) {
            label = label.method_27661()
                .method_10852(class_2561.method_43471("dlc_manager.pending.restart"))
        }
        return label
    }
    /**
     * Progress record written by a pool thread and polled by render; each field is volatile by
     * itself, so readers may see a mix of old and new fields within a single frame.
     */
    private class InstallState {
        @Volatile
        var running = false
        @Volatile
        var done = false
        @Volatile
        var failed = false
        @Volatile
        var progress = 0f
        @Volatile
        var error: String? = null
    }

    /**
     * The label follows the desired state: uninstall text when the entry is wanted, download text
     * when it is not.
     */
    private fun getEntryButtonLabel(entry: DlcRequiredEntry): String {
        return if (getDesiredState(entry)) {
            class_2561.method_43471("dlc_manager.required.uninstall").getString()
        } else {
            class_2561.method_43471("dlc_manager.required.download").getString()
        }
    }

    /**
     * A running entry's button is disabled and blanked so the overlay shows; every other button is
     * re-enabled and relabelled. Apply-all availability is refreshed afterwards.
     */
    private fun updateEntryButtons() {
        for (entry in visibleEntries) {
            val id = entry.identifier
            val button = entryButtons[id] ?: continue
            val state = installStates[id]
            if (state != null && state.running) {
                button.field_22763 = false
                button.method_25355(class_2561.method_43470(""))
                continue
            }
            button.field_22763 = true
            button.method_25355(class_2561.method_43470(getEntryButtonLabel(entry)))
        }
        updateApplyAllAvailability()
    }

    /**
     * The button is enabled only when some visible entry is missing on disk; an empty list counts
     * as all applied, which disables it. The label is restored only when no batch is running.
     */
    private fun updateApplyAllAvailability() {
        val button = applyAllButton ?: return
        if (batchInstalling || batchState.running) {
            button.field_22763 = false
            return
        }
        var allApplied = true
        for (entry in visibleEntries) {
            if (!isApplied(entry)) {
                allApplied = false
                break
            }
        }
        button.field_22763 = !allApplied
        button.method_25355(class_2561.method_43471("dlc_manager.required.apply_all"))
    }

    /**
     * The hover band spans from x 16 to width - 16, and y to y + height inclusive, so adjacent
     * rows share their border pixel.
     */
    private fun isMouseOverRow(mouseX: Int, mouseY: Int, y: Int, height: Int): Boolean {
        return mouseX >= 16 && mouseX <= field_22789 - 16 &&
            mouseY >= y && mouseY <= y + height
    }

    private fun isMouseOverButton(button: class_4185?, mouseX: Int, mouseY: Int): Boolean {
        if (button == null || !button.field_22764) {
            return false
        }
        return button.method_25405(mouseX.toDouble(), mouseY.toDouble())
    }

    /**
     * Overlays are drawn only over buttons that are running and currently visible, so rows
     * scrolled out of view show nothing.
     */
    private fun renderInstallOverlays(guiGraphics: class_332) {
        val applyAll = applyAllButton
        if (batchState.running && applyAll != null && applyAll.field_22764) {
            drawProgressButton(
                guiGraphics,
                applyAll.method_46426(),
                applyAll.method_46427(),
                applyAll.method_25368(),
                applyAll.method_25364(),
                batchState.progress
            )
        }
        for (entry in visibleEntries) {
            val id = entry.identifier
            if (id.isBlank()) {
                continue
            }
            val state = installStates[id] ?: continue
            if (!state.running) {
                continue
            }
            val button = entryButtons[id] ?: continue
            if (!button.field_22764) {
                continue
            }
            drawProgressButton(
                guiGraphics,
                button.method_46426(),
                button.method_46427(),
                button.method_25368(),
                button.method_25364(),
                state.progress
            )
        }
    }

    /**
     * The fill width is truncated and the label rounded: with a width of 72 and progress 0.456, 32
     * px are filled and "46%" is drawn, centred, with a 1 px downward nudge.
     */
    private fun drawProgressButton(
        guiGraphics: class_332,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        progress: Float
    ) {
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
     * A null or blank reason becomes "unknown" before it is passed as the argument to the
     * translated error message.
     */
    private fun showRequiredErrorToast(reason: String?) {
        val safeReason = if (reason.isNullOrBlank()) "unknown" else reason
        val minecraft = class_310.method_1551()
        val toasts = minecraft.method_1566()
        val titleText = class_2561.method_43471("dlc_manager.required.manage_title")
        val messageText = class_2561.method_43469(
            "dlc_manager.required.error",
            safeReason
        )
        DlcScreenCompat.addOrUpdatePeriodicNotification(toasts, titleText, messageText)
    }

    /**
     * The running flag is set and buttons refreshed before submission, so a second click during
     * the same frame already finds this entry busy.
     */
    private fun startInstall(entry: DlcRequiredEntry?, promptRestart: Boolean) {
        if (entry == null) {
            return
        }
        val id = entry.identifier
        val state = installStates.computeIfAbsent(id) { InstallState() }
        if (state.running) {
            return
        }
        state.running = true
        state.done = false
        state.failed = false
        state.progress = 0f
        state.error = null
        updateEntryButtons()

        // Dependencies are expanded here, so a single install can also download and apply other
        // entries, and each one shares this entry's progress bar.
        val targets = DlcRequiredManager.collectDependencies(listOf(entry))
        INSTALL_EXECUTOR.submit {
            var didApply = false
            try {
                didApply = installEntries(targets.filterNotNull(), state)
            } catch (ex: Exception) {
                state.failed = true
                state.error = ex.message
            }
            state.running = false
            state.done = true
            val shouldPrompt = promptRestart && (didApply ||
                DlcRequiredRuntimeState.hasPendingChanges())
            val mc = class_310.method_1551()
            mc.execute {
                updateEntryButtons()
                if (state.failed) {
                    showRequiredErrorToast(state.error)
                    return@execute
                }
                if (shouldPrompt) {
                    mc.method_1507(
                        class_410(
                            { accepted ->
                                if (accepted) {
                                    mc.method_1592()
                                } else {
                                    // Declining the restart returns to this screen instance,
                                    // unlike apply-all, which leaves the screen.
                                    mc.method_1507(this)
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
        }
    }

    /**
     * De-duplicates by identifier while keeping first-seen order, and drops entries that are not
     * in list or have a blank id. Each step then counts as 1 / total of the bar; with three
     * entries the bar reads 33%, then 67%, then 100% as each one finishes.
     */
    private fun installEntries(entries: List<DlcRequiredEntry>, state: InstallState): Boolean {
        // 说明：按传入顺序去重，保持依赖收集给出的安装顺序。
        val unique = ArrayList<DlcRequiredEntry>(entries.size)
        val seen = HashSet<String>()
        for (entry in entries) {
            if (!entry.isInList) {
                continue
            }
            val id = entry.identifier
            if (id.isBlank() || !seen.add(id)) {
                continue
            }
            unique.add(entry)
        }
        // 重要算法：顺序下载 + 顺序安装 + 进度条覆盖，避免阻塞 UI 且保证安装顺序正确。
        // 说明：进度以条目数为分母。
        val total = max(1, unique.size)
        var didApply = false
        var index = 0
        for (entry in unique) {
            val id = entry.identifier
            val applied = isApplied(entry)
            // The disk state is recorded before any download or copy can change it.
            DlcRequiredRuntimeState.getBaseline(id, applied)

            updateProgress(state, index, 0f, total)
            // Name resolution falls back from files already on disk to names derived from download
            // candidates; only when both fail does the download itself choose the name.
            var fileName: String? = resolveExistingFileName(entry)
            if (fileName.isNullOrBlank()) {
                fileName = resolveFileName(entry)
            }
            if (fileName.isNullOrBlank()) {
                // With no name at all, the download picks one and stores it in resolvedFileName,
                // which is read back immediately afterwards.
                downloadEntry(entry, state, index, total)
                fileName = entry.resolvedFileName
            } else {
                // Storing the name first makes downloadEntry save under this same name, because it
                // tries resolvedFileName before any candidate name.
                entry.resolvedFileName = fileName
                val required = entry.resolveRequiredPath(fileName)
                if (required == null || !Files.exists(required)) {
                    downloadEntry(entry, state, index, total)
                }
            }
            // Even when nothing new is copied, the entry is still cleared of user-removed and
            // given an override of true.
            if (applyEntry(entry)) {
                didApply = true
            }
            DlcRequiredManager.updateUserRemoved(entry, false)
            DlcRequiredRuntimeState.setOverride(id, true)
            // 说明：当前条目完成后推进进度。
            index++
            updateProgress(state, index, 0f, total)
        }
        // Forces the bar to 100% even when every entry was filtered out and total fell back to 1.
        updateProgress(state, total, 0f, total)
        return didApply
    }

    /**
     * Candidates come in batches from the resolver. The first candidate that produces a file ends
     * the search, and an IOException moves on to the next one. If every candidate fails, the last
     * IOException is thrown, falling back to the resolver's own error and then to a generic one;
     * other exception types escape at once.
     */
    private fun downloadEntry(
        entry: DlcRequiredEntry?,
        state: InstallState?,
        stepIndex: Int,
        totalSteps: Int
    ) {
        if (entry == null) {
            return
        }
        val resolver = DlcDownloadCandidate.resolver(entry)
        var lastError: IOException? = null
        while (true) {
            val candidates = resolver.next()
            if (candidates.isEmpty()) {
                break
            }
            for (candidate in candidates) {
                try {
                    // Name precedence: sanitized resolvedFileName, then the sanitized candidate
                    // override, then the server's suggested name for direct URLs, then baseName
                    // with its query stripped.
                    var fileName: String? = DlcDownloadUtil.sanitizeFileName(entry.resolvedFileName)
                    if (fileName == null && candidate.fileNameOverride != null) {
                        fileName = DlcDownloadUtil.sanitizeFileName(candidate.fileNameOverride)
                    }
                    if (fileName == null && candidate.direct) {
                        try {
                            fileName = DlcDownloadService.suggestFileName(candidate.url)
                        } catch (_: IOException) {
                            // Fallback below.
                        }
                    }
                    if (fileName == null) {
                        fileName = DlcDownloadUtil.stripQuery(entry.baseName)
                    }
                    val target = entry.resolveRequiredPath(fileName) ?: throw IOException("invalid target path")
                    Files.createDirectories(target.parent)
                    // An existing file is reused without downloading; its name is still recorded
                    // on the entry and through ensureFileNameKey.
                    if (Files.exists(target)) {
                        // 说明：目标已存在时直接复用，避免重复下载。
                        entry.resolvedFileName = fileName
                        DlcRequiredManager.ensureFileNameKey(entry, fileName)
                        return
                    }
                    val descriptor = if (candidate.direct) {
                        DlcDownloadService.download(
                            candidate.url,
                            target.parent,
                            fileName,
                            DlcDownloadService.ProgressListener { done, total ->
                                if (total > 0) {
                                    // For example, 512 of 1024 bytes at step 1 of 3 gives (1 +
                                    // 0.5) / 3, so the bar shows 50%; an unknown total leaves the
                                    // bar unchanged.
                                    val fraction = min(1f, done.toFloat() / total.toFloat())
                                    updateProgress(state, stepIndex, fraction, totalSteps)
                                }
                            },
                            null
                        )
                    } else {
                        DlcDownloadService.downloadKnown(
                            candidate.url,
                            target.parent,
                            fileName,
                            candidate.expectedSize,
                            DlcDownloadService.ProgressListener { done, total ->
                                if (total > 0) {
                                    val fraction = min(1f, done.toFloat() / total.toFloat())
                                    updateProgress(state, stepIndex, fraction, totalSteps)
                                }
                            },
                            null
                        )
                    }
                    // The saved name reported by the download service wins over the requested
                    // name, so later path lookups use the file actually written.
                    val actualName = descriptor.fileName?.toString() ?: fileName
                    entry.resolvedFileName = actualName
                    DlcRequiredManager.updateFileNameKey(entry, actualName)
                    updateProgress(state, stepIndex + 1, 0f, totalSteps)
                    return
                } catch (ex: IOException) {
                    lastError = ex
                }
            }
        }
        if (lastError == null) {
            lastError = resolver.lastError()
        }
        throw lastError ?: IOException("missing download url")
    }

    /**
     * Needs a resolved name whose file exists in the required directory. With no targets it
     * returns true without copying; otherwise it copies only into targets that lack the file, and
     * returns true if at least one copy was made.
     */
    private fun applyEntry(entry: DlcRequiredEntry?): Boolean {
        if (entry == null) {
            return false
        }
        val fileName = entry.resolvedFileName
        if (fileName.isNullOrBlank()) {
            return false
        }
        val source = entry.resolveRequiredPath(fileName)
        if (source == null || !Files.exists(source)) {
            return false
        }
        var applied = false
        if (entry.resolveAppliedTargets().isEmpty()) {
            return true
        }
        for (targetDir in entry.resolveAppliedTargets()) {
            val target = resolveTarget(targetDir, fileName) ?: continue
            try {
                Files.createDirectories(target.parent)
                // Existing copies are left untouched, so an older file at a target is never
                // overwritten; REPLACE_EXISTING matters only if the file appears between the check
                // and the copy.
                if (!Files.exists(target)) {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
                    applied = true
                }
            } catch (_: IOException) {
                // Best effort: keep installing remaining targets.
                // 说明：单个目标失败不影响其它目标安装。
            }
        }
        return applied
    }

    /**
     * Computes (stepIndex + fraction) / totalSteps, clamping the fraction and the result to the
     * range 0 to 1; step 2 of 4 with fraction 0 gives 0.5. Callers always pass totalSteps of at
     * least 1.
     */
    private fun updateProgress(
        state: InstallState?,
        stepIndex: Int,
        fraction: Float,
        totalSteps: Int
    ) {
        if (state == null) {
            return
        }
        val progress = (stepIndex + max(0f, min(1f, fraction))) / totalSteps
        val capped = max(0f, min(1f, progress))
        state.progress = capped
    }

    /**
     * Returns the first sanitized name that looks like a file name, taken from the candidate
     * override or, for direct candidates, from the URL. An IOException or interruption ends the
     * search with null, and the thread's interrupt status is kept.
     */
    private fun resolveFileName(entry: DlcRequiredEntry?): String? {
        if (entry == null) {
            return null
        }
        val resolver = DlcDownloadCandidate.resolver(entry)
        try {
            while (true) {
                val candidates = resolver.next()
                if (candidates.isEmpty()) {
                    break
                }
                for (candidate in candidates) {
                    var name = candidate.fileNameOverride
                    if (!DlcDownloadUtil.isLikelyFileName(name) && candidate.direct) {
                        name = DlcDownloadUtil.extractFileNameFromUrl(candidate.url)
                    }
                    name = DlcDownloadUtil.sanitizeFileName(name)
                    if (DlcDownloadUtil.isLikelyFileName(name)) {
                        return name
                    }
                }
            }
        } catch (_: IOException) {
            // 说明：文件名解析失败不影响下载流程，由后续下载兜底。
            if (Thread.currentThread().isInterrupted) {
                Thread.currentThread().interrupt()
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        return null
    }

    private fun renderTooltip(
        guiGraphics: class_332,
        entry: DlcRequiredEntry?,
        mouseX: Int,
        mouseY: Int
    ) {
        if (entry == null) {
            return
        }
        val tip = resolveTip(entry)
        if (tip.isBlank()) {
            return
        }
        // Wraps to 260 px, or to the screen width minus 40 on narrow screens.
        val maxWidth = min(260, field_22789 - 40)
        val lines = DlcTextFormatter.splitMultiline(field_22793, tip, maxWidth)
        guiGraphics.method_51447(field_22793, lines, mouseX, mouseY)
    }

    /**
     * Looks up the tip for the current language code first, then "en_us", then the first value in
     * the map's iteration order; no tips gives an empty string.
     */
    private fun resolveTip(entry: DlcRequiredEntry?): String {
        if (entry == null || entry.getTips().isEmpty()) {
            return ""
        }
        val lang = class_310.method_1551().field_1690.field_1883
        if (entry.getTips().containsKey(lang)) {
            return entry.getTips()[lang] ?: ""
        }
        if (entry.getTips().containsKey("en_us")) {
            return entry.getTips()["en_us"] ?: ""
        }
        return entry.getTips().values.stream().findFirst().orElse("") ?: ""
    }

    /**
     * With top 60 and bottom 170 (track 110), 6 visible of 10 lines gives a thumb height of
     * max(12, 66) = 66; at scrollIndex 2 of maxScroll 4, the thumb sits at 60 + 0.5 * 44 = 82.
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
        val barX = field_22789 - 12
        val barWidth = 4
        val barHeight = max(12, (bottom - top) * maxVisible / totalLines)
        val track = bottom - top
        val barY = top + ((scrollIndex.toFloat() / maxScroll.toFloat()) * max(1, track - barHeight)).toInt()
        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF2B2B2B.toInt())
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B.toInt())
    }

    companion object {
        /**
         * Shared by every instance of this screen, so at most three installs run at once and later
         * ones queue; daemon threads do not keep the JVM alive on exit.
         */
        private val INSTALL_EXECUTOR = Executors.newFixedThreadPool(3) { runnable ->
            val thread = Thread(runnable, "dlc-required-install")
            thread.isDaemon = true
            thread
        }
    }
}
