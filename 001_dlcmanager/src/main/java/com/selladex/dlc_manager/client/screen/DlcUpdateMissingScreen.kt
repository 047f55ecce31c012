/*
 * Shows a list of paths reported missing for a pending update and lets the user either go back to
 * the parent screen or force the update anyway. Force first goes through
 * DlcUpdatePackGuard.confirmBeforeUpdate. Its callback starts a worker thread that prepares a pack
 * session, applies the updates, and then finishes or restores that session. Outcomes are handed
 * back through execute and end on a result screen or a follow-up download screen. The applying
 * flag blocks closing and repeated starts while the thread runs.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.pack.DlcPackUpdateCoordinator
import com.selladex.dlc_manager.client.pack.DlcPackUpdateGuard
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.client.required.DlcRequiredManager
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.core.DlcPaths

import kotlin.math.max
import kotlin.math.min

import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437

class DlcUpdateMissingScreen(
    private val parent: class_437?,
    private val updateResult: DlcUpdateService.UpdateCheckResult,
    missingPaths: List<String>?
) : DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.update.missing_title")) {

    /**
     * A null list becomes empty, so drawing and scrolling see zero lines and no scrollbar is
     * drawn.
     */
    private val missingPaths: List<String> = missingPaths ?: emptyList()
    /**
     * Both buttons are kept so startApply can deactivate them once applying begins.
     */
    private var forceButton: class_4185? = null
    private var cancelButton: class_4185? = null
    /**
     * Index of the first visible path; both drawMissingList and handleCompatibleMouseScrolled
     * clamp it to the current maxScroll.
     */
    private var scrollIndex = 0
    /**
     * Set when startApply begins. It stays true on the success path and is reset only in the
     * exception path, just before the screen is switched.
     */
    private var applying = false

    override fun method_25426() {
        val buttonWidth = 120
        val buttonHeight = 20
        // Buttons sit 40 pixels above the bottom, and the list stops at height minus 70, so the
        // rows never overlap the buttons.
        val y = field_22790 - 40

        // Force is placed left of centre and cancel right of it, with 12 pixels between them.
        val force = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.force")) { confirmApply() }
            .method_46434(field_22789 / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
            .method_46431()
        val cancel = class_4185.method_46430(class_2561.method_43471("dlc_manager.update.cancel")) {
            class_310.method_1551().method_1507(parent)
        }
            .method_46434(field_22789 / 2 + 6, y, buttonWidth, buttonHeight)
            .method_46431()
        forceButton = force
        cancelButton = cancel

        method_37063(force)
        method_37063(cancel)
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        val centerX = field_22789 / 2
        var y = 20
        // The title is centred by hand from its measured text width.
        val titleX = (field_22789 - field_22793.method_27525(field_22785)) / 2
        guiGraphics.method_51439(field_22793, field_22785, titleX, y, 0xFFFFFF, false)
        y += 16

        guiGraphics.method_27534(
            field_22793,
            class_2561.method_43471("dlc_manager.update.missing_desc"),
            centerX,
            y,
            0xE6E6E6
        )
        y += 12

        // The list begins at 20 + 16 + 12 = 48. If these offsets change, the fixed listTop in
        // handleCompatibleMouseScrolled must change too, or the scroll range will disagree with
        // what is drawn.
        drawMissingList(guiGraphics, y)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun drawMissingList(guiGraphics: class_332, startY: Int) {
        val listTop = startY
        val listBottom = field_22790 - 70
        val lineHeight = 12
        val totalLines = missingPaths.size

        // Example: a height of 240 gives listBottom 170, and (170 - 48) / 12 = 10 visible lines.
        // The value is at least 1 even if the list area collapses.
        val maxVisible = max(1, (listBottom - listTop) / lineHeight)
        val maxScroll = max(0, totalLines - maxVisible)
        // After a resize that fits more lines, a stale index is pulled back so the list does not
        // end in blank rows.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        var y = listTop
        // The end is bounded by the list size, so 3 paths with 10 slots draw indices 0 to 2 only.
        val end = min(totalLines, scrollIndex + maxVisible)
        for (i in scrollIndex until end) {
            val path = missingPaths[i]
            guiGraphics.method_51433(field_22793, "- $path", 24, y, 0xE6E6E6, false)
            y += lineHeight
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll)
    }

    private fun drawScrollBar(
        guiGraphics: class_332,
        top: Int,
        bottom: Int,
        totalLines: Int,
        maxVisible: Int,
        maxScroll: Int
    ) {
        // No scrollbar is drawn when every path fits.
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return
        }

        val barX = field_22789 - 12
        val barWidth = 4
        // The thumb is proportional to the visible share with a 12-pixel minimum. Example: a track
        // of 122, 10 visible and 25 total gives 122 * 10 / 25 = 48.
        val barHeight = max(12, (bottom - top) * maxVisible / totalLines)
        val trackHeight = bottom - top
        val maxTrack = max(1, trackHeight - barHeight)
        // Continuing the example: maxScroll is 15 and maxTrack is 122 - 48 = 74. A scrollIndex of
        // 5 gives 5 / 15 * 74 = 24.6, truncated to 24, so barY = 48 + 24 = 72.
        val barY = top + (scrollIndex.toFloat() / maxScroll * maxTrack).toInt()

        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF2B2B2B.toInt())
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B.toInt())
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        // Same list top as laid out in method_25394: 20 + 16 + 12
        val listTop = 48
        val listBottom = field_22790 - 70
        val lineHeight = 12
        val totalLines = missingPaths.size
        val maxVisible = max(1, (listBottom - listTop) / lineHeight)
        val maxScroll = max(0, totalLines - maxVisible)
        if (maxScroll > 0) {
            // Each event moves exactly one line, whatever the delta's size. A positive delta moves
            // toward the top of the list.
            val step = if (deltaY > 0) -1 else 1
            scrollIndex = max(0, min(maxScroll, scrollIndex + step))
            return true
        }
        // Returns false when the whole list fits, since there is nothing to scroll.
        return false
    }

    /**
     * While an update is running this reports false, so the screen is not dismissed mid-apply.
     */
    override fun method_25422(): Boolean = !applying

    override fun method_25419() {
        if (!applying) {
            super.method_25419()
        }
    }

    /**
     * The guard may first show a confirmation screen. startApply runs only when there are no
     * incompatible packs or the user agrees.
     */
    private fun confirmApply() {
        DlcUpdatePackGuard.confirmBeforeUpdate(
            this,
            updateResult.getUpdates()
        ) { packCheck, uninstallIncompatible -> startApply(packCheck, uninstallIncompatible) }
    }

    private fun startApply(packCheck: DlcPackUpdateGuard.CheckResult?, uninstallIncompatible: Boolean) {
        // Ignores a second callback so only one worker thread ever runs per screen.
        if (applying) {
            return
        }
        applying = true
        forceButton?.field_22763 = false
        cancelButton?.field_22763 = false

        // The apply work runs on a separate named thread instead of the caller's thread.
        Thread(
            {
                var packSession: DlcPackUpdateCoordinator.UpdateSession? = null
                try {
                    val coordinator = DlcPackUpdateCoordinator(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                    // The session is created before applyUpdates, so it exists to restore if
                    // applying fails or throws.
                    packSession = coordinator.prepareForUpdate(packCheck, uninstallIncompatible)
                    val result = DlcUpdateService.applyUpdates(updateResult.getUpdates(), true)
                    // A null result counts as failure and triggers a restore.
                    if (result?.isSuccess == true) {
                        packSession.finishAfterSuccessfulUpdate()
                    } else {
                        packSession.restoreAfterFailedUpdate()
                    }
                    // handleResult switches screens, so it is queued through execute rather than
                    // called from the worker thread.
                    class_310.method_1551().execute { handleResult(result) }
                } catch (ex: Exception) {
                    // A null session means prepareForUpdate itself threw, so there is nothing to
                    // restore.
                    if (packSession != null) {
                        try {
                            packSession.restoreAfterFailedUpdate()
                        } catch (restoreError: Exception) {
                            // A failing restore is attached to the original exception instead of
                            // replacing it.
                            ex.addSuppressed(restoreError)
                        }
                    }
                    val message = if (ex.message != null) ex.message!! else "Failed to apply update"
                    class_310.method_1551().execute {
                        applying = false
                        class_310.method_1551().method_1507(
                            DlcUpdateResultScreen(parent, false, class_2561.method_43470(message))
                        )
                    }
                }
            },
            "dlc-update-force"
        ).start()
    }

    private fun handleResult(result: DlcUpdateService.UpdateApplyResult?) {
        // A null or unsuccessful result is turned into a failure component by DlcUpdateService.
        if (result == null || !result.isSuccess) {
            val component = DlcUpdateService.toFailureComponent(result)
            class_310.method_1551().method_1507(DlcUpdateResultScreen(parent, false, component))
            return
        }

        // Follow-up download screens take priority over the plain success screen.
        if (tryShowPostUpdateDownloads(result)) {
            return
        }

        val message = if (result.isHelperScheduled)
            class_2561.method_43471("dlc_manager.update.deferred_restart")
        else
            class_2561.method_43471("dlc_manager.update.success")
        class_310.method_1551().method_1507(DlcUpdateResultScreen(parent, true, message))
    }

    private fun tryShowPostUpdateDownloads(result: DlcUpdateService.UpdateApplyResult?): Boolean {
        if (result == null || !result.isSuccess) {
            return false
        }
        // Required downloads are checked first. When some are missing, the remote check is not
        // reached in this call.
        if (result.hasRequiredAdd()) {
            val missing = DlcRequiredManager.collectMissingDownloadsForPrompt()
            if (!missing.isEmpty()) {
                class_310.method_1551().method_1507(DlcRequiredDownloadScreen(parent, missing, result))
                return true
            }
        }
        if (result.hasRemoteAdd()) {
            val missing = DlcRemoteManager.collectMissing()
            if (!missing.isEmpty()) {
                // The remote screen receives a ready-made success screen to move on to, while the
                // required screen gets the parent and the result instead.
                class_310.method_1551().method_1507(
                    DlcRemoteDownloadScreen(createSuccessResultScreen(result), missing)
                )
                return true
            }
        }
        return false
    }

    /**
     * Picks the same message as handleResult: the deferred-restart text when a helper is
     * scheduled, otherwise the success text.
     */
    private fun createSuccessResultScreen(result: DlcUpdateService.UpdateApplyResult): class_437 {
        val message = if (result.isHelperScheduled) {
            class_2561.method_43471("dlc_manager.update.deferred_restart")
        } else {
            class_2561.method_43471("dlc_manager.update.success")
        }
        return DlcUpdateResultScreen(parent, true, message)
    }
}
