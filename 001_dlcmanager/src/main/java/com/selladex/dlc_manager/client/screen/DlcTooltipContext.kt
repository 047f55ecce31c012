/*
 * Holds one global pending tooltip and its position: set records it during a frame, render draws
 * it later, and clear drops it. The state is shared across all callers without synchronisation.
 */
package com.selladex.dlc_manager.client.screen

import net.minecraft.class_327
import net.minecraft.class_332
import net.minecraft.class_5481

object DlcTooltipContext {
    private var lines: List<class_5481>? = null
    private var mouseX = 0
    private var mouseY = 0

    @JvmStatic
    fun clear() {
        lines = null
    }

    @JvmStatic
    fun set(tooltipLines: List<class_5481>?, x: Int, y: Int) {
        // Null or empty input is ignored and leaves any earlier tooltip in place, so only clear
        // removes one.
        if (tooltipLines == null || tooltipLines.isEmpty()) {
            return
        }
        lines = tooltipLines
        mouseX = x
        mouseY = y
    }

    @JvmStatic
    fun render(guiGraphics: class_332, font: class_327) {
        // Draws nothing once cleared.
        val currentLines = lines ?: return
        if (currentLines.isEmpty()) {
            return
        }
        guiGraphics.method_51447(font, currentLines, mouseX, mouseY)
    }
}
