/*
 * Lets a user view and change the update state of one remote DLC server entry. refreshData fetches
 * that state on a new Thread and returns it through an execute lambda. buildRows then turns the
 * planner's rows into parallel lists that buildWidgets and drawHistoryList both index by the same
 * row number. Row buttons and five footer buttons start the apply, reapply, rollback, import, push
 * and release-check flows; each makes its network call on its own Thread and sends the outcome
 * back through execute to a confirm screen, a result screen, a toast or another refresh. The
 * applying and loading flags block new imports and pushes, and applying hides and disables the row
 * buttons while a call is in flight.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcFilePicker
import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerUpdateState
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateMeta
import com.selladex.dlc_manager.client.update.DlcUpdateRowPlanner
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_410
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_5481
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

/**
 * parent is handed back to method_1507 by the back button. entry is passed to every
 * DlcServerConnection call and to the screens this one opens. The superclass routes scroll input
 * to handleCompatibleMouseScrolled.
 */
class DlcServerUpdateManagerScreen(
    private val parent: class_437?,
    private val entry: DlcServerEntry?,
) : DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.update.manager_title")) {

    /**
     * buildWidgets recreates all footer buttons on each call. setApplying toggles field_22763 on
     * all of them except packUpdateCheckButton, which checkPackUpdate manages itself.
     */
    private var importButton: class_4185? = null
    private var pushUpdateButton: class_4185? = null
    private var urlButton: class_4185? = null
    private var packUpdateCheckButton: class_4185? = null
    private var backButton: class_4185? = null
    /**
     * Index of the first row drawn. drawHistoryList clamps it to at most rows.size minus the
     * visible line count, and handleMouseScrolled moves it one row per scroll event.
     */
    private var scrollIndex = 0

    /**
     * rows and the six lists after it are parallel: index i in each describes the same planned row
     * and matches actionButtons[i]. buildRows must fill them together and in the same order.
     */
    private var rows: List<DlcUpdateMeta> = emptyList()
    private var rowActions: List<DlcUpdateRowPlanner.Action> = emptyList()
    private var rollbackTargets: List<String> = emptyList()
    private var actionOld: List<String?> = emptyList()
    private var actionNew: List<String?> = emptyList()
    private var displayOld: List<String> = emptyList()
    private var displayNew: List<String> = emptyList()
    /**
     * Holds one button per row, in row order. Click handlers find their row by indexOf in this
     * list.
     */
    private val actionButtons = ArrayList<class_4185>()
    /**
     * Empty until the first successful fetch. normalizeVersion shows an empty value as 1.0.0.
     */
    private var currentVersion: String = ""
    private var baseVersion: String = ""
    /**
     * Copied from the server state. When rolledBackMode is set, render shows it next to the
     * normalized current pair.
     */
    private var rollbackFrom: String? = null
    private var rolledBackMode = false
    /**
     * Set from the planner. It decides whether the description line is drawn, and
     * handleMouseScrolled uses it to shift the list top by 12.
     */
    private var hasVisibleUpdates = false
    /**
     * loading stays true from refreshData until its callback runs. loadFailed marks a fetch that
     * returned null or threw.
     */
    private var loading = false
    private var loadFailed = false
    /**
     * True while an apply, rollback, import or push call is in flight; see setApplying.
     */
    private var applying = false
    /**
     * Trimmed values from the server state. A blank packUpdateRepoUrl keeps
     * packUpdateCheckButton's field_22763 false and makes checkPackUpdate return at once.
     */
    private var packUpdateRepoUrl: String = ""
    private var packModpackUrl: String = ""

    /**
     * Delegates to refreshData, so every run of method_25426 empties the lists and starts a new
     * background fetch.
     */
    override fun method_25426() {
        refreshData()
    }

    /**
     * Clears all row data and rebuilds the widgets first, so no stale row buttons remain during
     * loading. The worker thread only sets locals; screen fields are written only inside the
     * execute lambda.
     */
    fun refreshData() {
        loading = true
        loadFailed = false
        applying = false
        rows = emptyList()
        rowActions = emptyList()
        rollbackTargets = emptyList()
        actionOld = emptyList()
        actionNew = emptyList()
        displayOld = emptyList()
        displayNew = emptyList()
        buildWidgets()
        Thread({
            var state: DlcServerUpdateState? = null
            var shouldCheckPackUpdate = false
            var packUpdateResult: DlcPackReleaseUpdateService.CheckResult? = null
            try {
                // Any exception is swallowed and leaves state null, which the callback reports as
                // loadFailed. The same 8000 value goes to every DlcServerConnection call in this
                // class except push.
                state = DlcServerConnection.fetchUpdateState(entry, 8000)
            } catch (e: Exception) {
            }
            if (state != null) {
                // The automatic release check runs only once per session.
                shouldCheckPackUpdate = PACK_RELEASE_CHECKED_ONCE.compareAndSet(false, true)
            }
            // The shared flag is consumed before the repo is checked. A first successful fetch
            // with a blank updateGitRepo therefore still uses up the automatic check for every
            // later instance of this screen.
            if (state != null && shouldCheckPackUpdate) {
                val repo = state.updateGitRepo
                if (!repo.isNullOrBlank()) {
                    packUpdateResult = DlcPackReleaseUpdateService.checkForUpdates(
                        state.modpackUrl,
                        repo,
                        state.baseVersion,
                        state.dlcVersion,
                        DlcPackReleaseUpdateService.Side.SERVER,
                    )
                }
            }
            // Copied into vals so the execute lambda captures fixed values.
            val finalState = state
            val finalShouldCheckPackUpdate = shouldCheckPackUpdate
            val finalPackUpdateResult = packUpdateResult
            class_310.method_1551().execute {
                loading = false
                if (finalState == null) {
                    loadFailed = true
                    buildWidgets()
                    return@execute
                }
                loadFailed = false
                // Missing versions become empty strings here. Render and checkPackUpdate then
                // treat an empty value as 1.0.0.
                baseVersion = finalState.baseVersion ?: ""
                currentVersion = finalState.dlcVersion ?: ""
                packUpdateRepoUrl = finalState.updateGitRepo?.trim().orEmpty()
                packModpackUrl = finalState.modpackUrl?.trim().orEmpty()
                rollbackFrom = finalState.rollbackFrom
                // rolledBackMode must be set before buildRows runs, because the planner receives
                // it as an input.
                rolledBackMode = DlcUpdateService.isRollbackMarkerActive(rollbackFrom, baseVersion, currentVersion)
                // buildRows fills the row lists before buildWidgets, so exactly one action button
                // is created per row.
                buildRows(finalState)
                buildWidgets()
                // The release screen opens automatically only for the instance that consumed the
                // flag, and only when hasUpdate() is true.
                if (finalShouldCheckPackUpdate && finalPackUpdateResult?.hasUpdate() == true) {
                    val mc = class_310.method_1551()
                    mc.method_1507(DlcModpackUpdateScreen(this, finalPackUpdateResult, entry))
                }
            }
        }, "dlc-server-update-refresh").start()
    }

    /**
     * Copies planServerRows output into the parallel lists after dropping null history entries.
     * Each planned row must carry a non-null meta, action, rollbackTarget and both display
     * versions, or the !! throws inside the execute callback. oldVersion and newVersion may stay
     * null.
     */
    private fun buildRows(state: DlcServerUpdateState) {
        val historyList = state.history?.filterNotNull()
        val updates = state.updates

        val plan = DlcUpdateRowPlanner.planServerRows(
            historyList,
            updates,
            rolledBackMode,
            baseVersion,
            currentVersion,
        )
        val rowList = ArrayList<DlcUpdateMeta>(plan.rows.size)
        val actions = ArrayList<DlcUpdateRowPlanner.Action>(plan.rows.size)
        val targets = ArrayList<String>(plan.rows.size)
        val olds = ArrayList<String?>(plan.rows.size)
        val news = ArrayList<String?>(plan.rows.size)
        val oldsDisplay = ArrayList<String>(plan.rows.size)
        val newsDisplay = ArrayList<String>(plan.rows.size)
        for (row in plan.rows) {
            rowList.add(row.meta!!)
            actions.add(row.action!!)
            targets.add(row.rollbackTarget!!)
            olds.add(row.oldVersion)
            news.add(row.newVersion)
            oldsDisplay.add(row.displayOldVersion!!)
            newsDisplay.add(row.displayNewVersion!!)
        }
        // All fields are replaced only after the loop completes, so the lists always have equal
        // lengths.
        hasVisibleUpdates = plan.hasVisibleUpdates
        rows = rowList
        rowActions = actions
        rollbackTargets = targets
        actionOld = olds
        actionNew = news
        displayOld = oldsDisplay
        displayNew = newsDisplay
    }

    /**
     * Rebuilds every widget from current state; it runs when a refresh starts, after a failed load
     * and after a successful one. Example for field_22789 = 400: availableWidth = 376, buttonWidth
     * = min(110, (376 - 32) / 5) = 68, totalWidth = 372, and the first x = max(12, 14) = 14, with
     * each next button 76 further right.
     */
    private fun buildWidgets() {
        method_37067()

        val buttonCount = 5
        val margin = 12
        val spacing = 8
        val availableWidth = max(200, field_22789 - margin * 2)
        var buttonWidth = min(110, (availableWidth - spacing * (buttonCount - 1)) / buttonCount)
        // With availableWidth at its 200 floor, (200 - 32) / 5 = 33 is raised to 40. totalWidth
        // then becomes 232, and startX falls back to the 12 margin on narrower screens.
        buttonWidth = max(40, buttonWidth)
        val buttonHeight = 20
        // The footer sits 40 above the bottom edge, below the list's bottom edge at field_22790 -
        // 60.
        val y = field_22790 - 40

        val totalWidth = buttonWidth * buttonCount + spacing * (buttonCount - 1)
        var startX = max(margin, (field_22789 - totalWidth) / 2)

        importButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.import")) {
            importUpdate()
        }.method_46434(startX, y, buttonWidth, buttonHeight).method_46431()
        startX += buttonWidth + spacing

        pushUpdateButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.server.update_push")) {
            pushUpdates()
        }.method_46434(startX, y, buttonWidth, buttonHeight).method_46431()
        startX += buttonWidth + spacing

        urlButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.import_url")) {
            val mc = class_310.method_1551()
            mc.method_1507(DlcServerUpdateUrlScreen(this, entry))
        }.method_46434(startX, y, buttonWidth, buttonHeight).method_46431()
        startX += buttonWidth + spacing

        packUpdateCheckButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack_update.check_button")) {
            checkPackUpdate()
        }.method_46434(startX, y, buttonWidth, buttonHeight).method_46431()
        // Uses packUpdateRepoUrl as it is at call time. During a refresh that is still the value
        // from the previous load.
        packUpdateCheckButton?.field_22763 = packUpdateRepoUrl.isNotBlank()
        startX += buttonWidth + spacing

        backButton = class_4185.method_46430(class_2561.method_43471("gui.back")) {
            class_310.method_1551().method_1507(parent)
        }.method_46434(startX, y, buttonWidth, buttonHeight).method_46431()

        method_37063(importButton!!)
        method_37063(pushUpdateButton!!)
        method_37063(urlButton!!)
        method_37063(packUpdateCheckButton!!)
        method_37063(backButton!!)

        // Cleared and refilled so its indices line up with rows again.
        actionButtons.clear()
        for (i in rows.indices) {
            // Rows beyond the end of rowActions fall back to NONE, and drawHistoryList keeps NONE
            // buttons hidden and disabled.
            val action = if (i < rowActions.size) rowActions[i] else DlcUpdateRowPlanner.Action.NONE
            val label = when (action) {
                DlcUpdateRowPlanner.Action.REUPDATE -> {
                    class_2561.method_43471("dlc_manager.update.reapply")
                }
                DlcUpdateRowPlanner.Action.UPDATE -> {
                    class_2561.method_43471("dlc_manager.update.apply")
                }
                else -> class_2561.method_43471("dlc_manager.update.rollback")
            }
            // This width must match the one drawHistoryList computes (80 for apply and reapply, 50
            // otherwise), because that method right-aligns the button by it.
            val buttonW = if (action == DlcUpdateRowPlanner.Action.REUPDATE || action == DlcUpdateRowPlanner.Action.UPDATE) 80 else 50
            // Row buttons start off-screen; drawHistoryList positions the visible ones.
            val b = class_4185.method_46430(label) { btn ->
                val idx = actionButtons.indexOf(btn)
                // A button no longer in actionButtons after a rebuild gets idx -1 and is ignored.
                // Each parallel list is read with its own bounds check, so a missing entry arrives
                // as null.
                if (idx < 0 || idx >= rowActions.size) return@method_46430
                val chosen = rowActions[idx]
                val oldVersion = if (idx < actionOld.size) actionOld[idx] else null
                val newVersion = if (idx < actionNew.size) actionNew[idx] else null
                val target = if (idx < rollbackTargets.size) rollbackTargets[idx] else null
                val row = if (idx < rows.size) rows[idx] else null
                val baseOld = row?.baseOld
                val baseNew = row?.baseNew
                // NONE does nothing, and ROLLBACK uses only the target. UPDATE and REUPDATE send
                // both pairs, taking the base parts from the row metadata and the DLC parts from
                // actionOld and actionNew.
                when (chosen) {
                    DlcUpdateRowPlanner.Action.ROLLBACK -> confirmRollback(target)
                    DlcUpdateRowPlanner.Action.REUPDATE -> confirmReupdate(baseOld, oldVersion, baseNew, newVersion)
                    DlcUpdateRowPlanner.Action.UPDATE -> confirmApply(baseOld, oldVersion, baseNew, newVersion)
                    else -> {}
                }
            }.method_46434(-10000, -10000, buttonW, 16).method_46431()
            // Stays hidden until drawHistoryList places it, although method_37063 has already
            // added it.
            b.field_22764 = false
            method_37063(b)
            actionButtons.add(b)
        }
    }

    /**
     * The header advances y from 20 by 16, 14 and 14 to 64, plus 12 for each optional line.
     * handleMouseScrolled recomputes the same list top, so both must change together.
     */
    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = field_22789 / 2
        var y = 20
        guiGraphics.method_27534(this.field_22793, field_22785, centerX, y, 0xFFFFFF)
        y += 16
        guiGraphics.method_27534(
            field_22793,
            class_2561.method_43469("dlc_manager.update.base", baseVersion),
            centerX,
            y,
            0xC8C8C8,
        )
        y += 14
        guiGraphics.method_27534(
            field_22793,
            class_2561.method_43469("dlc_manager.update.current", currentVersion),
            centerX,
            y,
            0xC8C8C8,
        )
        y += 14
        if (rolledBackMode) {
            // Example: a baseVersion of "" and a currentVersion of "2.0" give the pair 1.0.0+2.0.
            val currentPair = normalizeVersion(baseVersion) + "+" + normalizeVersion(currentVersion)
            val rollbackText = class_2561.method_43469("dlc_manager.update.rollback_info", rollbackFrom, currentPair)
            guiGraphics.method_27534(field_22793, rollbackText, centerX, y, 0xE6E6E6)
            y += 12
        }
        if (hasVisibleUpdates) {
            guiGraphics.method_27534(field_22793, class_2561.method_43471("dlc_manager.update.desc"), centerX, y, 0xE6E6E6)
            y += 12
        }

        // drawHistoryList moves the row buttons before DlcScreenCompat.renderWidgets runs, so each
        // frame uses positions for the current scrollIndex.
        drawHistoryList(guiGraphics, y, mouseX, mouseY)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    /**
     * Draws the visible rows and also handles row-button placement and scroll clamping each frame.
     * Example: field_22790 = 300 and startY = 64 give listBottom 240 and (240 - 64) / 20 = 8
     * visible lines. With 12 rows maxScroll is 4, and any larger scrollIndex is pulled back to 4.
     */
    private fun drawHistoryList(guiGraphics: class_332, startY: Int, mouseX: Int, mouseY: Int) {
        val listTop = startY
        val listBottom = field_22790 - 60
        val lineHeight = 20
        val totalLines = rows.size
        val visibleLines = max(1, (listBottom - listTop) / lineHeight)
        val maxScroll = max(0, totalLines - visibleLines)
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        // The loading, failure and empty states return before the button loop. In those states
        // rows is empty, so no row buttons exist to place.
        if (loading) {
            guiGraphics.method_27534(
                field_22793,
                class_2561.method_43471("dlc_manager.server.update_checking"),
                field_22789 / 2,
                (listTop + listBottom) / 2,
                0xC8C8C8,
            )
            return
        }
        if (loadFailed) {
            guiGraphics.method_27534(
                field_22793,
                class_2561.method_43471("dlc_manager.server.update_failed"),
                field_22789 / 2,
                (listTop + listBottom) / 2,
                0xFF7777,
            )
            return
        }
        if (rows.isEmpty()) {
            guiGraphics.method_27534(
                field_22793,
                class_2561.method_43471("dlc_manager.server.update_empty"),
                field_22789 / 2,
                (listTop + listBottom) / 2,
                0xC8C8C8,
            )
            return
        }

        var y = listTop
        val endIndex = min(totalLines, scrollIndex + visibleLines)
        for (i in scrollIndex until endIndex) {
            val row = rows[i]
            val oldBase = row?.baseOld
            val oldDlc = row?.dlcOld
            var newBase = row?.baseNew
            var newDlc = row?.dlcNew
            // A blank target falls back to the source, so an unchanged part compares equal in
            // formatUpdateRowLabel.
            if (newBase.isNullOrBlank()) {
                newBase = oldBase
            }
            if (newDlc.isNullOrBlank()) {
                newDlc = oldDlc
            }
            // The planner's display strings take precedence. The normalized base+dlc form is used
            // only when a display list is shorter than rows.
            val oldText = if (i < displayOld.size) displayOld[i] else (normalizeVersion(oldBase) + "+" + normalizeVersion(oldDlc))
            val newText = if (i < displayNew.size) displayNew[i] else (normalizeVersion(newBase) + "+" + normalizeVersion(newDlc))
            var label = formatUpdateRowLabel(oldBase, oldDlc, newBase, newDlc, oldText, newText)
            // Only REUPDATE rows get the rolled_back suffix.
            if (i < rowActions.size && rowActions[i] == DlcUpdateRowPlanner.Action.REUPDATE) {
                label += " " + class_2561.method_43471("dlc_manager.update.rolled_back").string
            }
            guiGraphics.method_51433(field_22793, label, 24, y + 6, 0xE6E6E6, false)
            val actionIdx = i
            val buttonWidth = if (actionIdx < rowActions.size && (rowActions[actionIdx] == DlcUpdateRowPlanner.Action.REUPDATE || rowActions[actionIdx] == DlcUpdateRowPlanner.Action.UPDATE)) 80 else 50
            val buttonHeight = 16
            val buttonX = field_22789 - 24 - buttonWidth
            val buttonY = y + 2
            if (actionIdx >= 0 && actionIdx < actionButtons.size) {
                val button = actionButtons[actionIdx]
                val action = if (actionIdx < rowActions.size) rowActions[actionIdx] else DlcUpdateRowPlanner.Action.NONE
                // Buttons are shown only for rows with an action and never while applying, which
                // also keeps them unclickable during a call.
                val enabled = action != DlcUpdateRowPlanner.Action.NONE && !applying
                button.field_22764 = enabled
                button.field_22763 = enabled
                if (enabled) {
                    // Right-aligned 24 pixels from the edge. Example: a width of 400 and an
                    // 80-wide apply button give x = 296.
                    button.method_46421(buttonX)
                    button.method_46419(buttonY)
                } else {
                    button.method_46421(-10000)
                    button.method_46419(-10000)
                }
            }
            y += lineHeight
        }

        // The loop above touches only visible rows, so buttons for rows scrolled out of view are
        // hidden and moved off-screen here.
        for (i in actionButtons.indices) {
            if (i < scrollIndex || i >= endIndex) {
                val button = actionButtons[i]
                button.field_22764 = false
                button.method_46421(-10000)
                button.method_46419(-10000)
            }
        }

        renderChangelogTooltip(
            guiGraphics,
            listTop,
            listBottom,
            lineHeight,
            totalLines,
            visibleLines,
            mouseX,
            mouseY,
            rows,
        )

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, visibleLines, maxScroll)
    }

    /**
     * Names only the part that changed. Example: a base change from 1.0.0 to 1.1.0 with an equal
     * DLC gives the base_prefix text plus "1.0.0 -> 1.1.0". When both parts or neither changed,
     * the precomputed oldText -> newText is used.
     */
    private fun formatUpdateRowLabel(
        sourceBase: String?,
        sourceDlc: String?,
        targetBase: String?,
        targetDlc: String?,
        oldText: String,
        newText: String,
    ): String {
        val baseChanged = normalizeVersion(sourceBase) != normalizeVersion(targetBase)
        val dlcChanged = normalizeVersion(sourceDlc) != normalizeVersion(targetDlc)
        if (baseChanged && !dlcChanged) {
            return class_2561.method_43471("dlc_manager.update.base_prefix").string +
                normalizeVersion(sourceBase) + " -> " + normalizeVersion(targetBase)
        }
        if (!baseChanged && dlcChanged) {
            return class_2561.method_43471("dlc_manager.update.dlc_prefix").string +
                normalizeVersion(sourceDlc) + " -> " + normalizeVersion(targetDlc)
        }
        return "$oldText -> $newText"
    }

    private fun renderChangelogTooltip(
        guiGraphics: class_332,
        listTop: Int,
        listBottom: Int,
        lineHeight: Int,
        totalLines: Int,
        visibleLines: Int,
        mouseX: Int,
        mouseY: Int,
        rows: List<DlcUpdateMeta>?,
    ) {
        if (rows == null || rows.isEmpty()) {
            return
        }
        if (mouseY < listTop || mouseY > listBottom) {
            return
        }
        // Maps the pointer to a row by whole lines. Example: listTop 64 and mouseY 105 give (105 -
        // 64) / 20 = 2, the row two below scrollIndex.
        val hoverIndex = scrollIndex + max(0, (mouseY - listTop) / lineHeight)
        // Rejects rows past the end of the list or past the last visible line, since mouseY may
        // equal listBottom.
        if (hoverIndex < scrollIndex || hoverIndex >= rows.size || hoverIndex >= scrollIndex + visibleLines) {
            return
        }
        val row = rows[hoverIndex] ?: return
        // The changelog is resolved for the runtime language code. Rows where resolveChangelog
        // returns null or blank show no tooltip.
        val locale = CrossPlatformRuntime.languageCode()
        val changelog = row.resolveChangelog(locale)
        if (changelog.isNullOrBlank()) {
            return
        }
        // The title and changelog are wrapped to the same width: 60 less than the screen width,
        // but at least 120. Both are then drawn as one tooltip.
        val maxWidth = max(120, field_22789 - 60)
        val lines = ArrayList<class_5481>()
        val title = class_2561.method_43471("dlc_manager.update.changelog_tooltip_title")
        val wrapped = field_22793.method_1728(title, maxWidth)
        lines.addAll(wrapped)
        val wrappedChangelog = DlcMarkdownRenderer.wrapMarkdown(field_22793, changelog, maxWidth)
        lines.addAll(wrappedChangelog)
        guiGraphics.method_51447(field_22793, lines, mouseX, mouseY)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(deltaY)
    }

    /**
     * Recomputes the list geometry from render and drawHistoryList instead of storing it. A
     * positive vertical value moves up one row and anything else moves down one, clamped to
     * 0..maxScroll. Returns false when all rows fit, leaving the event unhandled.
     */
    private fun handleMouseScrolled(vertical: Double): Boolean {
        val startY = 64
        val listTop = startY + (if (rolledBackMode) 12 else 0) + (if (hasVisibleUpdates) 12 else 0)
        val listBottom = field_22790 - 60
        val lineHeight = 20
        val totalLines = rows.size
        val visibleLines = max(1, (listBottom - listTop) / lineHeight)
        val maxScroll = max(0, totalLines - visibleLines)
        if (maxScroll > 0) {
            val delta = if (vertical > 0) -1 else 1
            scrollIndex = max(0, min(maxScroll, scrollIndex + delta))
            return true
        }
        return false
    }

    /**
     * A blank or null target does nothing. Declining passes this screen back to method_1507
     * without a refresh, and confirming starts the rollback call.
     */
    private fun confirmRollback(targetVersion: String?) {
        if (targetVersion.isNullOrBlank()) {
            return
        }
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val message = DlcConfirmUtil.buildUpdateConfirmRollbackMessage(targetVersion)
        class_310.method_1551().method_1507(
            class_410(
                { confirmed ->
                    if (confirmed) {
                        startRollback(targetVersion)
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
     * Follows the same confirm flow as confirmApply, but the message names the old and new
     * versions. Both flows end in startApply.
     */
    private fun confirmReupdate(oldBase: String?, oldDlc: String?, newBase: String?, newDlc: String?) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val message = DlcConfirmUtil.buildUpdateConfirmReapplyMessage(oldBase, oldDlc, newBase, newDlc)
        class_310.method_1551().method_1507(
            class_410(
                { confirmed ->
                    if (confirmed) {
                        startApply(oldBase, oldDlc, newBase, newDlc)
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

    private fun confirmApply(oldBase: String?, oldDlc: String?, newBase: String?, newDlc: String?) {
        val title = DlcConfirmUtil.buildUpdateManagerTitle()
        val message = DlcConfirmUtil.buildUpdateConfirmApplyMessage()
        class_310.method_1551().method_1507(
            class_410(
                { confirmed ->
                    if (confirmed) {
                        startApply(oldBase, oldDlc, newBase, newDlc)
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
     * Sets applying before the thread starts, so buttons are disabled at once. A thrown exception
     * becomes a null response, which handleUpdateResult reports as a failure.
     */
    private fun startRollback(targetVersion: String?) {
        setApplying(true)
        Thread({
            val response = try {
                DlcServerConnection.rollbackUpdate(entry, 8000, targetVersion)
            } catch (e: Exception) {
                null
            }
            class_310.method_1551().execute { handleUpdateResult(response) }
        }, "dlc-server-update-rollback").start()
    }

    /**
     * Follows the same pattern as startRollback, sending both version pairs to applyUpdate.
     */
    private fun startApply(oldBase: String?, oldDlc: String?, newBase: String?, newDlc: String?) {
        setApplying(true)
        Thread({
            val response = try {
                DlcServerConnection.applyUpdate(entry, 8000, oldBase, oldDlc, newBase, newDlc)
            } catch (e: Exception) {
                null
            }
            class_310.method_1551().execute { handleUpdateResult(response) }
        }, "dlc-server-update-apply").start()
    }

    /**
     * Clears applying first on every path. Only a non-null response with ok set offers a restart,
     * and choosing to restart later refreshes the data. Any other result shows
     * DlcUpdateResultScreen with update_push_failed.
     */
    private fun handleUpdateResult(result: DlcServerConnection.UpdateResponse?) {
        setApplying(false)
        if (result != null && result.ok) {
            val title = class_2561.method_43471("dlc_manager.update.manager_title")
            val message = class_2561.method_43471("dlc_manager.server.update.restart")
            class_310.method_1551().method_1507(
                class_410({ confirmed ->
                    if (confirmed) {
                        restartServer()
                    } else {
                        refreshData()
                        class_310.method_1551().method_1507(this)
                    }
                }, title, message, class_2561.method_43471("dlc_manager.restart_now"), class_2561.method_43471("dlc_manager.restart_later")),
            )
            return
        }
        class_310.method_1551().method_1507(
            DlcUpdateResultScreen(
                this,
                false,
                class_2561.method_43471("dlc_manager.server.update_push_failed"),
            ),
        )
    }

    /**
     * Errors from restartServer are ignored; the screen is refreshed and reopened whether or not
     * the call succeeded.
     */
    private fun restartServer() {
        Thread({
            try {
                DlcServerConnection.restartServer(entry, 8000)
            } catch (e: Exception) {
            }
            class_310.method_1551().execute {
                refreshData()
                class_310.method_1551().method_1507(this)
            }
        }, "dlc-server-restart").start()
    }

    /**
     * buildWidgets creates fresh buttons without calling this, so refreshData resets applying to
     * false first to keep the flag consistent with them.
     */
    private fun setApplying(value: Boolean) {
        applying = value
        importButton?.field_22763 = !value
        urlButton?.field_22763 = !value
        pushUpdateButton?.field_22763 = !value
        backButton?.field_22763 = !value
        for (btn in actionButtons) {
            btn.field_22763 = !value
        }
    }

    /**
     * Does nothing while a call or load is running, or when the picker returns null. Failure,
     * including any exception, shows update.failed, and success refreshes the data.
     */
    private fun importUpdate() {
        if (applying || loading) {
            return
        }
        val zip = DlcFilePicker.pickAnyFile(class_2561.method_43471("dlc_manager.update.import").string) ?: return
        setApplying(true)
        Thread({
            val ok = try {
                DlcServerConnection.importUpdatePackage(entry, 8000, zip)
            } catch (e: Exception) {
                false
            }
            class_310.method_1551().execute {
                setApplying(false)
                if (!ok) {
                    class_310.method_1551().method_1507(
                        DlcUpdateResultScreen(
                            this,
                            false,
                            class_2561.method_43471("dlc_manager.update.failed"),
                        ),
                    )
                    return@execute
                }
                refreshData()
                class_310.method_1551().method_1507(this)
            }
        }, "dlc-server-update-import").start()
    }

    private fun checkPackUpdate() {
        if (packUpdateRepoUrl.isBlank()) {
            return
        }
        packUpdateCheckButton?.field_22763 = false
        // Blank versions are sent as 1.0.0, the same default normalizeVersion uses for display.
        val base = if (baseVersion.isBlank()) "1.0.0" else baseVersion
        val dlc = if (currentVersion.isBlank()) "1.0.0" else currentVersion
        // An exception yields a null result, which falls through to the no_updates toast.
        Thread({
            val result = try {
                DlcPackReleaseUpdateService.checkForUpdates(
                    packModpackUrl,
                    packUpdateRepoUrl,
                    base,
                    dlc,
                    DlcPackReleaseUpdateService.Side.SERVER,
                )
            } catch (e: Exception) {
                null
            }
            class_310.method_1551().execute {
                // Re-enabled only if a repo URL is still set, because a refresh may have replaced
                // packUpdateRepoUrl during the check.
                packUpdateCheckButton?.field_22763 = packUpdateRepoUrl.isNotBlank()
                if (result != null && result.hasUpdate()) {
                    val mc = class_310.method_1551()
                    mc.method_1507(DlcModpackUpdateScreen(this, result, entry))
                    return@execute
                }
                // A non-blank error is shown through toCheckFailureComponent and no update screen
                // opens.
                if (result != null && result.error != null && result.error!!.isNotBlank()) {
                    showToast(
                        class_2561.method_43471("dlc_manager.update.manager_title"),
                        DlcPackReleaseUpdateService.toCheckFailureComponent(result.error),
                    )
                    return@execute
                }
                showToast(
                    class_2561.method_43471("dlc_manager.update.manager_title"),
                    class_2561.method_43471("dlc_manager.pack_update.no_updates"),
                )
            }
        }, "dlc-server-pack-update-check-manual").start()
    }

    private fun showToast(title: class_2561, desc: class_2561) {
        val mc = class_310.method_1551()
        DlcScreenCompat.addOrUpdatePeriodicNotification(mc.method_1566(), title, desc)
    }

    /**
     * Pushes the update folder under the DLC root to the server as one relative path. Example:
     * game dir /g and DLC root /g/dlc give updateDir /g/dlc/update and relative "dlc/update", with
     * backslashes turned into forward slashes. A missing folder, a folder outside the game dir or
     * a blank relative path shows a failure screen before any network call.
     */
    private fun pushUpdates() {
        if (applying || loading) {
            return
        }
        val root = DlcConfig.getDlcRoot()
        val updateDir = root.resolve("update")
        if (!Files.isDirectory(updateDir)) {
            class_310.method_1551().method_1507(
                DlcUpdateResultScreen(
                    this,
                    false,
                    class_2561.method_43471("dlc_manager.server.update_push_failed"),
                ),
            )
            return
        }
        val gameRoot = DlcPaths.gameDir()
        // Path.startsWith compares whole name elements, so /g2/dlc does not count as inside /g.
        if (!updateDir.startsWith(gameRoot)) {
            class_310.method_1551().method_1507(
                DlcUpdateResultScreen(
                    this,
                    false,
                    class_2561.method_43471("dlc_manager.server.update_push_failed"),
                ),
            )
            return
        }
        val relative = gameRoot.relativize(updateDir).toString().replace('\\', '/')
        // relativize of a path equal to gameRoot gives an empty path, which would name the game
        // directory itself.
        if (relative.isBlank()) {
            class_310.method_1551().method_1507(
                DlcUpdateResultScreen(
                    this,
                    false,
                    class_2561.method_43471("dlc_manager.update.failed"),
                ),
            )
            return
        }
        setApplying(true)
        Thread({
            val ok = try {
                // This call gets 20000 instead of 8000. It catches only IOException, unlike the
                // other background calls.
                DlcServerConnection.push(entry, 20000, emptyList(), listOf(relative), "overwrite")
            } catch (e: IOException) {
                false
            }
            class_310.method_1551().execute {
                setApplying(false)
                if (!ok) {
                    class_310.method_1551().method_1507(
                        DlcUpdateResultScreen(
                            this,
                            false,
                            class_2561.method_43471("dlc_manager.server.update_push_failed"),
                        ),
                    )
                    return@execute
                }
                refreshData()
                class_310.method_1551().method_1507(this)
            }
        }, "dlc-server-update-push").start()
    }

    /**
     * Thumb height is proportional to the visible lines, with a 20-pixel minimum, and its offset
     * follows scrollIndex over maxScroll. Example: top 64, bottom 240 and 8 of 12 lines give a
     * height of 176 * 8 / 12 = 117; at scrollIndex 4 the thumb starts at 64 + 59 * 4 / 4 = 123.
     */
    private fun drawScrollBar(
        guiGraphics: class_332,
        top: Int,
        bottom: Int,
        totalLines: Int,
        visibleLines: Int,
        maxScroll: Int,
    ) {
        // Nothing is drawn when all rows fit, which also guarantees maxScroll is at least 1 below.
        if (totalLines <= visibleLines) {
            return
        }
        val barX = field_22789 - 18
        val barWidth = 6
        val barHeight = max(20, (bottom - top) * visibleLines / max(1, totalLines))
        val barY = top + (bottom - top - barHeight) * scrollIndex / max(1, maxScroll)
        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF3B3B3B.toInt())
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF9B9B9B.toInt())
    }

    companion object {
        /**
         * Because it lives in the companion object, this flag is shared by every instance of this
         * screen.
         */
        private val PACK_RELEASE_CHECKED_ONCE = AtomicBoolean(false)

        /**
         * Null, empty or whitespace-only values become 1.0.0, and other values are trimmed, so "
         * 2.1 " becomes "2.1".
         */
        private fun normalizeVersion(value: String?): String {
            return if (value.isNullOrBlank()) "1.0.0" else value.trim()
        }

        private fun compactTransition(
            oldBase: String?,
            oldDlc: String?,
            newBase: String?,
            newDlc: String?,
        ): Array<String> {
            val sb = normalizeVersion(oldBase)
            val sd = normalizeVersion(oldDlc)
            val tb = normalizeVersion(if (newBase.isNullOrBlank()) sb else newBase)
            val td = normalizeVersion(if (newDlc.isNullOrBlank()) sd else newDlc)
            val baseChanged = sb != tb
            val dlcChanged = sd != td
            if (baseChanged && dlcChanged) {
                return arrayOf("$sb+$sd", "$tb+$td")
            }
            if (baseChanged) {
                return arrayOf(sb, tb)
            }
            if (dlcChanged) {
                return arrayOf(sd, td)
            }
            return arrayOf("$sb+$sd", "$tb+$td")
        }
    }

}
