/*
 * Shows a scrollable two-column grid of quick RCON command buttons, grouped under labelled
 * separator rows, for one server entry. method_25426 rebuilds the entry list from
 * DlcRconQuickCommandCatalog, gives each entry an unscrolled baseY and creates a button for each
 * command. Wheel scrolling and scrollbar dragging both change the shared scroll offset and then
 * call updateButtonPositions, which shifts each entry by that offset and hides rows outside the
 * panel. A button click sends its command on a background task and shows the reply, or a failure
 * notification, back on the client thread.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.rcon.DlcRconQuickCommandCatalog
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.server.DlcRconClient
import java.util.concurrent.CompletableFuture
import kotlin.math.max
import kotlin.math.min
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_4185
import net.minecraft.class_437

class DlcServerRconQuickScreen(
    private val parent: class_437?,
    private val serverEntry: DlcServerEntry?,
    private val port: Int,
    password: String?,
) : DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.server.rcon_common")) {
    /**
     * A null password becomes an empty string, so the RCON call always receives a non-null value.
     */
    private val password: String = password ?: ""

    /**
     * Kept in display order; the layout, height and drawing loops all walk it in this same order,
     * so their row counts agree.
     */
    private val quickEntries: MutableList<QuickEntry> = ArrayList()

    private var statusText: String? = null
    private var backButton: class_4185? = null
    private var draggingScrollbar = false

    /**
     * Pixel offset subtracted from every baseY; both writers clamp it to 0..getMaxScroll().
     */
    private var scroll = 0
    /**
     * Panel and button metrics stay zero until method_25426 sets them, and all scroll and hit-test
     * maths reads them.
     */
    private var panelTop = 0
    private var panelBottom = 0
    private var panelLeft = 0
    private var panelRight = 0
    private var scrollbarX = 0
    private var buttonWidth = 0
    private var buttonHeight = 0
    private var buttonGap = 0

    override fun method_25426() {
        // Cleared first so that running the layout again rebuilds the entries instead of appending
        // duplicates.
        quickEntries.clear()

        for (item in DlcRconQuickCommandCatalog.commandItems()) {
            if (item.separator) {
                addSeparator(item.labelKey)
            } else {
                addCommand(item.labelKey, item.command)
            }
        }

        val margin = 20
        this.panelLeft = margin
        this.panelRight = this.field_22789 - margin - 16
        this.panelTop = 40
        this.panelBottom = this.field_22790 - 50
        this.scrollbarX = this.field_22789 - margin + 2
        // Two columns of half the inner width, but never narrower than 120; e.g. field_22789 = 400
        // gives (400 - 46) / 2 = 177.
        this.buttonWidth = max(120, (this.field_22789 - margin * 2 - 6) / 2)
        this.buttonHeight = 20
        this.buttonGap = 6

        // With 400 and width 177 the columns start at x1 = 200 - 177 - 3 = 20 and x2 = 203,
        // leaving a 6-pixel gap around the centre.
        val x1 = this.field_22789 / 2 - this.buttonWidth - 3
        val x2 = this.field_22789 / 2 + 3
        var y = this.panelTop
        var col = 0

        // Two-column grid; a separator always starts a new row of its own
        for (entry in quickEntries) {
            if (entry.separator) {
                // A half-filled row is closed first, so a separator never shares a row with a
                // button.
                if (col != 0) {
                    col = 0
                    y += this.buttonHeight + this.buttonGap
                }
                // Separators get no button, only a baseY that drawSeparators uses.
                entry.baseY = y
                y += this.buttonHeight + this.buttonGap
                continue
            }

            val x = if (col == 0) x1 else x2
            val button = class_4185.method_46430(
                class_2561.method_43471(entry.labelKey)
            ) { runCommand(entry.command) }
            .method_46434(x, y, this.buttonWidth, this.buttonHeight)
            .method_46431()

            entry.button = button
            method_37063(button)
            // baseY is the unscrolled position; updateButtonPositions derives the on-screen y from
            // it.
            entry.baseY = y

            col++
            if (col >= 2) {
                col = 0
                y += this.buttonHeight + this.buttonGap
            }
        }

        backButton = method_37063(
            class_4185.method_46430(class_2561.method_43471("gui.back")) { class_310.method_1551().method_1507(this.parent) }
                .method_46434(this.field_22789 / 2 - 40, this.field_22790 - 30, 80, 20)
                .method_46431()
        )

        // Applies the current scroll and sets the visibility flags; separators stay hidden until
        // this runs.
        updateButtonPositions()
    }

    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 16, 0xFFFFFF)

        val status = this.statusText
        if (!status.isNullOrBlank()) {
            guiGraphics.method_25300(
                this.field_22793,
                status,
                this.field_22789 / 2,
                this.field_22790 - 52,
                0xC8C8C8
            )
        }

        // Separators are painted here before the widgets, because they are not widgets.
        drawSeparators(guiGraphics)

        drawScrollbar(guiGraphics)
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        return handleMouseScrolled(mouseX, mouseY, deltaY)
    }

    private fun handleMouseScrolled(mouseX: Double, mouseY: Double, vertical: Double): Boolean {
        // Only scrolls when the pointer is inside the panel; otherwise it returns false and leaves
        // the event unhandled.
        if (mouseX < this.panelLeft || mouseX > this.panelRight || mouseY < this.panelTop || mouseY > this.panelBottom) {
            return false
        }
        val maxScroll = getMaxScroll()
        if (maxScroll <= 0) {
            return false
        }
        // Positive input scrolls up. Each notch moves one row of 26 pixels, clamped; e.g. at
        // scroll 0 with maxScroll 24, a downward notch gives min(24, 26) = 24.
        val direction = if (vertical > 0) -1 else 1
        val step = this.buttonHeight + this.buttonGap
        this.scroll = max(0, min(maxScroll, this.scroll + direction * step))
        updateButtonPositions()
        return true
    }

    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // A press on the scrollbar starts a drag and jumps the knob centre to the pointer at once.
        if (isOnScrollbar(mouseX, mouseY)) {
            this.draggingScrollbar = true
            updateScrollFromMouse(mouseY)
            return true
        }
        return super<DlcScreenCompat.MouseScroll>.method_25402(mouseX, mouseY, button)
    }

    override fun method_25403(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (this.draggingScrollbar) {
            updateScrollFromMouse(mouseY)
            return true
        }
        return super<DlcScreenCompat.MouseScroll>.method_25403(mouseX, mouseY, button, dragX, dragY)
    }

    override fun method_25406(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Cleared on every release, so a drag never outlives the pressed button.
        this.draggingScrollbar = false
        return super<DlcScreenCompat.MouseScroll>.method_25406(mouseX, mouseY, button)
    }

    // The RCON call runs off the client thread; its result is applied back on the client thread
    private fun runCommand(command: String) {
        // Falls back to an empty host when no server entry was given.
        val host = this.serverEntry?.host ?: ""
        CompletableFuture.supplyAsync {
            DlcRconClient.execute(host, this.port, this.password, command, 15_000)
        }.whenComplete { response, _ ->
            class_310.method_1551().execute {
                if (response == null) {
                    DlcScreenCompat.addOrUpdatePeriodicNotification(class_310.method_1551().method_1566(),
                        class_2561.method_43471("dlc_manager.server.rcon_exec_failed"),
                        class_2561.method_43473()
                    )
                    return@execute
                }

                // A successful reply replaces the previous status line rather than adding to it.
                this.statusText = class_2561.method_43469("dlc_manager.server.rcon_response", response).string
            }
        }
    }

    private fun updateButtonPositions() {
        for (entry in quickEntries) {
            val y = entry.baseY - this.scroll
            if (entry.separator) {
                // An entry counts as visible while any part of it overlaps the panel, so rows cut
                // off at the edges still show.
                entry.visible = y + this.buttonHeight >= this.panelTop && y <= this.panelBottom - 2
                continue
            }
            val button = entry.button ?: continue
            button.method_46419(y)
            val isVisible = y + this.buttonHeight >= this.panelTop && y <= this.panelBottom - 2
            // Both flags take the same value, so a hidden button is neither drawn nor clickable.
            button.field_22764 = isVisible
            button.field_22763 = isVisible
        }
    }

    private fun getMaxScroll(): Int {
        if (quickEntries.isEmpty()) {
            return 0
        }

        // E.g. three commands, a separator, then one command fill 4 rows of 26 = 104 pixels; with
        // a visible height of 80 the maximum scroll is 24.
        val rows = calculateTotalContentHeight()
        val visibleHeight = this.panelBottom - this.panelTop
        return max(0, rows - visibleHeight)
    }

    private fun calculateTotalContentHeight(): Int {
        var total = 0
        var col = 0

        for (entry in quickEntries) {
            if (entry.separator) {
                // Mirrors the layout loop: an open row is closed before the separator adds its own
                // row.
                if (col != 0) {
                    col = 0
                    total += this.buttonHeight + this.buttonGap
                }
                total += this.buttonHeight + this.buttonGap
                continue
            }

            col++
            if (col >= 2) {
                col = 0
                total += this.buttonHeight + this.buttonGap
            }
        }

        // Counts a trailing row that holds only one button.
        if (col != 0) {
            total += this.buttonHeight + this.buttonGap
        }

        return total
    }

    private fun drawScrollbar(guiGraphics: class_332) {
        val maxScroll = getMaxScroll()
        if (maxScroll <= 0) {
            return
        }

        val barWidth = 6
        val barX = this.scrollbarX
        val top = this.panelTop
        val bottom = this.panelBottom
        val trackHeight = bottom - top

        val viewportHeight = this.panelBottom - this.panelTop
        val contentHeight = viewportHeight + maxScroll
        // Knob size is proportional to the visible share, with a minimum of 20; with track 80 and
        // content 104 it is max(20, 6400 / 104) = 61, leaving 19 pixels of travel.
        val knobHeight = max(20, (trackHeight * viewportHeight) / max(1, contentHeight))
        val knobTravel = max(1, trackHeight - knobHeight)
        // Maps scroll onto the travel linearly; scroll 24 of 24 puts the knob at top + 19.
        val knobY = top + (knobTravel * this.scroll) / max(1, maxScroll)

        guiGraphics.method_25294(barX, top, barX + barWidth, bottom, 0xFF3B3B3B.toInt())
        guiGraphics.method_25294(barX, knobY, barX + barWidth, knobY + knobHeight, 0xFF9B9B9B.toInt())
    }

    private fun isOnScrollbar(mouseX: Double, mouseY: Double): Boolean {
        // The hit area is 8 pixels wide, one pixel wider than the drawn 6-pixel bar on each side.
        val barWidth = 8
        val barX = this.scrollbarX - 1
        return mouseX >= barX && mouseX <= barX + barWidth && mouseY >= this.panelTop && mouseY <= this.panelBottom
    }

    private fun updateScrollFromMouse(mouseY: Double) {
        val maxScroll = getMaxScroll()
        if (maxScroll <= 0) {
            this.scroll = 0
            return
        }

        val top = this.panelTop
        val bottom = this.panelBottom
        val trackHeight = bottom - top

        val viewportHeight = this.panelBottom - this.panelTop
        val contentHeight = viewportHeight + maxScroll
        val knobHeight = max(20, (trackHeight * viewportHeight) / max(1, contentHeight))
        val knobTravel = max(1, trackHeight - knobHeight)
        // Centres the knob on the pointer; with top-relative mouseY 50 and knob 61, the knob sits
        // at 50 - 30.5 = 19, clamped to 0..19.
        var knobY = (mouseY - top - knobHeight / 2.0).toInt()
        knobY = max(0, min(knobTravel, knobY))
        // Inverts drawScrollbar's mapping; knob 19 of travel 19 gives scroll 19 * 24 / 19 = 24.
        this.scroll = max(0, min(maxScroll, (knobY * maxScroll) / max(1, knobTravel)))
        updateButtonPositions()
    }

    private fun drawSeparators(guiGraphics: class_332) {
        val left = this.panelLeft
        val right = this.scrollbarX - 6

        for (entry in quickEntries) {
            if (!entry.separator || !entry.visible) {
                continue
            }

            val y = entry.baseY - this.scroll
            val label = class_2561.method_43471(entry.labelKey).string
            val labelWidth = this.field_22793.method_1727(label)

            // Centres the label between panelLeft and the scrollbar, but never closer than 6
            // pixels to the left edge; with left 20, right 376 and label width 60 it is 168.
            val textX = max(left + 6, (left + right - labelWidth) / 2)
            val lineY = y + this.buttonHeight / 2

            // The lines stop 6 pixels short of the label on each side, e.g. 20..162 and 234..376;
            // a line is skipped when no room is left for it.
            val leftLineEnd = max(left, textX - 6)
            val rightLineStart = min(right, textX + labelWidth + 6)

            if (leftLineEnd > left) {
                guiGraphics.method_25294(left, lineY, leftLineEnd, lineY + 1, 0xFF3B3B3B.toInt())
            }
            if (right > rightLineStart) {
                guiGraphics.method_25294(rightLineStart, lineY, right, lineY + 1, 0xFF3B3B3B.toInt())
            }

            guiGraphics.method_51433(this.field_22793, label, textX, y + 4, 0xC8C8C8, false)
        }
    }

    private fun addCommand(labelKey: String, command: String) {
        quickEntries.add(QuickEntry.command(labelKey, command))
    }

    private fun addSeparator(labelKey: String) {
        quickEntries.add(QuickEntry.separator(labelKey))
    }

    /**
     * Callers use only the two factories, so a separator always has an empty command and never
     * gets a button.
     */
    private class QuickEntry private constructor(
        val separator: Boolean,
        val labelKey: String,
        val command: String,
    ) {
        var button: class_4185? = null
        var baseY: Int = 0
        var visible: Boolean = false

        companion object {
            fun command(labelKey: String, command: String): QuickEntry {
                return QuickEntry(false, labelKey, command)
            }

            fun separator(labelKey: String): QuickEntry {
                return QuickEntry(true, labelKey, "")
            }
        }
    }
}
