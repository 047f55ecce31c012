/*
 * Shows a changelog as wrapped markdown lines that scroll one line at a time. Lines are rebuilt on
 * init and on resize, which also resets the scroll to the top. render clamps the scroll position
 * and draws rules, scaled headings and plain lines. The OK button, Escape and a direct left click
 * on the button all go through finish, which runs onDone and then returns to the parent.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer

import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_5481

class DlcUpdateChangelogScreen(
    private val parent: class_437,
    changelog: String?,
    private val onDone: Runnable?,
) : DlcScreenCompat.MouseScroll(
    class_2561.method_43471("dlc_manager.update.changelog_title")
) {
    /**
     * A null changelog becomes an empty string and so yields no lines.
     */
    private val changelog: String = changelog ?: ""
    private var okButton: class_4185? = null
    private var lines: List<class_5481> = emptyList()
    private var scrollIndex = 0

    override fun method_25426() {
        val buttonWidth = 120
        val buttonHeight = 20
        val buttonX = this.field_22789 / 2 - buttonWidth / 2
        val buttonY = this.field_22790 - 40

        okButton = method_37063(
            class_4185.method_46430(
                class_2561.method_43471("dlc_manager.update.changelog_button")
            ) { finish() }
                .method_46434(buttonX, buttonY, buttonWidth, buttonHeight)
                .method_46431()
        )
        // Wrapping uses the current width, so lines are built on each init and again after a
        // resize.
        rebuildLines()
    }

    override fun method_25410(minecraft: class_310, width: Int, height: Int) {
        super.method_25410(minecraft, width, height)
        rebuildLines()
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        var y = 20
        val titleX = (this.field_22789 - this.field_22793.method_27525(this.field_22785)) / 2
        guiGraphics.method_51439(this.field_22793, this.field_22785, titleX, y, 0xFFFFFF, false)
        y += 18
        drawLines(guiGraphics, y)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun drawLines(guiGraphics: class_332, startY: Int) {
        val listTop = startY
        // The list runs from below the title to 60px above the bottom; with a height of 240, a
        // start at 38 and a 9px font, 12 lines fit, so 30 lines allow a scroll of up to 18.
        val listBottom = this.field_22790 - 60
        val lineHeight = this.field_22793.field_2000 + 2
        val maxWidth = maxOf(40, this.field_22789 - 48)
        val maxVisible = maxOf(1, (listBottom - listTop) / lineHeight)
        val totalLines = lines.size
        val maxScroll = maxOf(0, totalLines - maxVisible)
        // The scroll handler only stops at 0, so the upper limit is applied here.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll
        }

        var y = listTop
        val end = minOf(totalLines, scrollIndex + maxVisible)
        for (i in scrollIndex until end) {
            val line = lines[i]
            // A rule line is drawn as a 1px bar across the middle of its slot, with 24px margins.
            if (DlcMarkdownRenderer.isHrLine(line)) {
                val hrY = y + lineHeight / 2
                guiGraphics.method_25294(24, hrY, this.field_22789 - 24, hrY + 1, 0xFF5A5A5A.toInt())
                y += lineHeight
                continue
            }
            val scale = DlcMarkdownRenderer.getHeadingScale(this.field_22793, line, maxWidth)
            val drawHeight = DlcMarkdownRenderer.getLineHeight(this.field_22793, line, lineHeight, maxWidth)
            if (scale > 1f) {
                // Headings are drawn scaled up, so their position is divided by the scale
                guiGraphics.method_51448().method_22903()
                guiGraphics.method_51448().method_22905(scale, scale, 1f)
                // With scale 1.5 and y 60, the text is placed at 40 and the scale brings it back
                // to 60; x 24 becomes 16.
                guiGraphics.method_51430(
                    this.field_22793,
                    line,
                    (24 / scale).toInt(),
                    (y / scale).toInt(),
                    0xE6E6E6,
                    false
                )
                // Popping restores the transform so later lines and widgets are not scaled.
                guiGraphics.method_51448().method_22909()
            } else {
                guiGraphics.method_51430(this.field_22793, line, 24, y, 0xE6E6E6, false)
            }
            // Advances by the renderer's height for this line, which can differ from lineHeight.
            y += drawHeight
        }
    }

    private fun rebuildLines() {
        val maxWidth = maxOf(40, this.field_22789 - 48)
        lines = DlcMarkdownRenderer.wrapMarkdown(this.field_22793, changelog, maxWidth)
        scrollIndex = 0
    }

    private fun finish() {
        if (onDone != null) {
            onDone.run()
            // onDone may open another screen; the parent is shown only if this screen is still
            // current.
            if (class_310.method_1551().field_1755 === this) {
                class_310.method_1551().method_1507(parent)
            }
            return
        }
        class_310.method_1551().method_1507(parent)
    }

    override fun method_25419() {
        finish()
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        // A positive delta moves towards the top, one line per event whatever its size.
        val step = if (deltaY > 0) -1 else 1
        scrollIndex = maxOf(0, scrollIndex + step)
        return true
    }

    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val buttonWidget = okButton
        // A left click on the OK button finishes right away; other clicks go to the button and
        // then to the screen.
        if (button == 0 && buttonWidget != null && buttonWidget.method_25405(mouseX, mouseY)) {
            finish()
            return true
        }
        if (buttonWidget != null && buttonWidget.method_25402(mouseX, mouseY, button)) {
            return true
        }
        return super.method_25402(mouseX, mouseY, button)
    }
}
