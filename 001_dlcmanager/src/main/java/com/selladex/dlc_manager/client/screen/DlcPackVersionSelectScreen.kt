/*
 * Shows a scrollable list of one pack's version keys under the screen title and the pack's display
 * name, and lets the user pick one for the parent screen. The list bounds are recomputed from the
 * screen size on every access, so the layout follows resizes. Mouse wheel, scrollbar presses and
 * drags all write the shared scrollOffset, and clampScroll keeps it within 0..getMaxScroll before
 * rows and the thumb are placed from it. Clicking a row reports a changed choice through
 * parent.selectPackVersion and then passes parent to method_1507, as the back button and
 * method_25419 also do.
 */
package com.selladex.dlc_manager.client.screen

import kotlin.math.max
import kotlin.math.min
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_4185

class DlcPackVersionSelectScreen(
    private val parent: DlcPackManagerScreen,
    private val identifier: String,
    private val displayName: class_2561,
    private val versions: List<String>,
    private val selectedKey: String,
    private val installedVersion: String?,
) : DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.pack.version_select_title")) {
    /**
     * Pixels the list content is shifted upward; 0 shows the first row at listTop.
     */
    private var scrollOffset = 0
    private var draggingScrollbar = false
    /**
     * Distance from the thumb's top to the pointer at press time, so a drag keeps the grabbed
     * point under the cursor.
     */
    private var scrollbarDragOffset = 0.0

    override fun method_25426() {
        method_37067()
        val buttonWidth = 180
        val buttonHeight = 20
        // The screen size may have changed, so an older offset can exceed the new maximum.
        clampScroll()
        method_37063(
            class_4185.method_46430(class_2561.method_43471("dlc_manager.pack.back")) {
                class_310.method_1551().method_1507(parent)
            }.method_46434(field_22789 / 2 - buttonWidth / 2, field_22790 - 28, buttonWidth, buttonHeight).method_46431(),
        )
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.method_27534(field_22793, field_22785, field_22789 / 2, 18, 0xFFFFFF)
        guiGraphics.method_27534(field_22793, displayName, field_22789 / 2, 32, 0xC8C8C8)

        renderVersionList(guiGraphics, mouseX, mouseY)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        // Outside the list's vertical span the event is reported as unhandled.
        if (mouseY < listTop || mouseY > listBottom) {
            return false
        }

        val maxScroll = getMaxScroll()
        if (maxScroll <= 0) {
            return false
        }
        // Positive deltaY moves toward the top. For example, offset 10 with the wheel turned up
        // gives max(0, -14) = 0.
        scrollOffset = max(0, min(maxScroll, scrollOffset + if (deltaY > 0.0) -SCROLL_STEP else SCROLL_STEP))
        return true
    }

    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (button == 0) {
            if (isInsideScrollbar(mouseX, mouseY)) {
                draggingScrollbar = true
                // The offset is taken before the update, so the update that follows leaves the
                // thumb in place and a press on the bare track does not jump it.
                scrollbarDragOffset = scrollbarDragOffset(mouseY)
                updateScrollFromMouse(mouseY)
                return true
            }

            if (mouseX in listLeft.toDouble()..<(listRight - SCROLLBAR_WIDTH - 4).toDouble() &&
                mouseY in listTop.toDouble()..<listBottom.toDouble()
            ) {
                // With listTop 48, mouseY 100 and scrollOffset 30, (100 - 48 + 30) / 26 = 3.15
                // gives row 3. The 6 px gap below a row maps to that row.
                val index = ((mouseY - listTop + scrollOffset) / ROW_HEIGHT).toInt()
                // A click below the last row falls through to super.
                if (index in versions.indices) {
                    val key = versions[index]
                    // Picking the key that is already selected skips the callback but still
                    // returns to parent.
                    if (key != selectedKey) {
                        parent.selectPackVersion(identifier, key)
                    }
                    class_310.method_1551().method_1507(parent)
                    return true
                }
            }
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
        // Releasing any button ends a drag.
        draggingScrollbar = false
        scrollbarDragOffset = 0.0
        return super.method_25406(mouseX, mouseY, button)
    }

    override fun method_25419() {
        class_310.method_1551().method_1507(parent)
    }

    private fun renderVersionList(guiGraphics: class_332, mouseX: Int, mouseY: Int) {
        clampScroll()
        val rowRight = listRight - SCROLLBAR_WIDTH - 4
        // Rows are drawn between this call with the row rectangle and the matching method_44380.
        // The scrollbar is drawn after that pair.
        guiGraphics.method_44379(listLeft, listTop, rowRight, listBottom)

        // Screen y of the first row's top.
        var y = listTop - scrollOffset
        for ((index, key) in versions.withIndex()) {
            // Only rows that overlap the viewport at least partly are drawn.
            if (y + BUTTON_HEIGHT > listTop && y < listBottom) {
                val hovered = mouseX in listLeft..<rowRight && mouseY in y..<(y + BUTTON_HEIGHT)
                val selectedRow = key == selectedKey
                guiGraphics.method_25294(
                    listLeft,
                    y,
                    rowRight,
                    y + BUTTON_HEIGHT,
                    if (hovered) 0xFF5A5A5A.toInt() else if (selectedRow) 0xFF454545.toInt() else 0xFF303030.toInt(),
                )
                guiGraphics.method_27534(
                    field_22793,
                    versionLabel(key),
                    (listLeft + rowRight) / 2,
                    y + 6,
                    if (selectedRow) 0xAFC8FF else 0xFFFFFF,
                )
            }
            y += ROW_HEIGHT
            // Stops once the next row would start below the viewport or the last key has been
            // drawn.
            if (y > listBottom || index == versions.lastIndex) {
                break
            }
        }

        guiGraphics.method_44380()
        drawScrollBar(guiGraphics)
    }

    private fun versionLabel(key: String): class_2561 {
        val rawVersion = key.substringAfterLast('@', key)
        // A null installedVersion never matches, so the label stays plain.
        return if (rawVersion == installedVersion) {
            class_2561.method_43469("dlc_manager.pack.version_installed", rawVersion)
        } else {
            class_2561.method_43470(rawVersion)
        }
    }

    private fun clampScroll() {
        scrollOffset = max(0, min(getMaxScroll(), scrollOffset))
    }

    private fun getMaxScroll(): Int {
        // For example, 10 versions give 260 px of content; with a 200 px viewport the maximum is
        // 60.
        return max(0, getContentHeight() - (listBottom - listTop))
    }

    private fun getContentHeight(): Int {
        return versions.size * ROW_HEIGHT
    }

    private fun isInsideScrollbar(mouseX: Double, mouseY: Double): Boolean {
        // When everything fits there is no scrollbar, so presses there go to rows or super.
        if (getMaxScroll() <= 0) {
            return false
        }

        val left = listRight - SCROLLBAR_WIDTH
        val right = listRight
        return mouseX >= left && mouseX <= right && mouseY >= listTop && mouseY <= listBottom
    }

    private fun updateScrollFromMouse(mouseY: Double) {
        val maxScroll = getMaxScroll()
        if (maxScroll <= 0) {
            scrollOffset = 0
            return
        }

        val viewportHeight = listBottom - listTop
        val scrollbarHeight = scrollbarHeight()
        val scrollbarTravel = viewportHeight - scrollbarHeight
        val scrollbarTop = mouseY - listTop - scrollbarDragOffset
        // With viewport 200 and content 260 the thumb is 153 and the travel is 47. A thumb top of
        // 23.5 gives percent 0.5 and an offset of 30 out of 60.
        val percent = max(0.0, min(1.0, scrollbarTop / scrollbarTravel))
        scrollOffset = max(0, min(maxScroll, (percent * maxScroll).toInt()))
    }

    private fun scrollbarDragOffset(mouseY: Double): Double {
        val maxScroll = getMaxScroll()
        if (maxScroll <= 0) {
            return 0.0
        }

        val viewportHeight = listBottom - listTop
        val scrollbarHeight = scrollbarHeight()
        val scrollbarTravel = viewportHeight - scrollbarHeight
        // Uses the same placement as drawScrollBar, so the offset matches the drawn thumb.
        val scrollbarTop = listTop + (scrollbarTravel * (scrollOffset.toDouble() / maxScroll.toDouble())).toInt()
        return mouseY - scrollbarTop
    }

    private fun drawScrollBar(guiGraphics: class_332) {
        val maxScroll = getMaxScroll()
        if (maxScroll <= 0) {
            return
        }

        val viewportHeight = listBottom - listTop
        val scrollbarHeight = scrollbarHeight()
        val scrollbarTravel = viewportHeight - scrollbarHeight
        val scrollbarY = listTop + (scrollbarTravel * (scrollOffset.toDouble() / maxScroll.toDouble())).toInt()
        val scrollbarLeft = listRight - SCROLLBAR_WIDTH
        // The full-height track is drawn first and the thumb over it.
        guiGraphics.method_25294(scrollbarLeft, listTop, listRight, listBottom, 0x663A3F48)
        guiGraphics.method_25294(scrollbarLeft, scrollbarY, listRight, scrollbarY + scrollbarHeight, 0xFF8A95A8.toInt())
    }

    private fun scrollbarHeight(): Int {
        val viewportHeight = listBottom - listTop
        // The thumb height is proportional to the visible fraction of the content, but never below
        // 20 px.
        return max(20, (viewportHeight * (viewportHeight.toDouble() / getContentHeight().toDouble())).toInt())
    }

    /**
     * The list is 220 px wide and centred horizontally.
     */
    private val listLeft: Int
        get() = field_22789 / 2 - 110

    private val listRight: Int
        get() = field_22789 / 2 + 110

    private val listTop: Int
        get() = 48

    /**
     * The viewport stays at least one button high even on very short screens.
     */
    private val listBottom: Int
        get() = max(listTop + BUTTON_HEIGHT, field_22790 - 40)

    companion object {
        private const val BUTTON_HEIGHT = 20
        // Each row is a 20 px button plus a 6 px gap.
        private const val ROW_HEIGHT = 26
        private const val SCROLLBAR_WIDTH = 6
        private const val SCROLL_STEP = 24
    }
}
