/*
 * Shows the client's DLC update history as a scrollable list of rows, each with an optional action
 * button (rollback, manager rollback, reapply or apply), above four bottom buttons for zip import,
 * URL import, pack release check and back. refreshData loads a snapshot from DlcUpdateRuntime and
 * DlcSelfUpdateService and passes it to DlcUpdateRowPlanner. It then splits the planned rows into
 * parallel lists that share one index. buildWidgets makes one button per row, and each
 * drawHistoryList pass places only the buttons of the rows currently in view. Every row action
 * first goes through a confirmation dialog, then runs on its own thread and posts its outcome back
 * through execute to a result, missing-files or download screen. While apply, reapply or manager
 * rollback work runs, setApplyingUpdates keeps the buttons disabled, and method_25422 and
 * method_25419 refuse until it ends.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcFilePicker
import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.pack.DlcPackUpdateCoordinator
import com.selladex.dlc_manager.client.pack.DlcPackUpdateGuard
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateMeta
import com.selladex.dlc_manager.client.update.DlcUpdatePackage
import com.selladex.dlc_manager.client.update.DlcUpdateRowPlanner
import com.selladex.dlc_manager.client.update.DlcUpdateRuntime
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime

/**
 * parent is only used by the back button, which hands it to method_1507; it may be null.
 */
class DlcUpdateManagerScreen(private val parent: net.minecraft.class_437?) : DlcScreenCompat.MouseScroll(net.minecraft.class_2561.method_43471("dlc_manager.update.manager_title")) {
    /**
     * The four bottom buttons are kept in fields so that setApplyingUpdates, startRollback and
     * checkPackUpdate can change their field_22763 after buildWidgets. They stay null until
     * buildWidgets first runs, so every later use goes through a null check.
     */
    private var importButton: net.minecraft.class_4185? = null
    private var urlButton: net.minecraft.class_4185? = null
    private var selfUpdateButton: net.minecraft.class_4185? = null
    private var backButton: net.minecraft.class_4185? = null
    /**
     * Index of the first history row drawn. drawHistoryList lowers it to maxScroll on every frame,
     * so a shrinking list never leaves it past the end, and handleMouseScrolled moves it one row
     * per wheel event within 0..maxScroll.
     */
    private var scrollIndex = 0
    /**
     * history and the five row lists below it are parallel. refreshData fills them all in one loop
     * over the same planned rows, so index i in each describes row i, and row i also owns
     * rollbackButtons[i]. Readers still check each index against the list's size before reading
     * it.
     */
    private var history: List<DlcUpdateMeta?> = emptyList()
    /**
     * Holds one button per history row, including rows whose action is NONE. The click handler
     * finds its row by looking up its own position in this list, so the order here must stay the
     * same as the order of history.
     */
    private val rollbackButtons: MutableList<net.minecraft.class_4185> = ArrayList<net.minecraft.class_4185>()
    /**
     * Per-row version strings used by the two rollback actions; a null or blank entry makes the
     * click do nothing.
     */
    private var rollbackTargets: List<String?> = emptyList()
    private var rowActions: List<DlcUpdateRowPlanner.Action?> = emptyList()
    private var rowTypes: List<DlcUpdateRowPlanner.Type?> = emptyList()
    private var rowDisplayOld: List<String?> = emptyList()
    private var rowDisplayNew: List<String?> = emptyList()
    /**
     * currentVersion and baseVersion are drawn in the header. checkPackUpdate falls back to
     * "1.0.0" when either is blank, the same default that normalizeVersion uses.
     */
    private var currentVersion: String? = null
    private var baseVersion: String? = null
    private var rollbackFrom: String? = null
    /**
     * When set, the header gets one extra line of 12 pixels, and handleMouseScrolled adds the same
     * 12 to its listTop so that scrolling and drawing agree.
     */
    private var rolledBackMode = false
    private var updateCheck: DlcUpdateService.UpdateCheckResult? = null
    /**
     * Set only from the planner result. It adds a description line of 12 pixels to the header, and
     * handleMouseScrolled accounts for that line too.
     */
    private var hasVisibleUpdates = false
    /**
     * True while apply, reapply or manager rollback work runs. It keeps row buttons disabled in
     * drawHistoryList and makes method_25422 and method_25419 refuse.
     */
    private var applyingUpdates = false

    /**
     * Every run of this override reloads all data and rebuilds all widgets, so sizes and row
     * buttons follow the current screen width and height.
     */
    override fun method_25426() {
        this.refreshData()
    }

    /**
     * Loads the update snapshot for DlcPaths.dlcRoot() together with the self-update history. The
     * planner turns these into display rows; the rows are copied into the parallel lists, and
     * buildWidgets is rebuilt to match the new row count. Other code calls this after an import
     * finds no updates.
     */
    fun refreshData() {
        val snapshot: DlcUpdateRuntime.ClientUpdateSnapshot = DlcUpdateRuntime.loadClientSnapshot(DlcPaths.dlcRoot())
        this.currentVersion = snapshot.currentVersion
        this.baseVersion = snapshot.baseVersion
        this.rollbackFrom = snapshot.rollbackFrom
        this.rolledBackMode = snapshot.rolledBackMode
        this.updateCheck = snapshot.updateCheck
        this.hasVisibleUpdates = false
        val selfHistory: DlcSelfUpdateService.SelfUpdateHistory? = DlcSelfUpdateService.loadHistory()
        // Version strings, rollback state and the update check all go to the planner. It decides
        // each row's action, its type and both display strings, and whether any update is visible.
        val plan: DlcUpdateRowPlanner.PlanResult = DlcUpdateRowPlanner.planClientRows(
            snapshot.history,
            selfHistory,
            this.updateCheck,
            this.rolledBackMode,
            this.baseVersion,
            this.currentVersion
        )

        // Every list is sized to the row count and filled in the same loop, which keeps them the
        // same length and in the same order.
        val rowsList: MutableList<DlcUpdateMeta?> = ArrayList<DlcUpdateMeta?>(plan.rows.size)
        val targetsList: MutableList<String?> = ArrayList<String?>(plan.rows.size)
        val actionsList: MutableList<DlcUpdateRowPlanner.Action?> = ArrayList<DlcUpdateRowPlanner.Action?>(plan.rows.size)
        val typesList: MutableList<DlcUpdateRowPlanner.Type?> = ArrayList<DlcUpdateRowPlanner.Type?>(plan.rows.size)
        val oldDisplayList: MutableList<String?> = ArrayList<String?>(plan.rows.size)
        val newDisplayList: MutableList<String?> = ArrayList<String?>(plan.rows.size)
        for (row: DlcUpdateRowPlanner.UpdateRow in plan.rows) {
            rowsList.add(row.meta)
            targetsList.add(row.rollbackTarget)
            actionsList.add(row.action)
            typesList.add(row.type)
            oldDisplayList.add(row.displayOldVersion)
            newDisplayList.add(row.displayNewVersion)
        }

        // All fields are assigned before buildWidgets runs, because buildWidgets reads
        // history.size and rowActions to decide how many row buttons to make and how wide they
        // are.
        this.hasVisibleUpdates = plan.hasVisibleUpdates
        this.history = rowsList
        this.rollbackTargets = targetsList
        this.rowActions = actionsList
        this.rowTypes = typesList
        this.rowDisplayOld = oldDisplayList
        this.rowDisplayNew = newDisplayList
        this.buildWidgets()
    }

    /**
     * Adds the four bottom buttons in one centred row 40 pixels above the bottom edge. It then
     * makes one hidden row button for each history entry. drawHistoryList later places the row
     * buttons for the rows in view.
     */
    private fun buildWidgets() {
        this.method_37067()
        // Buttons narrow below 120 only when the quarter share of the space lies strictly between
        // 80 and 120. At width 400 the space is 360, the share is (360-30)/4 = 82, so buttons are
        // 82 wide. At width 300 the share is 57, so they stay 120.
        var buttonWidth = 120
        val buttonHeight = 20
        val buttonY = this.field_22790 - 40

        val gap = 10
        val maxWidth = this.field_22789 - 40
        val idealWidth = (maxWidth - gap * 3) / 4
        if (idealWidth > 80 && idealWidth < buttonWidth) {
            buttonWidth = idealWidth
        }

        val totalWidth = buttonWidth * 4 + gap * 3
        // With narrow screens the row may be wider than the screen, so startX is floored at 20
        // instead of going negative. At width 300 the row is 120*4+30 = 510 and startX becomes 20.
        // At width 400 with 82-wide buttons the row is 358 and startX is (400-358)/2 = 21.
        val startX = kotlin.math.max(20, (this.field_22789 - totalWidth) / 2)

        val importBtn = net.minecraft.class_4185.method_46430(
            net.minecraft.class_2561.method_43471("dlc_manager.update.import"),
            net.minecraft.class_4185.class_4241 { _: net.minecraft.class_4185? -> this.importUpdate() })
            .method_46434(startX, buttonY, buttonWidth, buttonHeight)
            .method_46431()

        // Each following button sits one button width plus the 10-pixel gap to the right of the
        // previous one.
        val urlX = startX + buttonWidth + gap
        val urlBtn = net.minecraft.class_4185.method_46430(
            net.minecraft.class_2561.method_43471("dlc_manager.update.import_url"),
            net.minecraft.class_4185.class_4241 { _: net.minecraft.class_4185? ->
                net.minecraft.class_310.method_1551().method_1507(DlcUpdateUrlScreen(this))
            })
            .method_46434(urlX, buttonY, buttonWidth, buttonHeight)
            .method_46431()

        val selfX = urlX + buttonWidth + gap
        val selfBtn = net.minecraft.class_4185.method_46430(
            net.minecraft.class_2561.method_43471("dlc_manager.pack_update.check_button"),
            net.minecraft.class_4185.class_4241 { _: net.minecraft.class_4185? -> this.checkPackUpdate() })
            .method_46434(selfX, buttonY, buttonWidth, buttonHeight)
            .method_46431()
        // The repo URL is read only here, when widgets are built. checkPackUpdate reads it again
        // and returns early if it has since become blank.
        selfBtn.field_22763 = this.hasPackUpdateRepoConfigured()

        val backX = selfX + buttonWidth + gap
        val backBtn = net.minecraft.class_4185.method_46430(
            net.minecraft.class_2561.method_43471("gui.back"),
            net.minecraft.class_4185.class_4241 { _: net.minecraft.class_4185? ->
                net.minecraft.class_310.method_1551().method_1507(this.parent)
            })
            .method_46434(backX, buttonY, buttonWidth, buttonHeight)
            .method_46431()

        this.importButton = importBtn
        this.urlButton = urlBtn
        this.selfUpdateButton = selfBtn
        this.backButton = backBtn
        this.method_37063(importBtn)
        this.method_37063(urlBtn)
        this.method_37063(selfBtn)
        this.method_37063(backBtn)

        // Old row buttons are dropped before new ones are made, so the list stays one button per
        // row after every refreshData.
        this.rollbackButtons.clear()
        val size = this.history.size
        for (i in 0..<size) {
            // A row with no planned action is treated as NONE. Its button is still made, but
            // drawHistoryList keeps it hidden.
            val actionType = if (i < this.rowActions.size) this.rowActions[i] else DlcUpdateRowPlanner.Action.NONE
            // NONE and any other action get the rollback label. This label is only seen on rows
            // that drawHistoryList shows.
            val label = when (actionType) {
                DlcUpdateRowPlanner.Action.MANAGER_ROLLBACK -> net.minecraft.class_2561.method_43471("dlc_manager.update.rollback")
                DlcUpdateRowPlanner.Action.REUPDATE -> net.minecraft.class_2561.method_43471("dlc_manager.update.reapply")
                DlcUpdateRowPlanner.Action.UPDATE -> net.minecraft.class_2561.method_43471("dlc_manager.update.apply")
                else -> net.minecraft.class_2561.method_43471("dlc_manager.update.rollback")
            }
            // Apply and reapply buttons are 80 wide and the rest are 50. drawHistoryList uses the
            // same rule for buttonW so that each button's right edge lines up 24 pixels from the
            // screen edge.
            val width = if (actionType == DlcUpdateRowPlanner.Action.REUPDATE || actionType == DlcUpdateRowPlanner.Action.UPDATE) 80 else 50
            val btn = net.minecraft.class_4185.method_46430(label, net.minecraft.class_4185.class_4241 { button: net.minecraft.class_4185 ->
                val idx = this.rollbackButtons.indexOf(button)
                // A click whose button is not in the list, or whose index is outside rowActions,
                // is ignored.
                if (idx < 0 || idx >= this.rowActions.size) return@class_4241
                val action = this.rowActions[idx]
                when (action) {
                    DlcUpdateRowPlanner.Action.MANAGER_ROLLBACK -> {
                        val target = this.rollbackTargets[idx]
                        // Rollback rows with a null or blank target do nothing when clicked.
                        if (!target.isNullOrBlank()) {
                            this.confirmManagerRollback(target)
                        }
                    }
                    DlcUpdateRowPlanner.Action.REUPDATE -> {
                        // Apply and reapply use the row's four version strings. A row with no meta
                        // has nothing to pass, so the click does nothing.
                        val meta = if (idx < this.history.size) this.history.get(idx) else null
                        if (meta != null) {
                            this.confirmReupdate(meta.baseOld, meta.dlcOld, meta.baseNew, meta.dlcNew)
                        }
                    }
                    DlcUpdateRowPlanner.Action.UPDATE -> {
                        val meta = if (idx < this.history.size) this.history.get(idx) else null
                        if (meta != null) {
                            this.confirmApply(meta.baseOld, meta.dlcOld, meta.baseNew, meta.dlcNew)
                        }
                    }
                    DlcUpdateRowPlanner.Action.ROLLBACK -> {
                        val target = this.rollbackTargets[idx]
                        if (!target.isNullOrBlank()) {
                            this.confirmRollback(target)
                        }
                    }
                    else -> {
                    }
                }
            })
                .method_46434(-10000, -10000, width, 16)
                .method_46431()
            btn.field_22764 = false
            this.method_37063(btn)
            this.rollbackButtons.add(btn)
        }
    }

    /**
     * Header lines start at y 20, then move down by 16, 14 and 14, so the list starts at y 64 when
     * both optional lines are absent. handleMouseScrolled rebuilds this same 64 base plus 12 for
     * each optional line.
     */
    override fun method_25394(guiGraphics: net.minecraft.class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = this.field_22789 / 2
        var y = 20
        guiGraphics.method_27534(this.field_22793, this.field_22785, centerX, y, 0xFFFFFF)
        y += 16
        guiGraphics.method_27534(this.field_22793, net.minecraft.class_2561.method_43469("dlc_manager.update.base", *arrayOf<Any?>(this.baseVersion)), centerX, y, 0xC8C8C8)
        y += 14
        guiGraphics.method_27534(this.field_22793, net.minecraft.class_2561.method_43469("dlc_manager.update.current", *arrayOf<Any?>(this.currentVersion)), centerX, y, 0xC8C8C8)
        y += 14
        if (this.rolledBackMode) {
            // Both halves are normalized, so a null base with current version "2.1" reads
            // "1.0.0+2.1".
            val currentPair: String? = normalizeVersion(this.baseVersion) + "+" + normalizeVersion(this.currentVersion)
            guiGraphics.method_27534(this.field_22793, net.minecraft.class_2561.method_43469("dlc_manager.update.rollback_info", *arrayOf<Any?>(this.rollbackFrom, currentPair)), centerX, y, 0xE6E6E6)
            y += 12
        }
        if (this.hasVisibleUpdates) {
            guiGraphics.method_27534(this.field_22793, net.minecraft.class_2561.method_43471("dlc_manager.update.desc"), centerX, y, 0xE6E6E6)
            y += 12
        }
        // The list is drawn before the widgets so that row buttons moved during this pass are
        // rendered at their new places in the same frame.
        this.drawHistoryList(guiGraphics, y, mouseX, mouseY)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * Draws the rows from scrollIndex that fit between startY and 60 pixels above the bottom, 20
     * pixels per row. It places the button of each row in view and hides all the others. Then it
     * draws the changelog tooltip and the scroll bar.
     */
    private fun drawHistoryList(guiGraphics: net.minecraft.class_332, startY: Int, mouseX: Int, mouseY: Int) {
        val listTop = startY
        val listBottom = this.field_22790 - 60
        val lineHeight = 20
        val totalLines = this.history.size
        // At least one row is always counted as visible. With height 240 and listTop 64,
        // listBottom is 180 and (180-64)/20 = 5 rows fit. With 12 rows, maxScroll is 7.
        val maxVisible = kotlin.math.max(1, (listBottom - listTop) / lineHeight)
        val maxScroll = kotlin.math.max(0, totalLines - maxVisible)

        // Clamping here covers a list that shrank after a refresh while scrollIndex still pointed
        // past its new end.
        if (this.scrollIndex > maxScroll) this.scrollIndex = maxScroll
        var y = listTop
        val start = this.scrollIndex
        val end = kotlin.math.min(totalLines, start + maxVisible)
        for (i in start..<end) {
            val meta: DlcUpdateMeta? = this.history.get(i)
            val sourceBase: String? = meta?.baseOld
            val sourceDlc: String? = meta?.dlcOld
            var targetBase: String? = meta?.baseNew
            var targetDlc: String? = meta?.dlcNew
            // A blank target means that part did not change. Copying the source keeps
            // formatUpdateRowLabel from seeing a change where there is none.
            if (targetBase.isNullOrBlank()) targetBase = sourceBase
            if (targetDlc.isNullOrBlank()) targetDlc = sourceDlc
            // The planner's display strings are preferred. The joined, normalized versions are
            // only used when the display lists are shorter than history.
            val formattedOld: String? = if (i < this.rowDisplayOld.size) this.rowDisplayOld[i] else normalizeVersion(sourceBase) + "+" + normalizeVersion(sourceDlc)
            val formattedNew: String? = if (i < this.rowDisplayNew.size) this.rowDisplayNew[i] else normalizeVersion(targetBase) + "+" + normalizeVersion(targetDlc)
            var label: String = formatUpdateRowLabel(sourceBase, sourceDlc, targetBase, targetDlc, formattedOld, formattedNew)

            // A row without a type counts as UPDATE, so it gets no manager prefix.
            val type: DlcUpdateRowPlanner.Type? = if (i < this.rowTypes.size) this.rowTypes[i] else DlcUpdateRowPlanner.Type.UPDATE
            @Suppress("KotlinConstantConditions")
            if (type == DlcUpdateRowPlanner.Type.MANAGER) {
                val dlcPrefix = net.minecraft.class_2561.method_43471("dlc_manager.update.dlc_prefix").getString()
                if (label.startsWith(dlcPrefix)) {
                    label = label.substring(dlcPrefix.length)
                }
                label = net.minecraft.class_2561.method_43471("dlc_manager.update.manager_prefix").getString() + label
            }
            // Rows whose action is REUPDATE get the rolled-back marker at the end of the label.
            if (i < this.rowActions.size && this.rowActions[i] == DlcUpdateRowPlanner.Action.REUPDATE) {
                label += " " + net.minecraft.class_2561.method_43471("dlc_manager.update.rolled_back").getString()
            }

            guiGraphics.method_51433(this.field_22793, label, 24, y + 6, 0xE6E6E6, false)
            val rowIndex = i
            // Uses the same width rule as buildWidgets, so that buttonX computed from it matches
            // the button's real width.
            val buttonW = if (rowIndex < this.rowActions.size && (this.rowActions[rowIndex] == DlcUpdateRowPlanner.Action.REUPDATE || this.rowActions[rowIndex] == DlcUpdateRowPlanner.Action.UPDATE)) 80 else 50
            val buttonX = this.field_22789 - 24 - buttonW
            val buttonY = y + 2
            if (rowIndex >= 0 && rowIndex < this.rollbackButtons.size) {
                val btn = this.rollbackButtons[rowIndex]
                val rowAction = if (rowIndex < this.rowActions.size) this.rowActions[rowIndex] else DlcUpdateRowPlanner.Action.NONE
                // Buttons are shown only for rows with an action. They are disabled while
                // applyingUpdates is set, and this is reapplied on every frame on top of what
                // setApplyingUpdates set.
                val actionable = rowAction != DlcUpdateRowPlanner.Action.NONE
                btn.field_22764 = actionable
                btn.field_22763 = actionable && !this.applyingUpdates
                if (actionable) {
                    btn.method_46421(buttonX)
                    btn.method_46419(buttonY)
                } else {
                    btn.method_46421(-10000)
                    btn.method_46419(-10000)
                }
            }
            y += lineHeight
        }

        // Buttons for rows above or below the visible window are hidden and moved off-screen.
        // Otherwise a button placed in an earlier frame would stay where its row used to be after
        // scrolling.
        val buttonCount = this.rollbackButtons.size
        for (i in 0..<buttonCount) {
            if (i < start || i >= end) {
                val btn = this.rollbackButtons[i]
                btn.field_22764 = false
                btn.method_46421(-10000)
                btn.method_46419(-10000)
            }
        }
        this.renderChangelogTooltip(guiGraphics, listTop, listBottom, lineHeight, maxVisible, mouseX, mouseY, this.history)
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll)
    }

    /**
     * Builds a row label from normalized versions. Only a base change gives the base prefix and
     * "old -> new" base versions, and only a DLC change gives the DLC prefix with DLC versions.
     * For example, base "1.0.0" to blank (normalized "1.0.0") with DLC "2.0" to "2.1" gives the
     * DLC prefix followed by "2.0 -> 2.1".
     */
    private fun formatUpdateRowLabel(sourceBase: String?, sourceDlc: String?, targetBase: String?, targetDlc: String?, oldDisplay: String?, newDisplay: String?): String {
        val sourceBaseNormalized = normalizeVersion(sourceBase)
        val sourceDlcNormalized = normalizeVersion(sourceDlc)
        val targetBaseNormalized = normalizeVersion(targetBase)
        val targetDlcNormalized = normalizeVersion(targetDlc)
        val baseChanged = sourceBaseNormalized != targetBaseNormalized
        val dlcChanged = sourceDlcNormalized != targetDlcNormalized
        if (baseChanged && !dlcChanged) {
            return net.minecraft.class_2561.method_43471("dlc_manager.update.base_prefix").getString() + sourceBaseNormalized + " -> " + targetBaseNormalized
        }
        if (!baseChanged && dlcChanged) {
            return net.minecraft.class_2561.method_43471("dlc_manager.update.dlc_prefix").getString() + sourceDlcNormalized + " -> " + targetDlcNormalized
        }
        // When both parts or neither part changed, the caller's combined display strings are used
        // as they are.
        return "$oldDisplay -> $newDisplay"
    }

    /**
     * Shows the changelog of the row under the mouse, resolved for the current language code. The
     * tooltip starts with a title line and is wrapped to the screen width less 60, with a minimum
     * width of 120.
     */
    private fun renderChangelogTooltip(
        guiGraphics: net.minecraft.class_332,
        listTop: Int,
        listBottom: Int,
        lineHeight: Int,
        maxVisible: Int,
        mouseX: Int,
        mouseY: Int,
        rows: List<DlcUpdateMeta?>?
    ) {
        if (rows == null || rows.isEmpty()) return
        if (mouseY < listTop || mouseY > listBottom) return
        // The hovered row is found from the pixel offset. With listTop 64 and mouseY 105 it is
        // (105-64)/20 = 2 rows below scrollIndex. The check below rejects offsets past the last
        // row or past the visible window.
        val hoverIndex = this.scrollIndex + kotlin.math.max(0, (mouseY - listTop) / lineHeight)
        if (hoverIndex < this.scrollIndex || hoverIndex >= rows.size || hoverIndex >= this.scrollIndex + maxVisible) return
        val meta: DlcUpdateMeta? = rows.get(hoverIndex)
        val lang = CrossPlatformRuntime.languageCode()
        val changelog: String? = meta?.resolveChangelog(lang)
        // Rows without meta, or with a null or blank changelog, show no tooltip.
        if (changelog == null || changelog.isBlank()) return

        val maxWidth = kotlin.math.max(120, this.field_22789 - 60)
        val tooltipLines: MutableList<net.minecraft.class_5481> = ArrayList<net.minecraft.class_5481>(
            this.field_22793.method_1728(
                net.minecraft.class_2561.method_43471("dlc_manager.update.changelog_tooltip_title"),
                maxWidth
            )
        )
        // 使用支持 Markdown 的渲染器
        tooltipLines.addAll(DlcMarkdownRenderer.wrapMarkdown(this.field_22793, changelog, maxWidth))
        guiGraphics.method_51447(this.field_22793, tooltipLines, mouseX, mouseY)
    }

    /**
     * Only the vertical delta is used. The mouse position does not matter, so scrolling works
     * anywhere on the screen.
     */
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, scrollDelta: Double): Boolean {
        return handleMouseScrolled(scrollDelta)
    }

    /**
     * Rebuilds the list geometry because drawHistoryList does not store it. listTop must equal the
     * y value that method_25394 reaches, which is 64 plus 12 for each optional header line. Any
     * positive delta moves up one row and anything else moves down one row.
     */
    private fun handleMouseScrolled(vertical: Double): Boolean {
        val listTop = 64 + (if (this.rolledBackMode) 12 else 0) + (if (this.hasVisibleUpdates) 12 else 0)
        val listBottom = this.field_22790 - 60
        val lineHeight = 20
        val totalLines = this.history.size
        val maxVisible = kotlin.math.max(1, (listBottom - listTop) / lineHeight)
        val maxScroll = kotlin.math.max(0, totalLines - maxVisible)
        // When all rows fit, scrollIndex is not touched and false is returned, so the event is not
        // consumed here.
        if (maxScroll > 0) {
            val step = if (vertical > 0) -1 else 1
            this.scrollIndex = kotlin.math.max(0, kotlin.math.min(maxScroll, this.scrollIndex + step))
            return true
        }
        return false
    }

    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        return super.method_25402(mouseX, mouseY, button)
    }

    /**
     * Rolls the DLC back to targetVersion on a worker thread named "dlc-update-rollback". Only the
     * import and back buttons are disabled here; applyingUpdates is not set. The outcome opens a
     * success or failure DlcUpdateResultScreen with this screen as its parent.
     */
    private fun startRollback(targetVersion: String?) {
        if (targetVersion.isNullOrBlank()) return
        this.importButton?.field_22763 = false
        this.backButton?.field_22763 = false
        Thread({
            val result: DlcUpdateService.UpdateRollbackResult = DlcUpdateService.rollbackTo(targetVersion)
            net.minecraft.class_310.method_1551().execute {
                if (!result.isSuccess) {
                    net.minecraft.class_310.method_1551().method_1507(DlcUpdateResultScreen(this, false, net.minecraft.class_2561.method_43471("dlc_manager.update.rollback_failed")))
                } else {
                    net.minecraft.class_310.method_1551().method_1507(DlcUpdateResultScreen(this, true, net.minecraft.class_2561.method_43471("dlc_manager.update.rollback_success")))
                }
            }
        }, "dlc-update-rollback").start()
    }

    /**
     * targetVersion only gates the call, because rollbackToPrevious takes no argument. During the
     * work setApplyingUpdates(true) is in effect, and it is cleared again inside execute before
     * the result screen opens.
     */
    private fun startManagerRollback(targetVersion: String?) {
        if (targetVersion.isNullOrBlank()) return
        this.setApplyingUpdates(true)
        Thread({
            val ok: Boolean = DlcSelfUpdateService.rollbackToPrevious()
            net.minecraft.class_310.method_1551().execute {
                this.setApplyingUpdates(false)
                if (!ok) {
                    net.minecraft.class_310.method_1551().method_1507(DlcUpdateResultScreen(this, false, net.minecraft.class_2561.method_43471("dlc_manager.update.rollback_failed")))
                } else {
                    net.minecraft.class_310.method_1551().method_1507(DlcUpdateResultScreen(this, true, net.minecraft.class_2561.method_43471("dlc_manager.update.rollback_success")))
                }
            }
        }, "dlc-selfupdate-rollback").start()
    }

    /**
     * Opens a confirm dialog. Yes starts the rollback, and no hands this screen back to
     * method_1507.
     */
    private fun confirmRollback(targetVersion: String?) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val msg = DlcConfirmUtil.buildUpdateConfirmRollbackMessage(targetVersion)
        net.minecraft.class_310.method_1551().method_1507(net.minecraft.class_410({ ok: Boolean ->
            if (ok) this.startRollback(targetVersion)
            else net.minecraft.class_310.method_1551().method_1507(this)
        }, title, msg, DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo()))
    }

    /**
     * Uses the same title and rollback message as confirmRollback, but yes leads to the
     * self-update rollback path.
     */
    private fun confirmManagerRollback(targetVersion: String?) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val msg = DlcConfirmUtil.buildUpdateConfirmRollbackMessage(targetVersion)
        net.minecraft.class_310.method_1551().method_1507(net.minecraft.class_410({ ok: Boolean ->
            if (ok) this.startManagerRollback(targetVersion)
            else net.minecraft.class_310.method_1551().method_1507(this)
        }, title, msg, DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo()))
    }

    private fun startReupdate(baseOld: String?, dlcOld: String?, baseNew: String?, dlcNew: String?) {
        val chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true)
        startReupdate(baseOld, dlcOld, baseNew, dlcNew, chain, null, false)
    }

    private fun startApply(baseOld: String?, dlcOld: String?, baseNew: String?, dlcNew: String?) {
        val chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true)
        startApply(baseOld, dlcOld, baseNew, dlcNew, chain, null, false)
    }

    /**
     * The changelog for the whole chain is built in the current language before the dialog, so the
     * reapply message can include it.
     */
    private fun confirmReupdate(baseOld: String?, dlcOld: String?, baseNew: String?, dlcNew: String?) {
        val changelog = DlcUpdateService.buildChangelogText(DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true), CrossPlatformRuntime.languageCode())
        this.confirmReupdateNow(baseOld, dlcOld, baseNew, dlcNew, changelog)
    }

    /**
     * The update chain is resolved only after yes. DlcUpdatePackGuard.confirmBeforeUpdate then
     * gets that chain and calls back with packCheck and uninstallIncompatible, which startApply
     * passes on to the pack coordinator.
     */
    private fun confirmApply(baseOld: String?, dlcOld: String?, baseNew: String?, dlcNew: String?) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val msg = DlcConfirmUtil.buildUpdateConfirmApplyMessage()
        net.minecraft.class_310.method_1551().method_1507(net.minecraft.class_410({ ok: Boolean ->
            if (ok) {
                val chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true)
                DlcUpdatePackGuard.confirmBeforeUpdate(this, chain) { packCheck, uninstallIncompatible ->
                    startApply(baseOld, dlcOld, baseNew, dlcNew, chain, packCheck, uninstallIncompatible)
                }
            }
            else net.minecraft.class_310.method_1551().method_1507(this)
        }, title, msg, DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo()))
    }

    /**
     * Same flow as confirmApply, but the message lists both version pairs and the changelog, and
     * the callback goes to startReupdate.
     */
    private fun confirmReupdateNow(baseOld: String?, dlcOld: String?, baseNew: String?, dlcNew: String?, changelog: String) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val msg = DlcConfirmUtil.buildUpdateConfirmReapplyMessage(baseOld, dlcOld, baseNew, dlcNew, changelog)
        net.minecraft.class_310.method_1551().method_1507(net.minecraft.class_410({ ok: Boolean ->
            if (ok) {
                val chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true)
                DlcUpdatePackGuard.confirmBeforeUpdate(this, chain) { packCheck, uninstallIncompatible ->
                    startReupdate(baseOld, dlcOld, baseNew, dlcNew, chain, packCheck, uninstallIncompatible)
                }
            }
            else net.minecraft.class_310.method_1551().method_1507(this)
        }, title, msg, DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo()))
    }

    /**
     * Handles the outcome of both apply and reapply, and always clears applyingUpdates first. A
     * missing-files result wins over a plain failure. Then comes any failure, then any needed
     * downloads. Only after that does the success screen open.
     */
    private fun handleReupdateResult(result: DlcUpdateService.UpdateApplyResult?, check: DlcUpdateService.UpdateCheckResult?) {
        this.setApplyingUpdates(false)
        if (result != null && result.isMissing) {
            // The shown callers pass null here, so a fresh checkForUpdates(true) is made for the
            // missing-files screen.
            val missingCheck = check ?: DlcUpdateService.checkForUpdates(true)
            net.minecraft.class_310.method_1551().method_1507(DlcUpdateMissingScreen(this, missingCheck, result.missingPaths))
            return
        }
        // A null result is treated as a failure, and toFailureComponent receives it as is.
        if (result == null || !result.isSuccess) {
            val msg: net.minecraft.class_2561 = DlcUpdateService.toFailureComponent(result)
            net.minecraft.class_310.method_1551().method_1507(DlcUpdateResultScreen(this, false, msg))
            return
        }
        if (tryShowPostUpdateDownloads(result)) return
        val msg: net.minecraft.class_2561
        // When a helper was scheduled, the deferred-restart message replaces the plain success
        // message.
        if (result.isHelperScheduled) msg = net.minecraft.class_2561.method_43471("dlc_manager.update.deferred_restart")
        else msg = net.minecraft.class_2561.method_43471("dlc_manager.update.success")
        net.minecraft.class_310.method_1551().method_1507(DlcUpdateResultScreen(this, true, msg))
    }

    companion object {
        /**
         * Null or blank versions become "1.0.0", and any other value is trimmed, so " 2.1 "
         * becomes "2.1". This makes missing and padded versions compare equal in the labels.
         */
        private fun normalizeVersion(value: String?): String {
            return if (value == null || value.isBlank()) "1.0.0" else value.trim()
        }

        private fun compactTransition(oldBase: String?, oldDlc: String?, newBase: String?, newDlc: String?): Array<String?> {
            val sourceBase: String? = normalizeVersion(oldBase)
            val sourceDlc: String? = normalizeVersion(oldDlc)
            val targetBase: String? = normalizeVersion(if (newBase == null || newBase.isBlank()) sourceBase else newBase)
            val targetDlc: String? = normalizeVersion(if (newDlc == null || newDlc.isBlank()) sourceDlc else newDlc)

            val baseChanged: Boolean = sourceBase != targetBase
            val dlcChanged: Boolean = sourceDlc != targetDlc
            if (baseChanged && dlcChanged) {
                return arrayOf("$sourceBase+$sourceDlc", "$targetBase+$targetDlc")
            }
            if (baseChanged) {
                return arrayOf<String?>(sourceBase, targetBase)
            }
            if (dlcChanged) {
                return arrayOf<String?>(sourceDlc, targetDlc)
            }
            return arrayOf("$sourceBase+$sourceDlc", "$targetBase+$targetDlc")
        }
    }

    /**
     * An empty chain fails at once, without starting a thread or touching applyingUpdates.
     */
    private fun startReupdate(baseOld: String?, dlcOld: String?, baseNew: String?, dlcNew: String?, chain: List<DlcUpdatePackage>, packCheck: DlcPackUpdateGuard.CheckResult?, uninstallIncompatible: Boolean) {
        if (chain.isEmpty()) {
            net.minecraft.class_310.method_1551().method_1507(
                DlcUpdateResultScreen(
                    this,
                    false,
                    net.minecraft.class_2561.method_43471("dlc_manager.update.failed")
                )
            )
            return
        }
        this.setApplyingUpdates(true)
        Thread({
            var packSession: DlcPackUpdateCoordinator.UpdateSession? = null
            try {
                // Pack state is prepared before the update files are applied. The session returned
                // is what later finishes or restores the packs.
                val coordinator: DlcPackUpdateCoordinator = DlcPackUpdateCoordinator(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                packSession = coordinator.prepareForUpdate(packCheck, uninstallIncompatible)
                val result: DlcUpdateService.UpdateApplyResult? = DlcUpdateService.applyUpdates(chain, false)
                // The session is finished only when the result is non-null and successful. A null
                // or failed result restores the packs.
                if (result != null && result.isSuccess) {
                    packSession.finishAfterSuccessfulUpdate()
                } else {
                    packSession.restoreAfterFailedUpdate()
                }
                // The result is handed back through execute, so screen changes happen outside the
                // worker thread.
                net.minecraft.class_310.method_1551().execute { this.handleReupdateResult(result, null as DlcUpdateService.UpdateCheckResult?) }
            } catch (ex: Exception) {
                // packSession is still null when the coordinator or prepareForUpdate itself threw,
                // and then there is nothing to restore.
                if (packSession != null) {
                    try {
                        packSession.restoreAfterFailedUpdate()
                    } catch (restoreErr: Exception) {
                        // A failing restore is attached to the original exception so that it does
                        // not replace it.
                        ex.addSuppressed(restoreErr)
                    }
                }
                // An exception with no message still produces readable failure text.
                val msg = ex.message ?: "Failed to apply update"
                net.minecraft.class_310.method_1551().execute {
                    this.setApplyingUpdates(false)
                    net.minecraft.class_310.method_1551().method_1507(
                        DlcUpdateResultScreen(
                            this,
                            false,
                            net.minecraft.class_2561.method_43470(msg)
                        )
                    )
                }
            }
        }, "dlc-update-reapply").start()
    }

    /**
     * Follows the same steps as startReupdate: prepare the packs, apply the chain, then finish or
     * restore. It differs only in its thread name, and both end in handleReupdateResult.
     */
    private fun startApply(baseOld: String?, dlcOld: String?, baseNew: String?, dlcNew: String?, chain: List<DlcUpdatePackage>, packCheck: DlcPackUpdateGuard.CheckResult?, uninstallIncompatible: Boolean) {
        if (chain.isEmpty()) {
            net.minecraft.class_310.method_1551().method_1507(DlcUpdateResultScreen(this, false, net.minecraft.class_2561.method_43471("dlc_manager.update.failed")))
            return
        }
        this.setApplyingUpdates(true)
        Thread({
            var packSession: DlcPackUpdateCoordinator.UpdateSession? = null
            try {
                val coordinator: DlcPackUpdateCoordinator = DlcPackUpdateCoordinator(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                packSession = coordinator.prepareForUpdate(packCheck, uninstallIncompatible)
                val result: DlcUpdateService.UpdateApplyResult? = DlcUpdateService.applyUpdates(chain, false)
                if (result != null && result.isSuccess) {
                    packSession.finishAfterSuccessfulUpdate()
                } else {
                    packSession.restoreAfterFailedUpdate()
                }
                net.minecraft.class_310.method_1551().execute { this.handleReupdateResult(result, null) }
            } catch (ex: Exception) {
                if (packSession != null) {
                    try {
                        packSession.restoreAfterFailedUpdate()
                    } catch (restoreErr: Exception) {
                        ex.addSuppressed(restoreErr)
                    }
                }
                val msg = ex.message ?: "Failed to apply update"
                net.minecraft.class_310.method_1551().execute {
                    this.setApplyingUpdates(false)
                    net.minecraft.class_310.method_1551().method_1507(
                        DlcUpdateResultScreen(
                            this,
                            false,
                            net.minecraft.class_2561.method_43470(msg)
                        )
                    )
                }
            }
        }, "dlc-update-apply").start()
    }

    /**
     * Returns true when it has opened a download screen, which tells the caller not to show the
     * success screen itself. Required downloads are checked before remote ones. Each check is made
     * only when the result reports that kind of addition and something is actually missing.
     */
    private fun tryShowPostUpdateDownloads(result: DlcUpdateService.UpdateApplyResult?): Boolean {
        if (result == null || !result.isSuccess) return false
        if (result.hasRequiredAdd()) {
            val watchers = DlcRequiredManager.collectMissingDownloadsForPrompt()
            if (!watchers.isEmpty()) {
                // The required-download screen gets the result as well, so it can go on to the
                // success outcome itself.
                net.minecraft.class_310.method_1551().method_1507(DlcRequiredDownloadScreen(this, watchers, result))
                return true
            }
        }
        if (result.hasRemoteAdd()) {
            val watchers = DlcRemoteManager.collectMissing()
            if (!watchers.isEmpty()) {
                // The remote-download screen gets the success screen as its parent, instead of
                // this screen, so that the success message follows the downloads.
                val successScreen: net.minecraft.class_437 = this.createSuccessResultScreen(result)
                net.minecraft.class_310.method_1551().method_1507(DlcRemoteDownloadScreen(successScreen, watchers))
                return true
            }
        }
        return false
    }

    /**
     * Picks the same success message as handleReupdateResult. A null result gets the plain success
     * message.
     */
    private fun createSuccessResultScreen(result: DlcUpdateService.UpdateApplyResult?): net.minecraft.class_437 {
        val msg: net.minecraft.class_2561
        if (result != null && result.isHelperScheduled) msg = net.minecraft.class_2561.method_43471("dlc_manager.update.deferred_restart")
        else msg = net.minecraft.class_2561.method_43471("dlc_manager.update.success")
        return DlcUpdateResultScreen(this, true, msg)
    }

    /**
     * Sets field_22763 on the import, URL and back buttons and on every row button to the opposite
     * of applying. selfUpdateButton is left as it is; checkPackUpdate changes it on its own.
     */
    private fun setApplyingUpdates(applying: Boolean) {
        this.applyingUpdates = applying
        if (this.importButton != null) this.importButton!!.field_22763 = !applying
        if (this.urlButton != null) this.urlButton!!.field_22763 = !applying
        if (this.backButton != null) this.backButton!!.field_22763 = !applying
        // drawHistoryList sets the same field again on every frame, which keeps rows without an
        // action disabled whatever is set here.
        for (btn in this.rollbackButtons) {
            btn.field_22763 = !applying
        }
    }

    /**
     * Reports false while updates are being applied.
     */
    override fun method_25422(): kotlin.Boolean {
        return !this.applyingUpdates
    }

    /**
     * While updates are being applied this does nothing, so the screen stays in place until the
     * work reports back.
     */
    override fun method_25419() {
        if (!this.applyingUpdates) super.method_25419()
    }

    /**
     * A cancelled picker returns null and nothing happens. A package that fails validation shows a
     * toast built from the validation result. An import that returns false shows the
     * DLC-root-missing toast. Only a successful import goes on to promptImportedUpdate.
     */
    private fun importUpdate() {
        val path: java.nio.file.Path? = DlcFilePicker.pickUpdateZip("Import Update")
        if (path == null) return
        val validation: DlcUpdateService.ImportValidationResult = DlcUpdateService.validateImportPackage(path)
        if (!validation.isValid) {
            this.showToast(
                net.minecraft.class_2561.method_43471("dlc_manager.update.manager_title"),
                DlcUpdateService.toImportValidationComponent(validation)
            )
            return
        }
        if (!DlcUpdateService.importUpdatePackage(path)) {
            this.showToast(net.minecraft.class_2561.method_43471("dlc_manager.update.manager_title"), net.minecraft.class_2561.method_43471("dlc_manager.update.dlc_root_missing"))
            return
        }
        promptImportedUpdate()
    }

    /**
     * Runs a fresh update check after an import. If it finds updates, the prompt screen opens.
     * Otherwise a no-updates toast is shown and refreshData reloads the list.
     */
    private fun promptImportedUpdate() {
        val check: DlcUpdateService.UpdateCheckResult? = DlcUpdateService.checkForUpdates(true)
        if (check != null && check.hasUpdates()) {
            net.minecraft.class_310.method_1551().method_1507(DlcUpdatePromptScreen(this, check))
            return
        }
        this.showToast(net.minecraft.class_2561.method_43471("dlc_manager.update.manager_title"), net.minecraft.class_2561.method_43471("dlc_manager.update.no_updates"))
        this.refreshData()
    }

    /**
     * Does nothing when no repo URL is set. Otherwise it disables the check button and asks
     * DlcPackReleaseUpdateService about the client side on a worker thread. It passes the modpack
     * URL, the repo URL and the two versions, with blank versions sent as "1.0.0".
     */
    private fun checkPackUpdate() {
        val repoUrl: String? = DlcConfig.getUpdateGitRepoUrl()
        if (repoUrl.isNullOrBlank()) return

        this.selfUpdateButton?.field_22763 = false
        val base: String = if (this.baseVersion.isNullOrBlank()) "1.0.0" else this.baseVersion!!
        val dlc: String = if (this.currentVersion.isNullOrBlank()) "1.0.0" else this.currentVersion!!

        Thread({
            // Any exception from the check becomes a null result. A null result falls through to
            // the no-updates toast below.
            val result: DlcPackReleaseUpdateService.CheckResult? = try {
                DlcPackReleaseUpdateService.checkForUpdates(
                    DlcConfig.getModpackUrl(),
                    repoUrl,
                    base,
                    dlc,
                    DlcPackReleaseUpdateService.Side.CLIENT
                )
            } catch (_: Exception) {
                null
            }

            net.minecraft.class_310.method_1551().execute {
                // The check button is enabled again before any outcome is handled.
                this.selfUpdateButton?.field_22763 = true
                if (result != null && result.hasUpdate()) {
                    net.minecraft.class_310.method_1551().method_1507(DlcModpackUpdateScreen(this, result))
                    return@execute
                }

                // A result with no update but a non-blank error shows that error instead of the
                // no-updates toast.
                if (result != null && !result.error.isNullOrBlank()) {
                    this.showToast(
                        net.minecraft.class_2561.method_43471("dlc_manager.update.manager_title"),
                        DlcPackReleaseUpdateService.toCheckFailureComponent(result.error)
                    )
                    return@execute
                }

                this.showToast(
                    net.minecraft.class_2561.method_43471("dlc_manager.update.manager_title"),
                    net.minecraft.class_2561.method_43471("dlc_manager.pack_update.no_updates")
                )
            }
        }, "dlc-pack-update-check-manual").start()
    }

    private fun hasPackUpdateRepoConfigured(): Boolean {
        val repoUrl: String? = DlcConfig.getUpdateGitRepoUrl()
        return !repoUrl.isNullOrBlank()
    }

    /**
     * Toasts go through DlcScreenCompat, which receives method_1566() from the client along with
     * the title and description.
     */
    private fun showToast(title: net.minecraft.class_2561, desc: net.minecraft.class_2561) {
        val client = net.minecraft.class_310.method_1551()
        DlcScreenCompat.addOrUpdatePeriodicNotification(client.method_1566(), title, desc)
    }

    /**
     * Draws the track along the right edge and a thumb whose length follows the visible share of
     * rows, with a minimum of 12. With a span of 116, 5 visible rows out of 12 give a thumb of
     * 116*5/12 = 48. At scrollIndex 7 of maxScroll 7 the thumb starts 68 below top and ends
     * exactly at bottom. Nothing is drawn when every row fits.
     */
    private fun drawScrollBar(
        guiGraphics: net.minecraft.class_332,
        top: Int,
        bottom: Int,
        totalLines: Int,
        maxVisible: Int,
        maxScroll: Int
    ) {
        if (maxScroll <= 0 || totalLines <= maxVisible) return
        val x = this.field_22789 - 12
        val w = 4
        val trackH = kotlin.math.max(12, (bottom - top) * maxVisible / totalLines)
        // The track span is floored at 1, which keeps the offset valid when the thumb fills the
        // whole track.
        val trackY = top + (this.scrollIndex.toFloat() / maxScroll * kotlin.math.max(1, bottom - top - trackH)).toInt()
        guiGraphics.method_25294(x, top, x + w, bottom, -13948117)
        guiGraphics.method_25294(x, trackY, x + w, trackY + trackH, -9737365)
    }
}
