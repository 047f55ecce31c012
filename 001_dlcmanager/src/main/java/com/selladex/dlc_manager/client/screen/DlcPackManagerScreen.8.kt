package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.pack.DlcPackMeta
import com.selladex.dlc_manager.client.pack.DlcPackMetadata
import java.nio.file.Path
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_437

internal class DlcPackManagerScreen(
    private val parent: class_437?
) : DlcScreenCompat.MouseScroll(class_2561.method_43471("dlc_manager.pack.title")) {
    private enum class RowAction {
        MOVE_UP,
        MOVE_DOWN,
        INSTALL,
        DELETE,
        FEEDBACK,
        SUPPORT
    }

    private enum class BusyOperation {
        NONE,
        APPLY,
        IMPORT,
        DELETE
    }

    private enum class OperationDisplayMode {
        APPLYING,
        INSTALLING,
        UNINSTALLING
    }

    private class IconTexture(
        val location: class_2960,
        val width: Int,
        val height: Int
    )

    private data class VersionDropdownBounds(
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int
    )

    private class PackArchiveEntry(
        val archivePath: Path,
        val archiveOrderPath: String,
        val metadata: DlcPackMetadata,
        val displayName: class_2561,
        val description: class_2561,
        val author: class_2561,
        val authorNames: List<String>,
        val iconTexture: class_2960?,
        val iconWidth: Int,
        val iconHeight: Int
    ) {
        val displayNameText: String = displayName.string.ifBlank { metadata.identifier }
        val key: String = "$archiveOrderPath#${metadata.identifier}@${metadata.version}"
    }

    private data class PackArchiveGroup(
        val identifier: String,
        val versions: List<PackArchiveEntry>,
        val orderKey: String,
        val selectedVersionKey: String
    ) {
        val displayEntry: PackArchiveEntry
            get() = versions.firstOrNull { it.key == selectedVersionKey } ?: versions.first()
    }

    private var archiveGroups: List<PackArchiveGroup> = emptyList()
    private var installedByIdentifier: Map<String, DlcPackMeta> = emptyMap()
    private var scrollOffset = 0
    @Volatile
    private var busy = false
    @Volatile
    private var paused = false

    private fun authorLines(entry: PackArchiveEntry, width: Int): List<List<class_2561>> {
        val prefix = class_2561.method_43471("dlc_manager.pack.author_prefix")
        val separator = class_2561.method_43470(", ")
        val lines = mutableListOf<MutableList<class_2561>>()
        var currentLine = mutableListOf<class_2561>()
        var currentWidth = 0

        // Adds several parts as one unit so they always wrap together.
        fun addParts(parts: List<class_2561>, allowNewLine: Boolean) {
            val partWidth = parts.sumOf { field_22793.method_27525(it) }
            if (allowNewLine && currentLine.isNotEmpty() && currentWidth + partWidth > width) {
                lines.add(currentLine)
                currentLine = mutableListOf()
                currentWidth = 0
            }
            currentLine.addAll(parts)
            currentWidth += partWidth
        }

        fun addPart(part: class_2561, allowNewLine: Boolean) {
            val partWidth = field_22793.method_27525(part)
            if (allowNewLine && currentLine.isNotEmpty() && currentWidth + partWidth > width) {
                lines.add(currentLine)
                currentLine = mutableListOf()
                currentWidth = 0
            }
            currentLine.add(part)
            currentWidth += partWidth
        }

        addPart(prefix, false)
        entry.authorNames.forEachIndexed { index, author ->
            val authorPart = DlcTextFormatter.parse(author)
            if (index > 0) {
                addParts(listOf(separator, authorPart), true)
            } else {
                addPart(authorPart, true)
            }
        }
        if (currentLine.isNotEmpty()) {
            lines.add(currentLine)
        }

        return if (lines.isEmpty()) listOf(listOf(prefix)) else lines
    }

    private fun rowTop(index: Int, right: Int): Int? {
        if (index !in archiveGroups.indices) return null
        val y = listTop - scrollOffset + rowContentTop(index, right)
        return y.takeIf { it < listBottom && it + rowHeight(archiveGroups[index], right) > listTop }
    }

    private fun entryAt(mouseY: Double): Int {
        if (mouseY < listTop || mouseY >= listBottom) return -1
        var y = listTop - scrollOffset
        val right = listRight - scrollbarWidth - rowInnerPadding
        archiveGroups.forEachIndexed { index, group ->
            if (y >= listBottom) return -1
            val rowHeight = rowHeight(group, right)
            if (mouseY >= y && mouseY < y + rowHeight) return index
            y += rowHeight
        }
        return -1
    }

    private fun rowContentTop(index: Int, right: Int): Int {
        var y = 0
        for (rowIndex in 0 until index) y += rowHeight(archiveGroups[rowIndex], right)
        return y
    }

    private fun totalContentHeight(): Int {
        val right = listRight - scrollbarWidth - rowInnerPadding
        return archiveGroups.sumOf { rowHeight(it, right) }
    }

    private fun rebuildPackWidgets() = method_25423(class_310.method_1551(), field_22789, field_22790)

    override fun method_25422(): Boolean = !busy || paused

    override fun method_25419() {
        when {
            paused -> returnToParent()
            !busy -> onBackOrCancel()
        }
    }

    companion object {
        private const val scrollbarWidth = 6
        private const val rowInnerPadding = 4
    }
}
