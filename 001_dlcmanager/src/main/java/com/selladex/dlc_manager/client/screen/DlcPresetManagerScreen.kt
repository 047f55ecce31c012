/*
 * Lists every preset from DlcPresetRuntimeState as a scrollable column of checkbox rows, with a
 * description header and a back button. method_25426 reloads the preset data and then builds one
 * PresetToggleButton per preset id. Each frame, method_25394 clamps scrollIndex, shows and
 * positions only the buttons inside the scroll window, and draws the names and tooltips. A click
 * goes through togglePreset, which may first open DlcAlarmConfirmScreen, then writes the new state
 * and notifies a known parent type. The list geometry is computed separately by the render pass
 * and by the scroll handler, so both must use the same offsets.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.preset.DlcPresetEntry
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.preset.DlcPresetStatus

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_5481

open class DlcPresetManagerScreen(
    private val parent: class_437?
) : DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.preset.title")) {

    /**
     * Snapshot taken by reloadPresets; rows and buttons are indexed from this list, so it changes
     * only when method_25426 runs again.
     */
    private var presets: List<DlcPresetEntry> = emptyList()
    /**
     * Buttons keyed by preset id; an entry with no button here still gets a label row but no
     * checkbox.
     */
    private val entryButtons = HashMap<String, PresetToggleButton>()

    /**
     * Index of the first visible preset; handleMouseScrolled moves it one row per event and
     * method_25394 clamps it down when the list or the window shrinks.
     */
    private var scrollIndex = 0

    private var descLines: List<String> = emptyList()
    private var backButton: class_4185? = null

    override fun method_25426() {
        reloadPresets()

        val buttonWidth = 140
        val buttonHeight = 20
        val y = field_22790 - 40

        val back = class_4185.method_46430(class_2561.method_43471("dlc_manager.back")) { handleBack() }
            .method_46434(
                (field_22789 - buttonWidth) / 2,
                y,
                buttonWidth,
                buttonHeight
            )
            .method_46431()
        backButton = back
        method_37063(back)

        // Buttons are built after reloadPresets so they match the fresh list; they start at y 0,
        // and method_25394 sets their real y each frame.
        buildEntryButtons()
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        val centerX = field_22789 / 2
        // The 20 for the title plus the 18 added next give the 38 that getListTop starts from; a
        // change here needs the same change there.
        var y = 20
        guiGraphics.method_27534(field_22793, field_22785, centerX, y, 0xFFFFFF)
        y += 18

        for (line in descLines) {
            guiGraphics.method_25300(field_22793, line, centerX, y, 0xC8C8C8)
            y += field_22793.field_2000 + 2
        }
        y += 10

        val listTop = y
        val listBottom = field_22790 - 70
        val rowHeight = ROW_HEIGHT
        // Rows that fit between listTop and a 70-pixel bottom margin, at least one. Example:
        // height 240 with two description lines of font height 9 gives listTop 70, listBottom 170
        // and maxVisible 100 / 22 = 4; ten presets then give maxScroll 6.
        val maxVisible = max(1, (listBottom - listTop) / rowHeight)
        val totalLines = presets.size
        val maxScroll = max(0, totalLines - maxVisible)
        // Clamping here covers a list that got shorter, or a window that got taller, after
        // scrolling.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        val langCode = class_310.method_1551().field_1690.field_1883

        var rowY = listTop
        for (idx in presets.indices) {
            val entry = presets[idx] ?: continue
            val button = entryButtons[entry.id]
            // Rows outside the window are skipped without advancing rowY, so the first visible row
            // always draws at listTop.
            val inWindow = idx in scrollIndex until (scrollIndex + maxVisible)
            if (!inWindow) {
                if (button != null) {
                    // Hidden buttons stay registered as widgets; isMouseOverButton treats them as
                    // absent while field_22764 is false.
                    button.field_22764 = false
                }
                continue
            }

            if (button != null) {
                button.field_22764 = true
                // Centers the 14-pixel checkbox in the 22-pixel row, 4 pixels below rowY.
                button.method_46419(rowY + (rowHeight - CHECKBOX_SIZE) / 2)
                button.method_46421(CHECKBOX_X)
                updateButtonState(button, entry)
            }

            val labelX = CHECKBOX_X + CHECKBOX_SIZE + LABEL_GAP
            val blocked = DlcPresetRuntimeState.isPresetBlocked(entry.id)
            // Blocked presets get a dimmer name, matching the checkbox that updateButtonState
            // disables.
            val nameColor = if (blocked) 0x888888 else 0xE6E6E6
            val labelY = rowY + (rowHeight - field_22793.field_2000) / 2
            val displayName = DlcTextFormatter.parse(entry.resolveDisplayName(langCode))
            guiGraphics.method_51439(field_22793, displayName, labelX, labelY, nameColor, false)

            // The tooltip shows while the cursor is in the row's band from 20 to width - 20, but
            // not while it is on the checkbox itself.
            if (isMouseOverRow(mouseX, mouseY, rowY, rowHeight) && !isMouseOverButton(button, mouseX, mouseY)) {
                renderTooltip(guiGraphics, entry, mouseX, mouseY, langCode)
            }
            rowY += rowHeight
        }

        // Widgets are drawn after the rows, so the checkboxes sit on top of the list.
        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(deltaY)
    }

    /**
     * Steps scrollIndex one row against the sign of the delta, so a positive delta scrolls up, and
     * clamps it to 0..maxScroll. When all presets fit, it returns false and leaves scrollIndex
     * alone. It uses getListTop instead of the render pass's running y, so both must agree.
     */
    private fun handleMouseScrolled(vertical: Double): Boolean {
        val listTop = getListTop()
        val listBottom = field_22790 - 70
        val rowHeight = ROW_HEIGHT
        val maxVisible = max(1, (listBottom - listTop) / rowHeight)
        val maxScroll = max(0, presets.size - maxVisible)
        if (maxScroll > 0) {
            val direction = if (vertical > 0) -1 else 1
            scrollIndex = max(0, min(maxScroll, scrollIndex + direction))
            return true
        }
        return false
    }

    /**
     * On resize, the widgets and the button map are cleared and method_25426 runs again,
     * rebuilding the buttons for the new width and height.
     */
    override fun method_25410(minecraft: class_310, width: Int, height: Int) {
        super.method_25410(minecraft, width, height)
        method_37067()
        entryButtons.clear()
        method_25426()
    }

    /**
     * reload runs before getPresets so the list reflects the latest state; the description is
     * split into lines once here, not on every frame.
     */
    private fun reloadPresets() {
        DlcPresetRuntimeState.reload()
        presets = DlcPresetRuntimeState.getPresets()
        descLines = splitLines(class_2561.method_43471("dlc_manager.preset.desc").string)
    }

    private fun buildEntryButtons() {
        entryButtons.clear()
        for (entry in presets) {
            entry ?: continue
            // Entries without an id get no button.
            val id = entry.id ?: continue
            val btn = PresetToggleButton(id) { togglePreset(entry) }
            btn.method_46421(CHECKBOX_X)
            btn.method_46419(0)
            entryButtons[id] = btn
            method_37063(btn)
        }
    }

    /**
     * Clicks on blocked presets do nothing. Turning on an isAlarm preset first opens
     * DlcAlarmConfirmScreen with its tip, and only that screen's callback applies true. Turning an
     * alarm preset off, or toggling any other preset, applies at once.
     */
    private fun togglePreset(preset: DlcPresetEntry?) {
        if (preset == null) return
        if (DlcPresetRuntimeState.isPresetBlocked(preset.id)) {
            return
        }
        val enable = !DlcPresetRuntimeState.isPresetEnabled(preset.id)
        if (enable && preset.isAlarm) {
            val langCode = class_310.method_1551().field_1690.field_1883
            val tip = preset.resolveTip(langCode)
            class_310.method_1551().method_1507(
                DlcAlarmConfirmScreen(this, tip) {
                    applyPresetEnabledState(preset, true)
                }
            )
            return
        }
        applyPresetEnabledState(preset, enable)
    }

    /**
     * Writes the state, then asks the parent to refresh through a method specific to its type; a
     * parent of any other type gets no notification.
     */
    private fun applyPresetEnabledState(preset: DlcPresetEntry, enable: Boolean) {
        DlcPresetRuntimeState.setPresetEnabled(preset.id, enable)
        when (parent) {
            is DlcMaLiLibScreen -> parent.refreshAfterStateChange()
            is DlcServerMaLiLibScreen -> parent.refreshAfterPresetChange()
        }
    }

    private fun updateButtonState(btn: PresetToggleButton, preset: DlcPresetEntry) {
        val blocked = DlcPresetRuntimeState.isPresetBlocked(preset.id)
        // The checkbox draws its own content, so its message is kept empty; field_22763 is cleared
        // for blocked presets.
        btn.method_25355(class_2561.method_43473())
        btn.field_22763 = !blocked
    }

    /**
     * Builds the tooltip from the wrapped tip, followed by one styled conflict line per blocker
     * name. An empty line separates the two groups only when both are present, and nothing is
     * drawn when both are empty. The width is capped at 260 or width - 40, whichever is smaller.
     */
    private fun renderTooltip(
        guiGraphics: class_332,
        preset: DlcPresetEntry?,
        mouseX: Int,
        mouseY: Int,
        langCode: String
    ) {
        preset ?: return
        val lines = ArrayList<class_5481>()
        val tooltipMaxWidth = min(260, field_22789 - 40)

        val tip = preset.resolveTip(langCode)
        if (!tip.isNullOrBlank()) {
            lines.addAll(DlcTextFormatter.splitMultiline(field_22793, tip, tooltipMaxWidth))
        }

        val blocked = DlcPresetRuntimeState.getPresetBlockerNames(preset.id, langCode)
        if (blocked.isNotEmpty()) {
            if (lines.isNotEmpty()) {
                lines.add(class_5481.field_26385)
            }
            for (blocker in blocked) {
                val conflictText = class_2561.method_43469("dlc_manager.preset.conflict", blocker)
                    .method_27692(class_124.field_1079)
                lines.addAll(field_22793.method_1728(conflictText, tooltipMaxWidth))
            }
        }

        if (lines.isNotEmpty()) {
            guiGraphics.method_51447(field_22793, lines, mouseX, mouseY)
        }
    }

    /**
     * Returns the non-empty newline-separated parts of the text. Text with no newline, or with
     * only empty parts, comes back whole as one line, and null or blank text gives no lines.
     * Example: "a\n\nb" gives ["a", "b"].
     */
    private fun splitLines(text: String?): List<String> {
        if (text.isNullOrBlank()) {
            return emptyList()
        }
        if (text.contains("\n")) {
            val parts = text.split("\\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val lines = ArrayList<String>()
            for (part in parts) {
                if (part.isNotEmpty()) {
                    lines.add(part)
                }
            }
            if (lines.isNotEmpty()) {
                return lines
            }
        }
        return java.util.ArrayList(listOf(text))
    }

    /**
     * The hover band is fixed at 20 pixels in from both edges, whatever the label's width.
     */
    private fun isMouseOverRow(mouseX: Int, mouseY: Int, rowY: Int, rowHeight: Int): Boolean {
        val left = 20
        val right = field_22789 - 20
        return mouseX in left..right && mouseY >= rowY && mouseY < rowY + rowHeight
    }

    private fun isMouseOverButton(btn: class_4185?, mouseX: Int, mouseY: Int): Boolean {
        if (btn == null || !btn.field_22764) return false
        val bx = btn.method_46426()
        val by = btn.method_46427()
        val bw = btn.method_25368()
        val bh = btn.method_25364()
        return mouseX in bx until (bx + bw) && mouseY in by until (by + bh)
    }

    /**
     * Mirrors the y steps in method_25394: 38 for the title and its spacing, one font height plus
     * 2 per description line, then 10.
     */
    private fun getListTop(): Int {
        var y = 38
        y += descLines.size * (field_22793.field_2000 + 2)
        y += 10
        return y
    }

    private fun drawScrollBar(
        guiGraphics: class_332,
        listTop: Int,
        listBottom: Int,
        totalLines: Int,
        maxVisible: Int,
        maxScroll: Int
    ) {
        // Nothing is drawn when all rows fit.
        if (maxScroll <= 0 || totalLines <= maxVisible) return
        val barX = field_22789 - 12
        val barWidth = 4
        val trackHeight = listBottom - listTop
        // The thumb height is the visible share of the track, at least 12. Example: a 100-pixel
        // track showing 4 of 10 gives 40; with maxTop 60 and scrollIndex 3 of maxScroll 6, t is
        // 0.5 and the thumb starts 30 pixels below listTop.
        val barHeight = max(12, trackHeight * maxVisible / totalLines)
        val maxTop = max(1, trackHeight - barHeight)
        val t: Float = if (maxScroll == 0) 0f else scrollIndex.toFloat() / maxScroll.toFloat()
        val barY = listTop + (t * maxTop).roundToInt()
        guiGraphics.method_25294(barX, listTop, barX + barWidth, listBottom, 0xFF22262C.toInt())
        guiGraphics.method_25294(barX, barY, barX + barWidth, barY + barHeight, 0xFF8A9099.toInt())
    }

    private fun handleBack() {
        class_310.method_1551().method_1507(parent)
    }

    /**
     * A DlcServerMaLiLibScreen parent supplies the status; otherwise DlcPresetRuntimeState is
     * asked.
     */
    private fun resolvePresetStatus(presetId: String): DlcPresetStatus {
        if (parent is DlcServerMaLiLibScreen) {
            return parent.getPresetStatus(presetId)
        }
        return DlcPresetRuntimeState.getPresetStatus(presetId)
    }

    /**
     * A hand-drawn checkbox whose status is looked up through resolvePresetStatus on every frame
     * rather than stored on the button.
     */
    private inner class PresetToggleButton(
        private val presetId: String,
        onPress: class_4185.class_4241
    ) : class_4185(0, 0, CHECKBOX_SIZE, CHECKBOX_SIZE, class_2561.method_43473(), onPress, class_4185.field_40754) {

        override fun method_48579(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
            val state = resolvePresetStatus(presetId)
            val blocked = DlcPresetRuntimeState.isPresetBlocked(presetId)
            val hovered = method_25367()

            val x1 = method_46426()
            val y1 = method_46427()
            val x2 = x1 + this.field_22758
            val y2 = y1 + this.field_22759

            val border = borderColor(blocked, hovered)
            val bgColor = if (blocked) {
                0xFF1C1C1C.toInt()
            } else if (hovered) {
                0xFF2A2A2A.toInt()
            } else {
                0xFF151515.toInt()
            }

            // Fills the box, then draws a one-pixel border as four strips along the top, bottom,
            // left and right.
            guiGraphics.method_25294(x1, y1, x2, y2, bgColor)
            guiGraphics.method_25294(x1, y1, x2, y1 + 1, border)
            guiGraphics.method_25294(x1, y2 - 1, x2, y2, border)
            guiGraphics.method_25294(x1, y1, x1 + 1, y2, border)
            guiGraphics.method_25294(x2 - 1, y1, x2, y2, border)

            if (state == DlcPresetStatus.ON) {
                // Checkmark drawn from four 2x2 blocks
                val check = checkColor(true, blocked)
                val size = 8
                // With the 14-pixel box and the 8-pixel mark, the mark is offset 3 pixels on each
                // axis.
                val cx = x1 + (this.field_22758 - size) / 2
                val cy = y1 + (this.field_22759 - size) / 2
                guiGraphics.method_25294(cx, cy + 4, cx + 2, cy + 6, check)
                guiGraphics.method_25294(cx + 2, cy + 6, cx + 4, cy + 8, check)
                guiGraphics.method_25294(cx + 4, cy + 4, cx + 6, cy + 6, check)
                guiGraphics.method_25294(cx + 6, cy + 2, cx + 8, cy + 4, check)
            } else if (state == DlcPresetStatus.PART) {
                val dot = checkColor(true, blocked)
                val size = 6
                val cx = x1 + (this.field_22758 - size) / 2
                val cy = y1 + (this.field_22759 - size) / 2
                guiGraphics.method_25294(cx, cy, cx + size, cy + size, dot)
            }
        }
    }

    companion object {
        private const val ROW_HEIGHT = 22
        private const val CHECKBOX_SIZE = 14
        private const val CHECKBOX_X = 24
        private const val LABEL_GAP = 8

        /**
         * Blocked wins over enabled and gives the grey color.
         */
        private fun checkColor(enabled: Boolean, blocked: Boolean): Int {
            if (blocked) {
                return 0xFF5E5E5E.toInt()
            }
            return if (enabled) 0xFF7BFF4A.toInt() else 0xFFE0E0E0.toInt()
        }

        private fun borderColor(blocked: Boolean, hovered: Boolean): Int {
            if (blocked) {
                return 0xFF3A3A3A.toInt()
            }
            return if (hovered) 0xFFFFFFFF.toInt() else 0xFF9A9A9A.toInt()
        }
    }
}
