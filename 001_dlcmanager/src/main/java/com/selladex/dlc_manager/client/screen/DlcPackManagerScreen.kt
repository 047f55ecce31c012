package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.pack.DlcPackMeta
import com.selladex.dlc_manager.client.remote.DlcRemoteManager
import com.selladex.dlc_manager.core.DlcConfig
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437

class DlcPackManagerScreen(private val parent: class_437?) :
    DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.pack.manager_title")) {
    private enum class BusyOperation {
        NONE,
        APPLY,
        IMPORT,
        DELETE,
    }

    private var importButton: class_4185? = null
    private var urlButton: class_4185? = null
    private var applyButton: class_4185? = null
    private var backButton: class_4185? = null
    private var completeButton: class_4185? = null
    private val pendingInstalls = LinkedHashMap<String, PackArchiveEntry>()
    private val pendingUninstalls = LinkedHashSet<String>()
    private var archiveGroups: List<PackArchiveGroup> = emptyList()
    private var entryArchiveOrder: List<String> = emptyList()
    private var committedArchiveOrder: List<String> = emptyList()
    private var currentArchiveOrder: List<String> = emptyList()
    private var orderSnapshotInitialized = false
    private var installedByIdentifier: Map<String, DlcPackMeta> = emptyMap()
    private val selectedVersionByIdentifier = LinkedHashMap<String, String>()
    private var selectedIndex = -1
    private var versionDropdownIdentifier: String? = null
    private var scrollOffset = 0
    private var draggingScrollbar = false
    private var scrollbarDragOffset = 0.0
    private var lastClickKey: String? = null
    private var lastClickAt = 0L
    private var status: class_2561? = null

    @Volatile
    private var busy = false

    @Volatile
    private var cancelRequested = false

    @Volatile
    private var cancelApplyRequested = false

    @Volatile
    private var paused = false

    @Volatile
    private var busyOperation = BusyOperation.NONE

    @Volatile
    private var operationProgress = -1.0f

    @Volatile
    private var operationStatus: class_2561? = null

    @Volatile
    private var operationDetail: class_2561? = null
    private var pausedAllowRuntimeChanges = false
    private val pausedReinstallIdentifiers = LinkedHashSet<String>()

    @Volatile
    private var activeReinstallIdentifiers: Set<String> = emptySet()
    private var iconTextureSerial = 0

    override fun method_25426() {
        if (!busy) {
            refreshEntries()
        }
        method_37067()
        val buttonWidth = 104
        val buttonHeight = 20
        val y = field_22790 - 28
        if (busy) {
            val gap = 8
            val startX = field_22789 / 2 - buttonWidth - gap / 2
            val canResume = paused && busyOperation == BusyOperation.APPLY
            val applying = busyOperation == BusyOperation.APPLY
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
            back.field_22763 = applying || canResume
            backButton = cancel
            method_37063(cancel)
            method_37063(back)
            return
        }
        addCompleteButton()

        val gap = 8
        val total = buttonWidth * 4 + gap * 3
        val startX = field_22789 / 2 - total / 2
        val importPackButton = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack.import")) {
            importPackArchive()
        }.method_46434(startX, y, buttonWidth, buttonHeight).method_46431()
        importPackButton.field_22763 = DlcConfig.isPackFuncOn() && !busy

        val url = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack.import_url")) {
            class_310.method_1551().method_1507(DlcPackUrlScreen(this))
        }.method_46434(startX + buttonWidth + gap, y, buttonWidth, buttonHeight).method_46431()
        url.field_22763 = DlcConfig.isPackFuncOn() && !busy

        val apply = class_4185.method_46430(class_2561.method_43471("dlc_manager.pack.apply")) {
            applyPendingChanges()
        }.method_46434(startX + (buttonWidth + gap) * 2, y, buttonWidth, buttonHeight).method_46431()
        apply.field_22763 = DlcConfig.isPackFuncOn() && hasPendingChanges() && !busy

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
            val buttonWidth = max(76, field_22793.method_27525(label) + 8)
            val button = class_4185.method_46430(label) {
                openCompletePacks()
            }.method_46434(12, 8, buttonWidth, BUTTON_HEIGHT).method_46431()
            completeButton = button
            method_37063(button)
            return
        }
        completeButton = null
    }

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
    private fun renderOperation(guiGraphics: class_332) {
        val centerX = field_22789 / 2
        var y = field_22790 / 2 - 44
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
    private fun renderPackList(guiGraphics: class_332, mouseX: Int, mouseY: Int) {
        val left = getListLeft()
        val right = getListRight()
        val top = getListTop()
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
        clampScroll()
        var rowY = top - scrollOffset
        var index = 0
        val contentRight = right - SCROLLBAR_WIDTH - 4
        guiGraphics.method_44379(left, top, contentRight, getListBottom())
        while (index < archiveGroups.size && rowY < getListBottom()) {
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
            guiGraphics.method_25294(iconX, iconY, iconX + ICON_SIZE, iconY + ICON_SIZE, 0xFF3B3B3B.toInt())
            val text = entry.displayNameText.ifBlank { "P" }
            val initial = text.substring(0, 1).uppercase(Locale.ROOT)
            guiGraphics.method_27534(field_22793, class_2561.method_43470(initial), iconX + 16, iconY + 12, 0xFFFFFF)
        }
        val textX = iconX + ICON_SIZE + 8
        val textRight = right - BUTTON_WIDTH - 18
        val hp = homepagePrompt(entry)
        val hpW = hp?.let {
            min((field_22793.method_27525(it) * HOMEPAGE_PROMPT_SCALE).roundToInt(), max(1, (textRight - textX) / 2))
        } ?: 0
        val nameWidth = max(1, textRight - textX - hpW - if (hp != null) HOMEPAGE_PROMPT_GAP else 0)
        var textY = y + 6
        textY = drawMultiline(guiGraphics, entry.displayName, textX, textY, nameWidth, 0xFFFFFF) + 4
        if (hp != null) {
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
        drawVersionLine(guiGraphics, group, textX, textY, textRight - textX, mouseX, mouseY)
        drawMultiline(guiGraphics, entry.description, textX, textY + VERSION_LINE_HEIGHT, textRight - textX, 0xB0B0B0)
        drawActionButtons(guiGraphics, group, right - BUTTON_WIDTH - 6, y, rowHeight, mouseX, mouseY)
    }
    private fun drawRowButton(guiGraphics: class_332, x: Int, y: Int, label: class_2561, mouseX: Int, mouseY: Int) {
        drawSizedButton(guiGraphics, x, y, BUTTON_WIDTH, label, mouseX, mouseY)
    }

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
        private const val ORDER_BUTTON_SLOTS = 2
        private const val HOMEPAGE_PROMPT_GAP = 12
        private const val HOMEPAGE_PROMPT_SCALE = 0.85f
        private const val SCROLLBAR_WIDTH = 6
        private const val SCROLL_STEP = 24
    }
}
