/*
 * Shows the packs stored on one remote server as a scrollable list, with one row per pack
 * identifier and a version picker when several archives share that identifier. The user stages
 * installs, uninstalls and reordering, then sends them to the server. refresh fetches the list on
 * a worker thread and hands it back through execute. rebuildEntries then turns each
 * DlcServerPackInfo into a PackEntry, groups the entries, reconciles the saved order and keeps
 * earlier staged installs where they still apply. Drawing and click handling repeat the same
 * layout arithmetic (rowHeight, centeredButtonColumnY, versionButtonY, the 20 px button step), so
 * a change to one must be mirrored in the other. Staged state lives in pendingInstalls,
 * pendingUninstalls and currentOrder versus entryOrder, and the loading and working flags block
 * input while background threads run.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcFilePicker
import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.pack.DlcPackMetadata
import com.selladex.dlc_manager.client.server.DlcServerConnection
import com.selladex.dlc_manager.client.server.DlcServerEntry
import com.selladex.dlc_manager.client.server.DlcServerPackInfo

import java.io.ByteArrayInputStream
import java.util.Base64

import kotlin.math.roundToInt

import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_156
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_410
import net.minecraft.class_4185
import net.minecraft.class_437

/**
 * parent is the screen restored by returnToParent and may be null. entry is the server that every
 * DlcServerConnection call on this screen targets.
 */
class DlcServerPackManagerScreen(
    private val parent: class_437?,
    private val entry: DlcServerEntry
) : DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.server.pack.manager_title")) {
    companion object {
        /**
         * Passed to every server call made from this screen: list, import, save order, delete and
         * restart.
         */
        private const val TIMEOUT_MS = 8000
        /**
         * Lower bound on a row's height. rowHeight never returns less than this, even for a short
         * row.
         */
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
        /**
         * The order column is always centred as if both arrows were present, so the up arrow keeps
         * its position on the last row, where the down arrow is hidden.
         */
        private const val ORDER_BUTTON_SLOTS = 2
        private const val HOMEPAGE_PROMPT_GAP = 12
        /**
         * Used both when measuring the homepage prompt's width and when drawing it, so the
         * reserved space matches the drawn text.
         */
        private const val HOMEPAGE_PROMPT_SCALE = 0.85f
        private const val SCROLLBAR_WIDTH = 6
        /**
         * Pixels moved per wheel event before clamping to 0..getMaxScroll.
         */
        private const val SCROLL_STEP = 24
    }

    /**
     * Kept so that updateButtonState can change their enabled flags without recreating them. Each
     * rebuildButtons call replaces all five.
     */
    private var importButton: class_4185? = null
    private var urlButton: class_4185? = null
    private var applyButton: class_4185? = null
    private var backButton: class_4185? = null
    private var refreshButton: class_4185? = null
    /**
     * Keyed by identifier, so at most one version per pack is staged. Insertion order is kept, and
     * the archive paths reach DlcServerPackApplyScreen in that order.
     */
    private val pendingInstalls = LinkedHashMap<String, PackEntry>()
    /**
     * Identifiers staged for uninstall. toggleInstall keeps an identifier out of both pending
     * collections at once.
     */
    private val pendingUninstalls = LinkedHashSet<String>()
    /**
     * Rows in display order. The list is always replaced with a new one, never mutated, by
     * moveGroup, sorting and selection changes.
     */
    private var archiveGroups: List<PackGroup> = emptyList()
    /**
     * Group order as last loaded from or saved to the server. When currentOrder differs from it,
     * hasPendingChanges is true.
     */
    private var entryOrder: List<String> = emptyList()
    private var currentOrder: List<String> = emptyList()
    /**
     * Remembers the chosen version key per identifier across reloads. groupEntries and
     * normalizeSelections read it, and only identifiers still listed are kept.
     */
    private val selectedVersionByIdentifier = LinkedHashMap<String, String>()
    /**
     * Pixel offset of the list content, held within 0..getMaxScroll by clampScroll and the scroll
     * handlers.
     */
    private var scrollOffset = 0
    private var draggingScrollbar = false
    /**
     * Distance from the thumb's top to the pointer when a drag starts. Subtracting it on drag
     * keeps the thumb from jumping under the pointer.
     */
    private var scrollbarDragOffset = 0.0
    /**
     * Identifier of the group whose version dropdown is open, or null when none is open. Scrolling
     * and any click outside the dropdown close it.
     */
    private var versionDropdownIdentifier: String? = null
    private var status: class_2561? = null
    /**
     * Together with lastClickAt, records the previous row click for handleEntryDoubleClick.
     */
    private var lastClickKey: String? = null
    private var lastClickAt = 0L
    @Volatile
    private var loading = false
    @Volatile
    private var working = false
    /**
     * Incremented for every decoded icon and never reset, so each registered texture name is
     * distinct across reloads.
     */
    private var iconTextureSerial = 0

    override fun method_25426() {
        // Skips fetching while work is outstanding, so returning here from the apply screen does
        // not reload the list under it. Buttons are rebuilt in every case because their positions
        // come from field_22789 and field_22790.
        if (!working) {
            refresh()
        }
        rebuildButtons()
    }

    /**
     * On success, finalStatus replaces the archive-count status. On failure the status is always
     * load_failed.
     */
    fun refresh(finalStatus: class_2561? = null) {
        loading = true
        status = class_2561.method_43471("dlc_manager.server.files_loading")
        Thread({
            // Any exception is treated the same as a null response and ends in the load_failed
            // branch.
            val response = try {
                DlcServerConnection.fetchPackList(entry, TIMEOUT_MS)
            } catch (e: Exception) {
                null
            }
            // State is changed only inside this execute block, not on the fetch thread.
            class_310.method_1551().execute {
                loading = false
                if (response == null) {
                    // Textures are released before archiveGroups is cleared, because
                    // releaseIconTextures finds them through archiveGroups.
                    releaseIconTextures()
                    archiveGroups = emptyList()
                    entryOrder = emptyList()
                    currentOrder = emptyList()
                    status = class_2561.method_43471("dlc_manager.server.pack.load_failed")
                } else {
                    rebuildEntries(response.packs, response.order)
                    // Counts archives, not groups. Two groups with 3 and 1 versions report 4.
                    status = finalStatus ?: class_2561.method_43469(
                        "dlc_manager.pack.archive_count",
                        archiveGroups.sumOf { it.versions.size }
                    )
                }
                // Rebuilding refreshes the enabled flags and the back/cancel label for the new
                // state.
                rebuildButtons()
            }
        }, "dlc-server-pack-refresh").start()
    }

    private fun rebuildButtons() {
        method_37067()
        // Four 104 px buttons with three 8 px gaps give 440 px, centred. At width 854 the first
        // button starts at x 427 − 220 = 207.
        val buttonWidth = 104
        val buttonHeight = 20
        val gap = 8
        val totalWidth = buttonWidth * 4 + gap * 3
        val left = field_22789 / 2 - totalWidth / 2
        val y = field_22790 - 28

        importButton = method_37063(
            class_4185.method_46430(class_2561.method_43471("dlc_manager.pack.import")) {
                importPack()
            }.method_46434(left, y, buttonWidth, buttonHeight).method_46431()
        )
        urlButton = method_37063(
            class_4185.method_46430(class_2561.method_43471("dlc_manager.pack.import_url")) {
                class_310.method_1551().method_1507(DlcServerPackUrlScreen(this, entry))
            }.method_46434(left + buttonWidth + gap, y, buttonWidth, buttonHeight).method_46431()
        )
        applyButton = method_37063(
            class_4185.method_46430(class_2561.method_43471("dlc_manager.pack.apply")) {
                applyPendingChanges()
            }.method_46434(left + (buttonWidth + gap) * 2, y, buttonWidth, buttonHeight).method_46431()
        )
        backButton = method_37063(
            class_4185.method_46430(if (hasPendingChanges()) class_2561.method_43471("dlc_manager.pack.cancel_changes") else class_2561.method_43471("dlc_manager.pack.back")) {
                onBackOrCancel()
            }.method_46434(left + (buttonWidth + gap) * 3, y, buttonWidth, buttonHeight).method_46431()
        )
        refreshButton = method_37063(
            class_4185.method_46430(class_2561.method_43471("dlc_manager.server.files_refresh")) {
                refresh()
            }.method_46434(field_22789 - 24 - 70, 8, 70, 20).method_46431()
        )
        updateButtonState()
    }

    private fun updateButtonState() {
        // Back stays enabled during loading but not during work. Refresh is also disabled while
        // changes are pending, because rebuildEntries resets currentOrder and would discard a
        // staged order.
        val busy = loading || working
        importButton?.field_22763 = !busy
        urlButton?.field_22763 = !busy
        applyButton?.field_22763 = !busy && hasPendingChanges()
        backButton?.field_22763 = !working
        refreshButton?.field_22763 = !busy && !hasPendingChanges()
    }

    /**
     * Drawing order matters. The dropdown is drawn last so it covers rows and widgets, in the same
     * way handleVersionDropdownClick is checked first on click.
     */
    override fun method_25394(guiGraphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick)
        guiGraphics.method_27534(this.field_22793, this.field_22785, field_22789 / 2, 12, 0xFFFFFF)
        renderPackList(guiGraphics, mouseX, mouseY)
        status?.let { text ->
            guiGraphics.method_27534(
                this.field_22793,
                text,
                field_22789 / 2,
                field_22790 - 52,
                if (working) 0xFFE6E6 else 0xC8C8C8
            )
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick)
        renderVersionDropdown(guiGraphics, mouseX, mouseY)
    }

    private fun renderPackList(guiGraphics: class_332, mouseX: Int, mouseY: Int) {
        val left = getListLeft()
        val right = getListRight()
        val top = getListTop()
        val bottom = getListBottom()

        // The backdrop extends 4 px beyond the list bounds on top and bottom.
        guiGraphics.method_25294(left, top - 4, right, bottom + 4, 0x66000000)
        // The placeholder appears only after loading ends, so an empty list does not show "none
        // archived" while a fetch is in flight.
        if (archiveGroups.isEmpty() && !loading) {
            guiGraphics.method_27534(
                this.field_22793,
                class_2561.method_43471("dlc_manager.pack.none_archived"),
                field_22789 / 2,
                top + 24,
                0xC8C8C8
            )
            return
        }

        // Leaves room for the scrollbar. Every hit-test computes the same right edge as
        // getListRight() - SCROLLBAR_WIDTH - 4.
        val rowRight = right - SCROLLBAR_WIDTH - 4
        guiGraphics.method_44379(left, top, right, bottom)
        // Rows are stacked cumulatively from the top minus scrollOffset. Only rows that overlap
        // the visible range are drawn, but every row's height is still added.
        var y = top - scrollOffset
        archiveGroups.forEachIndexed { index, group ->
            val rowHeight = rowHeight(group, rowRight)
            // With top 34 and bottom 200, a row at y −50 with height 84 ends at 34 and is drawn,
            // while a row starting at 201 is skipped.
            if (y + rowHeight >= top && y <= bottom) {
                renderEntry(guiGraphics, group, index, left + 4, rowRight, y, rowHeight, mouseX, mouseY)
            }
            y += rowHeight
        }
        guiGraphics.method_44380()
        drawScrollBar(guiGraphics)
    }

    private fun renderEntry(
        guiGraphics: class_332,
        group: PackGroup,
        index: Int,
        left: Int,
        right: Int,
        y: Int,
        rowHeight: Int,
        mouseX: Int,
        mouseY: Int
    ) {
        val pack = group.displayEntry
        // The background stops 4 px short of rowHeight, leaving a gap between rows.
        // centeredButtonColumnY also subtracts this gap.
        guiGraphics.method_25294(left, y, right, y + rowHeight - 4, 0x55202020)
        drawOrderButtons(guiGraphics, index, left + 4, y, rowHeight, mouseX, mouseY)

        // left is already listLeft + 4, so the arrows sit at listLeft + 8, as orderButtonAt
        // expects, and the icon starts 12 px after them.
        val iconX = left + ORDER_BUTTON_WIDTH + 12
        val iconY = y + ROW_PADDING_TOP
        val iconTexture = pack.iconTexture
        if (iconTexture != null) {
            guiGraphics.method_25293(
                iconTexture.location,
                iconX,
                iconY,
                ICON_SIZE,
                ICON_SIZE,
                0f,
                0f,
                iconTexture.width,
                iconTexture.height,
                iconTexture.width,
                iconTexture.height
            )
        } else {
            // Placeholder tile showing the first letter of the pack name
            guiGraphics.method_25294(iconX, iconY, iconX + ICON_SIZE, iconY + ICON_SIZE, 0xFF3B3B3B.toInt())
            // Takes the first character, uppercased. The ifBlank fallback keeps substring from
            // failing on an empty string.
            val letter = pack.displayNameText.ifBlank { "P" }.substring(0, 1).uppercase()
            guiGraphics.method_27534(this.field_22793, class_2561.method_43470(letter), iconX + ICON_SIZE / 2, iconY + 12, 0xFFFFFF)
        }

        val textX = iconX + ICON_SIZE + 8
        val textRight = right - BUTTON_WIDTH - 18
        val homepagePrompt = homepagePrompt(pack)
        // The prompt's scaled width is capped at half the text column. With a 300 px column and a
        // 120 px prompt, the width is 102, and the name wraps at 300 − 102 − 12 = 186.
        val homepageWidth = homepagePrompt?.let {
            minOf(
                (this.field_22793.method_27525(it) * HOMEPAGE_PROMPT_SCALE).roundToInt(),
                ((textRight - textX) / 2).coerceAtLeast(1)
            )
        } ?: 0
        val nameMaxWidth = (textRight - textX - if (homepagePrompt != null) homepageWidth + HOMEPAGE_PROMPT_GAP else 0).coerceAtLeast(1)
        var textY = drawMultiline(guiGraphics, pack.displayName, textX, y + ROW_PADDING_TOP, nameMaxWidth, 0xFFFFFF) + 4
        if (homepagePrompt != null) {
            guiGraphics.method_51448().method_22903()
            guiGraphics.method_51448().method_22905(HOMEPAGE_PROMPT_SCALE, HOMEPAGE_PROMPT_SCALE, 1f)
            // Coordinates are divided by the scale because the prompt is drawn after scaling by
            // it. An x of 500 becomes 588, which lands back at 500 on screen.
            val promptRightScaled = ((textRight - homepageWidth) / HOMEPAGE_PROMPT_SCALE).roundToInt()
            val promptYScaled = ((y + ROW_PADDING_TOP + 1) / HOMEPAGE_PROMPT_SCALE).roundToInt()
            guiGraphics.method_51439(this.field_22793, homepagePrompt, promptRightScaled, promptYScaled, 0x8FA8C8, false)
            guiGraphics.method_51448().method_22909()
        }
        // The author block starts 4 px below the name and is followed by another 4 px gap.
        // versionButtonY and rowHeight add the same gaps.
        textY = drawAuthorLines(guiGraphics, pack, textX, textY, textRight - textX, 0xC8C8C8) + 4
        drawVersionLine(guiGraphics, group, textX, textY, textRight - textX, mouseX, mouseY)
        // The description starts a fixed VERSION_LINE_HEIGHT below the version line, whether a
        // button or plain text was drawn there.
        drawMultiline(guiGraphics, pack.description, textX, textY + VERSION_LINE_HEIGHT, textRight - textX, 0xB0B0B0)

        // The action column is right-aligned, 6 px inside the row's right edge.
        drawActionButtons(guiGraphics, group, right - BUTTON_WIDTH - 6, y, rowHeight, mouseX, mouseY)
    }

    private fun drawOrderButtons(guiGraphics: class_332, index: Int, x: Int, rowY: Int, rowHeight: Int, mouseX: Int, mouseY: Int) {
        // Up is drawn only when index > 0 and down only before the last row. The slots keep fixed
        // positions either way.
        val buttonY = centeredButtonColumnY(rowY, rowHeight, ORDER_BUTTON_SLOTS)
        if (canMoveUp(index)) {
            drawSizedButton(guiGraphics, x, buttonY, ORDER_BUTTON_WIDTH, class_2561.method_43470("▲"), mouseX, mouseY)
        }
        if (canMoveDown(index)) {
            drawSizedButton(guiGraphics, x, buttonY + BUTTON_HEIGHT + BUTTON_GAP, ORDER_BUTTON_WIDTH, class_2561.method_43470("▼"), mouseX, mouseY)
        }
    }

    private fun drawActionButtons(guiGraphics: class_332, group: PackGroup, x: Int, rowY: Int, rowHeight: Int, mouseX: Int, mouseY: Int) {
        val buttons = actionButtons(group)
        val buttonY = centeredButtonColumnY(rowY, rowHeight, buttons.size)
        buttons.forEachIndexed { index, action ->
            drawSizedButton(guiGraphics, x, buttonY + index * 20, BUTTON_WIDTH, actionLabel(group, action), mouseX, mouseY)
        }
    }

    private fun drawVersionLine(guiGraphics: class_332, group: PackGroup, x: Int, y: Int, width: Int, mouseX: Int, mouseY: Int) {
        val prefix = class_2561.method_43471("dlc_manager.pack.version_prefix")
        val valueX = x + this.field_22793.method_27525(prefix) + VERSION_VALUE_GAP
        guiGraphics.method_51439(this.field_22793, prefix, x, y + 4, VERSION_BUTTON_TEXT_COLOR, false)
        // A single version is shown as plain text and versionButtonAt ignores it. Only groups with
        // several versions get a clickable button.
        if (group.versions.size <= 1) {
            guiGraphics.method_51439(
                this.field_22793,
                class_2561.method_43470(group.displayEntry.version),
                valueX,
                y + 4,
                VERSION_BUTTON_TEXT_COLOR,
                false
            )
            return
        }
        // The button starts 6 px left of valueX. Because the label is centred in width text + 12,
        // it starts at valueX, unless the 32 px minimum widens the button.
        drawSizedButton(
            guiGraphics,
            valueX - VERSION_BUTTON_HORIZONTAL_PADDING,
            y,
            versionButtonWidth(group),
            versionButtonLabel(group),
            mouseX,
            mouseY,
            VERSION_BUTTON_TEXT_COLOR
        )
    }

    private fun drawSizedButton(guiGraphics: class_332, x: Int, y: Int, width: Int, label: class_2561, mouseX: Int, mouseY: Int, textColor: Int = 0xFFFFFF) {
        // Half-open bounds, so adjacent buttons never both report hover for the same pixel.
        val hovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + BUTTON_HEIGHT
        guiGraphics.method_25294(x, y, x + width, y + BUTTON_HEIGHT, if (hovered) 0xFF5A5A5A.toInt() else 0xFF404040.toInt())
        guiGraphics.method_27534(this.field_22793, label, x + width / 2, y + 4, textColor)
    }

    private fun drawMultiline(guiGraphics: class_332, text: class_2561, x: Int, y: Int, width: Int, color: Int): Int {
        // Wraps to at least 1 px of width. It returns the y just below the last line at a 10 px
        // line pitch, which callers use to place the next block.
        val lines = this.field_22793.method_1728(text, width.coerceAtLeast(1))
        lines.forEachIndexed { index, line ->
            guiGraphics.method_51430(this.field_22793, line, x, y + index * 10, color, false)
        }
        return y + lines.size * 10
    }

    private fun drawAuthorLines(guiGraphics: class_332, entry: PackEntry, x: Int, y: Int, width: Int, color: Int): Int {
        val lines = authorLines(entry, width)
        // Each line's segments are drawn side by side, advancing x by each segment's measured
        // width, so names and separators join without gaps.
        lines.forEachIndexed { lineIndex, segments ->
            var segmentX = x
            segments.forEach { segment ->
                guiGraphics.method_51439(this.field_22793, segment, segmentX, y + lineIndex * 10, color, false)
                segmentX += this.field_22793.method_27525(segment)
            }
        }
        return y + lines.size * 10
    }

    private fun renderVersionDropdown(guiGraphics: class_332, mouseX: Int, mouseY: Int) {
        val group = dropdownGroup() ?: return
        val bounds = versionDropdownBounds(group) ?: return
        // A darker rectangle 1 px larger on every side forms the border around the option area.
        guiGraphics.method_25294(bounds.x - 1, bounds.y - 1, bounds.x + bounds.width + 1, bounds.y + bounds.height + 1, 0xFF202020.toInt())
        guiGraphics.method_25294(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, 0xFF303030.toInt())
        group.versions.forEachIndexed { index, option ->
            val optionY = bounds.y + 1 + index * VERSION_DROPDOWN_ITEM_HEIGHT
            val hovered = mouseX >= bounds.x && mouseX < bounds.x + bounds.width &&
                mouseY >= optionY && mouseY < optionY + VERSION_DROPDOWN_ITEM_HEIGHT
            val selected = option.key == group.selectedVersionKey
            // Hover takes precedence over the selected shade. Unhovered options that are not
            // selected get no background.
            if (hovered || selected) {
                guiGraphics.method_25294(bounds.x + 1, optionY, bounds.x + bounds.width - 1, optionY + VERSION_DROPDOWN_ITEM_HEIGHT, if (hovered) 0xFF5A5A5A.toInt() else 0xFF454545.toInt())
            }
            guiGraphics.method_51439(this.field_22793, versionOptionLabel(option), bounds.x + VERSION_BUTTON_HORIZONTAL_PADDING, optionY + 5, VERSION_BUTTON_TEXT_COLOR, false)
        }
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        // Returning false lets the event pass on when the list is busy, empty, not under the
        // pointer vertically, or short enough to fit.
        if (loading || working || archiveGroups.isEmpty()) return false
        if (mouseY < getListTop() || mouseY > getListBottom()) return false
        val maxScroll = getMaxScroll()
        if (maxScroll <= 0) return false
        // Closes the dropdown because its position is derived from the row position, which
        // scrolling changes.
        versionDropdownIdentifier = null
        // Positive deltaY scrolls up. At offset 10, one step up gives −14, which is clamped to 0.
        scrollOffset = (scrollOffset + if (deltaY > 0) -SCROLL_STEP else SCROLL_STEP).coerceIn(0, maxScroll)
        return true
    }

    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // While busy, the list ignores clicks, but the base handler still gets them so widgets
        // receive the event.
        if (loading || working) return super.method_25402(mouseX, mouseY, button)
        // Handled first because an open dropdown can cover rows and their buttons.
        if (handleVersionDropdownClick(mouseX, mouseY)) return true
        // Any click outside the open dropdown only closes it and is consumed, so it cannot also
        // trigger the control beneath.
        if (versionDropdownIdentifier != null) {
            versionDropdownIdentifier = null
            return true
        }
        if (isOnScrollbar(mouseX, mouseY) && getMaxScroll() > 0) {
            draggingScrollbar = true
            // Stores the pointer's distance from the thumb top so method_25403 can keep that
            // distance while dragging.
            scrollbarDragOffset = mouseY - scrollThumbY()
            return true
        }
        val index = entryAt(mouseY)
        // Clicks outside any row, such as on the bottom buttons, go to the base handler.
        if (index < 0) return super.method_25402(mouseX, mouseY, button)
        val group = archiveGroups[index]
        // If the row is not in view, the click is consumed without action.
        val rowY = rowTop(index, getListRight() - SCROLLBAR_WIDTH - 4) ?: return true
        val rowHeight = rowHeight(group, getListRight() - SCROLLBAR_WIDTH - 4)
        val orderAction = orderButtonAt(index, getListLeft() + 8, rowY, rowHeight, mouseX, mouseY)
        if (orderAction == RowAction.MOVE_UP) return moveGroup(index, -1)
        if (orderAction == RowAction.MOVE_DOWN) return moveGroup(index, 1)
        val rightButtonX = getListRight() - SCROLLBAR_WIDTH - 4 - BUTTON_WIDTH - 6
        val versionButtonY = versionButtonY(index)
        val versionButtonX = versionButtonX(group)
        if (versionButtonAt(group, versionButtonX, versionButtonY, mouseX, mouseY)) {
            // Clicking the button of the group whose dropdown is open closes it. Clicking another
            // group's button switches the dropdown to that group.
            versionDropdownIdentifier = if (versionDropdownIdentifier == group.identifier) null else group.identifier
            return true
        }
        when (
            actionButtonAt(
                group,
                rightButtonX,
                rowY,
                rowHeight,
                mouseX,
                mouseY
            )
        ) {
            RowAction.INSTALL -> toggleInstall(group)
            RowAction.DELETE -> confirmDelete(group.displayEntry)
            RowAction.FEEDBACK -> confirmOpenLink(group.displayEntry, "issue")
            RowAction.SUPPORT -> confirmOpenLink(group.displayEntry, "sponsor")
            else -> handleEntryDoubleClick(group)
        }
        return true
    }

    override fun method_25403(mouseX: Double, mouseY: Double, button: Int, dragX: Double, dragY: Double): Boolean {
        if (!draggingScrollbar) return super.method_25403(mouseX, mouseY, button, dragX, dragY)
        // Maps the thumb's top linearly onto 0..maxScroll. With track 200, thumb 50, maxScroll 300
        // and the thumb top 75 px down, the offset is 75 × 300 / 150 = 150.
        val trackHeight = getListBottom() - getListTop()
        val thumbHeight = scrollThumbHeight()
        val maxScroll = getMaxScroll()
        val desiredTop = mouseY - scrollbarDragOffset
        // Floored at 1 so that a thumb filling the whole track cannot cause a division by zero.
        val thumbTrackSpace = (trackHeight - thumbHeight).coerceAtLeast(1)
        scrollOffset = (((desiredTop - getListTop()) * maxScroll) / thumbTrackSpace)
            .roundToInt()
            .coerceIn(0, maxScroll)
        return true
    }

    override fun method_25406(mouseX: Double, mouseY: Double, button: Int): Boolean {
        // The drag always ends on release, whichever button was released.
        draggingScrollbar = false
        return super.method_25406(mouseX, mouseY, button)
    }

    private fun importPack() {
        // A null result from the picker means nothing was chosen, and no work starts.
        val archivePath = DlcFilePicker.pickAnyFile(class_2561.method_43471("dlc_manager.pack.import").string) ?: return
        startWork(
            class_2561.method_43471("dlc_manager.pack.importing"),
            class_2561.method_43469("dlc_manager.pack.import_staged", archivePath.fileName.toString())
        ) {
            try {
                // A false return becomes a failure message. Null from the action tells startWork
                // to refresh with the staged text naming the file.
                if (!DlcServerConnection.importPackPackage(entry, TIMEOUT_MS, archivePath)) {
                    class_2561.method_43469("dlc_manager.pack.import_failed", "upload failed")
                } else {
                    null
                }
            } catch (error: Exception) {
                class_2561.method_43469("dlc_manager.pack.import_failed", error.message ?: error.javaClass.simpleName)
            }
        }
    }

    private fun applyPendingChanges() {
        // hasPendingChanges also covers an order-only change, which the next branch handles
        // without the apply screen.
        if (!hasPendingChanges()) return
        // Only the order changed: save it directly instead of opening the apply screen
        if (pendingInstalls.isEmpty() && pendingUninstalls.isEmpty()) {
            startWork(
                class_2561.method_43471("dlc_manager.pack.applying"),
                class_2561.method_43471("dlc_manager.pack.order_applied"),
                false
            ) {
                val orderResponse = try {
                    // Sends the whole currentOrder list of group order keys.
                    DlcServerConnection.savePackOrder(entry, TIMEOUT_MS, currentOrder)
                } catch (error: Exception) {
                    return@startWork class_2561.method_43469(
                        "dlc_manager.pack.apply_failed",
                        error.message ?: error.javaClass.simpleName
                    )
                }
                // A null response or one that is not ok is reported with the server's message when
                // one exists.
                if (orderResponse == null || !orderResponse.ok) {
                    return@startWork class_2561.method_43469(
                        "dlc_manager.pack.apply_failed",
                        orderResponse?.message ?: "save order failed"
                    )
                }
                // Recording the saved order clears the order part of hasPendingChanges before
                // refresh reloads it from the server.
                entryOrder = currentOrder.toList()
                null
            }
            return
        }

        // working is set before switching screens. On return, method_25426 skips its refresh, and
        // back and escape stay blocked until finishServerPackApply clears the flag.
        working = true
        updateButtonState()
        class_310.method_1551().method_1507(
            DlcServerPackApplyScreen(
                this,
                entry,
                currentOrder.toList(),
                pendingUninstalls.toList(),
                pendingInstalls.values.map { it.archivePath }
            )
        )
    }

    /**
     * On success, staged changes are dropped and the list reloads with the success status. On
     * failure they are kept, so the user can retry, and the message falls back to "failed".
     */
    fun finishServerPackApply(success: Boolean, message: String?) {
        working = false
        if (success) {
            pendingInstalls.clear()
            pendingUninstalls.clear()
            refresh(class_2561.method_43471("dlc_manager.pack.apply_success"))
        } else {
            status = class_2561.method_43469(
                "dlc_manager.pack.apply_failed",
                message ?: "failed"
            )
            rebuildButtons()
        }
    }

    /**
     * Asks whether to restart the server. A yes sends the request on its own thread, ignoring its
     * outcome, and this screen is shown again at once in either case.
     */
    fun showServerRestartPrompt() {
        class_310.method_1551().method_1507(
            class_410(
                { restart ->
                    if (restart) {
                        Thread({
                            try {
                                DlcServerConnection.restartServer(entry, TIMEOUT_MS)
                            } catch (e: Exception) {
                            }
                        }, "dlc-server-pack-restart").start()
                    }
                    class_310.method_1551().method_1507(this)
                },
                class_2561.method_43471("dlc_manager.server.restart_title"),
                class_2561.method_43471("dlc_manager.server.restart_prompt"),
                class_2561.method_43471("dlc_manager.restart_now"),
                class_2561.method_43471("dlc_manager.restart_later")
            )
        )
    }

    // Runs the action off-thread; a non-null result is shown as the error status
    private fun startWork(
        workingText: class_2561,
        successText: class_2561 = class_2561.method_43471("dlc_manager.pack.apply_success"),
        clearPendingOnSuccess: Boolean = false,
        action: () -> class_2561?
    ) {
        // A call made while work is running is dropped, not queued.
        if (working) return
        working = true
        status = workingText
        updateButtonState()
        Thread({
            // The action runs on a new thread. It must return null on success or the text to show
            // on failure.
            val failure = action()
            class_310.method_1551().execute {
                working = false
                // On success, refresh both reloads the list and shows successText after the
                // reload. On failure the status is set, and rebuildButtons re-enables the
                // controls.
                if (failure == null) {
                    if (clearPendingOnSuccess) {
                        pendingInstalls.clear()
                        pendingUninstalls.clear()
                    }
                    refresh(successText)
                } else {
                    status = failure
                    rebuildButtons()
                }
            }
        }, "dlc-server-pack-work").start()
    }

    private fun toggleInstall(group: PackGroup) {
        val pack = group.displayEntry
        // Identity check: the staged entry must be the exact version now displayed. If the user
        // staged 1.0 and then picked 2.0, a click replaces the staged 1.0 with 2.0 instead of
        // unstaging.
        if (pendingInstalls[pack.identifier] === pack) {
            pendingInstalls.remove(pack.identifier)
            rebuildButtons()
            return
        }

        // remove returns true only if an uninstall was staged, so this click simply unstages it.
        if (pendingUninstalls.remove(pack.identifier)) {
            rebuildButtons()
            return
        }

        // An installed group whose displayed version differs from the installed one stages an
        // install (an upgrade or downgrade), not an uninstall.
        if (isEntryCurrentlyInstalled(pack)) {
            pendingUninstalls += pack.identifier
        } else {
            pendingInstalls[pack.identifier] = pack
            pendingUninstalls.remove(pack.identifier)
        }
        rebuildButtons()
    }

    private fun confirmDelete(pack: PackEntry) {
        // Checks every version of the identifier, so the stronger warning appears even when the
        // displayed archive is not the installed one.
        val message = if (isIdentifierInstalled(pack.identifier)) {
            class_2561.method_43469("dlc_manager.pack.delete_confirm_uninstall", pack.displayNameText)
        } else {
            class_2561.method_43469("dlc_manager.pack.delete_confirm", pack.displayNameText)
        }
        class_310.method_1551().method_1507(
            class_410(
                { confirmed ->
                    class_310.method_1551().method_1507(this)
                    if (confirmed) {
                        // The success text is chosen when the user confirms, before the deletion
                        // runs.
                        val successText = if (isIdentifierInstalled(pack.identifier)) {
                            class_2561.method_43469("dlc_manager.pack.delete_uninstalled_success", pack.displayNameText)
                        } else {
                            class_2561.method_43469("dlc_manager.pack.delete_success", pack.displayNameText)
                        }
                        startWork(class_2561.method_43471("dlc_manager.pack.delete"), successText) {
                            val response = try {
                                // Deletes only the displayed version's archive, by its path.
                                DlcServerConnection.deletePack(entry, TIMEOUT_MS, pack.archivePath)
                            } catch (error: Exception) {
                                return@startWork class_2561.method_43469(
                                    "dlc_manager.pack.delete_failed",
                                    error.message ?: error.javaClass.simpleName
                                )
                            }
                            if (response == null || !response.ok) {
                                return@startWork class_2561.method_43469(
                                    "dlc_manager.pack.delete_failed",
                                    response?.message ?: pack.displayNameText
                                )
                            }
                            null
                        }
                    }
                },
                class_2561.method_43471("dlc_manager.pack.delete_confirm_title"),
                message,
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    private fun confirmOpenLink(pack: PackEntry, key: String) {
        // A missing or blank link does nothing. The URL is shown in the prompt before it is
        // opened.
        val url = pack.links[key] ?: return
        if (url.isBlank()) return
        val client = class_310.method_1551()
        client.method_1507(
            class_410(
                { confirmed ->
                    client.method_1507(this)
                    if (confirmed) {
                        class_156.method_668().method_670(url)
                    }
                },
                class_2561.method_43471("dlc_manager.pack.open_link_title"),
                class_2561.method_43469("dlc_manager.pack.open_link_prompt", url),
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    // Two clicks on the same entry within 400 ms ask to open its homepage
    private fun handleEntryDoubleClick(group: PackGroup) {
        val pack = group.displayEntry
        // Packs without a homepage link never register clicks, so no double-click state builds up
        // for them.
        val url = pack.links["homepage"] ?: return
        if (url.isBlank()) return
        val now = class_156.method_658()
        // The comparison uses pack.key, so switching versions between the two clicks starts over.
        // The stored click is cleared after opening, so a third click does not open the prompt
        // again.
        if (lastClickKey == pack.key && now - lastClickAt <= 400L) {
            confirmOpenLink(pack, "homepage")
            lastClickKey = null
            lastClickAt = 0L
        } else {
            lastClickKey = pack.key
            lastClickAt = now
        }
    }

    private fun moveGroup(index: Int, delta: Int): Boolean {
        val targetIndex = index + delta
        // An out-of-range target still consumes the click. canMoveUp and canMoveDown normally keep
        // these arrows hidden.
        if (targetIndex !in archiveGroups.indices) return true
        val mutable = archiveGroups.toMutableList()
        val moved = mutable.removeAt(index)
        // Moving index 2 by −1 removes it and reinserts it at 1, swapping it with its neighbour.
        mutable.add(targetIndex, moved)
        archiveGroups = mutable
        currentOrder = archiveGroups.map { it.orderKey }
        // The new order is sent to the server at once and also kept pending, since currentOrder
        // now differs from entryOrder. Cancel sends entryOrder back.
        saveOrderLive(currentOrder)
        clampScroll()
        rebuildButtons()
        return true
    }

    private fun saveOrderLive(order: List<String>) {
        // Fire and forget: the result and any exception are ignored, and each call gets its own
        // thread.
        Thread({
            try {
                DlcServerConnection.savePackOrder(entry, TIMEOUT_MS, order)
            } catch (e: Exception) {
            }
        }, "dlc-server-pack-order").start()
    }

    private fun onBackOrCancel() {
        // With pending changes, the first press reverts them and stays on this screen, and the
        // next press leaves. Because moves were saved live, entryOrder is re-sent to the server.
        if (hasPendingChanges()) {
            pendingInstalls.clear()
            pendingUninstalls.clear()
            currentOrder = entryOrder.toList()
            saveOrderLive(entryOrder)
            sortGroupsByCurrentOrder()
            status = class_2561.method_43471("dlc_manager.pack.changes_cancelled")
            rebuildButtons()
        } else {
            returnToParent()
        }
    }

    private fun returnToParent() {
        // Textures belong to this screen's groups and are released before leaving.
        releaseIconTextures()
        class_310.method_1551().method_1507(parent)
    }

    private fun rebuildEntries(packs: List<DlcServerPackInfo>, order: List<String>) {
        // Pending installs survive a reload only if the same version is still listed
        val oldPendingInstallKeys = pendingInstalls.mapValues { it.value.key }
        // Old textures must be released while archiveGroups still holds them, before the new icons
        // are decoded.
        releaseIconTextures()
        val entries = packs.map { it.toEntry() }
            .filter { it.identifier.isNotBlank() && it.version.isNotBlank() && it.archivePath.isNotBlank() }
        val groups = groupEntries(entries)
        entryOrder = normalizeGroupOrder(order, groups)
        currentOrder = entryOrder.toList()
        archiveGroups = groups
        // normalizeSelections runs before sorting because it rebuilds archiveGroups, and the order
        // key is unaffected by the selection.
        normalizeSelections()
        sortGroupsByCurrentOrder()
        pendingInstalls.clear()
        archiveGroups.forEach { group ->
            val pack = group.displayEntry
            // A staged install is restored only if its exact key is still the displayed version
            // and it is not already installed. Otherwise the staging is lost.
            if (!isEntryCurrentlyInstalled(pack) && oldPendingInstallKeys[pack.identifier] == pack.key) {
                pendingInstalls[pack.identifier] = pack
            }
        }
        // Identifiers that no longer appear are removed. Staged uninstalls otherwise survive a
        // reload unchanged.
        pendingInstalls.keys.removeIf { identifier -> archiveGroups.none { it.identifier == identifier } }
        pendingUninstalls.removeIf { identifier -> archiveGroups.none { it.identifier == identifier } }
        clampScroll()
    }

    private fun DlcServerPackInfo.toEntry(): PackEntry {
        val normalizedIdentifier = identifier.orEmpty()
        val normalizedVersion = version.orEmpty()
        val normalizedPath = archivePath.orEmpty()
        val normalizedOrderKey = orderKey?.takeIf { it.isNotBlank() }
            ?: "$normalizedPath#$normalizedIdentifier@$normalizedVersion"
        val rawDisplayName = displayName?.takeIf { it.isNotBlank() } ?: normalizedIdentifier
        return PackEntry(
            archivePath = normalizedPath,
            key = normalizedOrderKey,
            identifier = normalizedIdentifier,
            version = normalizedVersion,
            displayName = DlcTextFormatter.parse(rawDisplayName),
            description = DlcMarkdownRenderer.renderMarkdownComponent(description),
            authorNames = authors?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() }
                ?: listOf(class_2561.method_43471("dlc_manager.pack.unknown_author").string),
            links = links ?: emptyMap(),
            installed = installed,
            installedVersion = installedVersion.orEmpty(),
            iconTexture = loadIconTexture(iconBase64)
        )
    }

    private fun groupEntries(entries: List<PackEntry>): List<PackGroup> {
        // groupBy keeps the order in which identifiers first appear, which normalizeGroupOrder
        // uses for groups missing from the saved order.
        val grouped = entries.groupBy { it.identifier }
        return grouped.map { (identifier, versions) ->
            // Newest version first, ties broken by archive path
            val sortedVersions = versions.sortedWith { a, b ->
                DlcPackMetadata.compareVersionStrings(b.version, a.version).let { if (it != 0) it else a.archivePath.compareTo(b.archivePath, ignoreCase = true) }
            }
            val installed = sortedVersions.firstOrNull { it.installed }
            // The group's order key comes from the installed version if one exists, otherwise from
            // the newest. With 2.0, 1.5 and 1.0 and 1.5 installed, 1.5 is used.
            val orderEntry = installed ?: sortedVersions.first()
            val selected = selectedVersionByIdentifier[identifier]
            // A remembered selection may match by key or by version string. Otherwise the order
            // entry is displayed.
            val display = sortedVersions.firstOrNull { it.key == selected || it.version == selected } ?: orderEntry
            PackGroup(identifier, sortedVersions, orderEntry.key, display.key)
        }
    }

    private fun normalizeSelections() {
        val identifiers = archiveGroups.map { it.identifier }.toSet()
        // Drops selections for identifiers that are no longer listed.
        selectedVersionByIdentifier.keys.removeIf { it !in identifiers }
        archiveGroups = archiveGroups.map { group ->
            val selected = selectedVersionByIdentifier[group.identifier]
            val display = group.versions.firstOrNull { it.key == selected || it.version == selected } ?: group.displayEntry
            // Writes back the resolved key, so the map always holds keys even when the earlier
            // match was by version string.
            selectedVersionByIdentifier[group.identifier] = display.key
            group.copy(selectedVersionKey = display.key)
        }
    }

    /**
     * A saved key is matched to a group by the identifier inside it, so a key saved for an older
     * version still places the group. With saved ["x#b@1","y#a@2"] and groups a, b, c, the result
     * is b, a, c.
     */
    private fun normalizeGroupOrder(savedOrder: Collection<String>?, groups: List<PackGroup>): List<String> {
        val out = mutableListOf<String>()
        savedOrder?.forEach { key ->
            val identifier = identifierFromOrderKey(key)
            val group = groups.firstOrNull { it.identifier == identifier }
            // Duplicates are skipped, so two saved keys for one identifier keep only the first
            // position.
            if (group != null && out.none { it == group.orderKey }) {
                out += group.orderKey
            }
        }
        groups.forEach { group ->
            if (out.none { it == group.orderKey }) {
                out += group.orderKey
            }
        }
        return out
    }

    private fun sortGroupsByCurrentOrder() {
        // sortedBy is stable. Groups absent from currentOrder go last in their existing order.
        archiveGroups = archiveGroups.sortedBy { group ->
            val index = currentOrder.indexOf(group.orderKey)
            if (index >= 0) index else Int.MAX_VALUE
        }
    }

    // Order keys look like "<archivePath>#<identifier>@<version>"
    private fun identifierFromOrderKey(key: String?): String? {
        if (key.isNullOrBlank()) return null
        val at = key.lastIndexOf('@')
        val hash = key.lastIndexOf('#')
        // Uses the last '#' and the last '@', and the identifier between them must be non-empty.
        // "a#b@c" gives "b", while "a@b#c" and "a#@c" give null.
        return if (hash >= 0 && at > hash + 1) key.substring(hash + 1, at) else null
    }

    private fun loadIconTexture(base64: String?): IconTexture? {
        if (base64.isNullOrBlank()) return null
        var image: class_1011? = null
        return try {
            // The image is read from the decoded bytes, wrapped in a texture, and registered under
            // a name built from the serial number.
            image = ByteArrayInputStream(Base64.getDecoder().decode(base64)).use { class_1011.method_4309(it) }
            val width = image.method_4307()
            val height = image.method_4323()
            val texture = class_1043(image)
            // Cleared once the texture holds the image, so a later failure does not close an image
            // the texture still uses.
            image = null
            iconTextureSerial += 1
            val id = class_310.method_1551().method_1531().method_4617("dlc_server_pack_icon/$iconTextureSerial", texture)
            IconTexture(id, width, height)
        } catch (e: Exception) {
            // Any decoding or registration failure leaves the pack without an icon, and the
            // placeholder letter is drawn instead.
            image?.close()
            null
        }
    }

    private fun releaseIconTextures() {
        // Releases the texture of every version, not only the displayed one. It must run before
        // archiveGroups is replaced.
        archiveGroups.forEach { group ->
            group.versions.forEach { pack ->
                pack.iconTexture?.let { class_310.method_1551().method_1531().method_4615(it.location) }
            }
        }
    }

    private fun hasPendingChanges(): Boolean =
        pendingInstalls.isNotEmpty() || pendingUninstalls.isNotEmpty() || currentOrder != entryOrder

    private fun isEntryCurrentlyInstalled(entry: PackEntry): Boolean =
        entry.installed && entry.installedVersion == entry.version

    private fun isIdentifierInstalled(identifier: String): Boolean =
        archiveGroups.any { it.identifier == identifier && it.versions.any { pack -> pack.installed } }

    /**
     * Compares the displayed version with the installed one, using its installedVersion or else
     * its own version. With 1.0 installed and 2.0 displayed, the label reads pending upgrade when
     * staged and upgrade when not. A matching version reads uninstall.
     */
    private fun installButtonLabel(group: PackGroup): class_2561 {
        val pack = group.displayEntry
        val installed = group.versions.firstOrNull { it.installed }
        val compare = installed?.let {
            DlcPackMetadata.compareVersionStrings(pack.version, it.installedVersion.ifBlank { it.version })
        } ?: 0
        return when {
            pendingInstalls[pack.identifier] === pack -> when {
                installed == null -> class_2561.method_43471("dlc_manager.pack.pending_install")
                compare > 0 -> class_2561.method_43471("dlc_manager.pack.pending_upgrade")
                compare < 0 -> class_2561.method_43471("dlc_manager.pack.pending_downgrade")
                else -> class_2561.method_43471("dlc_manager.pack.pending_install")
            }
            pack.identifier in pendingUninstalls -> class_2561.method_43471("dlc_manager.pack.pending_uninstall")
            installed != null && compare == 0 -> class_2561.method_43471("dlc_manager.pack.uninstall")
            installed != null -> if (compare > 0) class_2561.method_43471("dlc_manager.pack.upgrade") else class_2561.method_43471("dlc_manager.pack.downgrade")
            else -> class_2561.method_43471("dlc_manager.pack.install")
        }
    }

    private fun actionButtons(group: PackGroup): List<RowAction> {
        // Install and delete are always shown. Feedback and support appear only with non-blank
        // links, and list order gives their top-to-bottom order.
        val pack = group.displayEntry
        return buildList {
            add(RowAction.INSTALL)
            add(RowAction.DELETE)
            if (!pack.links["issue"].isNullOrBlank()) add(RowAction.FEEDBACK)
            if (!pack.links["sponsor"].isNullOrBlank()) add(RowAction.SUPPORT)
        }
    }

    private fun actionLabel(group: PackGroup, action: RowAction): class_2561 =
        when (action) {
            RowAction.INSTALL -> installButtonLabel(group)
            RowAction.DELETE -> class_2561.method_43471("dlc_manager.pack.delete")
            RowAction.FEEDBACK -> class_2561.method_43471("dlc_manager.pack.feedback")
            RowAction.SUPPORT -> class_2561.method_43471("dlc_manager.pack.support_author")
            // The arrows never appear in actionButtons. These branches exist because when must
            // cover every RowAction.
            RowAction.MOVE_UP -> class_2561.method_43470("▲")
            RowAction.MOVE_DOWN -> class_2561.method_43470("▼")
        }

    // Wraps the author list so that a line breaks only between names
    private fun authorLines(entry: PackEntry, width: Int): List<List<class_2561>> {
        val prefix = class_2561.method_43471("dlc_manager.pack.author_prefix")
        val separator = class_2561.method_43470(", ")
        val lines = mutableListOf<MutableList<class_2561>>()
        var current = mutableListOf<class_2561>()
        var currentWidth = 0

        // The prefix is put with newLine false, so it never starts a line of its own. A break
        // happens only when the line already has content and the next piece would exceed the
        // width.
        fun put(component: class_2561, newLine: Boolean) {
            val componentWidth = this.field_22793.method_27525(component)
            if (newLine && current.isNotEmpty() && currentWidth + componentWidth > width) {
                lines += current
                current = mutableListOf()
                currentWidth = 0
            }
            current += component
            currentWidth += componentWidth
        }

        put(prefix, false)
        entry.authorNames.forEachIndexed { index, authorName ->
            if (index > 0) put(separator, true)
            put(DlcTextFormatter.parse(authorName), true)
        }
        if (current.isNotEmpty()) lines += current
        // Always returns at least one line, which rowHeight and drawAuthorLines rely on.
        return lines.ifEmpty { listOf(listOf(prefix)) }
    }

    /**
     * Repeats renderEntry's vertical stack. One name line, one author line and two description
     * lines give 6 + 14 + 14 + 22 + 20 = 76. That beats 36 for two buttons and 38 for the icon,
     * and 76 + 8 = 84 exceeds ROW_HEIGHT.
     */
    private fun rowHeight(group: PackGroup, rowRight: Int): Int {
        val pack = group.displayEntry
        val textX = getListLeft() + ORDER_BUTTON_WIDTH + 12 + ICON_SIZE + 8
        val textRight = rowRight - BUTTON_WIDTH - 18
        val textWidth = (textRight - textX).coerceAtLeast(1)
        val homepagePrompt = homepagePrompt(pack)
        val homepageWidth = homepagePrompt?.let {
            minOf(
                (this.field_22793.method_27525(it) * HOMEPAGE_PROMPT_SCALE).roundToInt(),
                (textWidth / 2).coerceAtLeast(1)
            )
        } ?: 0
        val nameMaxWidth = (textWidth - if (homepagePrompt != null) homepageWidth + HOMEPAGE_PROMPT_GAP else 0).coerceAtLeast(1)
        // An empty name still reserves one 10 px line.
        val nameHeight = this.field_22793.method_1728(pack.displayName, nameMaxWidth).size.coerceAtLeast(1) * 10
        val nameBlockHeight = nameHeight + 4
        val authorHeight = authorLines(pack, textWidth).size * 10 + 4
        val versionBlockHeight = VERSION_LINE_HEIGHT + 4
        val descriptionHeight = this.field_22793.method_1728(pack.description, textWidth).size.coerceAtLeast(1) * 10
        val topBlockHeight = ROW_PADDING_TOP + nameBlockHeight + authorHeight + versionBlockHeight + descriptionHeight
        val actionButtonCount = actionButtons(group).size
        // With four buttons: 64 + 12 = 76. The floor covers a count of zero.
        val actionRequiredHeight = (actionButtonCount * BUTTON_HEIGHT + (actionButtonCount - 1) * BUTTON_GAP).coerceAtLeast(BUTTON_HEIGHT)
        val iconRequiredHeight = ROW_PADDING_TOP + ICON_SIZE
        return maxOf(
            ROW_HEIGHT,
            maxOf(topBlockHeight, maxOf(actionRequiredHeight, iconRequiredHeight)) + ROW_PADDING_BOTTOM
        )
    }

    private fun homepagePrompt(entry: PackEntry): class_2561? =
        if (entry.links["homepage"].isNullOrBlank()) null else class_2561.method_43471("dlc_manager.pack.double_click_homepage")

    private fun centeredButtonColumnY(rowY: Int, rowHeight: Int, count: Int): Int {
        // Centres the column inside the row minus its 4 px gap, never above the row top. For an 84
        // px row and two buttons (36 px), the column starts 22 px down.
        if (count <= 0) return rowY + (rowHeight - 4) / 2
        val totalHeight = count * BUTTON_HEIGHT + (count - 1) * BUTTON_GAP
        return rowY + ((rowHeight - 4 - totalHeight) / 2).coerceAtLeast(0)
    }

    private fun rowTop(index: Int, rowRight: Int): Int? {
        if (index !in archiveGroups.indices) return null
        val y = getListTop() - scrollOffset + rowContentTop(index, rowRight)
        // Returns null for a row wholly outside the visible range. Callers then skip the click or
        // move the version button far off screen.
        return y.takeIf { it < getListBottom() && it + rowHeight(archiveGroups[index], rowRight) > getListTop() }
    }

    private fun rowContentTop(index: Int, rowRight: Int): Int {
        // Sums the heights of the earlier rows, recomputing each one on every call.
        var y = 0
        repeat(index) { sourceIndex ->
            y += rowHeight(archiveGroups[sourceIndex], rowRight)
        }
        return y
    }

    private fun totalContentHeight(): Int {
        val rowRight = getListRight() - SCROLLBAR_WIDTH - 4
        return archiveGroups.sumOf { rowHeight(it, rowRight) }
    }

    private fun entryAt(mouseY: Double): Int {
        // Returns −1 outside the list area and below the last row.
        if (mouseY < getListTop() || mouseY >= getListBottom()) return -1
        var y = getListTop() - scrollOffset
        val rowRight = getListRight() - SCROLLBAR_WIDTH - 4
        archiveGroups.forEachIndexed { index, group ->
            val height = rowHeight(group, rowRight)
            if (mouseY >= y && mouseY < y + height) return index
            y += height
        }
        return -1
    }

    private fun orderButtonAt(index: Int, x: Int, rowY: Int, rowHeight: Int, mouseX: Double, mouseY: Double): RowAction? {
        // Must match drawOrderButtons' positions, including hiding the arrows at the ends.
        val buttonY = centeredButtonColumnY(rowY, rowHeight, ORDER_BUTTON_SLOTS)
        if (canMoveUp(index) && mouseX >= x && mouseX < x + ORDER_BUTTON_WIDTH && mouseY >= buttonY && mouseY < buttonY + BUTTON_HEIGHT) {
            return RowAction.MOVE_UP
        }
        val downButtonY = buttonY + BUTTON_HEIGHT + BUTTON_GAP
        if (canMoveDown(index) && mouseX >= x && mouseX < x + ORDER_BUTTON_WIDTH && mouseY >= downButtonY && mouseY < downButtonY + BUTTON_HEIGHT) {
            return RowAction.MOVE_DOWN
        }
        return null
    }

    private fun actionButtonAt(group: PackGroup, x: Int, rowY: Int, rowHeight: Int, mouseX: Double, mouseY: Double): RowAction? {
        val buttons = actionButtons(group)
        val buttonY = centeredButtonColumnY(rowY, rowHeight, buttons.size)
        buttons.forEachIndexed { index, action ->
            val y = buttonY + index * 20
            if (mouseX >= x && mouseX < x + BUTTON_WIDTH && mouseY >= y && mouseY < y + BUTTON_HEIGHT) return action
        }
        return null
    }

    private fun canMoveUp(index: Int): Boolean =
        index > 0

    private fun canMoveDown(index: Int): Boolean =
        index in archiveGroups.indices && index < archiveGroups.size - 1

    private fun versionButtonY(index: Int): Int {
        // −1000 pushes the button far above any pointer position, so hit-tests fail for hidden
        // rows.
        val rowY = rowTop(index, getListRight() - SCROLLBAR_WIDTH - 4) ?: return -1000
        val group = archiveGroups[index]
        // Recomputes the row's text block with the same gaps as rowHeight to find where the
        // version line starts.
        val textX = getListLeft() + ORDER_BUTTON_WIDTH + 12 + ICON_SIZE + 8
        val textRight = getListRight() - SCROLLBAR_WIDTH - 4 - BUTTON_WIDTH - 18
        val textWidth = (textRight - textX).coerceAtLeast(1)
        val homepagePrompt = homepagePrompt(group.displayEntry)
        val homepageWidth = homepagePrompt?.let {
            minOf(
                (this.field_22793.method_27525(it) * HOMEPAGE_PROMPT_SCALE).roundToInt(),
                (textWidth / 2).coerceAtLeast(1)
            )
        } ?: 0
        val nameMaxWidth = (textWidth - if (homepagePrompt != null) homepageWidth + HOMEPAGE_PROMPT_GAP else 0).coerceAtLeast(1)
        val nameHeight = this.field_22793.method_1728(group.displayEntry.displayName, nameMaxWidth).size.coerceAtLeast(1) * 10
        val nameBlockHeight = nameHeight + 4
        val authorHeight = authorLines(group.displayEntry, textWidth).size * 10 + 4
        return rowY + ROW_PADDING_TOP + nameBlockHeight + authorHeight
    }

    private fun versionButtonWidth(group: PackGroup): Int =
        maxOf(32, this.field_22793.method_27525(versionButtonLabel(group)) + VERSION_BUTTON_HORIZONTAL_PADDING * 2)

    private fun versionButtonLabel(group: PackGroup): class_2561 =
        versionOptionLabel(group.displayEntry)

    private fun versionOptionLabel(entry: PackEntry): class_2561 =
        if (entry.installed) {
            class_2561.method_43469("dlc_manager.pack.version_installed", entry.version)
        } else {
            class_2561.method_43470(entry.version)
        }

    private fun versionButtonX(group: PackGroup): Int {
        // The x position does not depend on the row, so only versionButtonY varies between groups.
        val x = getListLeft() + ORDER_BUTTON_WIDTH + 12 + ICON_SIZE + 8
        return x + this.field_22793.method_27525(class_2561.method_43471("dlc_manager.pack.version_prefix")) + VERSION_VALUE_GAP -
            VERSION_BUTTON_HORIZONTAL_PADDING
    }

    private fun versionButtonAt(group: PackGroup, x: Int, y: Int, mouseX: Double, mouseY: Double): Boolean {
        // Groups with a single version have no button, so clicks on their version text fall
        // through.
        if (group.versions.size <= 1) return false
        val width = versionButtonWidth(group)
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + BUTTON_HEIGHT
    }

    private fun dropdownGroup(): PackGroup? {
        val identifier = versionDropdownIdentifier ?: return null
        // Returns null when the group has disappeared or has only one version left, which closes
        // the dropdown.
        return archiveGroups.firstOrNull { it.identifier == identifier && it.versions.size > 1 }
    }

    // Opens below the version button, or above it when there is no room; null if neither fits
    private fun versionDropdownBounds(group: PackGroup): Bounds? {
        val index = archiveGroups.indexOfFirst { it.identifier == group.identifier }
        if (index < 0) return null
        val x = versionButtonX(group)
        val buttonY = versionButtonY(index)
        // The width of the widest option label, but never narrower than the button itself.
        val width = maxOf(
            versionButtonWidth(group),
            group.versions.maxOf { this.field_22793.method_27525(versionOptionLabel(it)) + VERSION_BUTTON_HORIZONTAL_PADDING * 2 }
        )
        // 18 px per option plus 2 px of border. Three versions give 56 px.
        val height = group.versions.size * VERSION_DROPDOWN_ITEM_HEIGHT + 2
        val belowY = buttonY + BUTTON_HEIGHT + 2
        val aboveY = buttonY - height - 2
        val y = when {
            belowY + height <= getListBottom() -> belowY
            aboveY >= getListTop() -> aboveY
            else -> return null
        }
        return Bounds(x, y, width, height)
    }

    private fun handleVersionDropdownClick(mouseX: Double, mouseY: Double): Boolean {
        val group = dropdownGroup() ?: return false
        val bounds = versionDropdownBounds(group) ?: return false
        if (mouseX >= bounds.x && mouseX < bounds.x + bounds.width && mouseY >= bounds.y && mouseY < bounds.y + bounds.height) {
            // Maps the click to an option, with the index clamped. With bounds.y 100, a click at
            // 130 gives (130 − 100 − 1) / 18 = 1.
            val optionIndex = ((mouseY.toInt() - bounds.y - 1) / VERSION_DROPDOWN_ITEM_HEIGHT).coerceIn(0, group.versions.lastIndex)
            val selected = group.versions[optionIndex]
            selectedVersionByIdentifier[group.identifier] = selected.key
            archiveGroups = archiveGroups.map {
                if (it.identifier == group.identifier) it.copy(selectedVersionKey = selected.key) else it
            }
            // Choosing an installed version drops any staged install for that identifier, since
            // there would be nothing left to install.
            if (pendingInstalls[group.identifier] != null && isEntryCurrentlyInstalled(selected)) {
                pendingInstalls.remove(group.identifier)
            }
            versionDropdownIdentifier = null
            rebuildButtons()
            return true
        }
        // A miss returns false, and method_25402 then closes the dropdown and consumes the click.
        return false
    }

    private fun drawScrollBar(guiGraphics: class_332) {
        val maxScroll = getMaxScroll()
        // Nothing is drawn when the content fits.
        if (maxScroll <= 0) return
        val right = getListRight()
        val left = right - SCROLLBAR_WIDTH
        val thumbHeight = scrollThumbHeight()
        val thumbY = scrollThumbY()
        // The track and thumb are 2 px narrower than SCROLLBAR_WIDTH.
        guiGraphics.method_25294(left, getListTop(), left + SCROLLBAR_WIDTH - 2, getListBottom(), 0x66000000)
        guiGraphics.method_25294(left, thumbY, left + SCROLLBAR_WIDTH - 2, thumbY + thumbHeight, 0xFF555555.toInt())
    }

    private fun scrollThumbHeight(): Int {
        val contentHeight = totalContentHeight()
        val visibleHeight = getListBottom() - getListTop()
        // Proportional to the visible share, with a minimum of 18 px. A 200 px view over 800 px of
        // content gives 50.
        return (visibleHeight * visibleHeight / contentHeight.coerceAtLeast(1)).coerceAtLeast(18)
    }

    private fun scrollThumbY(): Int {
        val maxScroll = getMaxScroll()
        if (maxScroll <= 0) return getListTop()
        val trackHeight = getListBottom() - getListTop()
        val thumbHeight = scrollThumbHeight()
        // Inverse of the drag mapping in method_25403. At the half-way offset, the thumb sits
        // half-way down the free track.
        return getListTop() + ((trackHeight - thumbHeight) * scrollOffset) / maxScroll
    }

    private fun isOnScrollbar(mouseX: Double, mouseY: Double): Boolean =
        mouseX >= getListRight() - SCROLLBAR_WIDTH - 4 && mouseX <= getListRight() + 4 &&
            mouseY >= getListTop() && mouseY <= getListBottom()

    private fun clampScroll() {
        scrollOffset = scrollOffset.coerceIn(0, getMaxScroll())
    }

    private fun getMaxScroll(): Int =
        (totalContentHeight() - (getListBottom() - getListTop())).coerceAtLeast(0)

    /**
     * Fixed margins: 24 px at the sides, 34 px from the top, and 64 px from the bottom for status
     * and buttons.
     */
    private fun getListLeft(): Int = 24
    private fun getListRight(): Int = field_22789 - 24
    private fun getListTop(): Int = 34
    private fun getListBottom(): Int = field_22790 - 64

    /**
     * Works with method_25419 so that neither path leaves or reverts the screen while work is
     * outstanding.
     */
    override fun method_25422(): Boolean = !working

    override fun method_25419() {
        if (!working) onBackOrCancel()
    }

    /**
     * The first four make up the action column. MOVE_UP and MOVE_DOWN come only from
     * orderButtonAt.
     */
    private enum class RowAction {
        INSTALL,
        DELETE,
        FEEDBACK,
        SUPPORT,
        MOVE_UP,
        MOVE_DOWN
    }

    private data class Bounds(val x: Int, val y: Int, val width: Int, val height: Int)

    /**
     * Keeps the decoded image's pixel size, which is passed as both source and texture size so the
     * whole icon scales into 32 × 32.
     */
    private data class IconTexture(val location: class_2960, val width: Int, val height: Int)

    /**
     * key is the order key from the server or the built fallback. Groups, selections,
     * double-clicks and the order list all identify versions by it.
     */
    private data class PackEntry(
        val archivePath: String,
        val key: String,
        val identifier: String,
        val version: String,
        val displayName: class_2561,
        val description: class_2561,
        val authorNames: List<String>,
        val links: Map<String, String>,
        val installed: Boolean,
        val installedVersion: String,
        val iconTexture: IconTexture?
    ) {
        /**
         * Falls back to the identifier when the formatted name is blank. It is used in messages
         * and for the placeholder letter.
         */
        val displayNameText: String = displayName.string.takeIf { it.isNotBlank() } ?: identifier
    }

    /**
     * versions is sorted newest first. orderKey is fixed when the list is loaded, while
     * selectedVersionKey changes through the dropdown.
     */
    private data class PackGroup(
        val identifier: String,
        val versions: List<PackEntry>,
        val orderKey: String,
        val selectedVersionKey: String
    ) {
        val displayEntry: PackEntry
            get() = versions.firstOrNull { it.key == selectedVersionKey } ?: versions.first()
    }
}
