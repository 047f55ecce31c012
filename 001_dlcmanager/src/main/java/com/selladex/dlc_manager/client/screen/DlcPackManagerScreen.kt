/*
 * Presents the archived DLC packs from the dlc root's pack folder as a scrollable list of cards,
 * one per pack identifier. On each card the user stages installs, uninstalls and version choices,
 * and can reorder the cards. refreshEntries extracts and inspects each readable zip directly in
 * that folder, groups the versions by identifier and sorts the groups by an order list. That list
 * is kept in three snapshots (entry, committed, current) and saved to order.dc. Clicks only change
 * the staged maps and the order; applyPendingChanges asks for confirmation, then a worker thread
 * uninstalls and installs through DlcPackInstaller while the render thread draws progress from
 * volatile fields. Workers report back through finishBusy or pauseApplyOperation, which run on the
 * client thread, rescan the list and rebuild the buttons for the idle or busy layout.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcFilePicker
import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.pack.DlcPackArchive
import com.selladex.dlc_manager.client.pack.DlcPackCFResolver
import com.selladex.dlc_manager.client.pack.DlcPackInstallPlan
import com.selladex.dlc_manager.client.pack.DlcPackInstaller
import com.selladex.dlc_manager.client.pack.DlcPackMeta
import com.selladex.dlc_manager.client.pack.DlcPackMetadata
import com.selladex.dlc_manager.client.pack.DlcPackOrder
import com.selladex.dlc_manager.client.pack.DlcPackPackage
import com.selladex.dlc_manager.client.pack.DlcPackUpdateCoordinator
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import it.unimi.dsi.fastutil.booleans.BooleanConsumer
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.zip.ZipFile
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_156
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_410
import net.minecraft.class_437
import net.minecraft.class_4185
import net.minecraft.class_5481

/**
 * Screen whose parent is handed back, as is, by returnToParent when the user leaves.
 */
class DlcPackManagerScreen(private val parent: class_437?) :
    DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.pack.manager_title")) {
    /**
     * Which background task holds the screen busy; it picks the busy buttons' labels and whether
     * cancel is allowed (DELETE cannot be interrupted).
     */
    private enum class BusyOperation {
        NONE,
        APPLY,
        IMPORT,
        DELETE,
    }

    /**
     * Hit results for a card's buttons: MOVE_UP and MOVE_DOWN come only from the arrow column, the
     * rest only from the action column on the right.
     */
    private enum class RowAction {
        MOVE_UP,
        MOVE_DOWN,
        INSTALL,
        DELETE,
        FEEDBACK,
        SUPPORT
    }

    /**
     * Chooses the headline shown during an apply; determineOperationDisplayMode picks it from the
     * staged work.
     */
    private enum class OperationDisplayMode {
        APPLYING,
        INSTALLING,
        UNINSTALLING,
    }

    /**
     * Registered icon location plus the source image's pixel size, which renderEntry passes as
     * both the region and the full texture size, so the whole image is scaled into the 32-pixel
     * square.
     */
    private class IconTexture(
        val location: class_2960,
        val width: Int,
        val height: Int
    )

    /**
     * Screen-space rectangle of the open version dropdown, used by both its rendering and its
     * click handling so they agree.
     */
    private data class VersionDropdownBounds(
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int
    )

    /**
     * One readable archive and the metadata, text and icon taken from it during the scan. Identity
     * matters: pendingInstalls is compared with === against these objects, and every rescan
     * creates new ones.
     */
    private class PackArchiveEntry(
        val archivePath: Path,
        val archiveOrderPath: String,
        val metadata: DlcPackMetadata,
        val displayName: class_2561,
        val description: class_2561,
        val author: class_2561,
        val authorNames: List<String>,
        val iconTexture: class_2960?,
        val iconWidth: Int,
        val iconHeight: Int
    ) {
        /**
         * Falls back to the identifier when the localized name renders as blank; it is used for
         * the icon's initial letter and in confirmation texts.
         */
        val displayNameText: String = displayName.string.ifBlank { metadata.identifier }
        val key: String = "$archiveOrderPath#${metadata.identifier}@${metadata.version}"
    }

    /**
     * All archives sharing one identifier, newest version first. orderKey is the key of the
     * installed version if that version is archived, else of the newest, and decides the card's
     * place in the order; selectedVersionKey is the version the card shows and acts on.
     */
    private data class PackArchiveGroup(
        val identifier: String,
        val versions: List<PackArchiveEntry>,
        val orderKey: String,
        val selectedVersionKey: String
    ) {
        /**
         * Falls back to the first, newest version when the selected key is no longer among the
         * versions; groups are only built from at least one entry, so first() has an element.
         */
        val displayEntry: PackArchiveEntry
            get() = versions.firstOrNull { it.key == selectedVersionKey } ?: versions.first()
    }

    /**
     * Button references kept after init; in busy mode only backButton is set, and it then holds
     * the pause, continue or cancel button.
     */
    private var importButton: class_4185? = null
    private var urlButton: class_4185? = null
    private var applyButton: class_4185? = null
    private var backButton: class_4185? = null
    private var completeButton: class_4185? = null
    /**
     * Staged installs keyed by identifier, each holding the exact version entry to install, so at
     * most one version per pack is staged.
     */
    private val pendingInstalls = LinkedHashMap<String, PackArchiveEntry>()
    /**
     * Identifiers staged for uninstall; toggleInstall takes an identifier out of pendingInstalls
     * whenever it adds it here.
     */
    private val pendingUninstalls = LinkedHashSet<String>()
    private var archiveGroups: List<PackArchiveGroup> = emptyList()
    /** Order snapshot taken on the first refresh and whenever the saved order is reloaded. */
    private var entryArchiveOrder: List<String> = emptyList()
    /** Order last written to `order.dc`. */
    private var committedArchiveOrder: List<String> = emptyList()
    /** Current card order; groups are sorted by it. */
    private var currentArchiveOrder: List<String> = emptyList()
    /**
     * Set by the first refreshEntries, so entryArchiveOrder is captured from the saved order then;
     * later refreshes only replace it when there is no unsaved reordering.
     */
    private var orderSnapshotInitialized = false
    /**
     * Installed pack metadata keyed by identifier, reloaded on each refresh; every install label
     * and installed check compares version strings against it.
     */
    private var installedByIdentifier: Map<String, DlcPackMeta> = emptyMap()
    /**
     * The user's chosen version key per identifier; it survives rescans and is pruned for
     * identifiers that disappear.
     */
    private val selectedVersionByIdentifier = LinkedHashMap<String, String>()
    /**
     * Index of the highlighted card in archiveGroups, or -1 for none.
     */
    private var selectedIndex = -1
    /** Identifier whose version dropdown is open; null when none is open. */
    private var versionDropdownIdentifier: String? = null
    /**
     * Pixels scrolled from the top of the list content, kept within 0..maxScroll by clampScroll.
     */
    private var scrollOffset = 0
    /**
     * True between a press on the scrollbar and the next mouse release; while true, drag events
     * move the list.
     */
    private var draggingScrollbar = false
    /**
     * Distance from the top of the thumb to where the press landed, so dragging does not make the
     * thumb jump.
     */
    private var scrollbarDragOffset = 0.0
    /**
     * Key and time of the previous click on a card body, used by the double-click test in
     * handleEntryClick.
     */
    private var lastClickKey: String? = null
    private var lastClickAt = 0L
    /**
     * Message shown next to the archive count, and as the busy headline when no operationStatus is
     * set.
     */
    private var status: class_2561? = null

    /**
     * Read by the render thread and written by worker callbacks via finishBusy and
     * pauseApplyOperation; while true, list input is ignored and init builds the busy buttons.
     */
    @Volatile
    private var busy = false

    /**
     * Set by a pause or cancel request; the worker polls it through checkCanceled and the
     * installer's cancel checker and then stops with DownloadCanceledException.
     */
    @Volatile
    private var cancelRequested = false

    /**
     * Tells the apply worker's cancel handler to end the operation instead of pausing it.
     */
    @Volatile
    private var cancelApplyRequested = false

    /**
     * True while an apply is halted and waiting for continue or cancel; the screen stays busy
     * during the pause.
     */
    @Volatile
    private var paused = false

    @Volatile
    private var busyOperation = BusyOperation.NONE

    /**
     * Fraction 0..1 of the progress bar, or negative for an indeterminate bar and "..." text.
     */
    @Volatile
    private var operationProgress = -1.0f

    @Volatile
    private var operationStatus: class_2561? = null

    @Volatile
    private var operationDetail: class_2561? = null
    /**
     * allowRuntimeChanges of the last started apply, reused when a paused apply resumes.
     */
    private var pausedAllowRuntimeChanges = false
    /**
     * Reinstall identifiers remembered at a pause, so packs already uninstalled before the pause
     * are installed again on resume even though they no longer count as installed.
     */
    private val pausedReinstallIdentifiers = LinkedHashSet<String>()

    /**
     * Reinstall set of the running apply; pauseApplyOperation copies it into
     * pausedReinstallIdentifiers.
     */
    @Volatile
    private var activeReinstallIdentifiers: Set<String> = emptySet()
    /**
     * Counter that gives each registered icon texture a unique name.
     */
    private var iconTextureSerial = 0

    /**
     * Rebuilds every widget; it runs when the screen opens and whenever rebuildPackWidgets is
     * called after a state change. The rescan is skipped while busy so it never runs alongside a
     * worker.
     */
    override fun method_25426() {
        if (!busy) {
            refreshEntries()
        }
        // Drops the previous buttons before the new set is added.
        method_37067()
        val buttonWidth = 104
        val buttonHeight = 20
        val y = field_22790 - 28
        // Busy layout of two centered buttons. The left one continues a paused apply, pauses a
        // running one, or cancels an import. The right one cancels an apply and is only enabled
        // for applies.
        if (busy) {
            val gap = 8
            val startX = field_22789 / 2 - buttonWidth - gap / 2
            val canResume = paused && busyOperation == BusyOperation.APPLY
            val applying = busyOperation == BusyOperation.APPLY
            // Order matters: a paused apply shows continue, a requested pause shows pausing, a
            // running apply shows pause, and other operations show canceling or cancel.
            val cancelLabel = when {
                canResume -> class_2561.method_43471("dlc_manager.pack.continue_install")
                applying && cancelRequested && !cancelApplyRequested -> class_2561.method_43471("dlc_manager.pack.pausing")
                applying -> class_2561.method_43471("dlc_manager.pack.pause_install")
                cancelRequested -> class_2561.method_43471("dlc_manager.pack.canceling")
                else -> class_2561.method_43471("dlc_manager.pack.cancel")
            }
            val cancel = class_4185.method_46430(cancelLabel) {
                when {
                    canResume -> resumePausedApply()
                    applying -> requestPauseApplyOperation()
                    else -> onBackOrCancel()
                }
            }.method_46434(startX, y, buttonWidth, buttonHeight).method_46431()
            // Disabled once a pause or cancel has been requested, and always for deletes, which
            // cannot be interrupted.
            cancel.field_22763 = canResume || (!cancelRequested && busyOperation != BusyOperation.DELETE)
            val backLabel = if (applying) {
                class_2561.method_43471("dlc_manager.pack.cancel_install")
            } else {
                class_2561.method_43471("dlc_manager.pack.back")
            }
            val back = class_4185.method_46430(backLabel) {
                if (applying) {
                    requestCancelApplyOperation()
                } else {
                    returnToParent()
                }
            }.method_46434(startX + buttonWidth + gap, y, buttonWidth, buttonHeight).method_46431()
            // canResume already implies applying, so this button is enabled exactly during
            // applies.
            back.field_22763 = applying || canResume
            backButton = cancel
            method_37063(cancel)
            method_37063(back)
            return
        }
        // Only reached when idle; the complete button is placed in the top-left corner above the
        // list.
        addCompleteButton()

        val gap = 8
        // Four 104-pixel buttons with three 8-pixel gaps make 440 pixels, centered on the screen.
        val total = buttonWidth * 4 + gap * 3
        val startX = field_22789 / 2 - total / 2
        val importPackButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack.import")) {
            importPackArchive()
        }.method_46434(startX, y, buttonWidth, buttonHeight).method_46431()
        // Every pack action is disabled when the pack function is off in DlcConfig.
        importPackButton.field_22763 = DlcConfig.isPackFuncOn() && !busy

        val url = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack.import_url")) {
            // Opens the URL import screen with this screen as its parent.
            class_310.method_1551().method_1507(DlcPackUrlScreen(this))
        }.method_46434(startX + buttonWidth + gap, y, buttonWidth, buttonHeight).method_46431()
        url.field_22763 = DlcConfig.isPackFuncOn() && !busy

        val apply = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack.apply")) {
            applyPendingChanges()
        }.method_46434(startX + (buttonWidth + gap) * 2, y, buttonWidth, buttonHeight).method_46431()
        // Apply is only enabled when something is staged or the order differs from the entry
        // snapshot.
        apply.field_22763 = DlcConfig.isPackFuncOn() && hasPendingChanges() && !busy

        // Back discards staged changes when there are any, hence the cancel_changes label.
        val backLabel = when {
            busy -> class_2561.method_43471("dlc_manager.pack.cancel")
            hasPendingChanges() -> class_2561.method_43471("dlc_manager.pack.cancel_changes")
            else -> class_2561.method_43471("dlc_manager.pack.back")
        }
        val back = class_4185.method_46430(backLabel) {
            onBackOrCancel()
        }.method_46434(startX + (buttonWidth + gap) * 3, y, buttonWidth, buttonHeight).method_46431()
        back.field_22763 = true

        importButton = importPackButton
        urlButton = url
        applyButton = apply
        backButton = back
        method_37063(importPackButton)
        method_37063(url)
        method_37063(apply)
        method_37063(back)
    }

    // 仅在有缺失的 DLC 包时显示左上角的补全按钮
    private fun addCompleteButton() {
        if (DlcConfig.isPackFuncOn() && DlcRemoteManager.hasMissingDlcPacks()) {
            val label = class_2561.method_43471("dlc_manager.pack.complete")
            // At least 76 pixels wide, or the label width plus 8 when that is larger.
            val buttonWidth = max(76, field_22793.method_27525(label) + 8)
            val button = class_4185.method_46430(label) {
                openCompletePacks()
            }.method_46434(12, 8, buttonWidth, BUTTON_HEIGHT).method_46431()
            completeButton = button
            method_37063(button)
            return
        }
        // Cleared so a stale button reference is not kept when no packs are missing.
        completeButton = null
    }

    /**
     * Re-queries the missing packs at click time; when none remain, only the status is updated and
     * the buttons rebuilt.
     */
    private fun openCompletePacks() {
        val missing = DlcRemoteManager.collectMissingDlcPacks()
        if (missing.isEmpty()) {
            status = class_2561.method_43471("dlc_manager.pack.complete_none")
            rebuildPackWidgets()
            return
        }
        class_310.method_1551().method_1507(
            DlcRemoteDownloadScreen(
                this,
                missing,
                "dlcpack",
                class_2561.method_43471("dlc_manager.pack.complete_title"),
            ),
        )
    }

    /**
     * In busy mode the list is replaced by the progress view, but the buttons are still drawn.
     */
    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.method_27534(field_22793, field_22785, field_22789 / 2, 18, 0xFFFFFF)
        if (busy) {
            renderOperation(guiGraphics)
            DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
            return
        }
        if (!DlcConfig.isPackFuncOn()) {
            guiGraphics.method_27534(
                field_22793,
                class_2561.method_43471("dlc_manager.pack.disabled"),
                field_22789 / 2,
                field_22790 / 2 - 8,
                0xFFCC66,
            )
        } else {
            renderPackList(guiGraphics, mouseX, mouseY)
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }
    /**
     * Headline from operationStatus, then status, then a default applying text; below it come a
     * 240-pixel bar, the percentage and an optional detail line.
     */
    private fun renderOperation(guiGraphics: class_332) {
        val centerX = field_22789 / 2
        var y = field_22790 / 2 - 44
        // Progress 0.426 shows as "43%"; any negative value shows "...".
        val progressText = if (operationProgress >= 0.0f) {
            "${(operationProgress.coerceIn(0.0f, 1.0f) * 100.0f).roundToInt()}%"
        } else {
            "..."
        }
        val message = operationStatus ?: status ?: class_2561.method_43471("dlc_manager.pack.applying")
        guiGraphics.method_27534(
            field_22793,
            formatOperationTitle(message, operationProgress, progressText),
            centerX,
            y,
            0xE6E6E6,
        )
        y += 24
        drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, operationProgress)
        guiGraphics.method_25300(field_22793, progressText, centerX, y + 14, 0xC8C8C8)
        operationDetail?.let {
            guiGraphics.method_27534(field_22793, it, centerX, y + 28, 0x9A9A9A)
        }
    }
    /**
     * Draws the archive count and status, then the visible cards clipped to the list area. The
     * scrollbar and the dropdown are drawn after the clip ends, so an open dropdown can cover
     * neighbouring rows.
     */
    private fun renderPackList(guiGraphics: class_332, mouseX: Int, mouseY: Int) {
        val left = listLeft
        val right = listRight
        val top = listTop
        guiGraphics.method_51439(
            field_22793,
            class_2561.method_43469("dlc_manager.pack.archive_count", archiveGroups.size),
            left,
            38,
            0xE6E6E6,
            false,
        )
        status?.let {
            guiGraphics.method_51439(
                field_22793,
                it,
                left + 150,
                38,
                0xFFCC66,
                false,
            )
        }
        if (archiveGroups.isEmpty()) {
            guiGraphics.method_27534(
                field_22793,
                class_2561.method_43471("dlc_manager.pack.none_archived"),
                field_22789 / 2,
                top + 36,
                0x9A9A9A,
            )
            return
        }
        // Clamped before layout so a list that shrank after a rescan does not start past its end.
        clampScroll()
        var rowY = top - scrollOffset
        var index = 0
        // Card content stops 4 pixels left of the scrollbar; hit testing uses the same right edge
        // through rowInnerPadding.
        val contentRight = right - SCROLLBAR_WIDTH - 4
        guiGraphics.method_44379(left, top, contentRight, listBottom)
        // Walks the rows from the scrolled top, draws only those reaching below listTop, and stops
        // once a row starts below the list.
        while (index < archiveGroups.size && rowY < listBottom) {
            val group = archiveGroups[index]
            val rowHeight = rowHeight(group, contentRight)
            if (rowY + rowHeight > top) {
                renderEntry(guiGraphics, group, index, left, contentRight, rowY, rowHeight, mouseX, mouseY)
            }
            rowY += rowHeight
            index++
        }
        guiGraphics.method_44380()
        drawScrollBar(guiGraphics)
        renderVersionDropdown(guiGraphics, mouseX, mouseY)
    }
    /**
     * Draws one card for the group's displayed version: highlight, arrow column, icon, wrapped
     * title with an optional homepage hint, author lines, version line, description and action
     * column.
     */
    private fun renderEntry(
        guiGraphics: class_332,
        group: PackArchiveGroup,
        index: Int,
        left: Int,
        right: Int,
        y: Int,
        rowHeight: Int,
        mouseX: Int,
        mouseY: Int,
    ) {
        val entry = group.displayEntry
        val background = if (index == selectedIndex) 0x66335566 else 0x55202020
        // The background stops 4 pixels short of the row height, leaving a gap between cards.
        guiGraphics.method_25294(left, y, right, y + rowHeight - 4, background)
        drawOrderButtons(guiGraphics, group, index, left + 4, y, rowHeight, mouseX, mouseY)
        val iconX = left + ORDER_BUTTON_WIDTH + 12
        val iconY = y + 6
        val iconTexture = entry.iconTexture
        if (iconTexture != null) {
            guiGraphics.method_25293(
                iconTexture,
                iconX,
                iconY,
                ICON_SIZE,
                ICON_SIZE,
                0.0f,
                0.0f,
                entry.iconWidth,
                entry.iconHeight,
                entry.iconWidth,
                entry.iconHeight,
            )
        } else {
            // Without an icon, a gray square shows the uppercased first letter of the name, or "P"
            // when the name and identifier are both blank.
            guiGraphics.method_25294(iconX, iconY, iconX + ICON_SIZE, iconY + ICON_SIZE, 0xFF3B3B3B.toInt())
            val text = entry.displayNameText.ifBlank { "P" }
            val initial = text.substring(0, 1).uppercase(Locale.ROOT)
            guiGraphics.method_27534(field_22793, class_2561.method_43470(initial), iconX + 16, iconY + 12, 0xFFFFFF)
        }
        val textX = iconX + ICON_SIZE + 8
        // Text stops 18 pixels left of the action column.
        val textRight = right - BUTTON_WIDTH - 18
        val hp = homepagePrompt(entry)
        val hpW = hp?.let {
            // The homepage hint takes its scaled width but at most half the text width; the title
            // wraps in what is left, minus a 12-pixel gap.
            min((field_22793.method_27525(it) * HOMEPAGE_PROMPT_SCALE).roundToInt(), max(1, (textRight - textX) / 2))
        } ?: 0
        val nameWidth = max(1, textRight - textX - hpW - if (hp != null) HOMEPAGE_PROMPT_GAP else 0)
        var textY = y + 6
        textY = drawMultiline(guiGraphics, entry.displayName, textX, textY, nameWidth, 0xFFFFFF) + 4
        if (hp != null) {
            // The hint is drawn under a scaled pose, so its coordinates are divided by the scale
            // to land at the intended screen position; push and pop keep the scale from affecting
            // later drawing.
            guiGraphics.method_51448().method_22903()
            guiGraphics.method_51448().method_22905(HOMEPAGE_PROMPT_SCALE, HOMEPAGE_PROMPT_SCALE, 1.0f)
            val promptX = textRight - hpW
            val promptY = y + 6 + 1
            guiGraphics.method_51439(
                field_22793,
                hp,
                (promptX / HOMEPAGE_PROMPT_SCALE).roundToInt(),
                (promptY / HOMEPAGE_PROMPT_SCALE).roundToInt(),
                0x8FA8C8,
                false,
            )
            guiGraphics.method_51448().method_22909()
        }
        textY = drawAuthorLines(guiGraphics, entry, textX, textY, textRight - textX, 0xC8C8C8) + 4
        // The version line and the description start at the same textY; the description is pushed
        // down by the fixed version line height.
        drawVersionLine(guiGraphics, group, textX, textY, textRight - textX, mouseX, mouseY)
        drawMultiline(guiGraphics, entry.description, textX, textY + VERSION_LINE_HEIGHT, textRight - textX, 0xB0B0B0)
        drawActionButtons(guiGraphics, group, right - BUTTON_WIDTH - 6, y, rowHeight, mouseX, mouseY)
    }
    private fun drawRowButton(guiGraphics: class_332, x: Int, y: Int, label: class_2561, mouseX: Int, mouseY: Int) {
        drawSizedButton(guiGraphics, x, y, BUTTON_WIDTH, label, mouseX, mouseY)
    }

    /**
     * Draws a plain rectangle, not a widget; clicks on it are resolved separately by the hit
     * tests, which use the same geometry.
     */
    private fun drawSizedButton(
        guiGraphics: class_332,
        x: Int,
        y: Int,
        buttonWidth: Int,
        label: class_2561,
        mouseX: Int,
        mouseY: Int,
        textColor: Int = 0xFFFFFF,
    ) {
        // Half-open ranges, matching the hit tests, so adjacent buttons never both show hover.
        val hover = mouseX in x until x + buttonWidth && mouseY in y until y + BUTTON_HEIGHT
        guiGraphics.method_25294(
            x,
            y,
            x + buttonWidth,
            y + BUTTON_HEIGHT,
            if (hover) 0xFF5A5A5A.toInt() else 0xFF404040.toInt(),
        )
        guiGraphics.method_27534(field_22793, label, x + buttonWidth / 2, y + 4, textColor)
    }

    /**
     * The position is always computed for two slots, so the down arrow stays in place on the first
     * card, where the up arrow is hidden.
     */
    private fun drawOrderButtons(
        guiGraphics: class_332,
        group: PackArchiveGroup,
        index: Int,
        x: Int,
        rowY: Int,
        rowHeight: Int,
        mouseX: Int,
        mouseY: Int,
    ) {
        val startY = centeredButtonColumnY(rowY, rowHeight, ORDER_BUTTON_SLOTS)
        if (canMoveUp(index)) {
            drawSizedButton(guiGraphics, x, startY, ORDER_BUTTON_WIDTH, class_2561.method_43470("▲"), mouseX, mouseY)
        }
        if (canMoveDown(index)) {
            drawSizedButton(
                guiGraphics,
                x,
                startY + BUTTON_HEIGHT + BUTTON_GAP,
                ORDER_BUTTON_WIDTH,
                class_2561.method_43470("▼"),
                mouseX,
                mouseY,
            )
        }
    }

    /**
     * Buttons are stacked in 20-pixel steps: 16 pixels of height plus a 4-pixel gap.
     */
    private fun drawActionButtons(guiGraphics: class_332, group: PackArchiveGroup, x: Int, rowY: Int, rowH: Int, mouseX: Int, mouseY: Int) {
        val actions = actionButtons(group)
        var y = centeredButtonColumnY(rowY, rowH, actions.size)
        actions.forEach { action ->
            drawRowButton(guiGraphics, x, y, actionLabel(group, action), mouseX, mouseY)
            y += 20
        }
    }

    /**
     * With one version the value is plain text. With several it becomes a button, shifted left by
     * its padding so its label lines up with where the plain text would be.
     */
    private fun drawVersionLine(guiGraphics: class_332, group: PackArchiveGroup, x: Int, y: Int, width: Int, mouseX: Int, mouseY: Int) {
        val prefix = class_2561.method_43471("dlc_manager.pack.version_prefix")
        val prefixWidth = field_22793.method_27525(prefix)
        val valueX = x + prefixWidth + VERSION_VALUE_GAP
        guiGraphics.method_51439(field_22793, prefix, x, y + 4, VERSION_BUTTON_TEXT_COLOR, false)
        if (group.versions.size <= 1) {
            guiGraphics.method_51439(field_22793, class_2561.method_43470(group.displayEntry.metadata.version), valueX, y + 4, VERSION_BUTTON_TEXT_COLOR, false)
        } else {
            drawSizedButton(
                guiGraphics,
                valueX - VERSION_BUTTON_HORIZONTAL_PADDING,
                y,
                versionButtonWidth(group),
                versionButtonLabel(group),
                mouseX,
                mouseY,
                VERSION_BUTTON_TEXT_COLOR
            )
        }
    }

    /**
     * Top of a vertically centered stack of count 16-pixel buttons with 4-pixel gaps, inside the
     * card's visible height (row height minus 4). For rowH 80 and two buttons the block is 36
     * high, so the stack starts at rowY + 20; a block taller than the card starts at rowY.
     */
    private fun centeredButtonColumnY(rowY: Int, rowH: Int, count: Int): Int {
        if (count <= 0) {
            return rowY + (rowH - 4) / 2
        }
        val blockHeight = count * 16 + (count - 1) * 4
        return rowY + maxOf(0, (rowH - 4 - blockHeight) / 2)
    }

    /**
     * Wraps to the width (at least 1) with 10-pixel line spacing and returns the y just below the
     * last line.
     */
    private fun drawMultiline(guiGraphics: class_332, text: class_2561, x: Int, y: Int, width: Int, color: Int): Int {
        val lines = field_22793.method_1728(text, max(1, width))
        lines.forEachIndexed { index, line ->
            guiGraphics.method_51430(field_22793, line, x, y + index * 10, color, false)
        }
        return y + lines.size * 10
    }

    /**
     * Draws each line's parts side by side, advancing by each part's measured width, and returns
     * the y below the block.
     */
    private fun drawAuthorLines(guiGraphics: class_332, entry: PackArchiveEntry, x: Int, y: Int, width: Int, color: Int): Int {
        val lines = authorLines(entry, width)
        lines.forEachIndexed { lineIndex, line ->
            var cursorX = x
            line.forEach { component ->
                guiGraphics.method_51439(field_22793, component, cursorX, y + lineIndex * 10, color, false)
                cursorX += field_22793.method_27525(component)
            }
        }
        return y + lines.size * 10
    }

    /**
     * Rules are checked in order. A staged install of this exact entry shows pending install,
     * upgrade or downgrade against the installed version. A staged uninstall shows pending
     * uninstall. An installed equal version offers uninstall, and another installed version offers
     * upgrade or downgrade; otherwise the label is install. Example: installed 1.0 and displayed
     * 2.0 gives upgrade.
     */
    private fun installButtonLabel(group: PackArchiveGroup): class_2561 {
        val entry = group.displayEntry
        val installed = installedByIdentifier[entry.metadata.identifier]
        val versionDiff = if (installed != null) {
            DlcPackMetadata.compareVersionStrings(entry.metadata.version, installed.version)
        } else {
            0
        }
        return when {
            // Identity check, so a staged install of another version of this pack does not count
            // here.
            pendingInstalls[entry.metadata.identifier] === entry -> when {
                installed == null -> class_2561.method_43471("dlc_manager.pack.pending_install")
                versionDiff > 0 -> class_2561.method_43471("dlc_manager.pack.pending_upgrade")
                versionDiff < 0 -> class_2561.method_43471("dlc_manager.pack.pending_downgrade")
                else -> class_2561.method_43471("dlc_manager.pack.pending_install")
            }
            pendingUninstalls.contains(entry.metadata.identifier) -> class_2561.method_43471("dlc_manager.pack.pending_uninstall")
            installed != null && versionDiff == 0 -> class_2561.method_43471("dlc_manager.pack.uninstall")
            installed != null -> {
                if (versionDiff > 0) class_2561.method_43471("dlc_manager.pack.upgrade") else class_2561.method_43471("dlc_manager.pack.downgrade")
            }
            else -> class_2561.method_43471("dlc_manager.pack.install")
        }
    }

    /**
     * Scrolls 24 pixels per notch, only over the list area and only when the content overflows;
     * scrolling closes the dropdown because its position follows the rows.
     */
    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        if (busy || archiveGroups.isEmpty() || mouseY < listTop || mouseY > listBottom) {
            return false
        }
        val maxScroll = this.maxScroll
        if (maxScroll <= 0) {
            return false
        }
        versionDropdownIdentifier = null
        // A positive delta scrolls up, lowering the offset.
        scrollOffset = max(0, min(maxScroll, scrollOffset + if (deltaY > 0.0) -SCROLL_STEP else SCROLL_STEP))
        return true
    }

    /**
     * Left-button handling in priority order: the open dropdown, then the scrollbar, then a card.
     * In busy mode, or for other buttons, the click goes straight to the default widget handling.
     */
    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (busy || button != 0) {
            return super.method_25402(mouseX, mouseY, button)
        }
        // The dropdown is checked first because it is drawn over other rows.
        if (handleVersionDropdownClick(mouseX, mouseY)) {
            return true
        }
        if (isInsideScrollbar(mouseX, mouseY)) {
            versionDropdownIdentifier = null
            draggingScrollbar = true
            // The grab offset must be measured before updateScrollFromMouse, which subtracts it.
            scrollbarDragOffset = scrollbarDragOffset(mouseY)
            updateScrollFromMouse(mouseY)
            return true
        }
        val index = entryAt(mouseY)
        if (index in archiveGroups.indices) {
            return handleEntryClick(archiveGroups[index], index, mouseX, mouseY)
        }
        return super.method_25402(mouseX, mouseY, button)
    }

    override fun method_25403(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (draggingScrollbar) {
            updateScrollFromMouse(mouseY)
            return true
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY)
    }

    override fun method_25406(mouseX: Double, mouseY: Double, button: Int): Boolean {
        draggingScrollbar = false
        scrollbarDragOffset = 0.0
        return super.method_25406(mouseX, mouseY, button)
    }

    /**
     * Selects the card, then resolves what was hit, in order: arrow buttons, version button,
     * action buttons, and otherwise the card body. A second body click on the same version within
     * 350 ms opens the homepage confirmation. The click is always consumed.
     */
    private fun handleEntryClick(group: PackArchiveGroup, index: Int, mouseX: Double, mouseY: Double): Boolean {
        val entry = group.displayEntry
        selectedIndex = index
        val left = listLeft
        val right = listRight - SCROLLBAR_WIDTH - rowInnerPadding
        // A row lying wholly outside the list yields null; the click is then consumed with only
        // the selection changed.
        val rowY = rowTop(index, right) ?: return true
        val rowH = rowHeight(group, right)
        val orderX = left + 4
        val orderAction = orderButtonAt(index, orderX, rowY, rowH, mouseX, mouseY)
        if (orderAction != null) {
            moveEntry(index, if (orderAction == RowAction.MOVE_UP) -1 else 1)
            return true
        }
        val versionX = versionButtonX()
        if (versionButtonAt(group, versionX, versionLineY(group, rowY, right), mouseX, mouseY)) {
            // If the dropdown fits above or below, the button toggles it; otherwise a separate
            // version selection screen opens with all version keys and the installed version.
            if (canShowVersionDropdown(group, rowY, right)) {
                versionDropdownIdentifier = if (versionDropdownIdentifier == group.identifier) null else group.identifier
            } else {
                versionDropdownIdentifier = null
                class_310.method_1551().method_1507(
                    DlcPackVersionSelectScreen(
                        this,
                        group.identifier,
                        group.displayEntry.displayName,
                        group.versions.map { it.key },
                        group.selectedVersionKey,
                        installedByIdentifier[group.identifier]?.version
                    )
                )
            }
            return true
        }
        // 58 equals BUTTON_WIDTH, matching the x that drawActionButtons uses.
        val panelW = 58
        val actionX = right - panelW - 6
        val action = actionButtonAt(group, actionX, rowY, rowH, mouseX, mouseY)
        if (action != null) {
            when (action) {
                RowAction.INSTALL -> toggleInstall(group)
                RowAction.DELETE -> confirmDeleteArchive(group)
                RowAction.FEEDBACK -> confirmOpenLink(entry, "issue")
                RowAction.SUPPORT -> confirmOpenLink(entry, "sponsor")
                else -> Unit
            }
            return true
        }
        val now = class_156.method_658()
        // A click on another card or another version resets the timer instead of opening the link.
        if (entry.key == lastClickKey && now - lastClickAt < 350L) {
            confirmOpenLink(entry, "homepage")
        }
        lastClickKey = entry.key
        lastClickAt = now
        rebuildPackWidgets()
        return true
    }

    /**
     * Cycles the staged state of the displayed version. A staged uninstall is withdrawn, and an
     * installed version becomes a staged uninstall. This entry's own staged install is withdrawn;
     * otherwise the entry is staged, replacing any other staged version of the pack. Example: with
     * 1.0 installed and 2.0 displayed, the first click stages 2.0 and the second unstages it.
     */
    private fun toggleInstall(group: PackArchiveGroup) {
        val entry = group.displayEntry
        val identifier = entry.metadata.identifier
        if (pendingUninstalls.remove(identifier)) {
            pendingInstalls.remove(identifier)
        } else if (isEntryCurrentlyInstalled(entry)) {
            pendingUninstalls.add(identifier)
            pendingInstalls.remove(identifier)
        } else if (pendingInstalls[identifier] === entry) {
            pendingInstalls.remove(identifier)
        } else {
            val installed = installedByIdentifier[identifier]
            if (installed != null && entry.metadata.version == installed.version) {
                pendingUninstalls.add(identifier)
                pendingInstalls.remove(identifier)
            } else {
                pendingInstalls[identifier] = entry
            }
        }
        rebuildPackWidgets()
    }

    /**
     * Asks before deleting; the prompt says whether the installed pack will be uninstalled as
     * well. That installed state is captured before the dialog opens and passed on.
     */
    private fun confirmDeleteArchive(group: PackArchiveGroup) {
        val entry = group.displayEntry
        val installed = isEntryCurrentlyInstalled(entry)
        // The callback first shows this screen again, then starts the delete if the user
        // confirmed.
        val callback = BooleanConsumer { confirmed ->
            class_310.method_1551().method_1507(this)
            if (confirmed) {
                startDeleteArchive(group, installed)
            }
        }
        class_310.method_1551().method_1507(
            class_410(
                callback,
                class_2561.method_43471("dlc_manager.pack.delete_confirm_title"),
                class_2561.method_43469(
                    if (installed) "dlc_manager.pack.delete_confirm_uninstall" else "dlc_manager.pack.delete_confirm",
                    entry.displayName
                ),
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    /**
     * An installed version is uninstalled on a worker thread and its archive deleted afterwards;
     * if the uninstall throws, the archive is kept. An archive that is not installed is deleted
     * directly on the calling thread, and the list is rescanned.
     */
    private fun startDeleteArchive(group: PackArchiveGroup, uninstallFirst: Boolean) {
        val entry = group.displayEntry
        if (uninstallFirst) {
            setBusy(true, class_2561.method_43471("dlc_manager.pack.operation_uninstalling"), BusyOperation.DELETE)
            Thread({
                try {
                    DlcPackInstaller(DlcPaths.gameDir(), DlcPaths.dlcRoot()).uninstall(entry.metadata.identifier) { _, progress ->
                        updateOperationProgress(class_2561.method_43471("dlc_manager.pack.operation_uninstalling"), progress)
                    }
                    deleteArchiveFile(group)
                    // finishBusy also rescans, so the deleted archive disappears from the list.
                    finishBusy(class_2561.method_43469("dlc_manager.pack.delete_uninstalled_success", entry.displayName), true)
                } catch (ex: Exception) {
                    finishBusy(class_2561.method_43469("dlc_manager.pack.delete_failed", describeFailure(ex)))
                }
            }, "dlc-pack-delete").start()
            return
        }

        try {
            deleteArchiveFile(group)
            status = class_2561.method_43469("dlc_manager.pack.delete_success", entry.displayName)
            refreshEntries()
            rebuildPackWidgets()
        } catch (ex: Exception) {
            status = class_2561.method_43469("dlc_manager.pack.delete_failed", ex.message ?: ex.javaClass.simpleName)
        }
    }

    @Throws(IOException::class)
    private fun deleteArchiveFile(group: PackArchiveGroup) {
        val entry = group.displayEntry
        Files.deleteIfExists(entry.archivePath)
        if (pendingInstalls[entry.metadata.identifier] === entry) {
            pendingInstalls.remove(entry.metadata.identifier)
        }
        pendingUninstalls.remove(entry.metadata.identifier)
        val replacementKey = group.versions.firstOrNull { it.key != entry.key }?.key
        currentArchiveOrder = replaceOrRemoveDeletedOrderKey(currentArchiveOrder, entry, replacementKey)
        committedArchiveOrder = replaceOrRemoveDeletedOrderKey(committedArchiveOrder, entry, replacementKey)
        entryArchiveOrder = replaceOrRemoveDeletedOrderKey(entryArchiveOrder, entry, replacementKey)
        saveLiveOrder(currentArchiveOrder)
    }

    // Keys of other packs are kept; keys of the deleted pack are dropped unless a remaining version can take their slot.
    private fun replaceOrRemoveDeletedOrderKey(order: List<String>, entry: PackArchiveEntry, replacementKey: String?): List<String> {
        // Example: order [a.zip#x@2, b.zip#y@1], deleting a.zip#x@2 with replacement c.zip#x@1
        // gives [c.zip#x@1, b.zip#y@1]. With no replacement, every key of x is dropped. Once the
        // replacement is in the list, later keys of x are skipped.
        val updated = ArrayList<String>(order.size)
        order.forEach { key ->
            if (!orderKeyMatchesIdentifier(key, entry.metadata.identifier)) {
                updated += key
            } else if (replacementKey != null && !updated.contains(replacementKey)) {
                updated += if (key == entry.key) replacementKey else key
            }
        }
        return updated
    }

    /**
     * Looks up the link by name in the pack metadata and does nothing when it is missing or blank;
     * otherwise it asks before handing the URL to the platform's open call.
     */
    private fun confirmOpenLink(entry: PackArchiveEntry, key: String) {
        val url = entry.metadata.links[key]?.takeIf { it.isNotBlank() } ?: return
        val client = class_310.method_1551()
        val callback = BooleanConsumer { result ->
            class_310.method_1551().method_1507(this)
            if (result) {
                class_156.method_668().method_670(url)
            }
        }
        val confirmMessage = class_2561.method_43469("dlc_manager.pack.open_link_prompt", url)
        client.method_1507(
            class_410(
                callback,
                class_2561.method_43471("dlc_manager.pack.open_link_title"),
                confirmMessage,
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    private fun openLink(entry: PackArchiveEntry, key: String) {
        val url = entry.metadata.links[key]?.takeIf { it.isNotBlank() } ?: return
        class_156.method_668().method_670(url)
    }

    private fun orderButtons(index: Int): List<RowAction> {
        return buildList(2) {
            if (canMoveUp(index)) add(RowAction.MOVE_UP)
            if (canMoveDown(index)) add(RowAction.MOVE_DOWN)
        }
    }

    /**
     * Install and delete are always present; feedback and support are only added for non-blank
     * issue or sponsor links. The list size drives both the row height and the button layout.
     */
    private fun actionButtons(group: PackArchiveGroup): List<RowAction> {
        val entry = group.displayEntry
        return buildList(4) {
            add(RowAction.INSTALL)
            add(RowAction.DELETE)
            val issue = entry.metadata.links["issue"]
            if (!issue.isNullOrBlank()) add(RowAction.FEEDBACK)
            val sponsor = entry.metadata.links["sponsor"]
            if (!sponsor.isNullOrBlank()) add(RowAction.SUPPORT)
        }
    }

    private fun actionLabel(group: PackArchiveGroup, action: RowAction): class_2561 {
        val entry = group.displayEntry
        return when (action) {
            RowAction.INSTALL -> installButtonLabel(group)
            RowAction.DELETE -> class_2561.method_43471("dlc_manager.pack.delete")
            RowAction.FEEDBACK -> class_2561.method_43471("dlc_manager.pack.feedback")
            RowAction.SUPPORT -> class_2561.method_43471("dlc_manager.pack.support_author")
            RowAction.MOVE_UP -> class_2561.method_43470("\u25B2")
            RowAction.MOVE_DOWN -> class_2561.method_43470("\u25BC")
        }
    }

    /**
     * Mirrors drawOrderButtons: the up arrow sits at the top of the centered two-slot stack and
     * the down arrow one button height plus gap below it. Each arrow is hit only when that move is
     * possible.
     */
    private fun orderButtonAt(index: Int, x: Int, rowY: Int, rowHeight: Int, mouseX: Double, mouseY: Double): RowAction? {
        val actionY = rowY + centeredButtonColumnY(rowY, rowHeight, ORDER_BUTTON_SLOTS) - rowY
        if (canMoveUp(index) && mouseX >= x.toDouble() && mouseX < x.toDouble() + ORDER_BUTTON_WIDTH &&
            mouseY >= actionY.toDouble() && mouseY < actionY.toDouble() + BUTTON_HEIGHT
        ) {
            return RowAction.MOVE_UP
        }
        val moveDownY = actionY + BUTTON_HEIGHT + BUTTON_GAP
        if (canMoveDown(index) && mouseX >= x.toDouble() && mouseX < x.toDouble() + ORDER_BUTTON_WIDTH &&
            mouseY >= moveDownY.toDouble() && mouseY < moveDownY.toDouble() + BUTTON_HEIGHT
        ) {
            return RowAction.MOVE_DOWN
        }
        return null
    }

    /**
     * Mirrors drawActionButtons: boxes 58 by 16 pixels in 20-pixel steps.
     */
    private fun actionButtonAt(group: PackArchiveGroup, x: Int, rowY: Int, rowHeight: Int, mouseX: Double, mouseY: Double): RowAction? {
        val actions = actionButtons(group)
        val startY = centeredButtonColumnY(rowY, rowHeight, actions.size)
        for ((actionIndex, action) in actions.withIndex()) {
            val actionX = x.toDouble()
            val actionY = (startY + actionIndex * 20).toDouble()
            if (mouseX >= actionX && mouseX < actionX + 58 &&
                mouseY >= actionY && mouseY < actionY + 16
            ) {
                return action
            }
        }
        return null
    }

    /**
     * Only groups with several versions have a clickable version button; its box is the label
     * width plus 12 wide and 16 high.
     */
    private fun versionButtonAt(group: PackArchiveGroup, buttonX: Int, buttonY: Int, mouseX: Double, mouseY: Double): Boolean {
        if (group.versions.size <= 1) return false
        val width = versionButtonWidth(group)
        return mouseX >= buttonX.toDouble() && mouseX < buttonX.toDouble() + width &&
            mouseY >= buttonY.toDouble() && mouseY < buttonY.toDouble() + 16
    }

    /**
     * Draws the open dropdown as a border, a background and one 18-pixel row per version; the
     * hovered row is highlighted, or else the selected one.
     */
    private fun renderVersionDropdown(guiGraphics: class_332, mouseX: Int, mouseY: Int) {
        val group = dropdownGroup() ?: return
        val bounds = versionDropdownBounds(group) ?: return
        guiGraphics.method_25294(
            bounds.x - 1,
            bounds.y - 1,
            bounds.x + bounds.width + 1,
            bounds.y + bounds.height + 1,
            -14671840
        )
        guiGraphics.method_25294(
            bounds.x,
            bounds.y,
            bounds.x + bounds.width,
            bounds.y + bounds.height,
            -13619152
        )

        group.versions.forEachIndexed { index, entry ->
            val optionY = bounds.y + 1 + index * VERSION_DROPDOWN_ITEM_HEIGHT
            val hovered = mouseX >= bounds.x && mouseX < bounds.x + bounds.width &&
                mouseY >= optionY && mouseY < optionY + VERSION_DROPDOWN_ITEM_HEIGHT
            val selected = entry.key == group.selectedVersionKey
            if (hovered || selected) {
                guiGraphics.method_25294(
                    bounds.x + 1,
                    optionY,
                    bounds.x + bounds.width - 1,
                    optionY + VERSION_DROPDOWN_ITEM_HEIGHT,
                    if (hovered) -10855846 else -12237499
                )
            }
            guiGraphics.method_51439(field_22793, versionOptionLabel(entry), bounds.x + 6, optionY + 5, VERSION_BUTTON_TEXT_COLOR, false)
        }
    }

    /**
     * A click on a dropdown row selects that version and consumes the click. Any other click
     * closes the dropdown unless it lands on the group's own version button, and returns false so
     * normal handling continues. This lets handleEntryClick toggle the dropdown instead of closing
     * and reopening it.
     */
    private fun handleVersionDropdownClick(mouseX: Double, mouseY: Double): Boolean {
        val group = dropdownGroup() ?: return false
        val bounds = versionDropdownBounds(group)
        if (bounds != null &&
            mouseX >= bounds.x && mouseX < bounds.x + bounds.width &&
            mouseY >= bounds.y && mouseY < bounds.y + bounds.height
        ) {
            // Row index from the offset below the 1-pixel top border: 40 pixels below bounds.y
            // gives 39 / 18 = row 2. A click on the bottom border maps past the last row and is
            // ignored by the range check.
            val index = ((mouseY - bounds.y - 1) / VERSION_DROPDOWN_ITEM_HEIGHT).toInt()
            if (index in group.versions.indices) {
                val entry = group.versions[index]
                versionDropdownIdentifier = null
                selectPackVersion(group.identifier, entry.key)
                return true
            }
        }

        if (!activeVersionButtonAt(group, mouseX, mouseY)) {
            versionDropdownIdentifier = null
        }
        return false
    }

    /**
     * Recomputes the version button's box at the group's current row; false when that row is
     * scrolled out.
     */
    private fun activeVersionButtonAt(group: PackArchiveGroup, mouseX: Double, mouseY: Double): Boolean {
        val groupIndex = archiveGroups.indexOfFirst { it.identifier == group.identifier }
        if (groupIndex < 0) return false
        val actionLeft = listRight - SCROLLBAR_WIDTH - rowInnerPadding
        val rowY = rowTop(groupIndex, actionLeft) ?: return false
        val buttonY = versionLineY(group, rowY, actionLeft)
        return versionButtonAt(group, versionButtonX(), buttonY, mouseX, mouseY)
    }

    /**
     * The dropdown only exists for a known group with more than one version; a stale identifier
     * yields null.
     */
    private fun dropdownGroup(): PackArchiveGroup? {
        val key = versionDropdownIdentifier ?: return null
        return findGroup(key)?.takeIf { it.versions.size > 1 }
    }

    /**
     * Builds the box from the current row. It is at least the button width and wide enough for the
     * longest label plus 12, with one row per version plus a 2-pixel border, and is kept between
     * the list's left edge and the action column. Returns null when the row is off screen or
     * neither side has room.
     */
    private fun versionDropdownBounds(group: PackArchiveGroup): VersionDropdownBounds? {
        val groupIndex = archiveGroups.indexOfFirst { it.identifier == group.identifier }
        if (groupIndex < 0) return null
        val actionLeft = listRight - SCROLLBAR_WIDTH - rowInnerPadding
        val rowY = rowTop(groupIndex, actionLeft) ?: return null
        if (!canShowVersionDropdown(group, rowY, actionLeft)) return null
        val buttonX = versionButtonX()
        val buttonY = versionLineY(group, rowY, actionLeft)
        val maxOptionWidth = group.versions.maxOfOrNull { field_22793.method_27525(versionOptionLabel(it)) } ?: return null
        val width = maxOf(versionButtonWidth(group), maxOptionWidth + 12)
        val height = group.versions.size * VERSION_DROPDOWN_ITEM_HEIGHT + 2
        val minX = listLeft
        val maxX = actionLeft - width
        // If the space is narrower than the dropdown, coerceAtLeast runs last, so the left list
        // edge wins.
        val x = buttonX.coerceAtMost(maxX).coerceAtLeast(minX)
        // Opens below the version button, or above it when there is no room below.
        var y = buttonY + BUTTON_HEIGHT + 2
        // When it opens above, canShowVersionDropdown has already ensured that buttonY - height -
        // 2 is at least listTop.
        if (y + height > listBottom) {
            y = (buttonY - height - 2).coerceAtLeast(listTop)
        }
        return VersionDropdownBounds(x, y, width, height)
    }

    /**
     * True when the whole dropdown fits between the button and either list edge; for four versions
     * it needs 74 pixels.
     */
    private fun canShowVersionDropdown(group: PackArchiveGroup, rowY: Int, actionLeft: Int): Boolean {
        val buttonY = versionLineY(group, rowY, actionLeft)
        val height = group.versions.size * VERSION_DROPDOWN_ITEM_HEIGHT + 2
        val spaceBelow = listBottom - (buttonY + BUTTON_HEIGHT + 2)
        val spaceAbove = buttonY - 2 - listTop
        return height <= spaceBelow || height <= spaceAbove
    }

    /**
     * Marks the installed version with the current_short text; the options use the same rule, so
     * the button and the rows measure alike.
     */
    private fun versionButtonLabel(group: PackArchiveGroup): class_2561 {
        val entry = group.displayEntry
        val version = class_2561.method_43470(entry.metadata.version)
        return if (isInstalledVersion(entry)) {
            class_2561.method_43469("dlc_manager.pack.version_current_short", version)
        } else {
            version
        }
    }

    private fun versionOptionLabel(entry: PackArchiveEntry): class_2561 {
        val version = class_2561.method_43470(entry.metadata.version)
        return if (isInstalledVersion(entry)) {
            class_2561.method_43469("dlc_manager.pack.version_current_short", version)
        } else {
            version
        }
    }

    /**
     * 12 pixels of padding, 6 on each side of the label.
     */
    private fun versionButtonWidth(group: PackArchiveGroup): Int =
        field_22793.method_27525(versionButtonLabel(group)) + 12

    /**
     * The same x for every card: start of the text column plus the prefix width and gap, minus the
     * button padding, matching where drawVersionLine places the button.
     */
    private fun versionButtonX(): Int {
        val textX = listLeft + ORDER_BUTTON_WIDTH + 12 + ICON_SIZE + 8
        val versionPrefixWidth = field_22793.method_27525(class_2561.method_43471("dlc_manager.pack.version_prefix"))
        return textX + versionPrefixWidth + VERSION_VALUE_GAP - VERSION_BUTTON_HORIZONTAL_PADDING
    }

    /**
     * Recomputes the version line's y the way renderEntry lays out the title and author lines, so
     * clicks land where the button was drawn; actionLeft is the card's right edge.
     */
    private fun versionLineY(group: PackArchiveGroup, rowY: Int, actionLeft: Int): Int {
        val entry = group.displayEntry
        val textX = listLeft + ORDER_BUTTON_WIDTH + 12 + ICON_SIZE + 8
        val textRight = actionLeft - BUTTON_WIDTH - 18
        val homepagePrompt = homepagePrompt(entry)
        val homepageWidth = homepagePrompt?.let { prompt ->
            val scaled = (field_22793.method_27525(prompt) * HOMEPAGE_PROMPT_SCALE).roundToInt()
            val maxWidth = maxOf(1, (textRight - textX) / 2)
            scaled.coerceAtMost(maxWidth)
        } ?: 0
        val titleWidth = maxOf(1, textRight - textX - (if (homepagePrompt != null) homepageWidth + HOMEPAGE_PROMPT_GAP else 0))
        var y = rowY + ROW_PADDING_TOP + maxOf(1, field_22793.method_1728(entry.displayName, titleWidth).size) * 10 + 4
        y += authorLines(entry, textRight - textX).size * 10 + 4
        return y
    }

    /**
     * Swaps a card with its neighbour and writes the new order to order.dc immediately; apply
     * stays enabled while the order differs from entryArchiveOrder. A target outside the list does
     * nothing.
     */
    private fun moveEntry(index: Int, direction: Int) {
        val target = index + direction
        if (target !in archiveGroups.indices) return
        val groups = archiveGroups.toMutableList()
        val entry = groups.removeAt(index)
        groups.add(target, entry)
        archiveGroups = groups
        currentArchiveOrder = collectArchiveKeys(archiveGroups)
        saveLiveOrder(currentArchiveOrder)
        selectedIndex = target
        ensureSelectionVisible()
        rebuildPackWidgets()
    }

    /**
     * Lets the user pick a zip, then copies it into the pack folder on a worker thread; the rescan
     * done by finishBusy shows the new archive.
     */
    private fun importPackArchive() {
        if (!DlcConfig.isPackFuncOn()) {
            status = class_2561.method_43471("dlc_manager.pack.disabled")
            return
        }
        val title = class_2561.method_43471("dlc_manager.pack.import").string
        // A null result means the user backed out of the picker; nothing changes.
        val picked = DlcFilePicker.pickUpdateZip(title) ?: return
        setBusy(true, class_2561.method_43471("dlc_manager.pack.importing"), BusyOperation.IMPORT)
        updateOperationProgress(class_2561.method_43471("dlc_manager.pack.importing"), -1f)
        Thread({
            var copied: Path? = null
            try {
                checkCanceled()
                copied = copyArchiveToPackRoot(picked)
                checkCanceled()
                // Cancel requests are checked before and after the copy; the archive itself is
                // inspected by the rescan in finishBusy.
                finishBusy(class_2561.method_43469("dlc_manager.pack.import_staged", copied.fileName.toString()))
            } catch (e: DlcDownloadService.DownloadCanceledException) {
                // A cancel noticed after the copy removes the copied file; a failed delete is
                // ignored.
                copied?.let {
                    try {
                        Files.deleteIfExists(it)
                    } catch (e1: IOException) {
                    }
                }
                finishBusy(class_2561.method_43471("dlc_manager.pack.canceled"))
            } catch (ex: Exception) {
                finishBusy(class_2561.method_43469("dlc_manager.pack.import_failed", ex.message ?: ex.javaClass.simpleName))
            }
        }, "dlc-pack-import-copy").start()
    }

    /**
     * Public entry for an archive that is already in place: it only reports the file name and
     * rescans. A null path does nothing.
     */
    fun importDownloadedPack(zip: Path?) {
        if (zip == null) {
            return
        }
        status = class_2561.method_43469("dlc_manager.pack.import_staged", zip.fileName.toString())
        refreshEntries()
        rebuildPackWidgets()
    }

    /**
     * Copies into dlcRoot/pack under the source's file name, adding .zip when it is missing
     * ("foo.ZIP" stays as is, "foo" becomes "foo.zip"). A same-named archive is overwritten.
     */
    @Throws(IOException::class)
    private fun copyArchiveToPackRoot(source: Path): Path {
        val packRoot = DlcPaths.dlcRoot().resolve("pack")
        Files.createDirectories(packRoot)

        val fileName = source.fileName?.toString() ?: "pack.zip"
        val normalizedName = if (fileName.lowercase(Locale.ROOT).endsWith(".zip")) fileName else "$fileName.zip"
        val target = packRoot.resolve(normalizedName)
        // Normalized absolute paths are compared so that importing a file from the pack folder
        // itself does not copy it onto itself.
        if (source.toAbsolutePath().normalize() == target.toAbsolutePath().normalize()) {
            return target
        }
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
        return target
    }

    /**
     * Order-only changes are saved at once, with no restart. Otherwise the user confirms any
     * replacement of installed packs, then any runtime changes, before the apply thread starts;
     * declining either dialog leaves everything staged.
     */
    private fun applyPendingChanges() {
        if (!hasPendingChanges() || busy) {
            return
        }
        if (!hasPackOperationChanges()) {
            commitCurrentOrderWithoutRestart()
            return
        }

        val replacementWarning = buildReplacementConfirmText()
        if (replacementWarning != null) {
            // Each dialog callback first shows this screen again, so the next dialog or the busy
            // view replaces the dialog.
            class_310.method_1551().method_1507(class_410({ accepted ->
                class_310.method_1551().method_1507(this)
                if (accepted) {
                    continueApplyAfterReplacementConfirm()
                }
            }, class_2561.method_43471("dlc_manager.pack.apply_confirm_title"), class_2561.method_43470(replacementWarning), DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo()))
            return
        }
        continueApplyAfterReplacementConfirm()
    }

    private fun continueApplyAfterReplacementConfirm() {
        val runtimeWarning = buildRuntimeConfirmText()
        if (runtimeWarning != null) {
            class_310.method_1551().method_1507(class_410({ runtimeAccepted ->
                class_310.method_1551().method_1507(this)
                if (runtimeAccepted) {
                    startApplyPendingChanges(allowRuntimeChanges = true)
                }
            }, class_2561.method_43471("dlc_manager.pack.runtime_confirm_title"), class_2561.method_43470(runtimeWarning), DlcConfirmUtil.confirmYes(), DlcConfirmUtil.confirmNo()))
            return
        }
        startApplyPendingChanges(allowRuntimeChanges = false)
    }

    /**
     * Promotes the current order to the committed and entry snapshots, so hasOrderChanges becomes
     * false.
     */
    private fun commitCurrentOrderWithoutRestart() {
        committedArchiveOrder = currentArchiveOrder.toList()
        entryArchiveOrder = committedArchiveOrder.toList()
        DlcPackOrder.save(packOrderPath(), committedArchiveOrder)
        status = class_2561.method_43471("dlc_manager.pack.order_applied")
        rebuildPackWidgets()
    }

    /**
     * Runs the apply on a worker thread; on success all staged state is cleared and a restart
     * prompt follows. A DownloadCanceledException means cancel when cancelApplyRequested is set
     * and pause otherwise. Any other exception ends with a failure status and leaves the staged
     * changes for finishBusy's rescan to reconcile.
     */
    private fun startApplyPendingChanges(allowRuntimeChanges: Boolean) {
        pausedAllowRuntimeChanges = allowRuntimeChanges
        setBusy(true, class_2561.method_43471("dlc_manager.pack.applying"), BusyOperation.APPLY)
        updateOperationProgress(class_2561.method_43471("dlc_manager.pack.applying"), 0.0f)
        Thread({
            try {
                val installer = DlcPackInstaller(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                applyOrderedChanges(installer, allowRuntimeChanges)
                pendingUninstalls.clear()
                pendingInstalls.clear()
                pausedReinstallIdentifiers.clear()
                activeReinstallIdentifiers = emptySet()
                finishBusy(class_2561.method_43471("dlc_manager.pack.apply_success"), promptRestart = true)
            } catch (_: DlcDownloadService.DownloadCanceledException) {
                // A real cancel forgets the remembered reinstall set, so a later apply does not
                // repeat it.
                if (cancelApplyRequested) {
                    pausedReinstallIdentifiers.clear()
                    finishBusy(class_2561.method_43471("dlc_manager.pack.canceled"))
                } else {
                    pauseApplyOperation()
                }
            } catch (ex: Exception) {
                finishBusy(class_2561.method_43469("dlc_manager.pack.apply_failed", describeFailure(ex)))
            }
        }, "dlc-pack-apply").start()
    }

    /**
     * Two passes over the groups in current order, each group reduced to the entry to act on.
     * First, installed packs that are staged for uninstall or need a reinstall are uninstalled, in
     * list order. Then staged installs and reinstalls are installed, walking backwards. Last, the
     * applied order becomes the committed and entry order and is saved.
     */
    private fun applyOrderedChanges(installer: DlcPackInstaller, allowRuntimeChanges: Boolean) {
        val ordered = archiveGroups.sortedBy { orderIndex(it.orderKey) }.map { effectiveApplyEntry(it) }
        // Reinstalls are packs whose order relative to another pack with overlapping files has
        // changed, plus those remembered from a pause.
        val reinstallIdentifiers = collectAffectedReinstallIdentifiers(ordered).toMutableSet().apply { addAll(pausedReinstallIdentifiers) }.toSet()
        activeReinstallIdentifiers = reinstallIdentifiers
        val operationMode = determineOperationDisplayMode(reinstallIdentifiers)
        val hasUninstallStage = ordered.any { entry ->
            val identifier = entry.metadata.identifier
            isEntryCurrentlyInstalled(entry) && (pendingUninstalls.contains(identifier) || reinstallIdentifiers.contains(identifier))
        }
        // When uninstalls run, they take the first 35% of the progress bar.
        val installOffset = if (hasUninstallStage) 0.35f else 0.0f
        // Each pack's progress is mapped onto the same band, so the bar restarts for every pack;
        // install progress 0.5 with an uninstall stage shows 0.35 + 0.5 × 0.65 = 0.675.
        val installSpan = if (hasUninstallStage) 0.65f else 1.0f
        val uninstalled = mutableSetOf<String>()

        ordered.forEach { entry ->
            val identifier = entry.metadata.identifier
            // Skips packs already handled, packs not installed at the chosen version, and packs
            // with neither an uninstall nor a reinstall pending.
            if (uninstalled.contains(identifier) || !isEntryCurrentlyInstalled(entry) || (!pendingUninstalls.contains(identifier) && !reinstallIdentifiers.contains(identifier))) {
                return@forEach
            }
            checkCanceled()
            updateOperationProgress(operationStatusFor(operationMode, entry), -1.0f)
            installer.uninstall(identifier) { status, progress ->
                updateOperationProgress(
                    operationStatusFor(operationMode, entry, status),
                    normalizePhaseProgress(0.0f, 0.35f, progress),
                    operationDetailFor(status),
                )
            }
            uninstalled.add(identifier)
        }

        // Install in reverse order so the first archive in the list is installed last.
        val installed = mutableSetOf<String>()
        for (index in ordered.indices.reversed()) {
            val entry = ordered[index]
            val identifier = entry.metadata.identifier
            // Staged uninstalls are never installed again, and each identifier is installed at
            // most once.
            if (installed.contains(identifier) || pendingUninstalls.contains(identifier)) {
                continue
            }
            // Installs either this exact staged entry or a reinstall. A reinstall needs the pack
            // installed at this version, or uninstalled before a pause.
            val shouldInstall = pendingInstalls[identifier] === entry || (reinstallIdentifiers.contains(identifier) && (isEntryCurrentlyInstalled(entry) || pausedReinstallIdentifiers.contains(identifier)))
            if (!shouldInstall) {
                continue
            }
            checkCanceled()
            updateOperationProgress(operationStatusFor(operationMode, entry), installOffset)
            installArchive(installer, entry, allowRuntimeChanges, operationMode, installOffset, installSpan)
            installed.add(identifier)
        }

        // A final check means a pause or cancel requested during the last install keeps the order
        // from being committed.
        checkCanceled()
        committedArchiveOrder = finalAppliedOrder()
        currentArchiveOrder = committedArchiveOrder.toList()
        entryArchiveOrder = committedArchiveOrder.toList()
        DlcPackOrder.save(packOrderPath(), committedArchiveOrder)
    }

    /**
     * Picks the version the apply acts on: the staged install if any, else the archived copy of
     * the installed version, else the displayed one.
     */
    private fun effectiveApplyEntry(group: PackArchiveGroup): PackArchiveEntry {
        pendingInstalls[group.identifier]?.let { return it }
        val installedVersion = installedByIdentifier[group.identifier]?.version
        if (installedVersion != null) {
            group.versions.firstOrNull { it.metadata.version == installedVersion }?.let { return it }
        }
        return group.displayEntry
    }

    /**
     * Builds the order to save after applying. Each key in currentArchiveOrder is mapped through
     * its identifier to one of three keys: the staged install's, the newest version's for an
     * uninstalled pack, or the group's order key. Duplicates and keys of vanished groups are
     * dropped, and groups not yet listed are appended.
     */
    private fun finalAppliedOrder(): List<String> {
        val groupsById = archiveGroups.associateBy { it.identifier }
        val ordered = mutableListOf<String>()
        currentArchiveOrder.forEach { key ->
            val identifier = identifierFromOrderKey(key) ?: return@forEach
            val group = groupsById[identifier] ?: return@forEach
            val finalKey = when {
                pendingInstalls.containsKey(identifier) -> pendingInstalls[identifier]!!.key
                pendingUninstalls.contains(identifier) -> group.versions.first().key
                else -> group.orderKey
            }
            if (!ordered.contains(finalKey)) {
                ordered.add(finalKey)
            }
        }
        archiveGroups.forEach { group ->
            val finalKey = when {
                pendingInstalls.containsKey(group.identifier) -> pendingInstalls[group.identifier]!!.key
                pendingUninstalls.contains(group.identifier) -> group.versions.first().key
                else -> group.orderKey
            }
            if (!ordered.contains(finalKey)) {
                ordered.add(finalKey)
            }
        }
        return ordered
    }

    /**
     * Examples: only staged uninstalls gives UNINSTALLING, and installing a pack that is not
     * installed gives INSTALLING. Upgrading an installed pack counts as both and gives APPLYING,
     * as does any reinstall.
     */
    private fun determineOperationDisplayMode(reinstallIdentifiers: Set<String>): OperationDisplayMode {
        val hasInstallWork = pendingInstalls.isNotEmpty() || reinstallIdentifiers.isNotEmpty()
        val hasUninstallWork = pendingUninstalls.isNotEmpty() || reinstallIdentifiers.isNotEmpty() || pendingInstalls.keys.any { installedByIdentifier.containsKey(it) }
        return when {
            hasUninstallWork && !hasInstallWork -> OperationDisplayMode.UNINSTALLING
            hasInstallWork && !hasUninstallWork -> OperationDisplayMode.INSTALLING
            else -> OperationDisplayMode.APPLYING
        }
    }

    /**
     * Looks at the entries that will be installed afterwards. Both packs of any pair that shares a
     * target file and whose relative order differs from entryArchiveOrder are marked for
     * reinstall. Each checked pair extracts up to two archives, so n entries can cost up to n(n-1)
     * extractions.
     */
    private fun collectAffectedReinstallIdentifiers(ordered: List<PackArchiveEntry>): Set<String> {
        val finalEntries = ordered.filter { entry ->
            val identifier = entry.metadata.identifier
            !pendingUninstalls.contains(identifier) && (pendingInstalls[identifier] === entry || isEntryCurrentlyInstalled(entry))
        }

        val affected = linkedSetOf<String>()
        for (leftIndex in finalEntries.indices) {
            for (rightIndex in leftIndex + 1 until finalEntries.size) {
                val left = finalEntries[leftIndex]
                val right = finalEntries[rightIndex]
                if (!packsHaveFileConflict(left, right)) {
                    continue
                }
                if (pairOrderChanged(left, right)) {
                    affected += left.metadata.identifier
                    affected += right.metadata.identifier
                }
            }
        }
        return affected
    }

    /**
     * An archive without files never conflicts, and the right archive is only extracted when the
     * left one has files.
     */
    private fun packsHaveFileConflict(left: PackArchiveEntry, right: PackArchiveEntry): Boolean {
        val leftFiles = inspectArchiveFiles(left)
        if (leftFiles.isEmpty()) {
            return false
        }
        val rightFiles = inspectArchiveFiles(right)
        return leftFiles.any(rightFiles::contains)
    }

    // Entries missing from the committed order always count as reordered.
    private fun pairOrderChanged(left: PackArchiveEntry, right: PackArchiveEntry): Boolean {
        // left precedes right in the current order, so a larger index for left in
        // entryArchiveOrder means the pair was swapped; indexes 3 and 1 return true. A staged key
        // not found in the snapshot counts as changed.
        val leftIndex = committedOrderIndex(left.key)
        val rightIndex = committedOrderIndex(right.key)
        if (leftIndex >= 0 && rightIndex >= 0) {
            return leftIndex > rightIndex
        }
        return true
    }

    /**
     * Installed means the installed metadata for the identifier has exactly this entry's version
     * string; a null entry is never installed.
     */
    private fun isEntryCurrentlyInstalled(entry: PackArchiveEntry?): Boolean {
        if (entry == null) {
            return false
        }
        val installed = installedByIdentifier[entry.metadata.identifier]
        return installed != null && entry.metadata.version == installed.version
    }

    private fun isInstalledVersion(entry: PackArchiveEntry): Boolean {
        val installed = installedByIdentifier[entry.metadata.identifier]
        return installed?.version == entry.metadata.version
    }

    /**
     * Extracts the archive into a staging folder, validates it and returns the relative paths of
     * the files in its merged install plan (declared targets plus resolved manifest targets). An
     * invalid pack throws IOException, and the staging folder is deleted either way.
     */
    private fun inspectArchiveFiles(entry: PackArchiveEntry): Set<String> {
        var staging: Path? = null
        try {
            staging = DlcPackArchive.extractToStaging(entry.archivePath, DlcPaths.dlcRoot()).stagingDir
            val inspection = DlcPackPackage.inspect(staging)
            val pack = inspection.pack
            if (!inspection.valid || pack == null) {
                throw IOException(inspection.error ?: "invalid DLC Pack")
            }
            val declared = DlcPackInstallPlan.build(pack, DlcPaths.gameDir(), DlcPaths.dlcRoot())
            val enriched = DlcPackInstallPlan.merge(declared, DlcPackCFResolver.resolveManifestTargets(pack), DlcPaths.gameDir(), DlcPaths.dlcRoot())
            return enriched.files.mapTo(LinkedHashSet()) { it.relativePath }
        } finally {
            DlcPackArchive.deleteRecursive(staging)
        }
    }

    /**
     * One line for each staged install of a displayed version that replaces an installed pack:
     * upgrade, downgrade or same-version replace. Null when no installed pack is affected.
     */
    private fun buildReplacementConfirmText(): String? {
        val lines = ArrayList<String>()
        for (group in archiveGroups) {
            val entry = group.displayEntry
            if (pendingInstalls[entry.metadata.identifier] !== entry) {
                continue
            }
            val installed = installedByIdentifier[entry.metadata.identifier] ?: continue
            val versionCompare = DlcPackMetadata.compareVersionStrings(entry.metadata.version, installed.version)
            when {
                versionCompare > 0 -> lines.add(
                    class_2561.method_43469(
                        "dlc_manager.pack.apply_confirm_upgrade",
                        entry.displayNameText, installed.version, entry.metadata.version
                    ).string
                )
                versionCompare < 0 -> lines.add(
                    class_2561.method_43469(
                        "dlc_manager.pack.apply_confirm_downgrade",
                        entry.displayNameText, installed.version, entry.metadata.version
                    ).string
                )
                else -> lines.add(
                    class_2561.method_43469(
                        "dlc_manager.pack.apply_confirm_replace",
                        entry.displayNameText, installed.version
                    ).string
                )
            }
        }
        return if (lines.isEmpty()) null else lines.joinToString("\n")
    }

    /**
     * Extracts and prechecks every staged install on the calling thread. Blocking issues, invalid
     * packs and exceptions are listed together with packs that need runtime confirmation. Any
     * message opens the runtime dialog, and accepting it starts the apply with runtime changes
     * allowed. Staging folders are always deleted.
     */
    private fun buildRuntimeConfirmText(): String? {
        val messages = ArrayList<String>()
        val installer = DlcPackInstaller(DlcPaths.gameDir(), DlcPaths.dlcRoot())
        for (group in archiveGroups) {
            val entry = group.displayEntry
            if (pendingInstalls[entry.metadata.identifier] !== entry) {
                continue
            }
            var staging: Path? = null
            try {
                staging = DlcPackArchive.extractToStaging(entry.archivePath, DlcPaths.dlcRoot()).stagingDir
                val inspection = DlcPackPackage.inspect(staging)
                val pack = inspection.pack
                if (!inspection.valid || pack == null) {
                    messages.add(inspection.error ?: "invalid DLC Pack")
                    continue
                }
                val precheck = installer.precheck(pack)
                if (precheck.hasBlockingIssues()) {
                    messages.add(DlcConfirmUtil.describePackBlockingPrecheck(precheck))
                } else if (precheck.requiresRuntimeConfirmation()) {
                    messages.add(
                        class_2561.method_43469(
                            "dlc_manager.pack.runtime_confirm_entry",
                            entry.displayNameText,
                            DlcConfirmUtil.describePackBlockingPrecheck(precheck)
                        ).string
                    )
                }
            } catch (ex: Exception) {
                messages.add(describeFailure(ex))
            } finally {
                DlcPackArchive.deleteRecursive(staging)
            }
        }
        return if (messages.isEmpty()) null else messages.joinToString("\n\n")
    }

    /**
     * Extracts, validates and prechecks the pack again just before installing; a blocking issue,
     * or a runtime change the user did not accept, aborts with IOException. The install replaces
     * when the identifier is already installed. It uses strict or runtime-allowing options, lets
     * the installer poll cancelRequested, and reports progress into the install band.
     */
    @Throws(IOException::class)
    private fun installArchive(
        installer: DlcPackInstaller,
        entry: PackArchiveEntry,
        allowRuntimeChanges: Boolean,
        displayMode: OperationDisplayMode,
        installOffset: Float,
        installSpan: Float
    ) {
        var staging: Path? = null
        try {
            staging = DlcPackArchive.extractToStaging(entry.archivePath, DlcPaths.dlcRoot()).stagingDir
            val inspection = DlcPackPackage.inspect(staging)
            val pack = inspection.pack
            if (!inspection.valid || pack == null) {
                throw IOException(inspection.error ?: "invalid DLC Pack")
            }
            val precheck = installer.precheck(pack)
            if (precheck.hasBlockingIssues() || precheck.requiresRuntimeConfirmation() && !allowRuntimeChanges) {
                throw IOException(DlcConfirmUtil.describePackBlockingPrecheck(precheck))
            }
            val replacingInstalled = installedByIdentifier.containsKey(pack.metadata.identifier)
            var options = if (allowRuntimeChanges) {
                DlcPackInstaller.InstallOptions.applyConfirmedRuntimeChanges()
            } else {
                DlcPackInstaller.InstallOptions.strict()
            }
            options = options.withCancelChecker { cancelRequested }
            options = options.withProgressListener { message, progress ->
                updateOperationProgress(
                    operationStatusFor(displayMode, entry, message),
                    normalizePhaseProgress(installOffset, installSpan, progress),
                    operationDetailFor(message)
                )
            }
            installer.install(pack, replacingInstalled, options)
        } finally {
            DlcPackArchive.deleteRecursive(staging)
        }
    }

    /**
     * Turns a pause or cancel request into DownloadCanceledException, which the worker's catch
     * blocks sort into pause or cancel.
     */
    @Throws(DlcDownloadService.DownloadCanceledException::class)
    private fun checkCanceled() {
        if (cancelRequested) {
            throw DlcDownloadService.DownloadCanceledException("canceled")
        }
    }

    // A negative progress stays indeterminate (-1).
    private fun normalizePhaseProgress(offset: Float, span: Float, progress: Float): Float {
        // Example: offset 0, span 0.35 and progress 1.5 clamps to 1 and gives 0.35.
        return if (progress < 0f) -1f else offset + progress.coerceIn(0f, 1f) * span
    }

    /**
     * The headline depends only on the mode, except that the source-selection key passes through
     * unchanged.
     */
    private fun operationStatusFor(mode: OperationDisplayMode, entry: PackArchiveEntry, fallback: String? = null): class_2561 {
        if (fallback == "dlc_manager.pack.selecting_source") {
            return class_2561.method_43471("dlc_manager.pack.selecting_source")
        }
        return when (mode) {
            OperationDisplayMode.UNINSTALLING -> class_2561.method_43471("dlc_manager.pack.operation_uninstalling")
            OperationDisplayMode.INSTALLING -> class_2561.method_43471("dlc_manager.pack.operation_installing")
            OperationDisplayMode.APPLYING -> class_2561.method_43471("dlc_manager.pack.operation_applying")
        }
    }

    /**
     * Strips trailing dots, ideographic full stops and ellipses, then adds a full-width colon and
     * the percentage: "Applying..." at 42% becomes "Applying：42%". Unknown progress ends in "..."
     * instead.
     */
    private fun formatOperationTitle(message: class_2561, progress: Float, progressText: String): class_2561 {
        val base = message.string.trimEnd('.', '\u3002', '\u2026')
        return if (progress >= 0f) {
            class_2561.method_43470(base + "\uff1a" + progressText)
        } else {
            class_2561.method_43470("$base...")
        }
    }

    private fun describeFailure(ex: Exception): String {
        val message = ex.message
        return if (message.isNullOrBlank()) {
            ex.javaClass.simpleName
        } else {
            message
        }
    }

    /**
     * Entering busy resets the cancel flags, the bar and the detail for the new operation; leaving
     * clears the operation but keeps the progress fields. Either way the message becomes the
     * status and the widgets are rebuilt.
     */
    private fun setBusy(value: Boolean, message: class_2561?, operation: BusyOperation = BusyOperation.NONE) {
        if (value) {
            cancelRequested = false
            cancelApplyRequested = false
            paused = false
            busyOperation = operation
            operationProgress = -1f
            operationStatus = message
            operationDetail = null
        } else {
            paused = false
            busyOperation = BusyOperation.NONE
            operationDetail = null
        }
        busy = value
        status = message
        rebuildPackWidgets()
    }

    /**
     * Can be called from any thread: the reset is queued onto the client thread. It then rescans
     * the archives and installed packs, rebuilds the widgets and, after a successful apply, asks
     * for a restart.
     */
    private fun finishBusy(message: class_2561?, promptRestart: Boolean = false) {
        class_310.method_1551().execute {
            busy = false
            cancelRequested = false
            cancelApplyRequested = false
            paused = false
            busyOperation = BusyOperation.NONE
            operationProgress = -1f
            operationStatus = null
            operationDetail = null
            pausedAllowRuntimeChanges = false
            status = message
            refreshEntries()
            rebuildPackWidgets()
            if (promptRestart) {
                showRestartPrompt()
            }
        }
    }

    /**
     * Keeps the screen busy but paused once the worker has stopped for a pause request. The
     * reinstall set is recorded so resume repeats it. The rescan refreshes the installed state, so
     * completed installs drop out of pendingInstalls.
     */
    private fun pauseApplyOperation() {
        class_310.method_1551().execute {
            busy = true
            cancelRequested = false
            cancelApplyRequested = false
            paused = true
            busyOperation = BusyOperation.APPLY
            operationProgress = -1f
            operationStatus = class_2561.method_43471("dlc_manager.pack.paused")
            operationDetail = null
            status = operationStatus
            pausedReinstallIdentifiers.clear()
            pausedReinstallIdentifiers.addAll(activeReinstallIdentifiers)
            refreshEntries()
            rebuildPackWidgets()
        }
    }

    /**
     * Clears the paused state and starts a fresh apply with the same runtime choice; because
     * installed state is re-read, applyOrderedChanges skips uninstalls that already happened.
     */
    private fun resumePausedApply() {
        if (!paused || busyOperation != BusyOperation.APPLY) {
            return
        }
        val allowRuntimeChanges = pausedAllowRuntimeChanges
        busy = false
        paused = false
        cancelRequested = false
        cancelApplyRequested = false
        busyOperation = BusyOperation.NONE
        startApplyPendingChanges(allowRuntimeChanges)
    }

    /**
     * First step of a pause: the worker notices cancelRequested at its next check and
     * pauseApplyOperation takes over. Ignored when a pause or cancel is already under way.
     */
    private fun requestPauseApplyOperation() {
        if (busyOperation != BusyOperation.APPLY || cancelRequested) {
            return
        }
        cancelApplyRequested = false
        cancelRequested = true
        status = class_2561.method_43471("dlc_manager.pack.pausing")
        operationStatus = status
        rebuildPackWidgets()
    }

    /**
     * While paused no worker is running, so cancel finishes at once; otherwise the running worker
     * is told to stop and then ends instead of pausing.
     */
    private fun requestCancelApplyOperation() {
        if (busyOperation != BusyOperation.APPLY) {
            return
        }
        cancelApplyRequested = true
        if (paused) {
            pausedReinstallIdentifiers.clear()
            val canceledMessage = class_2561.method_43471("dlc_manager.pack.canceled")
            finishBusy(canceledMessage, false)
            return
        }
        cancelRequested = true
        status = class_2561.method_43471("dlc_manager.pack.canceling")
        operationStatus = status
        rebuildPackWidgets()
    }

    /**
     * Accepting calls the client's stop method; declining shows this screen again.
     */
    private fun showRestartPrompt() {
        val minecraft = class_310.method_1551()
        minecraft.method_1507(
            class_410(
                { restart ->
                    if (restart) {
                        minecraft.method_1592()
                    } else {
                        minecraft.method_1507(this)
                    }
                },
                class_2561.method_43471("dlc_manager.title"),
                class_2561.method_43471("dlc_manager.pack.restart_prompt"),
                class_2561.method_43471("dlc_manager.restart_now"),
                class_2561.method_43471("dlc_manager.restart_later")
            )
        )
    }

    /**
     * While busy, a paused apply is canceled and a delete cannot be interrupted; anything else
     * gets a pause or cancel request. When idle with staged changes, the changes are discarded and
     * the entry order is written back to order.dc before leaving, undoing the live saves made by
     * moves.
     */
    private fun onBackOrCancel() {
        if (busy) {
            if (paused && busyOperation == BusyOperation.APPLY) {
                requestCancelApplyOperation()
                return
            }
            if (busyOperation == BusyOperation.DELETE) {
                return
            }
            cancelRequested = true
            status = if (busyOperation == BusyOperation.APPLY) {
                class_2561.method_43471("dlc_manager.pack.pausing")
            } else {
                class_2561.method_43471("dlc_manager.pack.canceling")
            }
            operationStatus = status
            operationDetail = null
            rebuildPackWidgets()
            return
        }
        if (hasPendingChanges()) {
            pendingInstalls.clear()
            pendingUninstalls.clear()
            currentArchiveOrder = entryArchiveOrder.toList()
            committedArchiveOrder = entryArchiveOrder.toList()
            saveLiveOrder(entryArchiveOrder)
            sortArchiveGroupsByCurrentOrder()
            returnToParent()
            return
        }
        returnToParent()
    }

    /**
     * Resets the busy flags and frees the icon textures before showing the parent; it does not
     * wait for a running worker.
     */
    private fun returnToParent() {
        busy = false
        paused = false
        cancelRequested = false
        cancelApplyRequested = false
        busyOperation = BusyOperation.NONE
        activeReinstallIdentifiers = emptySet()
        releaseIconTextures()
        class_310.method_1551().method_1507(parent)
    }

    /**
     * Switches the version a card shows and acts on, dropping any staged install or uninstall for
     * that pack; unknown identifiers or keys are ignored.
     */
    fun selectPackVersion(identifier: String, versionKey: String) {
        val group = findGroup(identifier) ?: return
        val entry = group.versions.firstOrNull { it.key == versionKey } ?: return
        versionDropdownIdentifier = null
        selectedVersionByIdentifier[identifier] = entry.key
        pendingInstalls.remove(identifier)
        pendingUninstalls.remove(identifier)
        archiveGroups = archiveGroups.map { if (it.identifier == identifier) it.copy(selectedVersionKey = entry.key) else it }
        rebuildPackWidgets()
    }

    /**
     * Frees the icons, uninstalls packs incompatible with the current version, reloads installed
     * metadata and archives, and reconciles the order and staged state. The order comes from
     * order.dc unless the user has unsaved reordering, which is kept. Staged installs are matched
     * again by key because the scan creates new entry objects and pendingInstalls is compared by
     * identity.
     */
    private fun refreshEntries() {
        // Keys are captured first, because releaseIconTextures empties archiveGroups and the old
        // entries are replaced.
        val pendingInstallKeys = pendingInstalls.mapValues { it.value.key }
        releaseIconTextures()
        uninstallIncompatibleInstalledPacks()
        installedByIdentifier = loadInstalledPacks()
        val scanned = scanPackArchives()
        val saved = DlcPackOrder.load(packOrderPath())
        val preserveCurrentOrder = currentArchiveOrder.isNotEmpty() &&
            hasOrderChanges()

        val normalizedSaved = normalizeGroupOrder(saved, scanned)
        if (!orderSnapshotInitialized) {
            entryArchiveOrder = normalizedSaved.toList()
            orderSnapshotInitialized = true
        }

        // Unsaved reordering is kept, reduced to packs that still exist; otherwise the saved
        // order, cleaned against the scan, is used and also becomes the entry snapshot.
        committedArchiveOrder = when {
            preserveCurrentOrder -> normalizeGroupOrder(currentArchiveOrder, scanned)
            else -> normalizedSaved
        }
        if (!preserveCurrentOrder) {
            entryArchiveOrder = committedArchiveOrder.toList()
        }
        // The normalized order is written back at once, so the file only lists packs that were
        // found.
        saveLiveOrder(committedArchiveOrder)
        currentArchiveOrder = committedArchiveOrder

        archiveGroups = scanned
        normalizeGroupSelections()
        sortArchiveGroupsByCurrentOrder()
        pendingInstalls.clear()
        for (group in archiveGroups) {
            val entry = group.displayEntry
            // A staged install survives only if it is still the displayed version and not yet
            // installed.
            if (!isEntryCurrentlyInstalled(entry) && entry.key == pendingInstallKeys[entry.metadata.identifier]) {
                pendingInstalls[entry.metadata.identifier] = entry
            }
        }
        // Uninstalls of packs whose archives are all gone are dropped.
        pendingUninstalls.removeIf { isUninstallStale(it) }
        // Keeps the selection inside the new list, or -1 when the list is empty.
        if (selectedIndex >= archiveGroups.size) {
            selectedIndex = if (archiveGroups.isEmpty()) -1 else archiveGroups.size - 1
        }
        clampScroll()
    }

    private fun packOrderPath(): Path =
        CrossPlatformRuntime.configDir().resolve("dlc_manager").resolve("order.dc")

    /**
     * Writes the given order to `order.dc` immediately.
     */
    private fun saveLiveOrder(order: List<String>) {
        DlcPackOrder.save(packOrderPath(), order)
    }

    /** Path of the archive relative to the pack folder, with `/` separators; the file name if it lies outside. */
    private fun archiveOrderPath(archive: Path): String {
        val packRoot = DlcPaths.dlcRoot().resolve("pack").toAbsolutePath().normalize()
        val normalized = archive.toAbsolutePath().normalize()
        return try {
            // A path that cannot be made relative to the pack folder makes relativize throw, and
            // the bare file name is used instead.
            packRoot.relativize(normalized).toString().replace('\\', '/')
        } catch (_: IllegalArgumentException) {
            archive.fileName.toString()
        }
    }

    private fun collectArchiveKeys(groups: List<PackArchiveGroup>): List<String> =
        groups.map { it.orderKey }

    /**
     * Keys missing from the current order sort after all listed ones; sortedBy is stable, so they
     * keep their scan order.
     */
    private fun orderIndex(key: String): Int {
        val index = currentArchiveOrder.indexOf(key)
        return if (index < 0) Int.MAX_VALUE else index
    }

    /**
     * Positions come from entryArchiveOrder; -1 when the key is absent.
     */
    private fun committedOrderIndex(key: String): Int =
        entryArchiveOrder.indexOf(key)

    private fun sortArchiveGroupsByCurrentOrder() {
        archiveGroups = archiveGroups.sortedBy { orderIndex(it.orderKey) }
    }

    /**
     * Lists the zip files directly in dlcRoot/pack, without subfolders, and keeps those that open
     * as zips. Each is inspected in file-name order, ignoring case, and the results are grouped;
     * archives that fail inspection are left out.
     */
    private fun scanPackArchives(): List<PackArchiveGroup> {
        val packRoot = DlcPaths.dlcRoot().resolve("pack")
        try {
            Files.createDirectories(packRoot)
        } catch (_: IOException) {
            // Keep best-effort scanning when directory creation fails.
        }
        // If the folder still does not exist, there is nothing to scan.
        if (!Files.isDirectory(packRoot)) return emptyList()

        val out = ArrayList<PackArchiveEntry>()
        try {
            Files.list(packRoot).use { stream ->
                stream
                    .filter { isArchiveCandidate(it) }
                    .filter { isArchiveValid(it) }
                    // Sorted for a stable scan order.
                    .sorted { a, b -> comparePackPaths(a, b) }
                    .forEach { path -> addPackEntries(path, out) }
            }
        } catch (_: Exception) {
            // Scanning is best-effort; return partial results collected so far.
        }
        return groupArchiveEntries(out)
    }

    /**
     * Groups scanned archives by pack identifier, one group per identifier with its versions sorted.
     */
    private fun groupArchiveEntries(entries: List<PackArchiveEntry>): List<PackArchiveGroup> {
        // LinkedHashMap keeps groups in the order their first archive was scanned.
        val byIdentifier = LinkedHashMap<String, MutableList<PackArchiveEntry>>()
        for (entry in entries) {
            byIdentifier.computeIfAbsent(entry.metadata.identifier) { ArrayList() }.add(entry)
        }

        val groups = ArrayList<PackArchiveGroup>()
        for ((identifier, versions) in byIdentifier) {
            versions.sortWith(::comparePackVersions)
            val installed = installedByIdentifier[identifier]
            // The installed version's archive anchors the order slot; without one, the newest
            // version does.
            val orderEntry =
                installed?.let { versions.firstOrNull { entry -> entry.metadata.version == it.version } }
                    ?: versions.first()
            // The stored selection may match either a key or a bare version string; with no match,
            // the order entry is shown.
            val selected = selectedVersionByIdentifier[identifier]
            val displayEntry = versions.firstOrNull { entry ->
                entry.key == selected || entry.metadata.version == selected
            } ?: orderEntry
            groups.add(
                PackArchiveGroup(
                    identifier = identifier,
                    versions = versions,
                    orderKey = orderEntry.key,
                    selectedVersionKey = displayEntry.key,
                ),
            )
        }
        return groups
    }

    /**
     * Drops selections for vanished packs and writes back the actual displayed key of each group,
     * so selectedVersionByIdentifier afterwards holds only valid keys.
     */
    private fun normalizeGroupSelections() {
        val validIdentifiers = HashSet<String>().apply {
            for (group in archiveGroups) add(group.identifier)
        }
        selectedVersionByIdentifier.keys.removeIf { it !in validIdentifiers }
        archiveGroups = archiveGroups.map { group ->
            val selected = selectedVersionByIdentifier[group.identifier]
            val display = group.versions.firstOrNull { entry ->
                entry.key == selected || entry.metadata.version == selected
            } ?: group.displayEntry
            selectedVersionByIdentifier[group.identifier] = display.key
            group.copy(selectedVersionKey = display.key)
        }
    }

    /**
     * Maps each saved key to its pack's current order key by identifier, so a saved key of another
     * version still keeps the pack's position. Duplicates and unknown packs are dropped, and packs
     * missing from the saved order are appended in scan order. Saved [b.zip#y@1, old.zip#x@1] with
     * x's key a.zip#x@2 gives [b.zip#y@1, a.zip#x@2].
     */
    private fun normalizeGroupOrder(
        savedOrder: Collection<String>?,
        groups: List<PackArchiveGroup>,
    ): List<String> {
        val out = ArrayList<String>()
        if (savedOrder != null) {
            for (key in savedOrder) {
                val identifier = identifierFromOrderKey(key) ?: continue
                val group = groups.firstOrNull { it.identifier == identifier }
                if (group != null && group.orderKey !in out) {
                    out.add(group.orderKey)
                }
            }
        }
        for (group in groups) {
            if (group.orderKey !in out) {
                out.add(group.orderKey)
            }
        }
        return out
    }

    private fun orderKeyMatchesIdentifier(key: String, identifier: String): Boolean =
        identifierFromOrderKey(key) == identifier

    /** Extracts the identifier between the last `#` and the last `@` of an order key. */
    private fun identifierFromOrderKey(key: String?): String? {
        if (key.isNullOrBlank()) return null
        val hash = key.lastIndexOf('#')
        val at = key.lastIndexOf('@')
        if (hash >= 0 && at > hash + 1) {
            return key.substring(hash + 1, at).takeIf { it.isNotBlank() }
        }
        return null
    }

    private fun findGroup(identifier: String): PackArchiveGroup? =
        archiveGroups.firstOrNull { it.identifier == identifier }

    private fun isArchiveCandidate(path: Path): Boolean =
        Files.isRegularFile(path) && path.fileName.toString().lowercase(Locale.ROOT).endsWith(".zip")

    /**
     * Opening the zip is the validity test; any exception rejects the file.
     */
    private fun isArchiveValid(path: Path): Boolean =
        try {
            ZipFile(path.toFile()).use { true }
        } catch (_: Exception) {
            false
        }

    private fun comparePackPaths(a: Path, b: Path): Int =
        a.fileName.toString().compareTo(b.fileName.toString(), ignoreCase = true)

    private fun addPackEntries(path: Path, out: ArrayList<PackArchiveEntry>) {
        inspectArchive(path)?.let(out::add)
    }

    // Newest version first, ties broken by archive path
    private fun comparePackVersions(a: PackArchiveEntry, b: PackArchiveEntry): Int =
        DlcPackMetadata.compareVersionStrings(b.metadata.version, a.metadata.version)
            .let { if (it != 0) it else a.archiveOrderPath.compareTo(b.archiveOrderPath, ignoreCase = true) }

    // A pending uninstall is stale once its pack has no archive left or is no longer installed.
    private fun isUninstallStale(identifier: String): Boolean =
        archiveGroups.none { it.identifier == identifier }

    /**
     * Extracts to a staging folder, validates the pack and builds its entry: name and description
     * in the client's language, the authors (or an unknown-author text when none) and the icon.
     * Invalid packs and exceptions give null, and the staging folder is always deleted.
     */
    private fun inspectArchive(archive: Path): PackArchiveEntry? {
        var staging: Path? = null
        return try {
            staging = DlcPackArchive.extractToStaging(archive, DlcPaths.dlcRoot()).stagingDir
            val inspected = DlcPackPackage.inspect(staging)
            val pack = inspected.pack
            if (!inspected.valid || pack == null) {
                null
            } else {
                val language = class_310.method_1551().field_1690.field_1883
                val displayName = pack.metadata.displayNameComponent(language)
                val description = pack.metadata.descriptionComponent(language)
                val authors = pack.metadata.authors.ifEmpty {
                    listOf(class_2561.method_43471("dlc_manager.pack.unknown_author").string)
                }
                // The joined authors are parsed as formatted text for the author field, while
                // authorNames keeps the separate names for wrapping.
                val authorText = DlcTextFormatter.parse(authors.joinToString(", "))
                // The icon is read from the staging folder before the finally block deletes it.
                val icon = loadIconTexture(pack.iconFile)
                PackArchiveEntry(
                    archive.toAbsolutePath().normalize(),
                    archiveOrderPath(archive),
                    pack.metadata,
                    displayName,
                    description,
                    authorText,
                    authors,
                    icon?.location,
                    icon?.width ?: 0,
                    icon?.height ?: 0
                )
            }
        } catch (_: Exception) {
            null
        } finally {
            DlcPackArchive.deleteRecursive(staging)
        }
    }

    /**
     * Reads the image into a dynamic texture registered under a unique name. On failure the image
     * is closed, unless the texture has already taken it over.
     */
    private fun loadIconTexture(iconFile: Path?): IconTexture? {
        if (iconFile == null || !Files.isRegularFile(iconFile)) {
            return null
        }

        var image: class_1011? = null
        return try {
            Files.newInputStream(iconFile).use { input -> image = class_1011.method_4309(input) }
            val loadedImage = image ?: return null
            val width = loadedImage.method_4307()
            val height = loadedImage.method_4323()
            val texture = class_1043(loadedImage)
            // The texture now owns the image, so it must not be closed here any more.
            image = null
            iconTextureSerial++
            val location = class_310.method_1551().method_1531().method_4617(
                "dlc_pack_icon/$iconTextureSerial",
                texture
            )
            IconTexture(location, width, height)
        } catch (_: Exception) {
            image?.close()
            null
        }
    }

    /**
     * Unregisters every icon of the current groups and empties the list, so a rescan has to follow
     * before the list is drawn again.
     */
    private fun releaseIconTextures() {
        for (group in archiveGroups) {
            for (version in group.versions) {
                val location = version.iconTexture ?: continue
                class_310.method_1551().method_1531().method_4615(location)
            }
        }
        archiveGroups = emptyList()
    }

    /**
     * Reads meta.dc from each folder under dlcRoot/tmp/pack, skipping unreadable files and blank
     * identifiers; when two folders share an identifier, the one listed later wins.
     */
    private fun loadInstalledPacks(): Map<String, DlcPackMeta> {
        val packRoot = DlcPaths.dlcRoot().resolve("tmp").resolve("pack")
        val out = HashMap<String, DlcPackMeta>()
        if (!Files.isDirectory(packRoot)) {
            return out
        }

        try {
            Files.list(packRoot).use { paths ->
                paths
                    .filter { path -> Files.isDirectory(path) && Files.exists(path.resolve("meta.dc")) }
                    .forEach { path ->
                        try {
                            val meta = DlcPackMeta.load(path.resolve("meta.dc"))
                            if (meta != null && meta.identifier.isNotBlank()) {
                                out[meta.identifier] = meta
                            }
                        } catch (_: Exception) {
                        }
                    }
            }
        } catch (_: Exception) {
        }
        return out
    }

    /**
     * Runs on every refresh; the status reports how many packs were removed, or why the removal
     * failed.
     */
    private fun uninstallIncompatibleInstalledPacks() {
        try {
            val reports = DlcPackUpdateCoordinator(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                .uninstallIncompatibleForCurrentVersion()
            if (reports.isNotEmpty()) {
                status = class_2561.method_43469(
                    "dlc_manager.pack.auto_uninstalled_incompatible",
                    reports.size
                )
            }
        } catch (ex: Exception) {
            status = class_2561.method_43469(
                "dlc_manager.pack.auto_uninstall_failed",
                ex.message ?: ex.javaClass.simpleName
            )
        }
    }

    private fun hasPendingChanges(): Boolean {
        return hasPackOperationChanges() || hasOrderChanges()
    }

    private fun hasPackOperationChanges(): Boolean {
        return pendingInstalls.isNotEmpty() || pendingUninstalls.isNotEmpty()
    }

    /**
     * Order counts as changed only against the entry snapshot, not against the file.
     */
    private fun hasOrderChanges(): Boolean {
        return currentArchiveOrder != entryArchiveOrder
    }

    private fun canMoveUp(index: Int): Boolean {
        return index > 0
    }

    private fun canMoveDown(index: Int): Boolean {
        // Moving down needs a following card; index -1 can never move.
        return index in 0 until (archiveGroups.size - 1)
    }

    /**
     * The list is centered and at most 470 pixels wide, with 14-pixel margins on narrow screens.
     */
    private val listLeft: Int
        get() = max(14, field_22789 / 2 - 235)

    private val listRight: Int
        get() = min(field_22789 - 14, field_22789 / 2 + 235)

    private val listTop: Int
        get() = 54

    /**
     * At least 96 pixels tall; otherwise it ends 42 pixels above the bottom, leaving room for the
     * buttons.
     */
    private val listBottom: Int
        get() = max(listTop + 96, field_22790 - 42)

    /**
     * Content height beyond the visible list height; 0 when everything fits.
     */
    private val maxScroll: Int
        get() = max(0, totalContentHeight() - (listBottom - listTop))

    private fun clampScroll() {
        scrollOffset = max(0, min(maxScroll, scrollOffset))
    }

    /**
     * Scrolls just enough to show the selected card: its top is aligned with the list top when it
     * sits above, or its bottom with the list bottom when it sticks out below. A card entirely off
     * screen gets no rowTop and the scroll stays as it is.
     */
    private fun ensureSelectionVisible() {
        if (selectedIndex < 0) {
            return
        }
        val right = listRight - SCROLLBAR_WIDTH - rowInnerPadding
        val top = rowTop(selectedIndex, right) ?: return
        if (top < listTop) {
            scrollOffset = rowContentTop(selectedIndex, right)
        } else {
            val height = rowHeight(archiveGroups[selectedIndex], right)
            if (top + height > listBottom) {
                scrollOffset = rowContentTop(selectedIndex, right) + height - (listBottom - listTop)
            }
        }
        clampScroll()
    }

    /**
     * Only active when content overflows; the bounds are inclusive on both axes.
     */
    private fun isInsideScrollbar(mouseX: Double, mouseY: Double): Boolean {
        if (maxScroll <= 0) {
            return false
        }
        val x = listRight - SCROLLBAR_WIDTH
        return mouseX >= x.toDouble() && mouseX <= (x + SCROLLBAR_WIDTH).toDouble() && mouseY >= listTop.toDouble() && mouseY <= listBottom.toDouble()
    }

    /**
     * Maps the thumb's top (pointer minus grab offset) along the track to a scroll offset. With
     * track 200, thumb 50, travel 150 and maxScroll 600, a thumb top 75 pixels down gives ratio
     * 0.5 and offset 300.
     */
    private fun updateScrollFromMouse(mouseY: Double) {
        val maxScrollValue = maxScroll
        if (maxScrollValue <= 0) {
            return
        }

        val track = max(1, listBottom - listTop)
        val barHeight = scrollBarHeight(track)
        val travel = max(1, track - barHeight)
        val ratio = max(0.0, min(1.0, (mouseY - listTop.toDouble() - scrollbarDragOffset) / travel.toDouble()))
        scrollOffset = max(0, min(maxScrollValue, (ratio * maxScrollValue).roundToInt()))
    }

    /**
     * A press on the thumb keeps its grab point, while a press on the empty track centers the
     * thumb on the pointer.
     */
    private fun scrollbarDragOffset(mouseY: Double): Double {
        val maxScrollValue = maxScroll
        if (maxScrollValue <= 0) {
            return 0.0
        }

        val track = max(1, listBottom - listTop)
        val barHeight = scrollBarHeight(track)
        val travel = max(1, track - barHeight)
        val barY = listTop + (travel * (scrollOffset.toDouble() / maxScrollValue)).roundToInt()
        return if (mouseY >= barY.toDouble() && mouseY <= (barY + barHeight).toDouble()) {
            mouseY - barY.toDouble()
        } else {
            barHeight / 2.0
        }
    }

    private fun drawScrollBar(guiGraphics: class_332) {
        val maxScrollValue = maxScroll
        if (maxScrollValue <= 0) {
            return
        }

        val trackHeight = max(1, listBottom - listTop)
        val barHeight = scrollBarHeight(trackHeight)
        val travel = max(1, trackHeight - barHeight)
        val barY = listTop + (travel * (scrollOffset.toDouble() / maxScrollValue)).roundToInt()
        val x = listRight - SCROLLBAR_WIDTH
        guiGraphics.method_25294(x, listTop, x + SCROLLBAR_WIDTH, listBottom, 0x663A3F48)
        guiGraphics.method_25294(x, barY, x + SCROLLBAR_WIDTH, barY + barHeight, 0xFF8A95A8.toInt())
    }

    /**
     * Thumb size in proportion of visible to total content, at least 18 pixels and at most the
     * track. Track 200 and content 800 give 200 × 200 / 800 = 50.
     */
    private fun scrollBarHeight(trackHeight: Int): Int {
        val totalHeight = max(trackHeight, totalContentHeight())
        return max(18, trackHeight * trackHeight / max(1, totalHeight)).coerceAtMost(trackHeight)
    }

    private fun drawProgressBar(guiGraphics: class_332, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        val filled = if (progress >= 0.0f) (width * progress.coerceIn(0.0f, 1.0f)).roundToInt() else 0
        guiGraphics.method_25294(x, y, x + width, y + height, 0xFF2B2B2B.toInt())
        if (progress < 0.0f) {
            // Negative progress means unknown: draw a moving pulse instead of a fill.
            val pulse = ((class_156.method_658() / 12L) % width).toInt()
            guiGraphics.method_25294(
                x + pulse.coerceAtMost(width - 24),
                y,
                x + (pulse + 24).coerceAtMost(width),
                y + height,
                0xFF66CCFF.toInt()
            )
        } else {
            guiGraphics.method_25294(x, y, x + filled, y + height, 0xFF66CCFF.toInt())
        }
    }

    private fun updateOperationProgress(message: class_2561, progress: Float) {
        updateOperationProgress(message, progress, null)
    }

    private fun updateOperationProgress(message: class_2561, progress: Float, detail: class_2561?) {
        operationStatus = message
        operationProgress = progress
        operationDetail = detail
    }

    /**
     * Turns the installer's English progress messages into translated detail lines, passing the
     * text after the prefix as an argument. Strings that already are dlc_manager keys are
     * translated directly, and anything else is parsed as formatted text. Blank input and the
     * source-selection key give no detail.
     */
    private fun operationDetailFor(raw: String?): class_2561? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty() || text == "dlc_manager.pack.selecting_source") {
            return null
        }

        return when {
            text.startsWith("Downloading ") -> class_2561.method_43469("dlc_manager.pack.downloading_file", text.removePrefix("Downloading "))
            text.startsWith("Resolved ") -> class_2561.method_43469("dlc_manager.pack.resolved_file", text.removePrefix("Resolved "))
            text.startsWith("Installing ") -> class_2561.method_43469("dlc_manager.pack.installing", text.removePrefix("Installing "))
            // Checked before the general "Uninstalling " prefix, which would otherwise match it.
            text.startsWith("Uninstalling installed DLC items") -> class_2561.method_43471("dlc_manager.pack.operation_uninstalling")
            text.startsWith("Uninstalling ") -> class_2561.method_43469("dlc_manager.pack.uninstalling", text.removePrefix("Uninstalling "))
            text.startsWith("Restoring ") -> class_2561.method_43469("dlc_manager.pack.restoring_file", text.removePrefix("Restoring "))
            text.startsWith("Preparing ") -> class_2561.method_43469("dlc_manager.pack.preparing_pack", text.removePrefix("Preparing "))
            text.startsWith("Backing up ") -> class_2561.method_43469("dlc_manager.pack.backing_up_pack", text.removePrefix("Backing up "))
            text == "Applying runtime changes" -> class_2561.method_43471("dlc_manager.pack.applying_runtime")
            text == "Writing metadata" -> class_2561.method_43471("dlc_manager.pack.writing_metadata")
            text.startsWith("Installed ") -> class_2561.method_43469("dlc_manager.pack.installed_pack", text.removePrefix("Installed "))
            text.startsWith("Uninstalled ") -> class_2561.method_43469("dlc_manager.pack.uninstalled_pack", text.removePrefix("Uninstalled "))
            text.startsWith("dlc_manager.") -> class_2561.method_43471(text)
            else -> DlcTextFormatter.parse(text)
        }
    }

    private fun trimToWidth(text: class_2561, width: Int): class_5481 {
        if (field_22793.method_27525(text) <= width) {
            return text.method_30937()
        }
        return field_22793.method_1728(text, max(1, width)).firstOrNull() ?: class_5481.field_26385
    }

    /**
     * Card height from the same layout renderEntry draws, at least 80. One title line, one author
     * line and two description lines give 6 + 10 + 4 + 10 + 4 + 18 + 4 + 20 = 76. Two action
     * buttons need 36, so the height is max(76, 36, 38) + 8 = 84.
     */
    private fun rowHeight(group: PackArchiveGroup, right: Int): Int {
        val entry = group.displayEntry
        val textX = listLeft + ORDER_BUTTON_WIDTH + 12 + ICON_SIZE + 8
        val textRight = right - BUTTON_WIDTH - 18
        val textWidth = max(1, textRight - textX)
        val homepagePrompt = homepagePrompt(entry)
        val homepageWidth = if (homepagePrompt != null) {
            min(
                (field_22793.method_27525(homepagePrompt) * HOMEPAGE_PROMPT_SCALE).roundToInt(),
                max(1, textWidth / 2)
            )
        } else {
            0
        }
        val gap = if (homepagePrompt != null) HOMEPAGE_PROMPT_GAP else 0
        val titleWidth = max(1, textWidth - homepageWidth - gap)
        val titleLines = max(1, field_22793.method_1728(entry.displayName, titleWidth).size)
        val metaLines = authorLines(entry, textWidth).size
        val descLines = max(1, field_22793.method_1728(entry.description, textWidth).size)
        val textHeight = ROW_PADDING_TOP + titleLines * 10 + 4 + metaLines * 10 + 4 + VERSION_LINE_HEIGHT + 4 + descLines * 10
        val actionCount = actionButtons(group).size
        val buttonHeight = max(BUTTON_HEIGHT, actionCount * BUTTON_HEIGHT + (actionCount - 1) * BUTTON_GAP)
        val visualHeight = 38
        return max(ROW_HEIGHT, max(textHeight, max(buttonHeight, visualHeight)) + ROW_PADDING_BOTTOM)
    }

    private fun homepagePrompt(entry: PackArchiveEntry): class_2561? {
        val url = entry.metadata.links["homepage"]
        return if (url.isNullOrBlank()) {
            null
        } else {
            class_2561.method_43471("dlc_manager.pack.double_click_homepage")
        }
    }

    /**
     * Packs the author prefix and names into lines no wider than width, each line a list of text
     * parts drawn side by side. The prefix never starts a new line, and every name after the first
     * wraps together with its comma, so no line begins with a separator. A single name wider than
     * width still gets its own line, and the result is never empty.
     */
    private fun authorLines(entry: PackArchiveEntry, width: Int): List<List<class_2561>> {
        val prefix = class_2561.method_43471("dlc_manager.pack.author_prefix")
        val separator = class_2561.method_43470(", ")
        val lines = mutableListOf<MutableList<class_2561>>()
        var currentLine = mutableListOf<class_2561>()
        var currentWidth = 0

        // Adds several parts as one unit so they always wrap together.
        fun addParts(parts: List<class_2561>, allowNewLine: Boolean) {
            val partWidth = parts.sumOf { field_22793.method_27525(it) }
            if (allowNewLine && currentLine.isNotEmpty() && currentWidth + partWidth > width) {
                lines.add(currentLine)
                currentLine = mutableListOf()
                currentWidth = 0
            }
            currentLine.addAll(parts)
            currentWidth += partWidth
        }

        fun addPart(part: class_2561, allowNewLine: Boolean) {
            val partWidth = field_22793.method_27525(part)
            if (allowNewLine && currentLine.isNotEmpty() && currentWidth + partWidth > width) {
                lines.add(currentLine)
                currentLine = mutableListOf()
                currentWidth = 0
            }
            currentLine.add(part)
            currentWidth += partWidth
        }

        addPart(prefix, false)
        entry.authorNames.forEachIndexed { index, author ->
            val authorPart = DlcTextFormatter.parse(author)
            if (index > 0) {
                addParts(listOf(separator, authorPart), true)
            } else {
                addPart(authorPart, true)
            }
        }
        if (currentLine.isNotEmpty()) {
            lines.add(currentLine)
        }

        return if (lines.isEmpty()) listOf(listOf(prefix)) else lines
    }

    /**
     * Screen y of a row, or null when it lies wholly above or below the visible list.
     */
    private fun rowTop(index: Int, right: Int): Int? {
        if (index !in archiveGroups.indices) return null
        val y = listTop - scrollOffset + rowContentTop(index, right)
        return y.takeIf { it < listBottom && it + rowHeight(archiveGroups[index], right) > listTop }
    }

    /**
     * Walks the rows from the scrolled top to find the one under the pointer; -1 outside the list
     * or below the last row.
     */
    private fun entryAt(mouseY: Double): Int {
        if (mouseY < listTop || mouseY >= listBottom) return -1
        var y = listTop - scrollOffset
        val right = listRight - SCROLLBAR_WIDTH - rowInnerPadding
        archiveGroups.forEachIndexed { index, group ->
            if (y >= listBottom) return -1
            val rowHeight = rowHeight(group, right)
            if (mouseY >= y && mouseY < y + rowHeight) return index
            y += rowHeight
        }
        return -1
    }

    /**
     * Sum of the heights of all earlier rows, the row's offset in the content without scrolling.
     */
    private fun rowContentTop(index: Int, right: Int): Int {
        var y = 0
        for (rowIndex in 0 until index) y += rowHeight(archiveGroups[rowIndex], right)
        return y
    }

    private fun totalContentHeight(): Int {
        val right = listRight - SCROLLBAR_WIDTH - rowInnerPadding
        return archiveGroups.sumOf { rowHeight(it, right) }
    }

    /**
     * Re-runs the screen's init at its current size, which clears and recreates every button.
     */
    private fun rebuildPackWidgets() = method_25423(class_310.method_1551(), field_22789, field_22790)

    /**
     * Escape closes the screen unless an operation is running; a paused apply may be closed.
     */
    override fun method_25422(): Boolean = !busy || paused

    /**
     * While paused it leaves directly, skipping the back button's discard step; when idle it
     * behaves like back; while running it does nothing.
     */
    override fun method_25419() {
        when {
            paused -> returnToParent()
            !busy -> onBackOrCancel()
        }
    }

    /**
     * Layout constants in pixels; BUTTON_HEIGHT plus BUTTON_GAP gives the 20-pixel step that the
     * button drawing and hit tests hard-code.
     */
    companion object {
        private const val ROW_HEIGHT = 80
        private const val ROW_PADDING_TOP = 6
        private const val ROW_PADDING_BOTTOM = 8
        private const val ICON_SIZE = 32
        private const val BUTTON_WIDTH = 58
        private const val BUTTON_HEIGHT = 16
        private const val BUTTON_GAP = 4
        private const val VERSION_LINE_HEIGHT = 18
        private const val VERSION_VALUE_GAP = 6
        private const val VERSION_BUTTON_HORIZONTAL_PADDING = 6
        private const val VERSION_BUTTON_TEXT_COLOR = 0xAFC8FF
        private const val VERSION_DROPDOWN_ITEM_HEIGHT = 18
        private const val ORDER_BUTTON_WIDTH = 18
        /**
         * Two slots are always reserved, so each arrow keeps its place when the other is hidden.
         */
        private const val ORDER_BUTTON_SLOTS = 2
        private const val HOMEPAGE_PROMPT_GAP = 12
        private const val HOMEPAGE_PROMPT_SCALE = 0.85f
        private const val SCROLLBAR_WIDTH = 6
        private const val SCROLL_STEP = 24
        private const val rowInnerPadding = 4
    }
}
