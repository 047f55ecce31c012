/*
 * Asks for confirmation before acting on a URL, showing a scaled header, a wrapped prompt, the URL
 * and an optional notice above three equal-width buttons. buildLines wraps the text and computes
 * textTop and contentHeight. method_25426 uses those values to place the buttons and method_25394
 * uses them to draw, so buildLines must run first. The first button passes url to method_670 and
 * the second passes it to method_1455; every button then hands parent to method_1507.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import net.minecraft.class_124
import net.minecraft.class_156
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_5481

class DlcRedirectConfirmScreen(
    private val parent: class_437?,
    url: String?,
    notice: String?
) : class_437(class_2561.method_43471("dlc_manager.redirect.title")) {

    /**
     * A null url or notice becomes an empty string, so wrapping and the button actions never see
     * null.
     */
    private val url: String = url ?: ""
    private val notice: String = notice ?: ""
    private var promptLines: List<class_5481> = emptyList()
    private var urlLines: List<class_5481> = emptyList()
    private var noticeLines: List<class_5481> = emptyList()
    private var textTop: Int = 0
    private var contentHeight: Int = 0

    override fun method_25426() {
        buildLines()

        val buttonHeight = 20
        val gap = 8
        val openWidth = max(60, field_22793.method_27525(class_2561.method_43471("dlc_manager.redirect.open")) + 12)
        val copyWidth = max(80, field_22793.method_27525(class_2561.method_43471("dlc_manager.redirect.copy")) + 12)
        val cancelWidth = max(60, field_22793.method_27525(DlcConfirmUtil.confirmNo()) + 12)
        // All three buttons share the widest label width plus 12 of padding, with floors of 60, 80
        // and 60; the row of three widths plus two 8-pixel gaps is centered.
        val buttonWidth = max(openWidth, max(copyWidth, cancelWidth))
        val totalWidth = buttonWidth * 3 + gap * 2
        val startX = (field_22789 - totalWidth) / 2
        // Buttons sit 8 pixels below the text but never closer than 28 pixels to the bottom.
        // Example: height 240, font height 9, two prompt lines, one URL line and no notice give
        // contentHeight 60, textTop 76 and y = min(212, 144) = 144.
        val y = min(field_22790 - 28, textTop + contentHeight + 8)

        method_37063(
            class_4185.method_46430(class_2561.method_43471("dlc_manager.redirect.open")) {
                class_156.method_668().method_670(url)
                class_310.method_1551().method_1507(parent)
            }
                .method_46434(startX, y, buttonWidth, buttonHeight)
                .method_46431()
        )

        method_37063(
            class_4185.method_46430(class_2561.method_43471("dlc_manager.redirect.copy")) {
                class_310.method_1551().field_1774.method_1455(url)
                class_310.method_1551().method_1507(parent)
            }
                .method_46434(startX + buttonWidth + gap, y, buttonWidth, buttonHeight)
                .method_46431()
        )

        method_37063(
            class_4185.method_46430(DlcConfirmUtil.confirmNo()) { class_310.method_1551().method_1507(parent) }
                .method_46434(startX + (buttonWidth + gap) * 2, y, buttonWidth, buttonHeight)
                .method_46431()
        )
    }

    private fun buildLines() {
        val wrapWidth = min(360, field_22789 - 40)
        promptLines = field_22793.method_1728(class_2561.method_43471("dlc_manager.redirect.prompt"), wrapWidth)
        urlLines = field_22793.method_1728(class_2561.method_43470(url), wrapWidth)
        noticeLines = DlcTextFormatter.splitMultiline(field_22793, notice, wrapWidth)

        val lineHeight = field_22793.field_2000
        val promptHeight = promptLines.size * (lineHeight + 2)
        val urlHeight = urlLines.size * (lineHeight + 2)
        // The notice adds its 8-pixel gap only when it has lines, matching the check in
        // method_25394.
        val noticeHeight = if (noticeLines.isNotEmpty()) 8 + noticeLines.size * (lineHeight + 2) else 0
        // lineHeight + 10 reserves room for the header and its gap; the other terms repeat the
        // per-line spacing of font height plus 2 used when drawing.
        contentHeight = lineHeight + 10 + promptHeight + 8 + urlHeight + noticeHeight
        // Centers the block, raised 14 pixels to leave room for the buttons, and never starts
        // above y 6.
        textTop = max(6, (field_22790 - contentHeight) / 2 - 14)
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)

        var y = textTop
        val centerX = field_22789 / 2
        val headerText = class_2561.method_43471("dlc_manager.redirect.header").method_27692(class_124.field_1067)
        val headerScale = 1.1f
        val headerHeight = (field_22793.field_2000 * headerScale).roundToInt()
        guiGraphics.method_51448().method_22903()
        guiGraphics.method_51448().method_22905(headerScale, headerScale, 1.0f)
        // Positions are divided by headerScale because they are applied after the scale set on
        // method_51448(); this centers the header on centerX with its top at y.
        val headerX = (centerX - (field_22793.method_27525(headerText) * headerScale) / 2.0f) / headerScale
        val headerY = y / headerScale
        guiGraphics.method_51439(field_22793, headerText, headerX.toInt(), headerY.toInt(), 0xE6E6E6, false)
        guiGraphics.method_51448().method_22909()
        // The header advances by its rounded scaled height: 10 for a font height of 9.
        y += headerHeight + 10

        for (line in promptLines) {
            guiGraphics.method_35719(field_22793, line, centerX, y, 0xE6E6E6)
            y += field_22793.field_2000 + 2
        }
        y += 8
        for (line in urlLines) {
            guiGraphics.method_35719(field_22793, line, centerX, y, 0xBFD7FF)
            y += field_22793.field_2000 + 2
        }
        if (noticeLines.isNotEmpty()) {
            y += 8
            for (line in noticeLines) {
                guiGraphics.method_35719(field_22793, line, centerX, y, 0xE6E6E6)
                y += field_22793.field_2000 + 2
            }
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }
}
