/*
 * Shows a modal prompt that lists pending DLC updates with their version changes and changelogs,
 * and lets the player apply, skip or cancel them. Building the screen picks one of three button
 * layouts from the forced-update and skip flags. Rendering disables the buttons while an apply
 * runs, and draws either the description or a status line with a progress bar above a scrollable
 * list. Apply goes through a yes/no confirmation, then the pack guard, then startApply, which
 * works on a background thread and posts status, progress and the final result back through the
 * client's execute. handleApplyResult then opens a missing-files screen, a follow-up download
 * screen or a result screen.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.pack.DlcPackUpdateCoordinator
import com.selladex.dlc_manager.client.pack.DlcPackUpdateGuard
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.update.DlcUpdatePackage
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime

import kotlin.math.roundToInt

import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_410
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_5481

/**
 * allowSkipThisUpdate is only read when no hidden update forces the update; parent is passed on to
 * the result, missing-files and download screens this prompt opens.
 */
class DlcUpdatePromptScreen @JvmOverloads constructor(
    private val parent: class_437?,
    private val result: DlcUpdateService.UpdateCheckResult?,
    private val allowSkipThisUpdate: Boolean = false,
) : DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.update.title")) {
    companion object {
        private fun hasHiddenUpdates(result: DlcUpdateService.UpdateCheckResult?): Boolean {
            // A null result, list, entry or manifest counts as not hidden, and the outer == true
            // turns a null from the safe calls into false.
            return result?.updates?.any { it?.manifest?.hidden == true } == true
        }
    }

    private var applyButton: class_4185? = null
    private var skipThisUpdateButton: class_4185? = null
    private var cancelButton: class_4185? = null
    /**
     * First visible line of the update list; it is clamped in drawUpdateList and moved one line
     * per scroll step.
     */
    private var scrollIndex = 0
    /**
     * Set on the client thread when startApply begins and reset only in the worker's exception
     * path before the failure screen opens; while true the buttons are disabled, Esc is refused
     * and the status view is drawn.
     */
    private var applying = false
    private var statusText: String? = null
    // Hidden updates are mandatory: only the apply button is offered and Esc is disabled
    private val forceUpdate = hasHiddenUpdates(result)
    /**
     * Fraction from 0 to 1 reported by applyUpdates; the starting value of -1 means no bar is
     * drawn.
     */
    private var progress = -1f

    /**
     * Button fields not used by the chosen layout are set to null, so the safe calls in render and
     * startApply skip them.
     */
    override fun method_25426() {
        val buttonWidth = 120
        val buttonHeight = 20
        val buttonY = field_22790 - 40
        if (forceUpdate) {
            applyButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.apply")) { confirmApply() }
                .method_46434(field_22789 / 2 - buttonWidth / 2, buttonY, buttonWidth, buttonHeight)
                .method_46431()
            skipThisUpdateButton = null
            cancelButton = null
            method_37063(applyButton)
        } else if (allowSkipThisUpdate) {
            val buttonGap = 6
            val skipButtonWidth = 108
            // Three buttons and two gaps: 120 + 108 + 120 + 12 = 360 px, centred by starting 180
            // px left of the screen centre.
            val totalWidth = buttonWidth + skipButtonWidth + buttonWidth + buttonGap * 2
            val firstX = field_22789 / 2 - totalWidth / 2
            applyButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.apply")) { confirmApply() }
                .method_46434(firstX, buttonY, buttonWidth, buttonHeight)
                .method_46431()
            skipThisUpdateButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.self_update.skip_this_update")) {
                skipThisUpdate()
            }
                .method_46434(firstX + buttonWidth + buttonGap, buttonY, skipButtonWidth, buttonHeight)
                .method_46431()
            cancelButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.cancel")) {
                class_310.method_1551().method_1507(parent)
            }
                .method_46434(firstX + buttonWidth + buttonGap + skipButtonWidth + buttonGap, buttonY, buttonWidth, buttonHeight)
                .method_46431()
            method_37063(applyButton)
            method_37063(skipThisUpdateButton)
            method_37063(cancelButton)
        } else {
            applyButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.apply")) { confirmApply() }
                .method_46434(field_22789 / 2 - buttonWidth - 6, buttonY, buttonWidth, buttonHeight)
                .method_46431()
            cancelButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.cancel")) {
                class_310.method_1551().method_1507(parent)
            }
                .method_46434(field_22789 / 2 + 6, buttonY, buttonWidth, buttonHeight)
                .method_46431()
            skipThisUpdateButton = null
            method_37063(applyButton)
            method_37063(cancelButton)
        }
    }

    /**
     * The skip is recorded only when the result has updates, but the parent screen is shown in
     * every case.
     */
    private fun skipThisUpdate() {
        if (result != null && result.hasUpdates()) {
            DlcUpdateService.skipPromptForUpdate(result)
        }
        class_310.method_1551().method_1507(parent)
    }

    /**
     * Nothing starts until the player accepts and the pack guard calls back; declining shows this
     * prompt again, not the parent.
     */
    private fun confirmApply() {
        val title = class_2561.method_43471("dlc_manager.update.title")
        val message = DlcConfirmUtil.buildUpdateConfirmApplyMessage()
        class_310.method_1551().method_1507(
            class_410(
                { accepted: Boolean ->
                    if (accepted) {
                        // The guard passes its pack check and whether to uninstall incompatible
                        // packs on to startApply; forceMissing is always false from here.
                        DlcUpdatePackGuard.confirmBeforeUpdate(this@DlcUpdatePromptScreen, result?.updates) { packCheck, uninstallIncompatible ->
                            startApply(false, packCheck, uninstallIncompatible)
                        }
                    } else {
                        class_310.method_1551().method_1507(this@DlcUpdatePromptScreen)
                    }
                },
                title,
                message,
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        // Active state is reapplied every frame from applying, so the buttons follow the flag even
        // when it changes outside startApply.
        applyButton?.field_22763 = !applying
        cancelButton?.field_22763 = !applying
        skipThisUpdateButton?.field_22763 = !applying
        val centerX = field_22789 / 2
        var y = 20
        val titleX = (field_22789 - field_22793.method_27525(field_22785)) / 2
        guiGraphics.method_51439(field_22793, field_22785, titleX, y, 0xFFFFFF, false)
        y += 16
        // With no result, normalizeVersion turns the empty strings into 1.0.0+1.0.0.
        val currentVersionText = result?.current?.let { formatVersionPair(it.base, it.dlc) } ?: formatVersionPair("", "")
        guiGraphics.method_27534(this.field_22793, class_2561.method_43469("dlc_manager.update.current_full", currentVersionText), centerX, y, 0xC8C8C8)
        y += 14
        if (applying) {
            val status = statusText ?: ""
            guiGraphics.method_25300(this.field_22793, status, centerX, y, 0xE6E6E6)
            y += 12
            if (progress >= 0f) {
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, progress)
                // Progress is clamped to 0..1 before scaling; for example 0.456 gives 45.6,
                // rounded to 46%.
                val percent = (kotlin.math.max(0f, kotlin.math.min(1f, progress)) * 100f).roundToInt()
                guiGraphics.method_25300(this.field_22793, "$percent%", centerX, y + 12, 0xC8C8C8)
                // 24 px covers the 8 px bar plus the percent text drawn 12 px below its top.
                y += 24
            }
        } else {
            guiGraphics.method_27534(this.field_22793, class_2561.method_43471("dlc_manager.update.desc"), centerX, y, 0xE6E6E6)
            y += 12
        }
        // The list starts wherever the header ended, so it sits lower while a status and bar are
        // shown.
        drawUpdateList(guiGraphics, y)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun drawUpdateList(guiGraphics: class_332, startY: Int) {
        val lines = buildUpdateLines()
        val listTop = startY
        val listBottom = field_22790 - 70
        val lineHeight = 12
        // Rows are the space from startY to 70 px above the bottom divided by 12, at least 1; a
        // 240 px tall screen with startY 62 gives (170 - 62) / 12 = 9.
        val maxVisible = kotlin.math.max(1, (listBottom - listTop) / lineHeight)
        val maxScroll = kotlin.math.max(0, lines.size - maxVisible)
        // Clamping here keeps scrollIndex in range when the list gets shorter or the window
        // shrinks.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }
        var y = listTop
        for (i in scrollIndex until kotlin.math.min(lines.size, scrollIndex + maxVisible)) {
            guiGraphics.method_51430(this.field_22793, lines[i], 24, y, 0xE6E6E6, false)
            y += lineHeight
        }
        drawScrollBar(guiGraphics, listTop, listBottom, lines.size, maxVisible, maxScroll)
    }

    /**
     * Rebuilt on every frame and every scroll step; each update adds its wrapped entry, then the
     * changelog title and markdown when the current language has a non-blank changelog, then one
     * empty separator line.
     */
    private fun buildUpdateLines(): List<class_5481> {
        val lines = ArrayList<class_5481>()
        val updates = result?.updates ?: emptyList()
        if (updates.isEmpty()) {
            return lines
        }
        val language = CrossPlatformRuntime.languageCode()
        // Leaves 56 px of margin but never wraps narrower than 120 px.
        val wrapWidth = kotlin.math.max(120, field_22789 - 56)
        for (update in updates) {
            val entry = "- " + formatUpdateLine(update)
            val entryLines = this.field_22793.method_1728(class_2561.method_43470(entry), wrapWidth)
            lines.addAll(entryLines)
            val changelog = update?.manifest?.resolveChangelog(language) ?: ""
            if (changelog.isNotBlank()) {
                lines.addAll(this.field_22793.method_1728(class_2561.method_43471("dlc_manager.update.changelog_tooltip_title"), wrapWidth))
                lines.addAll(DlcMarkdownRenderer.wrapMarkdown(this.field_22793, changelog, wrapWidth))
            }
            lines.add(class_5481.field_26385)
        }
        return lines
    }

    private fun formatUpdateLine(update: DlcUpdatePackage?): String {
        // An update without a manifest version gives an empty entry text.
        val version = update?.manifest?.version ?: return ""
        val oldBase = normalizeVersion(version.base)
        val oldDlc = normalizeVersion(version.dlcOld)
        // A blank new base or DLC version means that part is unchanged, so the old value is used.
        val newBase = normalizeVersion(version.baseNew).ifBlank { oldBase }
        val newDlc = normalizeVersion(version.dlcNew).ifBlank { oldDlc }
        val compact = compactTransition(oldBase, oldDlc, newBase, newDlc)
        // Equal halves collapse to one text, so an update that changes nothing shows a single
        // base+dlc pair without an arrow.
        return if (compact[0] == compact[1]) compact[0] else "${compact[0]} -> ${compact[1]}"
    }

    private fun formatVersionPair(base: String?, dlc: String?): String {
        return "${normalizeVersion(base)}+${normalizeVersion(dlc)}"
    }

    /**
     * Only the changed part is shown: base 1.0 to 1.1 with the same DLC gives [1.0, 1.1]; when
     * both or neither changed, both halves are full base+dlc pairs.
     */
    private fun compactTransition(oldBase: String?, oldDlc: String?, newBase: String?, newDlc: String?): Array<String> {
        val oldVersionBase = normalizeVersion(oldBase)
        val oldVersionDlc = normalizeVersion(oldDlc)
        val newVersionBase = normalizeVersion(newBase)
        val newVersionDlc = normalizeVersion(newDlc)
        val baseChanged = oldVersionBase != newVersionBase
        val dlcChanged = oldVersionDlc != newVersionDlc
        return when {
            baseChanged && dlcChanged -> arrayOf(
                formatVersionPair(oldVersionBase, oldVersionDlc),
                formatVersionPair(newVersionBase, newVersionDlc)
            )
            baseChanged -> arrayOf(oldVersionBase, newVersionBase)
            dlcChanged -> arrayOf(oldVersionDlc, newVersionDlc)
            else -> arrayOf(
                formatVersionPair(oldVersionBase, oldVersionDlc),
                formatVersionPair(newVersionBase, newVersionDlc)
            )
        }
    }

    private fun normalizeVersion(value: String?): String {
        // Null or blank becomes 1.0.0, and other values are trimmed, so comparisons ignore
        // surrounding spaces.
        return if (value == null || value.isBlank()) "1.0.0" else value.trim()
    }

    private fun drawScrollBar(
        guiGraphics: class_332,
        top: Int,
        bottom: Int,
        totalLines: Int,
        maxVisible: Int,
        maxScroll: Int
    ) {
        // No bar is drawn when every line fits.
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }
        val barX = field_22789 - 12
        val barWidth = 4
        // Thumb height follows the visible share, at least 12 px; a 108 px track showing 9 of 27
        // lines gives 108 * 9 / 27 = 36 px.
        val barHeight = kotlin.math.max(12, (bottom - top) * maxVisible / totalLines)
        // The thumb travels over the track minus its own height; scrollIndex 9 of maxScroll 18
        // over a 72 px span puts it 36 px down.
        val barY = top + (scrollIndex.toFloat() / maxScroll * kotlin.math.max(1, bottom - top - barHeight)).toInt()
        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, -13948117)
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, -9737365)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(deltaY)
    }

    private fun handleMouseScrolled(deltaY: Double): Boolean {
        // Approximates the list top used while not applying
        val listTop = 62
        // These limits use the fixed top above, not the rendered one, so the next drawUpdateList
        // call re-clamps scrollIndex to its own maximum.
        val listBottom = field_22790 - 70
        val lineHeight = 12
        val maxVisible = kotlin.math.max(1, (listBottom - listTop) / lineHeight)
        val totalLines = buildUpdateLines().size
        val maxScroll = kotlin.math.max(0, totalLines - maxVisible)
        // Returning false when everything fits leaves the scroll event unhandled here.
        if (maxScroll <= 0) {
            return false
        }
        // A positive deltaY moves up one line and any other value moves down one, kept within
        // 0..maxScroll.
        scrollIndex = kotlin.math.max(0, kotlin.math.min(maxScroll, scrollIndex + if (deltaY > 0) -1 else 1))
        return true
    }

    override fun method_25422(): Boolean {
        // Esc closes the prompt only when no hidden update forces it and nothing is being applied.
        return !forceUpdate && !applying
    }

    override fun method_25419() {
        // Close requests are ignored while an apply is running.
        if (!applying) {
            super.method_25419()
        }
    }

    private fun startApply(forceMissing: Boolean, packCheck: DlcPackUpdateGuard.CheckResult?, uninstallIncompatible: Boolean) {
        // Repeat calls are ignored while an apply is already running, so only one worker thread is
        // started.
        if (applying) {
            return
        }
        applying = true
        statusText = class_2561.method_43471("dlc_manager.update.applying").string
        progress = -1f
        applyButton?.field_22763 = false
        cancelButton?.field_22763 = false
        skipThisUpdateButton?.field_22763 = false
        // Every screen or field change made from this thread is posted through execute onto the
        // client thread.
        Thread({
            var packSession: DlcPackUpdateCoordinator.UpdateSession? = null
            try {
                val coordinator = DlcPackUpdateCoordinator(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                // Packs are prepared before any update is applied, so the session can later either
                // finish or restore them depending on the outcome.
                packSession = coordinator.prepareForUpdate(packCheck, uninstallIncompatible)
                // Each status and progress report is copied into the fields on the client thread,
                // where render reads them.
                val updateResult = DlcUpdateService.applyUpdates(result?.updates, forceMissing) { status, value ->
                    class_310.method_1551().execute {
                        statusText = status
                        progress = value
                    }
                }
                // A null or unsuccessful result, including a missing-files result, restores the
                // packs before the result is handled.
                if (updateResult != null && updateResult.isSuccess) {
                    packSession.finishAfterSuccessfulUpdate()
                } else {
                    packSession.restoreAfterFailedUpdate()
                }
                class_310.method_1551().execute { handleApplyResult(updateResult) }
            } catch (ex: Exception) {
                // packSession stays null if the coordinator or prepareForUpdate threw, so there is
                // nothing to restore; a failed restore is kept as a suppressed exception on the
                // original.
                if (packSession != null) {
                    try {
                        packSession.restoreAfterFailedUpdate()
                    } catch (restoreError: Exception) {
                        ex.addSuppressed(restoreError)
                    }
                }
                // An exception without a message still gets a readable failure text.
                val message = ex.message ?: "Failed to apply update"
                class_310.method_1551().execute {
                    applying = false
                    class_310.method_1551().method_1507(DlcUpdateResultScreen(parent, false, class_2561.method_43470(message)))
                }
            }
        }, "dlc-update-apply").start()
    }

    private fun drawProgressBar(guiGraphics: class_332, x: Int, y: Int, width: Int, height: Int, value: Float) {
        val clamped = kotlin.math.max(0f, kotlin.math.min(1f, value))
        // Fill width is truncated toward zero; for example 240 px at 0.5 gives 120 px.
        val fillWidth = (width * clamped).toInt()
        guiGraphics.method_25294(x, y, x + width, y + height, -13948117)
        guiGraphics.method_25294(x, y, x + fillWidth, y + height, -11751600)
    }

    private fun handleApplyResult(result: DlcUpdateService.UpdateApplyResult?) {
        // A missing-files result is checked before success, so it goes to the missing-files screen
        // whatever isSuccess says.
        if (result != null && result.isMissing) {
            // Without the original check result the method returns and leaves the current screen
            // as it is.
            val updateResult = this.result ?: return
            class_310.method_1551().method_1507(DlcUpdateMissingScreen(parent, updateResult, result.missingPaths))
            return
        }

        if (result != null && result.isSuccess) {
            if (tryShowPostUpdateDownloads(result)) {
                return
            }
            // A scheduled helper means a deferred-restart message replaces the plain success text.
            val message = if (result.isHelperScheduled) {
                class_2561.method_43471("dlc_manager.update.deferred_restart")
            } else {
                class_2561.method_43471("dlc_manager.update.success")
            }
            class_310.method_1551().method_1507(DlcUpdateResultScreen(parent, true, message))
        } else {
            class_310.method_1551()
                .method_1507(DlcUpdateResultScreen(parent, false, DlcUpdateService.toFailureComponent(result)))
        }
    }

    private fun tryShowPostUpdateDownloads(result: DlcUpdateService.UpdateApplyResult?): Boolean {
        if (result == null || !result.isSuccess) {
            return false
        }

        // Required downloads are checked before remote ones, and at most one follow-up screen is
        // opened.
        if (result.hasRequiredAdd()) {
            val missingRequired = DlcRequiredManager.collectMissingDownloadsForPrompt()
            if (missingRequired.isNotEmpty()) {
                // The required-download screen gets parent and the apply result.
                class_310.method_1551().method_1507(DlcRequiredDownloadScreen(parent, missingRequired, result))
                return true
            }
        }

        if (result.hasRemoteAdd()) {
            val missingRemote = DlcRemoteManager.collectMissing()
            if (missingRemote.isNotEmpty()) {
                class_310.method_1551().method_1507(
                    DlcRemoteDownloadScreen(createSuccessResultScreen(result), missingRemote)
                )
                return true
            }
        }

        return false
    }

    private fun createSuccessResultScreen(result: DlcUpdateService.UpdateApplyResult?): class_437 {
        val message = if (result?.isHelperScheduled == true) {
            class_2561.method_43471("dlc_manager.update.deferred_restart")
        } else {
            class_2561.method_43471("dlc_manager.update.success")
        }
        return DlcUpdateResultScreen(parent, true, message)
    }

}
