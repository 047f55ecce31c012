/*
 * Draws a modal notice panel with a title, an optional right-aligned subhead, a scrollable
 * markdown body, an optional never-show checkbox and a read button. layoutText rebuilds all
 * geometry and wrapped lines from the current screen size and language on every frame, so most
 * fields are per-frame caches. Body text comes from beginContentResolve: the local contents when
 * no content URL is set, otherwise a loading text while a background future runs, which the tick
 * method swaps in once it is done. The mouse wheel, scrollbar clicks and drags, and style clicks
 * all share scrollOffset. They walk bodyLines with the same per-line heights the renderer uses.
 * Closing stores the checkbox state in the config and returns to the parent screen.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.notice.DlcNoticeConfig
import java.util.concurrent.CompletableFuture
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_4286
import net.minecraft.class_437
import net.minecraft.class_5481

/**
 * Takes the screen to return to on close and the config that supplies texts, show frequency,
 * content URL and the persisted never-show flag.
 */
class DlcNoticeScreen(
    private val parent: class_437?,
    private val config: DlcNoticeConfig
) : DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.notice_title")) {

    /**
     * Stays null when the show frequency is ONCE, so closing then leaves config.isNeverShow
     * untouched.
     */
    private var neverShowBox: class_4286? = null
    private var bodyLines: List<class_5481> = emptyList()
    private var subheadLines: List<class_5481> = emptyList()
    private var subheadLine: class_5481? = null
    private var titleText = ""
    private var subheadText = ""
    private var subheadEnabled = false

    private var panelLeft = 0
    private var panelTop = 0
    private var panelWidth = 0
    private var panelHeight = 0
    /**
     * Pixels scrolled from the top of the body; layoutText and every scroll handler keep it within
     * 0..maxScroll.
     */
    private var scrollOffset = 0
    private var maxScroll = 0
    private var contentTop = 0
    private var contentBottom = 0
    private var visibleHeight = 0
    /**
     * Includes the extra height of scaled headings; layoutText's local of the same name holds only
     * the count of lines times lineStep.
     */
    private var totalContentHeight = 0
    private var lineStep = 0
    /**
     * Set only by wrapMarkdown, so after blank contents it keeps the width from the previous wrap.
     */
    private var markdownWidth = 0
    private var scrollbarX = 0
    private var scrollbarTop = 0
    private var scrollbarBottom = 0
    /**
     * Knob height, computed in drawScrollBar, so the drag math uses the value from the last drawn
     * frame; it is 0 before the first draw.
     */
    private var scrollbarHeight = 0
    private var draggingScrollbar = false
    /**
     * Mouse y and scroll offset captured at drag start; method_25403 scrolls relative to them.
     */
    private var dragStartY = 0
    private var dragStartScroll = 0
    private var readButton: class_4185? = null
    /**
     * Language the contents were resolved for; it starts empty, so the first layoutText or tick
     * triggers a resolve.
     */
    private var contentLang = ""
    private var resolvedContents = ""
    private var loadingRemoteContent = false
    private var contentFuture: CompletableFuture<String>? = null
    override fun method_25426() {
        // Runs first so the panel geometry exists before widgets are placed.
        layoutText()
        val showBottomBar = config.showFrequency != DlcNoticeConfig.ShowFrequency.ONCE
        // 34 above the panel bottom, which equals contentBottom (panelTop + panelHeight - 26 - 8),
        // so the widgets sit just below the body.
        val barTop = panelTop + panelHeight - 34
        val neverShowLeft = panelLeft + 14
        if (showBottomBar) {
            neverShowBox = method_37063(
                DlcScreenCompat.createCheckbox(
                    field_22793,
                    neverShowLeft,
                    barTop,
                    56,
                    20,
                    class_2561.method_43471("dlc_manager.notice.never_show"),
                    config.isNeverShow
                )
            )
        } else {
            neverShowBox = null
        }
        // Right-aligned with a 14 px inset; for panelLeft 20 and panelWidth 400 the button starts
        // at 20 + 400 - 80 - 14 = 326.
        val buttonWidth = 80
        val readLeft = panelLeft + panelWidth - buttonWidth - 14
        readButton = method_37063(
            class_4185.method_46430(class_2561.method_43471("dlc_manager.notice.read")) { method_25419() }
                .method_46434(readLeft, barTop, buttonWidth, 18).method_46431()
        )
    }

    override fun method_25393() {
        super.method_25393()
        // A language change restarts content resolution and skips the completion check this tick,
        // because the old future has just been replaced.
        val currentLang = class_310.method_1551().field_1690.field_1883
        if (currentLang != contentLang) {
            beginContentResolve(currentLang)
            layoutText()
            return
        }
        // Swap in the remote contents once the background load has finished.
        val future = contentFuture
        // The done check keeps getNow from ever returning the fallback for a still-running load.
        if (loadingRemoteContent && future != null && future.isDone) {
            val fallback = config.contents.resolve(contentLang)
            resolvedContents = try {
                // A null or blank result, or an exception from the completed future, falls back to
                // the local contents for contentLang.
                future.getNow(fallback)?.takeIf { it.isNotBlank() } ?: fallback
            } catch (_: Exception) {
                fallback
            }
            loadingRemoteContent = false
            contentFuture = null
            layoutText()
        }
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        // Relayout on every frame picks up window resizes and language changes before anything is
        // drawn.
        layoutText()

        val panelRight = panelLeft + panelWidth
        val panelBottom = panelTop + panelHeight
        val bgColor = 0xCC101215.toInt()
        val borderColor = 0xFF2A2F36.toInt()
        guiGraphics.method_25294(panelLeft, panelTop, panelRight, panelBottom, bgColor)
        // Top and left borders are 2 px thick, bottom and right only 1 px.
        guiGraphics.method_25294(panelLeft, panelTop, panelRight, panelTop + 2, borderColor)
        guiGraphics.method_25294(panelLeft, panelBottom - 1, panelRight, panelBottom, borderColor)
        guiGraphics.method_25294(panelLeft, panelTop, panelLeft + 2, panelBottom, borderColor)
        guiGraphics.method_25294(panelRight - 1, panelTop, panelRight, panelBottom, borderColor)

        val titleY = panelTop + 10
        // Centred on the whole screen width rather than the panel.
        guiGraphics.method_27534(field_22793, DlcTextFormatter.parse(titleText), field_22789 / 2, titleY, 0xFFFFFF)

        if (subheadEnabled && subheadLines.isNotEmpty()) {
            var y = titleY + 12
            val lineHeight = field_22793.field_2000 + 2
            for (line in subheadLines) {
                val lineWidth = field_22793.method_30880(line)
                // Right-aligned to the panel's 14 px inset, but a line wider than the space is
                // clamped to start at the left inset.
                val x = (panelLeft + panelWidth - 14 - lineWidth).coerceAtLeast(panelLeft + 14)
                guiGraphics.method_51430(field_22793, line, x, y, 0xBFC7D5, false)
                y += lineHeight
            }
        }

        val contentX = panelLeft + 14
        // Body lines start scrollOffset pixels above contentTop, so scrolling shifts them upward.
        var y = contentTop - scrollOffset
        // Restricts drawing to the body band; the finally block releases the clip even if drawing
        // throws.
        guiGraphics.method_44379(panelLeft + 2, contentTop, panelLeft + panelWidth - 2, contentBottom)
        try {
            for (line in bodyLines) {
                if (DlcMarkdownRenderer.isHrLine(line)) {
                    // A horizontal-rule line becomes a 1 px rule in the middle of one lineStep,
                    // drawn only when that row lies inside the band.
                    val lineY = y + lineStep / 2
                    if (lineY >= contentTop && lineY <= contentBottom - 1) {
                        val lineColor = 0xFF5A5A5A.toInt()
                        guiGraphics.method_25294(contentX, lineY, panelLeft + panelWidth - 14, lineY + 1, lineColor)
                    }
                    y += lineStep
                    continue
                }
                val scale = DlcMarkdownRenderer.getHeadingScale(field_22793, line, markdownWidth)
                val lineHeight = DlcMarkdownRenderer.getLineHeight(field_22793, line, lineStep, markdownWidth)
                // Only lines that fit wholly inside the band are drawn; with contentTop 40,
                // contentBottom 200 and height 11, y must lie within 40..190, so half-visible
                // lines are skipped.
                if (y in contentTop..(contentBottom - lineHeight + 1)) {
                    // The transform stack is pushed, scaled and popped around the draw.
                    // Coordinates are divided by the scale so the scaled text lands near
                    // contentX,y. With scale 1.5 and contentX 34, x becomes 22 and draws at 33.
                    if (scale > 1.0f) {
                        guiGraphics.method_51448().method_22903()
                        guiGraphics.method_51448().method_22905(scale, scale, 1.0f)
                        guiGraphics.method_51430(
                            field_22793,
                            line,
                            (contentX / scale).toInt(),
                            (y / scale).toInt(),
                            0xFFFFFF,
                            false
                        )
                        guiGraphics.method_51448().method_22909()
                    } else {
                        guiGraphics.method_51430(field_22793, line, contentX, y, 0xE6E6E6, false)
                    }
                }
                // Each line advances by its own height, the same sum countHeadingExtra adds to
                // totalContentHeight.
                y += lineHeight
            }
        } finally {
            guiGraphics.method_44380()
        }
        drawScrollBar(guiGraphics)

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    private fun layoutText() {
        val minSide = min(field_22789, field_22790)
        // Margin is 3% of the shorter side, clamped to 12..20; an 854x480 screen gives 14.
        val adaptiveMargin = (minSide * 0.03f).toInt().coerceIn(12, 20)

        // Width never drops below 260, so on narrower screens panelLeft goes negative.
        panelWidth = (field_22789 - adaptiveMargin * 2).coerceAtLeast(260)
        panelLeft = (field_22789 - panelWidth) / 2
        panelTop = adaptiveMargin

        val contentWidth = panelWidth - 28
        val currentLang = class_310.method_1551().field_1690.field_1883
        if (currentLang != contentLang) {
            beginContentResolve(currentLang)
        }
        titleText = config.title.resolve(currentLang)
        subheadText = config.subhead.text.resolve(currentLang)
        subheadEnabled = config.subhead.enabled
        // Resolved text can be blank. The body then shows the loading text while a fetch runs, or
        // the local contents otherwise.
        val safeContents = resolvedContents.ifBlank {
            if (loadingRemoteContent) class_2561.method_43471("dlc_manager.notice.loading").string
            else config.contents.resolve(currentLang)
        }
        subheadLines = if (subheadEnabled && subheadText.isNotBlank()) {
            // Wrap width is at least 40 so a very narrow panel still yields readable lines.
            wrapMultiline(subheadText, contentWidth.coerceAtLeast(40))
        } else {
            emptyList()
        }
        subheadLine = subheadLines.firstOrNull()
        bodyLines = wrapMarkdown(safeContents, contentWidth)
        lineStep = field_22793.field_2000 + 2
        val totalContentHeight = bodyLines.size * lineStep
        val headingExtra = countHeadingExtra()

        // Height never drops below 160, so on short screens the bottom of the panel can run
        // off-screen.
        panelHeight = (field_22790 - adaptiveMargin * 2).coerceAtLeast(160)

        val titleY = panelTop + 10
        val subheadHeight = if (subheadEnabled && subheadLines.isNotEmpty()) subheadLines.size * lineStep else 0
        // The body begins 18 px below the title, after any subhead rows and a 4 px gap.
        contentTop = titleY + 18 + subheadHeight + 4
        val barTop = panelTop + panelHeight - 26
        contentBottom = barTop - 8

        scrollbarTop = contentTop
        scrollbarBottom = contentBottom
        scrollbarX = panelLeft + panelWidth - 10
        // At least 10, which keeps the knob size ratio in drawScrollBar finite.
        visibleHeight = (contentBottom - contentTop).coerceAtLeast(10)
        this.totalContentHeight = totalContentHeight + headingExtra
        // Scroll range is content height minus visible height; 500 px of content in a 300 px band
        // gives 200, and content that fits gives 0.
        maxScroll = (this.totalContentHeight - visibleHeight).coerceAtLeast(0)
        // Clamps the offset after a resize or a content swap leaves less to scroll.
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll
        }
    }

    private fun beginContentResolve(lang: String?) {
        // A null language is treated as the empty key.
        contentLang = lang.orEmpty()
        val fallback = config.contents.resolve(contentLang)
        val contentUrl = config.getContentUrl(contentLang)
        // Without a URL the local contents apply at once and any pending load is dropped.
        if (contentUrl.isBlank()) {
            resolvedContents = fallback
            loadingRemoteContent = false
            contentFuture = null
            return
        }
        resolvedContents = class_2561.method_43471("dlc_manager.notice.loading").string
        loadingRemoteContent = true
        // Captured into locals so the background supplier uses the language and fallback from this
        // call.
        val langKey = contentLang
        val fallbackText = fallback
        // A later resolve replaces contentFuture; the earlier task is left running and its result
        // is never read.
        contentFuture = CompletableFuture.supplyAsync {
            config.resolveContents(langKey).takeIf { it.isNotBlank() } ?: fallbackText
        }
    }

    /**
     * Sums how far each line's height exceeds lineStep, the extra height that scaled headings add.
     */
    private fun countHeadingExtra(): Int {
        var extra = 0
        for (line in bodyLines) {
            val height = DlcMarkdownRenderer.getLineHeight(field_22793, line, lineStep, markdownWidth)
            if (height > lineStep) {
                extra += height - lineStep
            }
        }
        return extra
    }

    private fun wrapMultiline(text: String, width: Int): List<class_5481> {
        return DlcTextFormatter.splitMultiline(field_22793, text, width)
    }

    private fun wrapMarkdown(text: String?, width: Int): List<class_5481> {
        // Blank text yields no lines and leaves markdownWidth unchanged.
        if (text.isNullOrBlank()) return emptyList()
        markdownWidth = width
        return DlcMarkdownRenderer.wrapMarkdown(field_22793, text, width)
    }

    override fun method_25419() {
        neverShowBox?.let {
            config.isNeverShow = it.method_20372()
            config.save()
        }
        field_22787?.method_1507(parent)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(mouseX, mouseY, deltaY)
    }

    private fun handleMouseScrolled(mouseX: Double, mouseY: Double, delta: Double): Boolean {
        // Returns false when everything fits, leaving the event to other handlers.
        if (maxScroll <= 0) {
            return false
        }
        // One wheel notch moves one lineStep; delta 1 with lineStep 11 scrolls 11 px up.
        scrollOffset -= (delta * lineStep).toInt()
        if (scrollOffset < 0) {
            scrollOffset = 0
        } else if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll
        }
        return true
    }

    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Finds the line under the cursor with the same top and heights as the renderer, then
        // looks up the style at the click's x.
        if (button == 0 && isOverContent(mouseX, mouseY)) {
            val contentX = panelLeft + 14
            var y = contentTop - scrollOffset
            for (line in bodyLines) {
                val scale = DlcMarkdownRenderer.getHeadingScale(field_22793, line, markdownWidth)
                val lineHeight = DlcMarkdownRenderer.getLineHeight(field_22793, line, lineStep, markdownWidth)
                if (mouseY >= y && mouseY < y + lineHeight) {
                    val clickX = (mouseX.toInt() - contentX)
                    // Scaled headings are wider on screen, so the hit width is scaled too.
                    val lineWidth = (field_22793.method_30880(line) * scale).roundToInt()
                    if (clickX in 0..lineWidth) {
                        // Headings are drawn scaled, so map the click back into unscaled text space.
                        val adjustedX = if (scale > 1.0f) (clickX / scale).toInt() else clickX
                        val style = findStyleAt(line, adjustedX)
                        // The click is consumed only when a style exists and method_25430 accepts
                        // it.
                        if (style != null && method_25430(style)) {
                            return true
                        }
                    }
                    // Stops after the line under the cursor, whether or not it held a clickable
                    // style.
                    break
                }
                y += lineHeight
            }
        }
        // A track click first jumps the knob centre to the cursor, then starts a drag anchored at
        // that position.
        if (button == 0 && isOverScrollbar(mouseX, mouseY)) {
            updateScrollFromDrag(mouseY)
            draggingScrollbar = true
            dragStartY = mouseY.toInt()
            dragStartScroll = scrollOffset
            return true
        }
        return super.method_25402(mouseX, mouseY, button)
    }

    override fun method_25403(mouseX: Double, mouseY: Double, button: Int, deltaX: Double, deltaY: Double): Boolean {
        if (draggingScrollbar && button == 0) {
            val trackHeight = (scrollbarBottom - scrollbarTop - scrollbarHeight).coerceAtLeast(1)
            val scrollDelta = mouseY.toInt() - dragStartY
            // Drag distance maps onto knob travel; with maxScroll 200 and travel 150, a 30 px drag
            // scrolls 40 px.
            val newScroll = dragStartScroll + (scrollDelta * (maxScroll.toDouble() / trackHeight)).roundToInt()
            scrollOffset = newScroll.coerceIn(0, maxScroll)
            return true
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY)
    }

    override fun method_25406(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (draggingScrollbar && button == 0) {
            draggingScrollbar = false
            return true
        }
        return super.method_25406(mouseX, mouseY, button)
    }

    private fun isOverContent(mouseX: Double, mouseY: Double): Boolean {
        return mouseX >= panelLeft + 14 &&
            mouseX <= panelLeft + panelWidth - 14 &&
            mouseY >= contentTop &&
            mouseY <= contentBottom
    }

    // Walks the line glyph by glyph and returns the style under the given x offset.
    private fun findStyleAt(sequence: class_5481, x: Int): class_2583? {
        var width = 0
        var result: class_2583? = null
        // Cumulative glyph widths are compared with x; with glyphs 6 px wide, x = 13 returns the
        // third glyph's style.
        sequence.accept { _, style, codePoint ->
            if (result != null) return@accept false
            val text = String(Character.toChars(codePoint))
            val charWidth = field_22793.method_1727(text)
            if (width + charWidth > x) {
                result = style
                return@accept false
            }
            width += charWidth
            true
        }
        return result
    }

    private fun isOverScrollbar(mouseX: Double, mouseY: Double): Boolean {
        // The hit zone spans 2 px left of the 4 px track to 6 px right of its x, and only when
        // scrolling is possible.
        return maxScroll > 0 &&
            mouseX >= scrollbarX - 2 &&
            mouseX <= scrollbarX + 6 &&
            mouseY >= scrollbarTop &&
            mouseY <= scrollbarBottom
    }

    private fun updateScrollFromDrag(mouseY: Double) {
        if (maxScroll <= 0) {
            scrollOffset = 0
            return
        }
        val trackHeight = (scrollbarBottom - scrollbarTop - scrollbarHeight).coerceAtLeast(1)
        // Offsets by half the knob so the knob centre follows the cursor, clamped to the travel
        // range.
        val rel = (mouseY.toInt() - scrollbarHeight / 2 - scrollbarTop).coerceIn(0, trackHeight)
        scrollOffset = (rel * (maxScroll.toDouble() / trackHeight)).roundToInt()
    }

    private fun drawScrollBar(guiGraphics: class_332) {
        if (maxScroll <= 0) {
            return
        }
        val trackHeight = (scrollbarBottom - scrollbarTop).coerceAtLeast(1)
        // Knob height is the visible share of the content, at least 18 px and at most the track; a
        // 300 px band over 600 px of content on a 300 px track gives 150.
        scrollbarHeight = (trackHeight * (visibleHeight.toDouble() / totalContentHeight.toDouble())).toInt().coerceAtLeast(18)
        if (scrollbarHeight > trackHeight) {
            scrollbarHeight = trackHeight
        }
        val travel = (trackHeight - scrollbarHeight).coerceAtLeast(1)
        // With an offset of 100, maxScroll 200 and travel 150, the knob top sits 75 px below
        // scrollbarTop.
        val knobTop = scrollbarTop + (scrollOffset.toDouble() / maxScroll.toDouble() * travel).roundToInt()
        guiGraphics.method_25294(scrollbarX, scrollbarTop, scrollbarX + 4, scrollbarBottom, 0x663A3F48.toInt())
        guiGraphics.method_25294(scrollbarX, knobTop, scrollbarX + 4, knobTop + scrollbarHeight, 0xFF8A95A8.toInt())
    }
}
