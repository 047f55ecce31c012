package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcFilePicker
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.core.DlcConfig
import it.unimi.dsi.fastutil.booleans.BooleanConsumer
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.roundToInt
import net.minecraft.class_156
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_410

class DlcPackManagerScreen : DlcScreenCompat.MouseScroll() {
    private var selectedIndex: Int = 0

    private var archiveGroups: List<PackArchiveGroup> = emptyList()
    private var currentArchiveOrder: List<String> = emptyList()
    private var versionDropdownIdentifier: String? = null
    private var status: class_2561? = null

    private enum class BusyOperation {
        NONE,
        APPLY,
        IMPORT,
        DELETE,
    }

    private enum class RowAction {
        MOVE_UP,
        MOVE_DOWN,
        INSTALL,
        DELETE,
        FEEDBACK,
        SUPPORT,
    }

    private fun confirmOpenLink(entry: PackArchiveEntry, key: String) {
        val url = entry.metadata.links[key]?.takeIf { it.isNotBlank() } ?: return
        val client = class_310.method_1551()
        val callback = BooleanConsumer { result ->
            class_310.method_1551().method_1507(this)
            if (result) {
                class_156.method_668().method_670(url)
            }
        }
        val confirmMessage = class_2561.method_43469("dlc_manager.pack.open_link_prompt", url)
        client.method_1507(
            class_410(
                callback,
                class_2561.method_43471("dlc_manager.pack.open_link_title"),
                confirmMessage,
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    private fun openLink(entry: PackArchiveEntry, key: String) {
        val url = entry.metadata.links[key]?.takeIf { it.isNotBlank() } ?: return
        class_156.method_668().method_670(url)
    }

    private fun orderButtons(index: Int): List<RowAction> {
        return buildList(2) {
            if (canMoveUp(index)) add(RowAction.MOVE_UP)
            if (canMoveDown(index)) add(RowAction.MOVE_DOWN)
        }
    }

    private fun actionButtons(group: PackArchiveGroup): List<RowAction> {
        val entry = group.displayEntry
        return buildList(4) {
            add(RowAction.INSTALL)
            add(RowAction.DELETE)
            val issue = entry.metadata.links["issue"]
            if (!issue.isNullOrBlank()) add(RowAction.FEEDBACK)
            val sponsor = entry.metadata.links["sponsor"]
            if (!sponsor.isNullOrBlank()) add(RowAction.SUPPORT)
        }
    }

    private fun actionLabel(group: PackArchiveGroup, action: RowAction): class_2561 {
        val entry = group.displayEntry
        return when (action) {
            RowAction.INSTALL -> installButtonLabel(group)
            RowAction.DELETE -> class_2561.method_43471("dlc_manager.pack.delete")
            RowAction.FEEDBACK -> class_2561.method_43471("dlc_manager.pack.feedback")
            RowAction.SUPPORT -> class_2561.method_43471("dlc_manager.pack.support_author")
            RowAction.MOVE_UP -> class_2561.method_43470("\u25B2")
            RowAction.MOVE_DOWN -> class_2561.method_43470("\u25BC")
        }
    }

    private fun orderButtonAt(index: Int, x: Int, rowY: Int, rowHeight: Int, mouseX: Double, mouseY: Double): RowAction? {
        val actionY = rowY + centeredButtonColumnY(rowY, rowHeight, 2) - rowY
        if (canMoveUp(index) && mouseX >= x.toDouble() && mouseX < x.toDouble() + 18 &&
            mouseY >= actionY.toDouble() && mouseY < actionY.toDouble() + 16
        ) {
            return RowAction.MOVE_UP
        }
        val moveDownY = actionY + 16 + 4
        if (canMoveDown(index) && mouseX >= x.toDouble() && mouseX < x.toDouble() + 18 &&
            mouseY >= moveDownY.toDouble() && mouseY < moveDownY.toDouble() + 16
        ) {
            return RowAction.MOVE_DOWN
        }
        return null
    }

    private fun actionButtonAt(group: PackArchiveGroup, x: Int, rowY: Int, rowHeight: Int, mouseX: Double, mouseY: Double): RowAction? {
        val actions = actionButtons(group)
        val startY = centeredButtonColumnY(rowY, rowHeight, actions.size)
        for ((actionIndex, action) in actions.withIndex()) {
            val actionX = x.toDouble()
            val actionY = (startY + actionIndex * 20).toDouble()
            if (mouseX >= actionX && mouseX < actionX + 58 &&
                mouseY >= actionY && mouseY < actionY + 16
            ) {
                return action
            }
        }
        return null
    }

    private fun versionButtonAt(group: PackArchiveGroup, buttonX: Int, buttonY: Int, mouseX: Double, mouseY: Double): Boolean {
        if (group.versions.size <= 1) return false
        val width = versionButtonWidth(group)
        return mouseX >= buttonX.toDouble() && mouseX < buttonX.toDouble() + width &&
            mouseY >= buttonY.toDouble() && mouseY < buttonY.toDouble() + 16
    }

    private fun renderVersionDropdown(guiGraphics: class_332, mouseX: Int, mouseY: Int) {
        val group = dropdownGroup() ?: return
        val bounds = versionDropdownBounds(group) ?: return
        guiGraphics.method_25294(
            bounds.x - 1,
            bounds.y - 1,
            bounds.x + bounds.width + 1,
            bounds.y + bounds.height + 1,
            -14671840
        )
        guiGraphics.method_25294(
            bounds.x,
            bounds.y,
            bounds.x + bounds.width,
            bounds.y + bounds.height,
            -13619152
        )

        group.versions.forEachIndexed { index, entry ->
            val optionY = bounds.y + 1 + index * 18
            val hovered = mouseX >= bounds.x && mouseX < bounds.x + bounds.width &&
                mouseY >= optionY && mouseY < optionY + 18
            val selected = entry.key == group.selectedVersionKey
            if (hovered || selected) {
                guiGraphics.method_25294(
                    bounds.x + 1,
                    optionY,
                    bounds.x + bounds.width - 1,
                    optionY + 18,
                    if (hovered) -10855846 else -12237499
                )
            }
            val textColor = 11520255
            guiGraphics.method_51439(field_22793, versionOptionLabel(entry), bounds.x + 6, optionY + 5, textColor, false)
        }
    }

    private fun handleVersionDropdownClick(mouseX: Double, mouseY: Double): Boolean {
        val group = dropdownGroup() ?: return false
        val bounds = versionDropdownBounds(group)
        if (bounds != null &&
            mouseX >= bounds.x && mouseX < bounds.x + bounds.width &&
            mouseY >= bounds.y && mouseY < bounds.y + bounds.height
        ) {
            val index = ((mouseY - bounds.y - 1) / 18).toInt()
            if (index in group.versions.indices) {
                val entry = group.versions[index]
                versionDropdownIdentifier = null
                selectPackVersion(group.identifier, entry.key)
                return true
            }
        }

        if (!activeVersionButtonAt(group, mouseX, mouseY)) {
            versionDropdownIdentifier = null
        }
        return false
    }

    private fun activeVersionButtonAt(group: PackArchiveGroup, mouseX: Double, mouseY: Double): Boolean {
        val groupIndex = archiveGroups.indexOfFirst { it.identifier == group.identifier }
        if (groupIndex < 0) return false
        val actionLeft = getListRight() - 6 - 4
        val rowY = rowTop(groupIndex, actionLeft) ?: return false
        val buttonY = versionLineY(group, rowY, actionLeft)
        return versionButtonAt(group, versionButtonX(), buttonY, mouseX, mouseY)
    }

    private fun dropdownGroup(): PackArchiveGroup? {
        val key = versionDropdownIdentifier ?: return null
        return findGroup(key)?.takeIf { it.versions.size > 1 }
    }

    private fun versionDropdownBounds(group: PackArchiveGroup): VersionDropdownBounds? {
        val groupIndex = archiveGroups.indexOfFirst { it.identifier == group.identifier }
        if (groupIndex < 0) return null
        val actionLeft = getListRight() - 6 - 4
        val rowY = rowTop(groupIndex, actionLeft) ?: return null
        if (!canShowVersionDropdown(group, rowY, actionLeft)) return null
        val buttonX = versionButtonX()
        val buttonY = versionLineY(group, rowY, actionLeft)
        val maxOptionWidth = group.versions.maxOfOrNull { field_22793.method_27525(versionOptionLabel(it)) } ?: return null
        val width = maxOf(versionButtonWidth(group), maxOptionWidth + 12)
        val height = group.versions.size * 18 + 2
        val minX = getListLeft()
        val maxX = actionLeft - width
        val x = buttonX.coerceAtMost(maxX).coerceAtLeast(minX)
        // Opens below the version button, or above it when there is no room below.
        var y = buttonY + 16 + 2
        if (y + height > getListBottom()) {
            y = (buttonY - height - 2).coerceAtLeast(getListTop())
        }
        return VersionDropdownBounds(x, y, width, height)
    }

    private fun canShowVersionDropdown(group: PackArchiveGroup, rowY: Int, actionLeft: Int): Boolean {
        val buttonY = versionLineY(group, rowY, actionLeft)
        val height = group.versions.size * 18 + 2
        val spaceBelow = getListBottom() - (buttonY + 16 + 2)
        val spaceAbove = buttonY - 2 - getListTop()
        return height <= spaceBelow || height <= spaceAbove
    }

    private fun versionButtonLabel(group: PackArchiveGroup): class_2561 {
        val entry = group.displayEntry
        val version = class_2561.method_43470(entry.metadata.version)
        return if (isInstalledVersion(entry)) {
            class_2561.method_43469("dlc_manager.pack.version_current_short", version)
        } else {
            version
        }
    }

    private fun versionOptionLabel(entry: PackArchiveEntry): class_2561 {
        val version = class_2561.method_43470(entry.metadata.version)
        return if (isInstalledVersion(entry)) {
            class_2561.method_43469("dlc_manager.pack.version_current_short", version)
        } else {
            version
        }
    }

    private fun versionButtonWidth(group: PackArchiveGroup): Int =
        field_22793.method_27525(versionButtonLabel(group)) + 12

    private fun versionButtonX(): Int {
        val textX = getListLeft() + 18 + 12 + 32 + 8
        val versionPrefixWidth = field_22793.method_27525(class_2561.method_43471("dlc_manager.pack.version_prefix"))
        return textX + versionPrefixWidth + 6 - 6
    }

    private fun versionLineY(group: PackArchiveGroup, rowY: Int, actionLeft: Int): Int {
        val entry = group.displayEntry
        val textX = getListLeft() + 18 + 12 + 32 + 8
        val textRight = actionLeft - 58 - 18
        val homepagePrompt = homepagePrompt(entry)
        val homepageWidth = homepagePrompt?.let { prompt ->
            val scaled = (field_22793.method_27525(prompt) * 0.85f).roundToInt()
            val maxWidth = maxOf(1, (textRight - textX) / 2)
            scaled.coerceAtMost(maxWidth)
        } ?: 0
        val titleWidth = maxOf(1, textRight - textX - (if (homepagePrompt != null) homepageWidth + 12 else 0))
        var y = rowY + 6 + maxOf(1, field_22793.method_1728(entry.displayName, titleWidth).size) * 10 + 4
        y += authorLines(entry, textRight - textX).size * 10 + 4
        return y
    }

    private fun moveEntry(index: Int, direction: Int) {
        val target = index + direction
        if (target !in archiveGroups.indices) return
        val groups = archiveGroups.toMutableList()
        val entry = groups.removeAt(index)
        groups.add(target, entry)
        archiveGroups = groups
        currentArchiveOrder = collectArchiveKeys(archiveGroups)
        saveLiveOrder(currentArchiveOrder)
        selectedIndex = target
        ensureSelectionVisible()
        rebuildPackWidgets()
    }

    private fun importPackArchive() {
        if (!DlcConfig.isPackFuncOn()) {
            status = class_2561.method_43471("dlc_manager.pack.disabled")
            return
        }
        val title = class_2561.method_43471("dlc_manager.pack.import").string
        val picked = DlcFilePicker.pickUpdateZip(title) ?: return
        setBusy(true, class_2561.method_43471("dlc_manager.pack.importing"), BusyOperation.IMPORT)
        updateOperationProgress(class_2561.method_43471("dlc_manager.pack.importing"), -1f)
        Thread({
            var copied: Path? = null
            try {
                checkCanceled()
                copied = copyArchiveToPackRoot(picked)
                checkCanceled()
                finishBusy(class_2561.method_43469("dlc_manager.pack.import_staged", copied.fileName.toString()))
            } catch (e: DlcDownloadService.DownloadCanceledException) {
                copied?.let {
                    try {
                        Files.deleteIfExists(it)
                    } catch (e1: IOException) {
                    }
                }
                finishBusy(class_2561.method_43471("dlc_manager.pack.canceled"))
            } catch (ex: Exception) {
                finishBusy(class_2561.method_43469("dlc_manager.pack.import_failed", ex.message ?: ex.javaClass.simpleName))
            }
        }, "dlc-pack-import-copy").start()
    }

}
