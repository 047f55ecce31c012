/*
 * Shows a warning made of a tip text, an acknowledgement checkbox, and confirm and cancel buttons.
 * Confirm is enabled only when the box is ticked and an optional countdown has run out.
 * method_25426 computes the layout and starts the countdown, storing the checkbox position in
 * fields that method_25402 uses for hit-testing and method_25394 for drawing, so both depend on it
 * having run. Confirming returns to the parent and then passes onConfirm to execute, while cancel
 * and method_25419 return without running it.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.core.DlcConfig
import kotlin.math.roundToInt
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_5481

class DlcAlarmConfirmScreen(
    private val parent: class_437?,
    tip: String?,
    private val onConfirm: Runnable?
) : class_437(class_2561.method_43471("dlc_manager.alarm.title")) {
    private val tip: String
    private var confirmButton: class_4185? = null
    private var tipLines: List<class_5481> = emptyList()
    private var checkboxX = 0
    private var checkboxY = 0
    private var checkboxSize = 12
    private var checkboxTextWidth = 0
    private var acknowledged = false
    /**
     * Absolute end time of the countdown in milliseconds, where 0 means no countdown was
     * configured.
     */
    private var waitEndMillis: Long = 0

    init {
        this.tip = if (tip != null) tip else ""
    }

    override fun method_25426() {
        // Clamps the wrap width to 180..420: a field_22789 of 300 gives 220, 600 gives 420, and
        // 200 gives 180.
        val maxWidth = Math.min(420, Math.max(180, this.field_22789 - 80))
        tipLines = wrapTip(maxWidth)

        val buttonWidth = 120
        val buttonHeight = 20
        val buttonGap = 10

        val totalWidth = buttonWidth * 2 + buttonGap
        // Two 120-wide buttons with a 10 gap span 250, so leftX centers the pair; with a
        // field_22789 of 400, confirm starts at 75 and cancel at 205.
        val leftX = (this.field_22789 - totalWidth) / 2
        val buttonY = this.field_22790 - 36

        val confirm: class_4185 = class_4185.method_46430(
            class_2561.method_43471("dlc_manager.alarm.confirm"),
            { button: class_4185? -> this.handleConfirm() })
            .method_46434(leftX, buttonY, buttonWidth, buttonHeight)
            .method_46431()
        this.confirmButton = confirm
        confirm.field_22763 = false
        this.method_37063(confirm)

        this.method_37063(
            class_4185.method_46430(
                class_2561.method_43471("dlc_manager.alarm.cancel"),
                { button: class_4185? -> class_310.method_1551().method_1507(this.parent) })
                .method_46434(leftX + buttonWidth + buttonGap, buttonY, buttonWidth, buttonHeight)
                .method_46431()
        )

        val checkboxText = class_2561.method_43471("dlc_manager.alarm.read_ack")
        this.checkboxTextWidth = this.field_22793.method_27525(checkboxText)
        val totalCheckboxWidth = checkboxSize + 6 + checkboxTextWidth
        this.checkboxX = (this.field_22789 - totalCheckboxWidth) / 2
        // The checkbox sits 24 above the buttons and is centered together with its 6 gap and
        // label, so a label width of 100 gives a 118-wide group.
        this.checkboxY = buttonY - 24

        // The configured wait is clamped to 0..10 seconds, so 15 becomes 10 and -3 becomes 0. The
        // end time is taken when this method runs, so running it again restarts the countdown.
        val configuredWaiting = Math.max(0, Math.min(10, DlcConfig.getAlarmWaitingTime()))
        this.waitEndMillis =
            (if (configuredWaiting > 0) System.currentTimeMillis() + configuredWaiting * 1000L else 0).toLong()

        updateConfirmButtonState()
    }

    private fun handleConfirm() {
        // Re-checks both conditions itself instead of relying only on the button's field_22763
        // value.
        if (!acknowledged || isWaiting()) return
        val minecraft = class_310.method_1551()
        minecraft.method_1507(this.parent)
        if (this.onConfirm != null) {
            minecraft.execute(this.onConfirm)
        }
    }

    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0 && isInsideCheckbox(mouseX, mouseY)) {
            // During the countdown, clicks on the checkbox are consumed but don't toggle it.
            if (isWaiting()) return true
            acknowledged = !acknowledged
            updateConfirmButtonState()
            return true
        }
        return super.method_25402(mouseX, mouseY, button)
    }

    override fun method_25393() {
        super.method_25393()
        // Refreshing here as well as after clicks lets the confirm button follow the countdown
        // without any further input.
        updateConfirmButtonState()
    }

    private fun isInsideCheckbox(mouseX: Double, mouseY: Double): Boolean {
        val totalWidth = checkboxSize + 6 + checkboxTextWidth
        // The hit area's height is the larger of the box size and the font's field_2000 plus 2, so
        // it covers the label line as well as the box.
        val hitHeight = Math.max(checkboxSize, this.field_22793.field_2000 + 2)
        return mouseX >= checkboxX && mouseX < checkboxX + totalWidth &&
                mouseY >= checkboxY && mouseY < checkboxY + hitHeight
    }

    private fun wrapTip(maxWidth: Int): List<class_5481> {
        return DlcTextFormatter.splitMultiline(this.field_22793, this.tip, maxWidth)
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, -1072689136)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)

        val remaining = getRemainingSeconds()
        if (remaining > 0) {
            val remainingText = class_2561.method_43469("dlc_manager.alarm.remaining", remaining)
            val x = this.field_22789 - this.field_22793.method_27525(remainingText) - 10
            guiGraphics.method_51439(this.field_22793, remainingText, x, 10, 15132390, false)
        }

        val centerX = this.field_22789 / 2
        val titleY = 36
        val title = class_2561.method_43471("dlc_manager.alarm.title")
            .method_27694 { s: class_2583 -> s.method_10982(true).method_36139(16733525) }
        val titleScale = 1.25f
        guiGraphics.method_51448().method_22903()
        // The title is drawn at 1.25 scale, so its coordinates are divided by 1.25 to land at
        // centerX and 36 after scaling.
        guiGraphics.method_51448().method_22905(titleScale, titleScale, 1.0f)
        guiGraphics.method_27534(
            this.field_22793, title,
            (centerX / titleScale).roundToInt(),
            (titleY / titleScale).roundToInt(),
            16733525
        )
        guiGraphics.method_51448().method_22909()

        val lineHeight = this.field_22793.field_2000 + 2
        // Lines are spaced field_2000 + 2 apart with no gap after the last one; a field_2000 of 9
        // with 3 lines gives 31.
        val tipTotalHeight = if (tipLines.isEmpty()) 0 else tipLines.size * lineHeight - 2
        val tipAreaTop = 72
        val tipAreaBottom = checkboxY - 12
        val tipAreaCenter = (tipAreaTop + tipAreaBottom) / 2
        // Centers the block between 72 and 12 above the checkbox but never starts above 72; the
        // loop drops lines that would cross the bottom.
        var tipY = Math.max(tipAreaTop, tipAreaCenter - tipTotalHeight / 2)

        for (line in tipLines) {
            if (tipY + this.field_22793.field_2000 > tipAreaBottom) break
            guiGraphics.method_35719(this.field_22793, line, centerX, tipY, 15132390)
            tipY += lineHeight
        }

        val waiting = remaining > 0
        // Waiting takes precedence over acknowledged when choosing the outline value.
        val boxColor = if (waiting) -8947849 else if (acknowledged) -10027162 else -5197648
        // A filled square followed by four strips, each 1 wide, along its edges forms the box
        // outline.
        guiGraphics.method_25294(checkboxX, checkboxY, checkboxX + checkboxSize, checkboxY + checkboxSize, -15658735)
        guiGraphics.method_25294(
            checkboxX,
            checkboxY,
            checkboxX + checkboxSize,
            checkboxY + 1,
            boxColor
        )
        guiGraphics.method_25294(
            checkboxX,
            checkboxY + checkboxSize - 1,
            checkboxX + checkboxSize,
            checkboxY + checkboxSize,
            boxColor
        )
        guiGraphics.method_25294(
            checkboxX,
            checkboxY,
            checkboxX + 1,
            checkboxY + checkboxSize,
            boxColor
        )
        guiGraphics.method_25294(
            checkboxX + checkboxSize - 1,
            checkboxY,
            checkboxX + checkboxSize,
            checkboxY + checkboxSize,
            boxColor
        )
        // The inner fill is inset by 3 on each side, which leaves a 6-wide mark inside the 12 box.
        if (acknowledged) {
            val innerPadding = 3
            guiGraphics.method_25294(
                checkboxX + innerPadding,
                checkboxY + innerPadding,
                checkboxX + checkboxSize - innerPadding,
                checkboxY + checkboxSize - innerPadding,
                -10027162
            )
        }
        guiGraphics.method_51439(
            this.field_22793,
            class_2561.method_43471("dlc_manager.alarm.read_ack"),
            checkboxX + checkboxSize + 6,
            checkboxY + (checkboxSize - this.field_22793.field_2000) / 2,
            if (waiting) 10526880 else 15132390,
            false
        )
    }

    private fun getRemainingSeconds(): Int {
        if (waitEndMillis <= 0) return 0
        val remaining = waitEndMillis - System.currentTimeMillis()
        if (remaining <= 0) return 0
        // Rounds up so that any fraction shows as a whole second; 1500 ms left gives 2, and
        // isWaiting stays true until the end time actually passes.
        return Math.ceil(remaining / 1000.0).toInt()
    }

    private fun isWaiting(): Boolean {
        return getRemainingSeconds() > 0
    }

    private fun updateConfirmButtonState() {
        if (confirmButton != null) {
            confirmButton!!.field_22763 = acknowledged && !isWaiting()
        }
    }

    /**
     * Works the same as cancel: it returns to the parent without running onConfirm.
     */
    override fun method_25419() {
        class_310.method_1551().method_1507(this.parent)
    }
}
