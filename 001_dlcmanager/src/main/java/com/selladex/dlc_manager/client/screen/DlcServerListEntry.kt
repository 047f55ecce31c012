/*
 * Renders one row of the server DLC list, which can be a group header, a path header or a single
 * DLC item, and turns clicks on that row into changes to the items' enabled flags. The constructor
 * builds at most one button per row, and every render call re-reads the item flags to refresh
 * labels, positions and enabled state. Per-item toggles go to the owning screen. Group toggles
 * enable or disable a whole path at once, first walking dependency and conflict links and asking
 * for confirmation when enabling would pull in other DLCs or clash with enabled ones. Companion
 * helpers supply the search strings used to filter rows.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.server.DlcServerItem
import com.selladex.dlc_manager.core.DlcType

import fi.dy.masa.malilib.gui.button.ButtonBase
import fi.dy.masa.malilib.gui.button.ButtonGeneric
import fi.dy.masa.malilib.gui.button.IButtonActionListener
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase

import java.util.ArrayDeque
import java.util.LinkedHashSet

import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_410

class DlcServerListEntry(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    isOdd: Boolean,
    private val row: DlcServerListRow,
    private val rowIndex: Int,
    private val screen: DlcServerMaLiLibScreen?
) : WidgetListEntryBase<DlcServerListRow>(x, y, width, height, row, rowIndex) {
    /**
     * Set only for ITEM rows. It stays null otherwise, and the hover and badge code rely on that
     * null to tell the row kinds apart.
     */
    private var toggleButton: ButtonGeneric? = null
    /**
     * Set only for non-root PATH_HEADER rows that have at least one item. It stays null for every
     * other row.
     */
    private var groupToggleButton: ButtonGeneric? = null
    /**
     * Recomputed on every render from the current label width, so the button grows or shrinks as
     * its label switches between enable and disable.
     */
    private var groupToggleWidth = 0
    private var groupToggleHeight = 0

    /**
     * GROUP_HEADER rows and root path headers get no button. Their render branches only draw text
     * and separators.
     */
    init {
        if (this.row.type == DlcServerListRow.RowType.ITEM) {
            createToggleButton(width, height, this.row.item)
        } else if (this.row.type == DlcServerListRow.RowType.PATH_HEADER && !this.row.isRootPath) {
            createGroupToggleButton(width, height, this.row.items)
        }
    }

    /**
     * The 64-wide button sits 6 pixels from the row's right edge. The group button's position math
     * reserves this same 64 + 6 column, so the two widths must stay in step.
     */
    private fun createToggleButton(width: Int, height: Int, item: DlcServerItem?) {
        val buttonWidth = 64
        val buttonHeight = 18
        val bx = x + width - buttonWidth - 6
        val by = getAlignedButtonY(y, height, buttonHeight)
        val generic = ButtonGeneric(bx, by, buttonWidth, buttonHeight, getToggleLabel(item))
        addButton(generic, ToggleListener(item))
        toggleButton = generic
    }

    /**
     * With no items nothing would be toggled, so no button is made. The render branch then finds
     * groupToggleButton null and skips all button updates.
     */
    private fun createGroupToggleButton(width: Int, height: Int, items: List<DlcServerItem>?) {
        if (items.isNullOrEmpty()) {
            return
        }
        val state = this.getGroupToggleState(items)
        // Width is the measured label width plus 16 of padding, with 86 as a floor. For a label 60
        // wide that gives max(86, 76) = 86.
        groupToggleWidth = Math.max(86, class_310.method_1551().field_1772.method_1727(state.label) + 16)
        groupToggleHeight = 16
        // Placed left of the item toggle column: row right edge, minus its own width, minus 6 + 64
        // + 6. With x = 0, width 300 and a button 86 wide, bx = 300 - 86 - 76 = 138.
        val bx = x + width - groupToggleWidth - 6 - 64 - 6
        val by = getGroupToggleButtonY(y, height, groupToggleHeight)
        val generic = ButtonGeneric(bx, by, groupToggleWidth, groupToggleHeight, state.label)
        addButton(generic, GroupToggleListener(items))
        groupToggleButton = generic
    }

    /**
     * Row content is drawn first, then super.render draws the buttons on top of it. The tooltip is
     * registered last, and only for item rows.
     */
    override fun render(mouseX: Int, mouseY: Int, hovered: Boolean, guiGraphics: class_332) {
        if (row.type == DlcServerListRow.RowType.GROUP_HEADER) {
            drawGroupSeparator(guiGraphics)
            val groupType = row.groupType
            // A missing group type falls back to an empty translation key rather than skipping the
            // label.
            val displayKey = groupType?.displayKey ?: ""
            val label = class_2561.method_43471(displayKey).string
            drawStringWithShadow(x + 6, y + 4, COLOR_GROUP, label, guiGraphics)
        } else if (row.type == DlcServerListRow.RowType.PATH_HEADER) {
            drawPathSeparator(guiGraphics)
            drawString(x + 10, y + 4, COLOR_PATH, row.label, guiGraphics)
            val button = groupToggleButton
            if (button != null) {
                // The state is re-derived every frame because item flags change through other
                // rows, the owner screen and the confirmation callbacks. A label set at
                // construction time would go stale.
                val state = this.getGroupToggleState(row.items)
                if (state.show) {
                    groupToggleWidth = Math.max(86, class_310.method_1551().field_1772.method_1727(state.label) + 16)
                    val bx = x + width - groupToggleWidth - 6 - 64 - 6
                    val by = getGroupToggleButtonY(y, height, groupToggleHeight)
                    button.setX(bx)
                    button.setY(by)
                    button.setWidth(groupToggleWidth)
                    button.setHeight(groupToggleHeight)
                    button.setDisplayString(state.label)
                    button.setEnabled(state.enabled)
                } else {
                    // Nothing to toggle: collapse the button and move it off-screen
                    button.setDisplayString("")
                    button.setEnabled(false)
                    button.setWidth(0)
                    button.setX(-10000)
                }
            }
        } else if (row.type == DlcServerListRow.RowType.ITEM) {
            // Without an owning screen this returns before super.render, so such an item row draws
            // nothing at all, its button included.
            val screen = this.owner() ?: return
            drawItemSeparator(guiGraphics)
            val item = row.item
            val dirty = screen.isDirty(item)
            val displayName = screen.resolveDisplayName(item)
            // Centres the text vertically using the font's line height, so that a 24-high row with
            // a 9-high font puts the text at y + 7.
            val textY = y + (height - class_310.method_1551().field_1772.field_2000) / 2
            // A pending change takes priority over the enabled accent, and both bars are drawn in
            // the same 3-pixel strip at the left edge.
            if (dirty) {
                drawPendingAccent(guiGraphics)
            } else if (item?.enabled == true) {
                drawEnabledAccent(guiGraphics)
            }
            guiGraphics.method_51439(class_310.method_1551().field_1772, DlcTextFormatter.parse(displayName), x + 10, textY, COLOR_ITEM, false)
            if (dirty) {
                drawPendingBadge(guiGraphics, screen.getPendingSuffix(item))
            }
            val button = toggleButton
            if (button != null) {
                button.setDisplayString(this.getToggleLabel(item))
                // Blocked DLCs keep their current label but their toggle is greyed out. The group
                // actions skip blocked items when enabling in the same way.
                val blocked = DlcPresetRuntimeState.isDlcBlocked(item?.identifier)
                button.setEnabled(!blocked)
            }
        }

        super.render(mouseX, mouseY, hovered, guiGraphics)
        // The tooltip is suppressed while the pointer is over either button, so button hovering
        // stays uncluttered.
        if (row.type == DlcServerListRow.RowType.ITEM && this.isMouseWithin(mouseX, mouseY) && !this.isMouseOverButton(mouseX, mouseY)) {
            val screen = this.owner() ?: return
            val item = row.item
            val font = class_310.method_1551().field_1772
            // The tooltip width is clamped to 160..280 and otherwise tracks the row width minus
            // 20. Width 400 gives min(380, 280) = 280, while width 150 gives min(130, 280) = 130,
            // which is then raised to 160.
            val maxWidth = Math.max(160, Math.min(this.width - 20, 280))
            val lines = screen.buildTooltipLines(font, item, maxWidth)
            if (!lines.isEmpty()) {
                // Only stores the lines and mouse position in DlcTooltipContext, and nothing is
                // drawn here. An empty list leaves the context untouched.
                DlcTooltipContext.set(lines, mouseX, mouseY)
            }
        }
    }

    private fun drawPendingAccent(guiGraphics: class_332) {
        guiGraphics.method_25294(x + 1, y + 2, x + 4, y + height - 2, COLOR_PENDING_BAR)
    }

    private fun drawEnabledAccent(guiGraphics: class_332) {
        guiGraphics.method_25294(x + 1, y + 2, x + 4, y + height - 2, COLOR_ENABLED_BAR)
    }

    private fun drawGroupSeparator(guiGraphics: class_332) {
        // The first row of the list has no separator above it.
        if (this.rowIndex > 0) {
            guiGraphics.method_25294(x + 2, y + 1, x + width - 2, y + 3, COLOR_GROUP_SEPARATOR)
        }
    }

    private fun drawPathSeparator(guiGraphics: class_332) {
        if (!row.shouldHideTopSeparator()) {
            guiGraphics.method_25294(x + 6, y + 1, x + width - 6, y + 2, COLOR_PATH_SEPARATOR)
        }
    }


    private fun drawItemSeparator(guiGraphics: class_332) {
        guiGraphics.method_25294(x + 10, y + height - 1, x + width - 6, y + height, COLOR_ITEM_SEPARATOR)
    }

    /**
     * Integer division centres the button and rounds down. A 24-high row with an 18-high button
     * gives rowY + 3.
     */
    private fun getAlignedButtonY(rowY: Int, rowHeight: Int, buttonHeight: Int): Int {
        return rowY + (rowHeight - buttonHeight) / 2
    }

    /**
     * The group button sits 2 pixels lower than plain centring. A 24-high row with a 16-high
     * button gives rowY + 4 + 2 = rowY + 6.
     */
    private fun getGroupToggleButtonY(rowY: Int, rowHeight: Int, buttonHeight: Int): Int {
        return getAlignedButtonY(rowY, rowHeight, buttonHeight) + 2
    }

    private fun drawPendingBadge(guiGraphics: class_332, pendingText: String?) {
        // A null or blank suffix draws no badge at all.
        if (pendingText.isNullOrBlank()) {
            return
        }
        val label = pendingText.trim()
        val font = class_310.method_1551().field_1772
        val textWidth = font.method_1727(label)
        val badgeHeight = 14
        val badgeWidth = textWidth + 10
        val button = toggleButton
        // The badge's right edge sits 6 pixels left of the toggle button, or 6 pixels from the row
        // edge when the row has no toggle. A label 30 wide gives a badge 40 wide that ends at that
        // anchor.
        val rightAnchor = button?.getX()?.minus(6) ?: (x + width - 6)
        val badgeX = rightAnchor - badgeWidth
        val badgeY = y + (height - badgeHeight) / 2

        // The background is filled first, then four 1-pixel strips form the border. The text is
        // drawn last, inset 5 across and 3 down.
        guiGraphics.method_25294(badgeX, badgeY, badgeX + badgeWidth, badgeY + badgeHeight, COLOR_PENDING_BG)
        guiGraphics.method_25294(badgeX, badgeY, badgeX + badgeWidth, badgeY + 1, COLOR_PENDING_BORDER)
        guiGraphics.method_25294(badgeX, badgeY + badgeHeight - 1, badgeX + badgeWidth, badgeY + badgeHeight, COLOR_PENDING_BORDER)
        guiGraphics.method_25294(badgeX, badgeY, badgeX + 1, badgeY + badgeHeight, COLOR_PENDING_BORDER)
        guiGraphics.method_25294(badgeX + badgeWidth - 1, badgeY, badgeX + badgeWidth, badgeY + badgeHeight, COLOR_PENDING_BORDER)
        guiGraphics.method_51433(font, label, badgeX + 5, badgeY + 3, COLOR_PENDING_TEXT, false)
    }

    /**
     * Checks the item toggle first and then the group button. A collapsed group button has width
     * 0, so it can never register a hit.
     */
    private fun isMouseOverButton(mouseX: Int, mouseY: Int): Boolean {
        val toggle = toggleButton
        if (toggle == null) {
            val groupButton = groupToggleButton
            return groupButton != null && isMouseOverButton(groupButton, mouseX, mouseY)
        }
        if (isMouseOverButton(toggle, mouseX, mouseY)) {
            return true
        }
        val groupButton = groupToggleButton
        return groupButton != null && isMouseOverButton(groupButton, mouseX, mouseY)
    }

    private fun isMouseOverButton(button: ButtonGeneric, mouseX: Int, mouseY: Int): Boolean {
        val bx = button.getX()
        val by = button.getY()
        val bw = button.getWidth()
        val bh = button.getHeight()
        // The bounds are half-open, so the pixel at bx + bw is already outside the button.
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh
    }

    /**
     * The enabled label gets a formatting prefix in front of the translated text, while the
     * disabled label is used as translated.
     */
    private fun getToggleLabel(item: DlcServerItem?): String {
        return if (item != null && item.enabled) {
            "§a" + class_2561.method_43471("dlc_manager.toggle.on").string
        } else {
            class_2561.method_43471("dlc_manager.toggle.off").string
        }
    }

    /**
     * enabled and show are always equal in the returned state. They are only false when there is
     * nothing to act on.
     */
    private fun getGroupToggleState(items: List<DlcServerItem>?): GroupToggleState {
        if (items.isNullOrEmpty()) {
            return GroupToggleState("", false, false)
        }
        // Enabling wins whenever any non-blocked item is disabled, even if others are already on.
        // Blocked disabled items never count, so a group of only blocked, disabled items shows no
        // button.
        val anyEligibleDisabled = items.any { !DlcPresetRuntimeState.isDlcBlocked(it.identifier) && !it.enabled }
        val anyEnabled = items.any { it.enabled }
        if (anyEligibleDisabled) {
            val label = class_2561.method_43471("dlc_manager.group.enable").string
            return GroupToggleState(label, true, true)
        }
        // The enabled check includes blocked items. Items A enabled and B disabled but blocked
        // therefore produce the disable label.
        if (anyEnabled) {
            val label = class_2561.method_43471("dlc_manager.group.disable").string
            return GroupToggleState(label, true, true)
        }
        return GroupToggleState("", false, false)
    }

    private fun isMouseWithin(mouseX: Int, mouseY: Int): Boolean {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height
    }

    /**
     * Returns the screen passed to the constructor, which may be null. Both listeners and render
     * treat null as having nothing to do.
     */
    private fun owner(): DlcServerMaLiLibScreen? {
        return screen
    }

    private data class GroupToggleState(
        val label: String,
        val enabled: Boolean,
        val show: Boolean
    )

    /**
     * Passes the clicked item and button to the screen, which owns the single-item toggle logic.
     * With no screen the click does nothing.
     */
    private inner class ToggleListener(private val item: DlcServerItem?) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            val screen = this@DlcServerListEntry.owner()
            screen?.handleToggle(item, button as ButtonGeneric)
        }
    }

    /**
     * Captures the item list from construction, so a click acts on the items the row was built
     * with and re-reads their current flags.
     */
    private inner class GroupToggleListener(private val items: List<DlcServerItem>?) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            val screen = this@DlcServerListEntry.owner() ?: return
            val groupItems = items ?: return
            if (groupItems.isEmpty()) {
                return
            }
            // The state is recomputed at click time rather than taken from the label, so a click
            // after the flags have changed acts on the current situation.
            var state = this@DlcServerListEntry.getGroupToggleState(groupItems)
            if (!state.show) {
                return
            }
            val anyEligibleDisabled = groupItems.any { !DlcPresetRuntimeState.isDlcBlocked(it.identifier) && !it.enabled }
            // This is the same condition that picked the enable label, so the action always
            // matches what the button showed this frame.
            val targetEnable = anyEligibleDisabled
            if (targetEnable) {
                // Only non-blocked disabled items are enabled. Already-enabled and blocked items
                // are left as they are.
                val targets = groupItems.filter { !DlcPresetRuntimeState.isDlcBlocked(it.identifier) && !it.enabled }
                val deps = this.collectDependencies(screen, targets)
                val conflicts = this.collectConflicts(screen, targets)
                // Conflicts are checked before dependencies. When conflicts exist, accepting
                // disables the clashing items and their dependents, then enables the missing
                // dependencies without showing the dependency prompt.
                if (conflicts.names.isNotEmpty()) {
                    val message = DlcConfirmUtil.buildConflictPromptMessage(conflicts.names)
                    class_310.method_1551().method_1507(class_410({ accepted ->
                        class_310.method_1551().method_1507(screen)
                        if (accepted) {
                            screen.disableItemsWithDependents(conflicts.items)
                            this.enableItems(screen, deps.missingItems, targets)
                        }
                    }, class_2561.method_43471("dlc_manager.conflict.word"), message, class_2561.method_43471("dlc_manager.conflict.resolve"), class_2561.method_43471("gui.cancel")))
                    // The return skips the relabel at the end of this method. The button picks up
                    // its new label on the next render instead.
                    return
                }
                if (deps.names.isNotEmpty()) {
                    val message = DlcConfirmUtil.buildDependencyPromptMessage(deps.names)
                    class_310.method_1551().method_1507(class_410({ accepted ->
                        class_310.method_1551().method_1507(screen)
                        if (accepted) {
                            this.enableItems(screen, deps.missingItems, targets)
                        }
                    }, class_2561.method_43471("dlc_manager.dependency.enable"), message, class_2561.method_43471("dlc_manager.dependency.enable"), class_2561.method_43471("gui.cancel")))
                    return
                }
                this.enableItems(screen, deps.missingItems, targets)
            } else {
                // The disable path covers every item in the group, blocked ones included, and
                // leaves dependents handling to the screen.
                screen.disableItemsWithDependents(groupItems)
                screen.updateApplyState()
            }

            if (button is ButtonGeneric) {
                state = this@DlcServerListEntry.getGroupToggleState(groupItems)
                button.setDisplayString(state.label)
                button.setEnabled(state.enabled)
            }
        }

        /**
         * Missing dependencies are enabled before the targets, then the apply state is refreshed
         * once. Dependencies that did not resolve to an item are absent from missing and stay
         * unenabled.
         */
        private fun enableItems(screen: DlcServerMaLiLibScreen, missing: List<DlcServerItem>?, targets: List<DlcServerItem>) {
            if (missing != null) {
                for (item in missing) {
                    item.enabled = true
                }
            }
            for (item in targets) {
                item.enabled = true
            }
            screen.updateApplyState()
        }

        /**
         * Walks the dependency graph breadth-first from the targets. plannedIds stops an item
         * being queued twice, and visited stops it being expanded twice. Every key is normalized,
         * so identifiers differing only in case or surrounding spaces count as one.
         */
        private fun collectDependencies(screen: DlcServerMaLiLibScreen, targets: List<DlcServerItem>): DependencyBatch {
            val batch = DependencyBatch()
            if (targets.isEmpty()) {
                return batch
            }
            val plannedIds = LinkedHashSet<String>()
            val visited = LinkedHashSet<String>()
            val queue = ArrayDeque<DlcServerItem>()
            for (item in targets) {
                val identifier = item.identifier
                if (!identifier.isNullOrBlank()) {
                    val key = normalizeIdentifier(identifier)
                    if (key.isNotBlank() && plannedIds.add(key)) {
                        queue.add(item)
                    }
                }
            }
            while (!queue.isEmpty()) {
                val item = queue.poll()
                val itemIdentifier = item.identifier
                if (itemIdentifier.isNullOrBlank()) {
                    continue
                }
                val itemKey = normalizeIdentifier(itemIdentifier)
                if (itemKey.isNotBlank() && visited.add(itemKey)) {
                    val dependencies = item.dependencies
                    if (dependencies.isNullOrEmpty()) {
                        continue
                    }
                    for (depId in dependencies) {
                        if (depId.isNullOrBlank()) {
                            continue
                        }
                        val depKey = normalizeIdentifier(depId)
                        if (depKey.isBlank()) {
                            continue
                        }
                        // A dependency is missing when it cannot be resolved or is disabled. Each
                        // normalized id is recorded at most once, so shared dependencies produce
                        // one prompt entry.
                        val dep = screen.getItemByIdentifier(depId)
                        if (dep == null || !dep.enabled) {
                            if (batch.missingIds.add(depKey)) {
                                var name = screen.resolveDisplayName(dep)
                                // Falls back to the raw dependency id when the resolved name is
                                // null or blank, which covers unresolvable dependencies.
                                if (name.isNullOrBlank()) {
                                    name = depId
                                }
                                batch.names.add(name)
                                if (dep != null) {
                                    batch.missingItems.add(dep)
                                }
                            }
                        }
                        // Enabled dependencies are still queued, so their own dependencies are
                        // checked too. If A needs B (enabled) and B needs C (disabled), C is
                        // reported.
                        val resolvedIdentifier = dep?.identifier
                        if (dep != null && !resolvedIdentifier.isNullOrBlank()) {
                            val resolved = normalizeIdentifier(resolvedIdentifier)
                            if (resolved.isNotBlank() && plannedIds.add(resolved)) {
                                queue.add(dep)
                            }
                        }
                    }
                }
            }
            return batch
        }

        /**
         * Builds the planned set from the targets plus every resolvable transitive dependency,
         * whether enabled or not. It then gathers enabled items that clash with that set in either
         * direction. conflictIds removes duplicates across both passes.
         */
        private fun collectConflicts(screen: DlcServerMaLiLibScreen, targets: List<DlcServerItem>): ConflictBatch {
            val batch = ConflictBatch()
            if (targets.isEmpty()) {
                return batch
            }
            val plannedIds = LinkedHashSet<String>()
            val visited = LinkedHashSet<String>()
            val queue = ArrayDeque<DlcServerItem>()
            for (item in targets) {
                val identifier = item.identifier
                if (!identifier.isNullOrBlank()) {
                    val key = normalizeIdentifier(identifier)
                    if (key.isNotBlank() && plannedIds.add(key)) {
                        queue.add(item)
                    }
                }
            }
            while (!queue.isEmpty()) {
                val item = queue.poll()
                val itemIdentifier = item.identifier
                if (itemIdentifier.isNullOrBlank()) {
                    continue
                }
                val itemKey = normalizeIdentifier(itemIdentifier)
                if (itemKey.isNotBlank() && visited.add(itemKey)) {
                    val dependencies = item.dependencies
                    if (dependencies != null) {
                        for (depId in dependencies) {
                            if (depId.isNullOrBlank()) {
                                continue
                            }
                            val dep = screen.getItemByIdentifier(depId)
                            val depIdentifier = dep?.identifier
                            if (dep != null && !depIdentifier.isNullOrBlank()) {
                                val depKey = normalizeIdentifier(depIdentifier)
                                if (depKey.isNotBlank() && plannedIds.add(depKey)) {
                                    queue.add(dep)
                                }
                            }
                        }
                    }
                    val conflicts = item.conflicts
                    if (conflicts.isNullOrEmpty()) {
                        continue
                    }
                    for (conflictId in conflicts) {
                        if (conflictId.isNullOrBlank()) {
                            continue
                        }
                        val conflictKey = normalizeIdentifier(conflictId)
                        // A conflict naming an item that is already part of the plan is ignored,
                        // since it will be enabled anyway rather than disabled.
                        if (conflictKey.isBlank() || plannedIds.contains(conflictKey)) {
                            continue
                        }
                        val conflict = screen.getItemByIdentifier(conflictId)
                        // Only enabled conflicting items are reported. Disabled or unresolvable
                        // ones need no action.
                        if (conflict != null && conflict.enabled && batch.conflictIds.add(conflictKey)) {
                            batch.names.add(screen.resolveDisplayName(conflict))
                            batch.items.add(conflict)
                        }
                    }
                }
            }

            // Reverse pass over all items: an enabled item outside the plan is reported if its own
            // conflict list names any planned id. For example, if target T depends on D and
            // enabled E declares a conflict with D, E is reported.
            for (existing in screen.getItemsSnapshot()) {
                val existingIdentifier = existing.identifier
                if (existingIdentifier.isNullOrBlank() || !existing.enabled) {
                    continue
                }
                val existingKey = normalizeIdentifier(existingIdentifier)
                if (existingKey.isBlank() || plannedIds.contains(existingKey)) {
                    continue
                }
                val conflicts = existing.conflicts
                if (conflicts.isNullOrEmpty()) {
                    continue
                }
                var hit = false
                for (conflictId in conflicts) {
                    if (conflictId.isNullOrBlank()) {
                        continue
                    }
                    val conflictKey = normalizeIdentifier(conflictId)
                    // One matching entry is enough, so the loop stops at the first hit.
                    if (conflictKey.isNotBlank() && plannedIds.contains(conflictKey)) {
                        hit = true
                        break
                    }
                }
                if (hit && batch.conflictIds.add(existingKey)) {
                    batch.names.add(screen.resolveDisplayName(existing))
                    batch.items.add(existing)
                }
            }
            return batch
        }
    }

    /**
     * missingIds holds normalized keys for deduplication. names includes unresolvable
     * dependencies, while missingItems holds only resolved ones, so names can be the longer list.
     */
    private class DependencyBatch {
        val missingIds: MutableSet<String> = LinkedHashSet()
        val names: MutableList<String> = ArrayList()
        val missingItems: MutableList<DlcServerItem> = ArrayList()
    }

    /**
     * The three collections grow together: each new conflict key adds one display name and one
     * item.
     */
    private class ConflictBatch {
        val conflictIds: MutableSet<String> = LinkedHashSet()
        val names: MutableList<String> = ArrayList()
        val items: MutableList<DlcServerItem> = ArrayList()
    }

    companion object {
        private const val COLOR_GROUP = -4204545
        private const val COLOR_PATH = -6641743
        private const val COLOR_ITEM = -1644826
        private const val COLOR_ENABLED_BAR = -11751600
        private const val COLOR_PENDING_BAR = -15798
        private const val COLOR_PENDING_BG = -867421168
        private const val COLOR_PENDING_BORDER = -15798
        private const val COLOR_PENDING_TEXT = -7514
        private const val COLOR_GROUP_SEPARATOR = -865433416
        private const val COLOR_PATH_SEPARATOR = -2005234787
        private const val COLOR_ITEM_SEPARATOR = 860378208

        @JvmStatic
        fun getFilterStrings(item: DlcServerItem?): List<String> {
            if (item == null) {
                return emptyList()
            }
            val result = ArrayList<String>()
            val identifier = item.identifier
            if (identifier != null) {
                result.add(identifier)
            }
            val name = item.name
            if (name != null) {
                result.add(name)
            }
            val displayNames = item.displayNames
            if (displayNames != null) {
                result.addAll(displayNames.values)
            }
            val tips = item.tips
            if (tips != null) {
                result.addAll(tips.values)
            }
            val type = item.type
            if (type != null) {
                result.add(type)
                val mapped = this.screenType(item)
                if (mapped != null) {
                    result.add(typeId(mapped))
                }
            }
            return result
        }

        /**
         * Matches the raw type case-insensitively against each DlcType's id, excluding DLC_PACK.
         * "Resource" maps to RESOURCE_PACK, while "dlcpack" or an unknown string maps to null.
         */
        private fun screenType(item: DlcServerItem?): DlcType? {
            if (item == null) {
                return null
            }
            val type = item.type ?: return null
            val lower = type.lowercase()
            for (dlcType in DlcType.entries) {
                if (dlcType != DlcType.DLC_PACK && typeId(dlcType).equals(lower, ignoreCase = true)) {
                    return dlcType
                }
            }
            return null
        }

        /**
         * The ids are fixed lowercase strings, and screenType compares raw types against them.
         * Changing one changes which raw type strings are recognized.
         */
        private fun typeId(type: DlcType): String {
            return when (type) {
                DlcType.MOD -> "mod"
                DlcType.RESOURCE_PACK -> "resource"
                DlcType.DATA_PACK -> "data"
                DlcType.TACZ_PACK -> "tacz"
                DlcType.DLC_PACK -> "dlcpack"
                DlcType.UNKNOWN -> "other"
            }
        }

        /**
         * Turns "  Foo:Bar " into "foo:bar" and null into an empty string. Callers skip blank
         * results, so null, empty and whitespace-only ids never enter the sets.
         */
        private fun normalizeIdentifier(identifier: String?): String {
            if (identifier == null) {
                return ""
            }
            return identifier.trim().lowercase()
        }
    }
}
