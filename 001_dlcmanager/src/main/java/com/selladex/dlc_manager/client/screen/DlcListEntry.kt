/*
 * Renders one row of the DLC list, chooses its layout from row.type, and handles that row's
 * buttons, double clicks and tooltip. Item rows get an on/off toggle, non-root path headers get a
 * group toggle for their items, and redirect rows get an open button; the other headers only draw
 * text and separators. Button listeners pass into companion helpers that check conflicts first,
 * then missing dependencies, then alarm flags. Any of these checks may open a confirmation screen
 * whose callback finishes the change and calls refreshAfterStateChange on a DlcMaLiLibScreen
 * parent. Every enable and disable path writes both item.enabled and DlcRuntimeState.setOverride,
 * and render recomputes item dirty flags and button states from that shared state on every frame.
 */
package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.remote.DlcRedirectEntry
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcRuntimeState
import fi.dy.masa.malilib.gui.button.ButtonBase
import fi.dy.masa.malilib.gui.button.ButtonGeneric
import fi.dy.masa.malilib.gui.button.IButtonActionListener
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase
import java.util.ArrayDeque
import kotlin.math.max
import kotlin.math.min
import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_327
import net.minecraft.class_3283
import net.minecraft.class_332
import net.minecraft.class_410
import net.minecraft.class_5481

/**
 * Builds at most one button in init, chosen by row.type, and keeps it in a field. render can then
 * relabel, re-enable or move it each frame, and click handling can tell button hits from label
 * hits. rowIndex is kept so the first row can skip its group separator.
 */
class DlcListEntry(
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    isOdd: Boolean,
    private val row: DlcListRow,
    private val rowIndex: Int
) : WidgetListEntryBase<DlcListRow>(x, y, width, height, row, rowIndex) {
    /**
     * Set only for ITEM rows. render refreshes its label and enabled flag, and drawPendingBadge
     * anchors to its x.
     */
    private var toggleButton: ButtonGeneric? = null
    /**
     * Set only for non-root PATH_HEADER rows that have at least one non-null item.
     */
    private var groupToggleButton: ButtonGeneric? = null
    private var redirectButton: ButtonGeneric? = null
    /**
     * render recomputes the width from the label on every visible frame and never lets it drop
     * below 86; the height stays 16 once the button is created.
     */
    private var groupToggleWidth = 0
    private var groupToggleHeight = 0
    /**
     * Time in ms of the last left click on the item label. It is reset to 0 after a double click
     * fires, so a third quick click starts a new pair instead of chaining into another open.
     */
    private var lastNameClickTime = 0L
    /**
     * -1 means no click has been recorded yet. mouseButton is never -1, so the first click can
     * never count as the second half of a double click.
     */
    private var lastNameClickButton = -1
    /**
     * The helpers live in the companion so the non-inner listener classes can call them without a
     * row instance.
     */
    companion object {
        private const val COLOR_GROUP = 0xFFBFD7FF.toInt()
        private const val COLOR_PATH = 0xFF9AA7B1.toInt()
        private const val COLOR_ITEM = 0xFFE6E6E6.toInt()
        private const val COLOR_REDIRECT = 0xFFBFD7FF.toInt()
        private const val COLOR_ENABLED_BAR = 0xFF4CAF50.toInt()
        private const val COLOR_PENDING_BAR = 0xFFFFC24A.toInt()
        private const val COLOR_PENDING_BG = 0xCC4C3410.toInt()
        private const val COLOR_PENDING_BORDER = 0xFFFFC24A.toInt()
        private const val COLOR_PENDING_TEXT = 0xFFFFE2A6.toInt()
        private const val COLOR_GROUP_SEPARATOR = 0xCC6A88B8.toInt()
        private const val COLOR_PATH_SEPARATOR = 0x887A8B9D.toInt()
        private const val COLOR_ITEM_SEPARATOR = 0x33485460.toInt()
        /**
         * Two left clicks on the label at most 250 ms apart, inclusive, open the item's redirect.
         */
        private const val DOUBLE_CLICK_INTERVAL_MS = 250L

        @JvmStatic
        private fun getGroupToggleState(items: List<DlcItem>?): GroupToggleState {
            if (items.isNullOrEmpty()) {
                return GroupToggleState("", false, false)
            }
            val hasEligibleDisabled = items.any { item ->
                item.allowEnableByAll
                    && !DlcRuntimeState.hasMissingDependencies(item)
                    && !DlcPresetRuntimeState.isDlcBlocked(item.identifier)
                    && !item.enabled
            }
            val hasEnabled = items.any { item -> item.enabled }
            if (hasEligibleDisabled) {
                return GroupToggleState(class_2561.method_43471("dlc_manager.group.enable").getString(), true, true)
            }
            if (hasEnabled) {
                return GroupToggleState(class_2561.method_43471("dlc_manager.group.disable").getString(), true, true)
            }
            return GroupToggleState("", false, false)
        }

        @JvmStatic
        private fun collectDependencyNamesRecursive(item: DlcItem?): List<String> {
            if (item == null) {
                return emptyList()
            }
            val result = LinkedHashSet<String>()
            val queue = ArrayDeque<String>()
            addDependencyNames(item.dependencies, result, queue)
            while (!queue.isEmpty()) {
                val id = queue.poll()
                // Blank ids are dropped here as well as in addDependencyNames, so a null polled
                // from the queue is skipped too.
                if (id.isNullOrBlank()) {
                    continue
                }
                // A name with no matching item stays in the result but is not expanded further.
                val dep = DlcRuntimeState.getItemByIdentifier(id) ?: continue
                addDependencyNames(dep.dependencies, result, queue)
            }
            return ArrayList<String>(result)
        }

        @JvmStatic
        private fun addDependencyNames(
            names: List<String>?,
            result: MutableSet<String>,
            queue: ArrayDeque<String>
        ) {
            if (names.isNullOrEmpty()) {
                return
            }
            for (name in names) {
                if (name.isNullOrBlank()) {
                    continue
                }
                if (result.add(name)) {
                    queue.add(name)
                }
            }
        }

        @JvmStatic
        private fun continueBatchEnable(targets: List<DlcItem>?) {
            if (targets.isNullOrEmpty()) {
                return
            }
            // itemsToEnable is passed on so the prompt can turn those dependencies on alongside
            // the targets.
            val deps = DlcRuntimeState.collectMissingDependencies(targets)
            if (!deps.lines.isEmpty()) {
                val scopeLabel = class_2561.method_43471("dlc_manager.scope.group")
                showBatchDependencyPrompt(deps.lines, deps.itemsToEnable, targets, scopeLabel)
                return
            }

            val alarmItems = targets.filter { i -> i.alarm }
            if (!alarmItems.isEmpty()) {
                showBatchAlarmPrompt(alarmItems) { enableItems(targets, true) }
                return
            }
            enableItems(targets, true)
        }

        @JvmStatic
        private fun isDirty(item: DlcItem?): Boolean {
            return DlcRuntimeState.isBaselineDifferent(
                item?.id,
                item != null && item.enabled
            )
        }

        @JvmStatic
        private fun updateToggleButtonLabel(button: ButtonBase, item: DlcItem) {
            if (button is ButtonGeneric) {
                button.setDisplayString(
                    if (item.enabled) "§a" + class_2561.method_43471("dlc_manager.toggle.on")
                        .getString() else class_2561.method_43471("dlc_manager.toggle.off").getString()
                )
            }
        }

        @JvmStatic
        private fun requestEnable(item: DlcItem?, button: ButtonBase) {
            if (item == null) {
                return
            }
            if (item.alarm) {
                val screen = class_310.method_1551().field_1755
                DlcReturnPositionHost.remember(screen)
                class_310.method_1551()
                    .method_1507(DlcAlarmConfirmScreen(
                        screen,
                        resolveLocalized(item.tooltips)
                    ) {
                        attemptEnable(item, button)
                        if (screen is DlcMaLiLibScreen) {
                            val mod = screen
                            mod.refreshAfterStateChange()
                        }
                    })
                return
            }
            attemptEnable(item, button)
        }

        @JvmStatic
        private fun attemptEnable(item: DlcItem, button: ButtonBase) {
            // 冲突：启用时先提示互斥项。
            val conflicts = getConflicts(item)
            if (!conflicts.items.isEmpty()) {
                showConflictPrompt(item, conflicts, button)
                return
            }
            val dependencies = getMissingDependencies(item)
            if (!dependencies.names.isEmpty()) {
                showDependencyPrompt(item, dependencies, button)
                return
            }
            item.enabled = true
            DlcRuntimeState.setOverride(item.id, true)
            updateToggleButtonLabel(button, item)
            item.dirty = isDirty(item)
        }

        @JvmStatic
        private fun showDependencyPrompt(item: DlcItem, dependencies: DependencyCheck, button: ButtonBase) {
            if (dependencies.names.isEmpty()) {
                return
            }
            val parent = class_310.method_1551().field_1755
            if (parent is DlcMaLiLibScreen) {
                parent.rememberListScroll()
            }
            val message = DlcConfirmUtil.buildDependencyPromptMessage(dependencies.names)
            val screen = class_410(
                { confirmed ->
                    class_310.method_1551().method_1507(parent)
                    if (confirmed) {
                        for (dep in dependencies.items) {
                            dep.enabled = true
                            DlcRuntimeState.setOverride(dep.id, true)
                        }
                        item.enabled = true
                        DlcRuntimeState.setOverride(item.id, true)
                        updateToggleButtonLabel(button, item)
                        if (parent is DlcMaLiLibScreen) {
                            parent.refreshAfterStateChange()
                        }
                    }
                },
                class_2561.method_43471("dlc_manager.title"),
                message,
                class_2561.method_43471("dlc_manager.dependency.enable"),
                DlcConfirmUtil.confirmNo()
            )
            class_310.method_1551().method_1507(screen)
        }

        @JvmStatic
        private fun continueEnableAfterConflictResolution(item: DlcItem, button: ButtonBase) {
            var guard = 0
            // guard++ < 64 lets guard run from 0 through 63, giving 64 passes.
            while (guard++ < 64) {
                val conflicts = getConflicts(item)
                if (conflicts.items.isEmpty()) {
                    break
                }
                disableItemsWithDependents(conflicts.items)
            }
            val dependencies = getMissingDependencies(item)
            if (!dependencies.names.isEmpty()) {
                showDependencyPrompt(item, dependencies, button)
                return
            }
            item.enabled = true
            DlcRuntimeState.setOverride(item.id, true)
            updateToggleButtonLabel(button, item)
            item.dirty = isDirty(item)
        }

        @JvmStatic
        private fun resolveLocalized(values: Map<String, String>?): String {
            if (values.isNullOrEmpty()) {
                return ""
            }
            val lang = class_310.method_1551().field_1690.field_1883
            if (values.containsKey(lang)) {
                return values[lang] ?: ""
            }
            if (values.containsKey("en_us")) {
                return values["en_us"] ?: ""
            }
            return values.values.firstOrNull() ?: ""
        }

        @JvmStatic
        private fun showBatchAlarmPrompt(alarmItems: List<DlcItem>?, onConfirm: Runnable?) {
            val parent = class_310.method_1551().field_1755
            DlcReturnPositionHost.remember(parent)
            val tip = DlcConfirmUtil.buildBatchAlarmTip(alarmItems)
            class_310.method_1551()
                .method_1507(DlcAlarmConfirmScreen(parent, tip) {
                    onConfirm?.run()
                    if (parent is DlcMaLiLibScreen) {
                        parent.refreshAfterStateChange()
                    }
                })
        }

        @JvmStatic
        private fun showBatchConflictPrompt(lines: List<DlcRuntimeState.ConflictLine>, onSkipConfirm: Runnable?) {
            val message = DlcConfirmUtil.buildConflictMessage(lines)
            val parent = class_310.method_1551().field_1755
            if (parent is DlcMaLiLibScreen) {
                parent.rememberListScroll()
            }
            val screen = class_410(
                { confirmed ->
                    class_310.method_1551().method_1507(parent)
                    if (confirmed) {
                        onSkipConfirm?.run()
                        if (parent is DlcMaLiLibScreen) {
                            parent.refreshAfterStateChange()
                        }
                    }
                },
                class_2561.method_43471("dlc_manager.batch.conflicts_title")
                    .method_27692(class_124.field_1061),
                message,
                class_2561.method_43471("dlc_manager.batch.conflicts_skip_enable"),
                DlcConfirmUtil.confirmNo()
            )
            class_310.method_1551().method_1507(screen)
        }

        @JvmStatic
        private fun showBatchDependencyPrompt(
            lines: List<DlcRuntimeState.DependencyLine>,
            depsToEnable: List<DlcItem>?,
            targets: List<DlcItem>?,
            scopeLabel: class_2561
        ) {
            val message = DlcConfirmUtil.buildDependencyMessage(lines)
            val parent = class_310.method_1551().field_1755
            if (parent is DlcMaLiLibScreen) {
                parent.rememberListScroll()
            }
            val title = class_2561.method_43471("dlc_manager.batch.dependencies_title")
            val enableLabel = class_2561.method_43469("dlc_manager.batch.enable_deps", scopeLabel)
            val screen = class_410(
                { confirmed ->
                    class_310.method_1551().method_1507(parent)
                    if (confirmed) {
                        // 依赖与目标一起启用前，再检查一次互斥
                        val planned = ArrayList<DlcItem>()
                        if (depsToEnable != null) {
                            planned.addAll(depsToEnable)
                        }
                        if (targets != null) {
                            planned.addAll(targets)
                        }
                        val conflicts = DlcRuntimeState.collectConflicts(planned)
                        // With conflicts, a second prompt offers to enable only the planned items
                        // named in no conflict line. dropUnmetDependencyTargets then removes those
                        // that would be left without their dependencies.
                        if (!conflicts.lines.isEmpty()) {
                            // filtered is computed before the second prompt opens, so it reflects
                            // the state at the moment of the first confirmation.
                            val filtered = DlcRuntimeState.dropUnmetDependencyTargets(filterConflictTargets(planned, conflicts))
                            showBatchConflictPrompt(conflicts.lines) {
                                if (!filtered.isEmpty()) {
                                    enableItems(filtered, true)
                                }
                                if (parent is DlcMaLiLibScreen) {
                                    parent.refreshAfterStateChange()
                                }
                            }
                        } else {
                            enableItems(planned, true)
                            if (parent is DlcMaLiLibScreen) {
                                parent.refreshAfterStateChange()
                            }
                        }
                    }
                },
                title,
                message,
                enableLabel,
                DlcConfirmUtil.confirmNo()
            )
            class_310.method_1551().method_1507(screen)
        }

        @JvmStatic
        private fun filterConflictTargets(targets: List<DlcItem>?, conflicts: DlcRuntimeState.ConflictBatchResult?): List<DlcItem> {
            if (targets.isNullOrEmpty()) {
                return emptyList<DlcItem>()
            }
            val targetIds: MutableSet<String> = HashSet<String>()
            for (item in targets) {
                val id = item.identifier
                if (!id.isNullOrBlank()) {
                    targetIds.add(id)
                }
            }
            if (targetIds.isEmpty()) {
                return emptyList<DlcItem>()
            }
            if (conflicts == null || conflicts.lines.isEmpty()) {
                return targets
            }
            val blocked = HashSet<String>()
            for (line in conflicts.lines) {
                val left = line.leftName
                val right = line.rightName
                if (targetIds.contains(left)) {
                    blocked.add(left)
                }
                if (targetIds.contains(right)) {
                    blocked.add(right)
                }
            }
            if (blocked.isEmpty()) {
                return targets
            }
            // A target whose identifier is null can never be in blocked, so it is kept.
            return targets.filter { item ->
                val id = item.identifier
                !(id != null && blocked.contains(id))
            }
        }

        @JvmStatic
        private fun getMissingDependencies(item: DlcItem): DependencyCheck {
            val result = DlcRuntimeState.collectMissingDependencies(listOf(item))
            if (result.lines.isEmpty()) {
                return DependencyCheck(emptyList<String>(), emptyList<DlcItem>())
            }
            val names = LinkedHashSet<String>()
            for (line in result.lines) {
                names.add(DlcDisplayNameUtil.resolveDisplayName(line.dependencyName))
            }
            return DependencyCheck(ArrayList<String>(names), result.itemsToEnable)
        }

        @JvmStatic
        private fun getConflicts(item: DlcItem?): ConflictCheck {
            if (item == null) {
                return ConflictCheck(emptyList<String>(), emptyList<DlcItem>())
            }
            val batch = DlcRuntimeState.collectConflicts(listOf(item))
            if (batch.lines.isEmpty()) {
                return ConflictCheck(emptyList<String>(), emptyList<DlcItem>())
            }
            val rootId = item.identifier
            val conflictIds = LinkedHashSet<String>()
            for (line in batch.lines) {
                val left = line.leftName
                if (!left.isNullOrBlank() && (rootId == null || left != rootId)) {
                    conflictIds.add(left)
                }
                val right = line.rightName
                if (!right.isNullOrBlank() && (rootId == null || right != rootId)) {
                    conflictIds.add(right)
                }
            }
            val toDisable = ArrayList<DlcItem>()
            val names = ArrayList<String>()
            for (id in conflictIds) {
                if (id.isBlank()) {
                    continue
                }
                val conflict = DlcRuntimeState.getItemByIdentifier(id)
                if (conflict != null && conflict.enabled) {
                    toDisable.add(conflict)
                    names.add(DlcDisplayNameUtil.resolveDisplayName(id))
                }
            }
            return ConflictCheck(names, toDisable)
        }


        @JvmStatic
        private fun enableItems(items: Collection<DlcItem>?, enabled: Boolean) {
            if (items.isNullOrEmpty()) {
                return
            }
            for (item in items) {
                item.enabled = enabled
                DlcRuntimeState.setOverride(item.id, enabled)
            }
        }

        @JvmStatic
        private fun disableItemsWithDependents(items: Collection<DlcItem>?) {
            if (items.isNullOrEmpty()) {
                return
            }
            val toDisable = LinkedHashSet<DlcItem>()
            for (item in items) {
                toDisable.addAll(DlcRuntimeState.collectDependentsRecursive(item))
            }
            enableItems(toDisable, false)
            val hiddenDeps = DlcRuntimeState.collectHiddenDependenciesToDisable(toDisable)
            enableItems(hiddenDeps, false)
        }

        @JvmStatic
        private fun showConflictPrompt(item: DlcItem, conflicts: ConflictCheck, button: ButtonBase) {
            if (conflicts.items.isEmpty()) {
                return
            }
            val parent = class_310.method_1551().field_1755
            if (parent is DlcMaLiLibScreen) {
                parent.rememberListScroll()
            }
            val message = DlcConfirmUtil.buildConflictPromptMessage(conflicts.names)
            val screen = class_410(
                { confirmed ->
                    class_310.method_1551().method_1507(parent)
                    if (confirmed) {
                        continueEnableAfterConflictResolution(item, button)
                        if (parent is DlcMaLiLibScreen) {
                            parent.refreshAfterStateChange()
                        }
                    }
                },
                class_2561.method_43471("dlc_manager.title"),
                message,
                class_2561.method_43471("dlc_manager.conflict.resolve"),
                DlcConfirmUtil.confirmNo()
            )
            class_310.method_1551().method_1507(screen)
        }

        @JvmStatic
        private fun resolvePackId(repo: class_3283?, fileName: String): String? {
            if (repo == null) {
                return null
            }
            val fileId = "file/$fileName"
            if (repo.method_29207(fileId)) {
                return fileId
            }
            if (repo.method_29207(fileName)) {
                return fileName
            }
            for (id in repo.method_29206()) {
                if (id.endsWith("/$fileName") || id.endsWith(fileName)) {
                    return id
                }
            }
            return null
        }
    }

    /**
     * Creates the single button this row type needs. Root path headers and the remaining header
     * types get none, and ITEM rows get a toggle even when row.item is null.
     */
    init {
        lastNameClickButton = -1
        when (row.type) {
            DlcListRow.RowType.ITEM -> createToggleButton(width, height, row.item)
            DlcListRow.RowType.REDIRECT_ITEM -> createRedirectButton(width, height, row.redirectEntry)
            // Null entries are stripped from row.items first, so the group button only sees real
            // items.
            DlcListRow.RowType.PATH_HEADER -> if (!row.isRootPath) {
                createGroupToggleButton(width, height, row.items?.filterNotNull())
            }
            else -> {}
        }
    }

    /**
     * Right-aligned 64x18 button with a 6px margin, centred vertically in the row. Example: a row
     * at x=0 with width 300 gives buttonX = 230.
     */
    private fun createToggleButton(width: Int, height: Int, item: DlcItem?) {
        val buttonWidth = 64
        val buttonHeight = 18
        val buttonX = this.x + width - buttonWidth - 6
        val buttonY = getAlignedButtonY(this.y, height, buttonHeight)
        val button = ButtonGeneric(buttonX, buttonY, buttonWidth, buttonHeight, getToggleLabel(item))
        this.addButton(button, ToggleListener(item))
        toggleButton = button
    }

    /**
     * The width is the label width from method_1727 plus 16, at least 86. The button sits left of
     * a 64px column plus two 6px gaps at the right edge. Example: x=0, width 300 and label width
     * 60 give width 86 and buttonX = 300-86-6-64-6 = 138. The button is created even when the
     * state is hidden; render then moves it out of reach.
     */
    private fun createGroupToggleButton(width: Int, height: Int, items: List<DlcItem>?) {
        if (items.isNullOrEmpty()) {
            return
        }
        val state = getGroupToggleState(items)
        groupToggleWidth = max(86, class_310.method_1551().field_1772.method_1727(state.label) + 16)
        groupToggleHeight = 16
        val buttonX = this.x + width - groupToggleWidth - 6 - 64 - 6
        val buttonY = getGroupToggleButtonY(this.y, height, groupToggleHeight)
        val button = ButtonGeneric(buttonX, buttonY, groupToggleWidth, groupToggleHeight, state.label)
        this.addButton(button, GroupToggleListener(items))
        groupToggleButton = button
    }

    /**
     * Same size and placement as the item toggle; no button is made when the entry is null.
     */
    private fun createRedirectButton(width: Int, height: Int, entry: DlcRedirectEntry?) {
        if (entry == null) {
            return
        }
        val buttonWidth = 64
        val buttonHeight = 18
        val buttonX = this.x + width - buttonWidth - 6
        val buttonY = getAlignedButtonY(this.y, height, buttonHeight)
        val button = ButtonGeneric(
            buttonX, buttonY, buttonWidth, buttonHeight,
            class_2561.method_43471("dlc_manager.redirect.open").getString()
        )
        this.addButton(button, RedirectListener(entry))
        redirectButton = button
    }

    /**
     * Draws the row content by type, then calls super to draw the buttons, then registers a
     * tooltip. Button positions, labels and enabled flags are refreshed here every frame, so
     * changes made by prompts or by other rows show up without rebuilding the widget.
     */
    override fun render(mouseX: Int, mouseY: Int, hovered: Boolean, guiGraphics: class_332) {
        when (row.type) {
            DlcListRow.RowType.GROUP_HEADER -> {
                drawGroupSeparator(guiGraphics)
                // A missing groupType falls back to an empty key.
                val label = class_2561.method_43471(row.groupType?.displayKey ?: "").getString()
                drawStringWithShadow(this.x + 6, this.y + 4, COLOR_GROUP, label, guiGraphics)
            }
            DlcListRow.RowType.REDIRECT_HEADER -> {
                drawGroupSeparator(guiGraphics)
                drawStringWithShadow(this.x + 6, this.y + 4, COLOR_REDIRECT, row.label, guiGraphics)
            }
            DlcListRow.RowType.PATH_HEADER -> {
                drawPathSeparator(guiGraphics)
                drawString(this.x + 10, this.y + 4, COLOR_PATH, row.label, guiGraphics)
                val groupButton = groupToggleButton
                if (groupButton != null) {
                    // The state is recomputed every frame from the shared items, so the label
                    // flips between enable and disable after any change elsewhere.
                    val state = getGroupToggleState(row.items?.filterNotNull())
                    if (state.show) {
                        // Width is re-measured because the enable and disable texts can differ in
                        // width.
                        groupToggleWidth = max(86, class_310.method_1551().field_1772.method_1727(state.label) + 16)
                        val buttonX = this.x + width - groupToggleWidth - 6 - 64 - 6
                        val buttonY = getGroupToggleButtonY(this.y, height, groupToggleHeight)
                        groupButton.setX(buttonX)
                        groupButton.setY(buttonY)
                        groupButton.setWidth(groupToggleWidth)
                        groupButton.setHeight(groupToggleHeight)
                        groupButton.setDisplayString(state.label)
                        groupButton.setEnabled(state.enabled)
                    } else {
                        // Besides being disabled, the button gets zero width and is moved to
                        // x=-10000, so the half-open hit test in isMouseOverButton can never pass.
                        // The next frame where show is true restores the width and position.
                        groupButton.setDisplayString("")
                        groupButton.setEnabled(false)
                        groupButton.setWidth(0)
                        groupButton.setX(-10000)
                    }
                }
            }
            DlcListRow.RowType.REDIRECT_ITEM -> {
                drawItemSeparator(guiGraphics)
                val entry = row.redirectEntry
                val lang = class_310.method_1551().field_1690.field_1883
                val display = entry?.resolveDisplayName(lang) ?: ""
                // The text is centred using field_2000 of field_1772. Example: row height 22 with
                // field_2000 of 9 gives textY = y + 6.
                val textY = this.y + (height - class_310.method_1551().field_1772.field_2000) / 2
                guiGraphics.method_51439(
                    class_310.method_1551().field_1772,
                    DlcTextFormatter.parse(display), this.x + 10, textY, COLOR_ITEM, false
                )
                val button = redirectButton
                if (button != null) {
                    val buttonX = this.x + width - button.getWidth() - 6
                    val buttonY = getAlignedButtonY(this.y, height, button.getHeight())
                    button.setX(buttonX)
                    button.setY(buttonY)
                }
            }
            DlcListRow.RowType.ITEM -> {
                drawItemSeparator(guiGraphics)
                // A row with no item draws only its separator. This return also skips super.render
                // and the tooltip.
                val item = row.item ?: return
                // dirty is written back to the item every frame, so other code reading item.dirty
                // sees the value from the latest render.
                val dirty = isDirty(item)
                item.dirty = dirty
                val displayName = DlcDisplayNameUtil.resolveDisplayName(item)
                val textY = this.y + (height - class_310.method_1551().field_1772.field_2000) / 2
                // The pending bar takes precedence over the enabled bar, since both occupy the
                // same strip.
                if (dirty) {
                    drawPendingAccent(guiGraphics)
                } else if (item.enabled) {
                    drawEnabledAccent(guiGraphics)
                }
                guiGraphics.method_51439(
                    class_310.method_1551().field_1772,
                    DlcTextFormatter.parse(displayName), this.x + 10, textY, COLOR_ITEM, false
                )
                if (dirty) {
                    drawPendingBadge(guiGraphics, DlcMaLiLibScreen.getPendingSuffix(item))
                }
                val button = toggleButton
                if (button != null) {
                    button.setDisplayString(getToggleLabel(item))
                    val missing = DlcRuntimeState.hasMissingDependencies(item)
                    val blocked = DlcPresetRuntimeState.isDlcBlocked(item.identifier)
                    // The button is enabled unless a preset blocks the item. A missing dependency
                    // disables it only while the item is off, so an enabled item can still be
                    // turned off. Example: enabled=true, missing=true, blocked=false gives true.
                    button.setEnabled(!blocked && (item.enabled || !missing))
                }
            }
        }
        super.render(mouseX, mouseY, hovered, guiGraphics)

        // 悬停在行内（按钮以外）时显示提示
        if (isMouseWithin(mouseX, mouseY) && !isMouseOverButton(mouseX, mouseY)) {
            if (row.type == DlcListRow.RowType.ITEM) {
                val item = row.item
                val font = class_310.method_1551().field_1772
                // Tooltip width is width-20 clamped to 160..280. Example: width 400 gives 280, and
                // width 150 gives 160.
                val maxWidth = max(160, min(width - 20, 280))
                val lines = buildTooltipLines(font, item, maxWidth)
                if (!lines.isEmpty()) {
                    DlcTooltipContext.set(lines, mouseX, mouseY)
                }
            } else if (row.type == DlcListRow.RowType.REDIRECT_ITEM) {
                val entry = row.redirectEntry
                val tip = entry?.resolveTip(class_310.method_1551().field_1690.field_1883)
                if (!tip.isNullOrBlank()) {
                    val font = class_310.method_1551().field_1772
                    val maxWidth = max(160, min(width - 20, 280))
                    val lines = ArrayList(DlcTextFormatter.splitMultiline(font, tip, maxWidth))
                    if (!lines.isEmpty()) {
                        DlcTooltipContext.set(lines, mouseX, mouseY)
                    }
                }
            }
        }
    }

    /**
     * Buttons get the first chance through super. After that, only left clicks on the drawn name
     * of an ITEM row whose item has a redirectUrl count, and every other click returns false. The
     * first click records its time and button; a second within 250 ms opens the redirect and
     * returns true. Example: clicks at t=1000 and t=1200 open it, while clicks at t=1000 and
     * t=1300 only restart the timer.
     */
    override fun onMouseClicked(mouseX: Int, mouseY: Int, mouseButton: Int): Boolean {
        if (super.onMouseClicked(mouseX, mouseY, mouseButton)) {
            return true
        }

        // 双击识别：仅识别“名称区域”左键双击，并且不能点在按钮上
        if (mouseButton == 0 && row.type == DlcListRow.RowType.ITEM) {
            val item = row.item ?: return false
            val url = item.redirectUrl
            if (url.isNullOrBlank()) {
                return false
            }
            if (!isMouseWithin(mouseX, mouseY) || isMouseOverButton(mouseX, mouseY)) {
                return false
            }
            if (!isMouseOverItemLabel(mouseX, mouseY, item)) {
                return false
            }
            val now = System.currentTimeMillis()
            val sameButton = lastNameClickButton == mouseButton
            val withinInterval = (now - lastNameClickTime) <= DOUBLE_CLICK_INTERVAL_MS
            lastNameClickTime = now
            lastNameClickButton = mouseButton
            if (sameButton && withinInterval) {
                lastNameClickTime = 0L
                openItemRedirect(item)
                return true
            }
            return false
        }
        return false
    }

    /**
     * Integer division puts an odd leftover pixel below the button. Example: row height 21 with a
     * button of 18 gives an offset of 1.
     */
    private fun getAlignedButtonY(rowY: Int, rowHeight: Int, buttonHeight: Int): Int {
        return rowY + (rowHeight - buttonHeight) / 2
    }

    private fun getGroupToggleButtonY(rowY: Int, rowHeight: Int, buttonHeight: Int): Int {
        // getGroupToggleButtonY：复用 Y 轴居中逻辑，并将项目组按钮额外下移 2px
        return getAlignedButtonY(rowY, rowHeight, buttonHeight) + 2
    }

    /**
     * Vertical strip 3px wide at the row's left edge, inset 2px top and bottom. drawEnabledAccent
     * fills the same area with its own colour, and render picks only one of the two.
     */
    private fun drawPendingAccent(drawContext: class_332) {
        drawContext.method_25294(
            this.x + 1,
            this.y + 2,
            this.x + 4,
            this.y + this.height - 2,
            COLOR_PENDING_BAR
        )
    }

    private fun drawEnabledAccent(drawContext: class_332) {
        drawContext.method_25294(
            this.x + 1,
            this.y + 2,
            this.x + 4,
            this.y + this.height - 2,
            COLOR_ENABLED_BAR
        )
    }

    /**
     * The first row (rowIndex 0 or less) gets no separator, so the list does not open with a line.
     */
    private fun drawGroupSeparator(drawContext: class_332) {
        if (this.rowIndex <= 0) {
            return
        }
        drawContext.method_25294(
            this.x + 2,
            this.y + 1,
            this.x + this.width - 2,
            this.y + 3,
            COLOR_GROUP_SEPARATOR
        )
    }

    /**
     * Skipped when the row's shouldHideTopSeparator is set; otherwise it draws a 1px line inset
     * 6px on both sides.
     */
    private fun drawPathSeparator(drawContext: class_332) {
        if (row.shouldHideTopSeparator) {
            return
        }
        drawContext.method_25294(
            this.x + 6,
            this.y + 1,
            this.x + this.width - 6,
            this.y + 2,
            COLOR_PATH_SEPARATOR
        )
    }

    /**
     * 1px line along the bottom edge of item and redirect rows, indented 10px on the left like the
     * row text.
     */
    private fun drawItemSeparator(drawContext: class_332) {
        drawContext.method_25294(
            this.x + 10,
            this.y + this.height - 1,
            this.x + this.width - 6,
            this.y + this.height,
            COLOR_ITEM_SEPARATOR
        )
    }

    /**
     * Bordered label placed 6px left of the toggle button, or of the right margin when there is no
     * toggle. Its size follows the trimmed text: width = text width + 10, height 14, text inset 5
     * and 3. Example: text width 40 with the toggle at x=230 spans x=174 to 224.
     */
    private fun drawPendingBadge(drawContext: class_332, pendingText: String?) {
        if (pendingText.isNullOrBlank()) {
            return
        }
        val text = pendingText.trim()
        val font = class_310.method_1551().field_1772
        val textWidth = font.method_1727(text)
        val height = 14
        val width = textWidth + 10
        val anchorX = if (toggleButton != null) toggleButton!!.getX() - 6 else this.x + this.width - 6
        val x = anchorX - width
        val y = this.y + (this.height - height) / 2
        drawContext.method_25294(x, y, x + width, y + height, COLOR_PENDING_BG)
        // The four 1px edges drawn over the filled background form the border.
        drawContext.method_25294(x, y, x + width, y + 1, COLOR_PENDING_BORDER)
        drawContext.method_25294(x, y + height - 1, x + width, y + height, COLOR_PENDING_BORDER)
        drawContext.method_25294(x, y, x + 1, y + height, COLOR_PENDING_BORDER)
        drawContext.method_25294(x + width - 1, y, x + width, y + height, COLOR_PENDING_BORDER)
        drawContext.method_51433(font, text, x + 5, y + 3, COLOR_PENDING_TEXT, false)
    }

    /**
     * A null item shows the off label.
     */
    private fun getToggleLabel(item: DlcItem?): String {
        return if (item != null && item.enabled) "§a" + class_2561.method_43471("dlc_manager.toggle.on").getString() else class_2561.method_43471(
            "dlc_manager.toggle.off"
        ).getString()
    }

    /**
     * All three button fields are checked, though init creates at most one of them per row.
     */
    private fun isMouseOverButton(mouseX: Int, mouseY: Int): Boolean {
        if (toggleButton != null && isMouseOverButton(toggleButton!!, mouseX, mouseY)) {
            return true
        }
        if (redirectButton != null && isMouseOverButton(redirectButton!!, mouseX, mouseY)) {
            return true
        }
        return groupToggleButton != null && isMouseOverButton(groupToggleButton!!, mouseX, mouseY)
    }

    private fun isMouseOverButton(button: ButtonGeneric, mouseX: Int, mouseY: Int): Boolean {
        val x = button.getX()
        val y = button.getY()
        val width = button.getWidth()
        val height = button.getHeight()
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height
    }

    /**
     * Rebuilds the same name text and position that render draws (x+10, centred vertically), so
     * the hit area matches the drawn label. The width is measured with method_27525 on the parsed
     * text.
     */
    private fun isMouseOverItemLabel(mouseX: Int, mouseY: Int, item: DlcItem?): Boolean {
        if (item == null) {
            return false
        }
        val font = class_310.method_1551().field_1772
        val displayName = DlcDisplayNameUtil.resolveDisplayName(item)
        val nx = this.x + 10
        val nw = font.method_27525(DlcTextFormatter.parse(displayName))
        val ny = this.y + (this.height - font.field_2000) / 2
        val nh = font.field_2000
        return mouseX >= nx && mouseX < nx + nw && mouseY >= ny && mouseY < ny + nh
    }

    /**
     * Unlike openRedirect, no notice text is passed, only the URL.
     */
    private fun openItemRedirect(item: DlcItem?) {
        if (item == null) {
            return
        }
        val url = item.redirectUrl
        if (url.isNullOrBlank()) {
            return
        }
        val parent = class_310.method_1551().field_1755

        class_310.method_1551()
            .method_1507(DlcRedirectConfirmScreen(parent, url, ""))
    }

    /**
     * The notice is resolved for the key read from field_1883, the same one used for tooltips.
     */
    private fun openRedirect(entry: DlcRedirectEntry?) {
        if (entry == null) {
            return
        }
        val url = entry.redirectUrl
        if (url.isNullOrBlank()) {
            return
        }
        val parent = class_310.method_1551().field_1755
        val lang = class_310.method_1551().field_1690.field_1883
        val notice = entry.resolveNotice(lang)
        class_310.method_1551()
            .method_1507(DlcRedirectConfirmScreen(parent, url, notice))
    }

    /**
     * Uses the same lookup order as resolveLocalized, but returns null instead of an empty string
     * when there are no tips; buildTooltipLines treats null or blank as no tooltip.
     */
    private fun getTooltipText(item: DlcItem?): String? {
        if (item == null) {
            return null
        }
        val tips = item.tooltips ?: return null
        if (tips.isEmpty()) {
            return null
        }
        val lang = class_310.method_1551().field_1690.field_1883
        if (tips.containsKey(lang)) {
            return tips[lang]
        }
        if (tips.containsKey("en_us")) {
            return tips["en_us"]
        }
        return tips.values.firstOrNull()
    }

    /**
     * Half-open bounds mean a point on the right or bottom edge falls outside this row.
     */
    private fun isMouseWithin(mouseX: Int, mouseY: Int): Boolean {
        return mouseX >= this.x && mouseX < this.x + this.width && mouseY >= this.y && mouseY < this.y + this.height
    }

    /**
     * Builds sections in a fixed order: item tooltip, redirect hint, preset blockers, missing
     * dependencies, full dependency tree, declared conflicts. class_5481.field_26385 goes between
     * sections only when something is already above. Without tooltip text, the redirect hint takes
     * the first slot and is not repeated. Example: no tooltip, a redirect URL and one conflict
     * give hint, separator, conflict header, conflict name.
     */
    private fun buildTooltipLines(font: class_327, item: DlcItem?, maxWidth: Int): List<class_5481> {
        val lines = ArrayList<class_5481>()
        val tooltip = getTooltipText(item)
        var redirectNotice: String? = null
        val url = item?.redirectUrl
        if (!url.isNullOrBlank()) {
            redirectNotice = "§b" + class_2561.method_43471("dlc_manager.tooltip.double_click_redirect")
                .getString() + "§r"
        }

        // Tooltip
        if (!tooltip.isNullOrBlank()) {
            lines.addAll(DlcTextFormatter.splitMultiline(font, tooltip, maxWidth))
        } else if (redirectNotice != null) {
            lines.addAll(DlcTextFormatter.splitMultiline(font, redirectNotice, maxWidth))
        }

        // Tooltip -> 跳转提示 / 可跳转提示
        if (redirectNotice != null) {
            if (!tooltip.isNullOrBlank()) {
                if (!lines.isEmpty()) {
                    lines.add(class_5481.field_26385)
                }
                lines.addAll(DlcTextFormatter.splitMultiline(font, redirectNotice, maxWidth))
            }
        }

        // deps is the transitive list from collectDependencyNamesRecursive, while missing comes
        // separately from DlcRuntimeState.
        val deps = collectDependencyNamesRecursive(item)
        val conflicts = item?.conflicts
        val missing = DlcRuntimeState.collectMissingDependencyIdentifiers(item)
        val lang = class_310.method_1551().field_1690.field_1883
        val blockers = DlcPresetRuntimeState.getDlcBlockerNames(item?.identifier, lang)
        if (!blockers.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(class_5481.field_26385)
            }
            for (blocker in blockers) {
                val conflictText = class_2561.method_43469("dlc_manager.preset.conflict", blocker)
                    .method_27692(class_124.field_1079)
                lines.addAll(font.method_1728(conflictText, maxWidth))
            }
        }
        if (!missing.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(class_5481.field_26385)
            }
            val header = class_2561.method_43473()
                .method_10852(
                    class_2561.method_43471("dlc_manager.tooltip.missing_dependencies")
                        .method_27692(class_124.field_1061)
                )
                .method_27693(":")
            lines.addAll(font.method_1728(header, maxWidth))
            for (depName in missing) {
                lines.addAll(
                    font.method_1728(
                        DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(depName)),
                        maxWidth
                    )
                )
            }
        }

        if (!deps.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(class_5481.field_26385)
            }
            val depTitle = class_2561.method_43473()
                .method_10852(
                    class_2561.method_43471("dlc_manager.tooltip.dependencies")
                        .method_27692(class_124.field_1065)
                )
                .method_27693(":")
            lines.addAll(font.method_1728(depTitle, maxWidth))
            for (depName in deps) {
                lines.addAll(
                    font.method_1728(
                        DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(depName)),
                        maxWidth
                    )
                )
            }
        }
        if (conflicts != null && !conflicts.isEmpty()) {
            if (!lines.isEmpty()) {
                lines.add(class_5481.field_26385)
            }
            val conflictTitle = class_2561.method_43473()
                .method_10852(
                    class_2561
                        .method_43471("dlc_manager.tooltip.conflicts")
                        .method_27692(class_124.field_1079)
                )
                .method_27693(":")
            lines.addAll(font.method_1728(conflictTitle, maxWidth))
            for (conflictItem in conflicts) {
                lines.addAll(
                    font.method_1728(
                        DlcTextFormatter.parse(DlcDisplayNameUtil.resolveDisplayName(conflictItem)),
                        maxWidth
                    )
                )
            }
        }
        return lines
    }

    /**
     * names are display names for the prompt text; items come straight from itemsToEnable and need
     * not match names one to one.
     */
    private data class DependencyCheck(val names: List<String>, val items: List<DlcItem>)

    /**
     * Built only by getConflicts, where names[i] is the display name of items[i].
     */
    private data class ConflictCheck(val names: List<String>, val items: List<DlcItem>)

    /**
     * Turning off takes effect at once and cascades to dependents with no prompt. Turning on does
     * nothing while a preset blocks the item; otherwise it goes through requestEnable's alarm,
     * conflict and dependency checks.
     */
    private class ToggleListener(private val item: DlcItem?) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            if (item == null) {
                return
            }
            if (item.enabled) {
                disableItemsWithDependents(listOf<DlcItem>(item))
                updateToggleButtonLabel(button, item)
                item.dirty = isDirty(item)
                return
            }

            if (DlcPresetRuntimeState.isDlcBlocked(item.identifier)) {
                return
            }
            requestEnable(item, button)
        }
    }

    /**
     * Declared inner because openRedirect is an instance method of the row.
     */
    private inner class RedirectListener(private val entry: DlcRedirectEntry) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            openRedirect(entry)
        }
    }

    /**
     * Follows the same choice getGroupToggleState shows: enable if any item is eligible, otherwise
     * disable all items and their dependents. Only eligible items are enabled, so a group enable
     * never touches items with allowEnableByAll off. Conflicts among the targets are checked
     * first. If there are any, the prompt offers to continue with the non-conflicting ones through
     * continueBatchEnable, which then handles dependencies and alarms.
     */
    private class GroupToggleListener(private val items: List<DlcItem>?) : IButtonActionListener {
        override fun actionPerformedWithButton(button: ButtonBase, mouseButton: Int) {
            if (items.isNullOrEmpty()) {
                return
            }
            val state = getGroupToggleState(items)
            if (!state.show) {
                return
            }

            // This is the same eligibility test getGroupToggleState uses, so the targets chosen
            // here agree with the label the user clicked.
            val hasEligibleDisabled = items.any { i ->
                i.allowEnableByAll && !DlcRuntimeState.hasMissingDependencies(i) && !DlcPresetRuntimeState.isDlcBlocked(
                    i.identifier
                ) && !i.enabled
            }
            if (hasEligibleDisabled) {
                val enableTargets = items.filter { i ->
                    i.allowEnableByAll && !DlcRuntimeState.hasMissingDependencies(i) && !DlcPresetRuntimeState.isDlcBlocked(
                        i.identifier
                    ) && !i.enabled
                }
                val conflicts = DlcRuntimeState.collectConflicts(enableTargets)
                if (!conflicts.lines.isEmpty()) {
                    val filtered = filterConflictTargets(enableTargets, conflicts)
                    showBatchConflictPrompt(conflicts.lines) { continueBatchEnable(filtered) }
                    return
                }
                continueBatchEnable(enableTargets)
            } else {
                disableItemsWithDependents(items)
            }


            // The conflict branch returns before this point; render recomputes the label every
            // frame, so that path catches up on the next frame.
            if (button is ButtonGeneric) {
                val refreshed = getGroupToggleState(items)
                button.setDisplayString(refreshed.label)
                button.setEnabled(refreshed.enabled)
            }
        }
    }

    /**
     * label is empty whenever show is false.
     */
    private data class GroupToggleState(val label: String, val enabled: Boolean, val show: Boolean)
}
