package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.pack.DlcPackInstaller
import com.selladex.dlc_manager.client.pack.DlcPackMeta
import com.selladex.dlc_manager.client.pack.DlcPackMetadata
import com.selladex.dlc_manager.core.DlcPaths
import it.unimi.dsi.fastutil.booleans.BooleanConsumer
import java.io.IOException
import java.nio.file.Files
import kotlin.math.max
import kotlin.math.min
import net.minecraft.class_156
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_410

class DlcPackManagerScreen : DlcScreenCompat.MouseScroll() {
    private var installedByIdentifier: Map<String, DlcPackMeta> = emptyMap()
    private val pendingInstalls = LinkedHashMap<String, PackArchiveEntry>()
    private val pendingUninstalls = LinkedHashSet<String>()
    private var archiveGroups: List<PackArchiveGroup> = emptyList()
    private var entryArchiveOrder: List<String> = emptyList()
    private var committedArchiveOrder: List<String> = emptyList()
    private var currentArchiveOrder: List<String> = emptyList()

    private var selectedIndex: Int = 0
    private var scrollOffset: Int = 0
    private var versionDropdownIdentifier: String? = null
    private var draggingScrollbar: Boolean = false
    private var scrollbarDragOffset: Double = 0.0

    private var lastClickKey: String? = null
    private var lastClickAt: Long = 0L

    private var status: class_2561? = null

    @Volatile
    private var busy: Boolean = false

    private fun drawActionButtons(guiGraphics: class_332, group: PackArchiveGroup, x: Int, rowY: Int, rowH: Int, mouseX: Int, mouseY: Int) {
        val actions = actionButtons(group)
        var y = centeredButtonColumnY(rowY, rowH, actions.size)
        actions.forEach { action ->
            drawRowButton(guiGraphics, x, y, actionLabel(group, action), mouseX, mouseY)
            y += 20
        }
    }

    private fun drawVersionLine(guiGraphics: class_332, group: PackArchiveGroup, x: Int, y: Int, width: Int, mouseX: Int, mouseY: Int) {
        val prefix = class_2561.method_43471("dlc_manager.pack.version_prefix")
        val prefixWidth = field_22793.method_27525(prefix)
        val valueX = x + prefixWidth + 6
        guiGraphics.method_51439(field_22793, prefix, x, y + 4, 0xAFC8FF, false)
        if (group.versions.size <= 1) {
            guiGraphics.method_51439(field_22793, class_2561.method_43470(group.displayEntry.metadata.version), valueX, y + 4, 0xAFC8FF, false)
        } else {
            drawSizedButton(
                guiGraphics,
                valueX - 6,
                y,
                versionButtonWidth(group),
                versionButtonLabel(group),
                mouseX,
                mouseY,
                0xAFC8FF
            )
        }
    }

    private fun centeredButtonColumnY(rowY: Int, rowH: Int, count: Int): Int {
        if (count <= 0) {
            return rowY + (rowH - 4) / 2
        }
        val blockHeight = count * 16 + (count - 1) * 4
        return rowY + maxOf(0, (rowH - 4 - blockHeight) / 2)
    }

    private fun drawMultiline(guiGraphics: class_332, text: class_2561, x: Int, y: Int, width: Int, color: Int): Int {
        val lines = field_22793.method_1728(text, max(1, width))
        lines.forEachIndexed { index, line ->
            guiGraphics.method_51430(field_22793, line, x, y + index * 10, color, false)
        }
        return y + lines.size * 10
    }

    private fun drawAuthorLines(guiGraphics: class_332, entry: PackArchiveEntry, x: Int, y: Int, width: Int, color: Int): Int {
        val lines = authorLines(entry, width)
        lines.forEachIndexed { lineIndex, line ->
            var cursorX = x
            line.forEach { component ->
                guiGraphics.method_51439(field_22793, component, cursorX, y + lineIndex * 10, color, false)
                cursorX += field_22793.method_27525(component)
            }
        }
        return y + lines.size * 10
    }

    private fun installButtonLabel(group: PackArchiveGroup): class_2561 {
        val entry = group.displayEntry
        val installed = installedByIdentifier[entry.metadata.identifier]
        val versionDiff = if (installed != null) {
            DlcPackMetadata.compareVersionStrings(entry.metadata.version, installed.version)
        } else {
            0
        }
        return when {
            pendingInstalls[entry.metadata.identifier] === entry -> when {
                installed == null -> class_2561.method_43471("dlc_manager.pack.pending_install")
                versionDiff > 0 -> class_2561.method_43471("dlc_manager.pack.pending_upgrade")
                versionDiff < 0 -> class_2561.method_43471("dlc_manager.pack.pending_downgrade")
                else -> class_2561.method_43471("dlc_manager.pack.pending_install")
            }
            pendingUninstalls.contains(entry.metadata.identifier) -> class_2561.method_43471("dlc_manager.pack.pending_uninstall")
            installed != null && versionDiff == 0 -> class_2561.method_43471("dlc_manager.pack.uninstall")
            installed != null -> {
                if (versionDiff > 0) class_2561.method_43471("dlc_manager.pack.upgrade") else class_2561.method_43471("dlc_manager.pack.downgrade")
            }
            else -> class_2561.method_43471("dlc_manager.pack.install")
        }
    }

    override fun handleCompatibleMouseScrolled(mouseX: Double, mouseY: Double, deltaY: Double): Boolean {
        if (busy || archiveGroups.isEmpty() || mouseY < getListTop() || mouseY > getListBottom()) {
            return false
        }
        val maxScroll = getMaxScroll()
        if (maxScroll <= 0) {
            return false
        }
        versionDropdownIdentifier = null
        scrollOffset = max(0, min(maxScroll, scrollOffset + if (deltaY > 0.0) -24 else 24))
        return true
    }

    override fun method_25402(mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (busy || button != 0) {
            return super.method_25402(mouseX, mouseY, button)
        }
        if (handleVersionDropdownClick(mouseX, mouseY)) {
            return true
        }
        if (isInsideScrollbar(mouseX, mouseY)) {
            versionDropdownIdentifier = null
            draggingScrollbar = true
            scrollbarDragOffset = scrollbarDragOffset(mouseY)
            updateScrollFromMouse(mouseY)
            return true
        }
        val index = entryAt(mouseY)
        if (index in archiveGroups.indices) {
            return handleEntryClick(archiveGroups[index], index, mouseX, mouseY)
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
        draggingScrollbar = false
        scrollbarDragOffset = 0.0
        return super.method_25406(mouseX, mouseY, button)
    }

    private fun handleEntryClick(group: PackArchiveGroup, index: Int, mouseX: Double, mouseY: Double): Boolean {
        val entry = group.displayEntry
        selectedIndex = index
        val left = getListLeft()
        val right = getListRight() - 6 - 4
        val rowY = rowTop(index, right) ?: return true
        val rowH = rowHeight(group, right)
        val orderX = left + 4
        val orderAction = orderButtonAt(index, orderX, rowY, rowH, mouseX, mouseY)
        if (orderAction != null) {
            moveEntry(index, if (orderAction == RowAction.MOVE_UP) -1 else 1)
            return true
        }
        val versionX = versionButtonX()
        if (versionButtonAt(group, versionX, versionLineY(group, rowY, right), mouseX, mouseY)) {
            if (canShowVersionDropdown(group, rowY, right)) {
                versionDropdownIdentifier = if (versionDropdownIdentifier == group.identifier) null else group.identifier
            } else {
                versionDropdownIdentifier = null
                class_310.method_1551().method_1507(
                    DlcPackVersionSelectScreen(
                        this,
                        group.identifier,
                        group.displayEntry.displayName,
                        group.versions.map { it.key },
                        group.selectedVersionKey,
                        installedByIdentifier[group.identifier]?.version
                    )
                )
            }
            return true
        }
        val panelW = 58
        val actionX = right - panelW - 6
        val action = actionButtonAt(group, actionX, rowY, rowH, mouseX, mouseY)
        if (action != null) {
            when (action) {
                RowAction.INSTALL -> toggleInstall(group)
                RowAction.DELETE -> confirmDeleteArchive(group)
                RowAction.FEEDBACK -> confirmOpenLink(entry, "issue")
                RowAction.SUPPORT -> confirmOpenLink(entry, "sponsor")
                else -> Unit
            }
            return true
        }
        val now = class_156.method_658()
        if (entry.key == lastClickKey && now - lastClickAt < 350L) {
            confirmOpenLink(entry, "homepage")
        }
        lastClickKey = entry.key
        lastClickAt = now
        rebuildPackWidgets()
        return true
    }

    private fun toggleInstall(group: PackArchiveGroup) {
        val entry = group.displayEntry
        val identifier = entry.metadata.identifier
        if (pendingUninstalls.remove(identifier)) {
            pendingInstalls.remove(identifier)
        } else if (isEntryCurrentlyInstalled(entry)) {
            pendingUninstalls.add(identifier)
            pendingInstalls.remove(identifier)
        } else if (pendingInstalls[identifier] === entry) {
            pendingInstalls.remove(identifier)
        } else {
            val installed = installedByIdentifier[identifier]
            if (installed != null && entry.metadata.version == installed.version) {
                pendingUninstalls.add(identifier)
                pendingInstalls.remove(identifier)
            } else {
                pendingInstalls[identifier] = entry
            }
        }
        rebuildPackWidgets()
    }

    private fun confirmDeleteArchive(group: PackArchiveGroup) {
        val entry = group.displayEntry
        val installed = isEntryCurrentlyInstalled(entry)
        val callback = BooleanConsumer { confirmed ->
            class_310.method_1551().method_1507(this)
            if (confirmed) {
                startDeleteArchive(group, installed)
            }
        }
        class_310.method_1551().method_1507(
            class_410(
                callback,
                class_2561.method_43471("dlc_manager.pack.delete_confirm_title"),
                class_2561.method_43469(
                    if (installed) "dlc_manager.pack.delete_confirm_uninstall" else "dlc_manager.pack.delete_confirm",
                    entry.displayName
                ),
                DlcConfirmUtil.confirmYes(),
                DlcConfirmUtil.confirmNo()
            )
        )
    }

    private fun startDeleteArchive(group: PackArchiveGroup, uninstallFirst: Boolean) {
        val entry = group.displayEntry
        if (uninstallFirst) {
            setBusy(true, class_2561.method_43471("dlc_manager.pack.operation_uninstalling"), BusyOperation.DELETE)
            Thread({
                try {
                    DlcPackInstaller(DlcPaths.gameDir(), DlcPaths.dlcRoot()).uninstall(entry.metadata.identifier) { _, progress ->
                        updateOperationProgress(class_2561.method_43471("dlc_manager.pack.operation_uninstalling"), progress)
                    }
                    deleteArchiveFile(group)
                    finishBusy(class_2561.method_43469("dlc_manager.pack.delete_uninstalled_success", entry.displayName), true)
                } catch (ex: Exception) {
                    finishBusy(class_2561.method_43469("dlc_manager.pack.delete_failed", describeFailure(ex)))
                }
            }, "dlc-pack-delete").start()
            return
        }

        try {
            deleteArchiveFile(group)
            status = class_2561.method_43469("dlc_manager.pack.delete_success", entry.displayName)
            refreshEntries()
            rebuildPackWidgets()
        } catch (ex: Exception) {
            status = class_2561.method_43469("dlc_manager.pack.delete_failed", ex.message ?: ex.javaClass.simpleName)
        }
    }

    @Throws(IOException::class)
    private fun deleteArchiveFile(group: PackArchiveGroup) {
        val entry = group.displayEntry
        Files.deleteIfExists(entry.archivePath)
        if (pendingInstalls[entry.metadata.identifier] === entry) {
            pendingInstalls.remove(entry.metadata.identifier)
        }
        pendingUninstalls.remove(entry.metadata.identifier)
        val replacementKey = group.versions.firstOrNull { it.key != entry.key }?.key
        currentArchiveOrder = replaceOrRemoveDeletedOrderKey(currentArchiveOrder, entry, replacementKey)
        committedArchiveOrder = replaceOrRemoveDeletedOrderKey(committedArchiveOrder, entry, replacementKey)
        entryArchiveOrder = replaceOrRemoveDeletedOrderKey(entryArchiveOrder, entry, replacementKey)
        saveLiveOrder(currentArchiveOrder)
    }

    // Keys of other packs are kept; keys of the deleted pack are dropped unless a remaining version can take their slot.
    private fun replaceOrRemoveDeletedOrderKey(order: List<String>, entry: PackArchiveEntry, replacementKey: String?): List<String> {
        val updated = ArrayList<String>(order.size)
        order.forEach { key ->
            if (!orderKeyMatchesIdentifier(key, entry.metadata.identifier)) {
                updated += key
            } else if (replacementKey != null && !updated.contains(replacementKey)) {
                updated += if (key == entry.key) replacementKey else key
            }
        }
        return updated
    }

    private enum class BusyOperation {
        NONE,
        APPLY,
        IMPORT,
        DELETE
    }

    private enum class RowAction {
        MOVE_UP,
        MOVE_DOWN,
        INSTALL,
        DELETE,
        FEEDBACK,
        SUPPORT
    }
}
