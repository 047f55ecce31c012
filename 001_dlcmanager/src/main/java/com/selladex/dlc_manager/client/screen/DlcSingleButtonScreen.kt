/*
 * Shows a title, a wrapped message and one button that returns to the parent screen. init places
 * the button and wraps the message to the screen width minus 40, and render draws the wrapped
 * lines centred below the title.
 */
package com.selladex.dlc_manager.client.screen

import net.minecraft.class_2561
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_5481

class DlcSingleButtonScreen(
    private val parent: class_437?,
    title: class_2561,
    private val message: class_2561,
    private val buttonLabel: class_2561,
) : class_437(title) {
    private var lines: List<class_5481>? = null

    override fun method_25426() {
        val buttonWidth = 140
        val buttonHeight = 20
        // The button is centred horizontally, 40px above the bottom edge.
        val buttonX = (this.field_22789 - buttonWidth) / 2
        val buttonY = this.field_22790 - 40

        method_37063(
            class_4185.method_46430(buttonLabel) {
                // If the screen has no client reference, the click does nothing.
                val minecraft = this.field_22787
                minecraft?.method_1507(parent)
            }
                .method_46434(buttonX, buttonY, buttonWidth, buttonHeight)
                .method_46431()
        )

        // When no font is set, lines stays null and render draws no message.
        if (field_22793 != null) {
            lines = field_22793.method_1728(message, this.field_22789 - 40)
        }
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 20, 0xFFFFFF)
        val currentLines = this.lines
        if (currentLines != null) {
            var y = 50
            for (line in currentLines) {
                guiGraphics.method_35719(this.field_22793, line, this.field_22789 / 2, y, 0xFFFFFF)
                // Lines are spaced one font height plus 2px apart, starting at y 50.
                y += this.field_22793.field_2000 + 2
            }
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }
}
