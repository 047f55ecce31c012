package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.client.pack.DlcPackArchive
import com.selladex.dlc_manager.client.pack.DlcPackMeta
import com.selladex.dlc_manager.client.pack.DlcPackPackage
import com.selladex.dlc_manager.client.pack.DlcPackUpdateCoordinator
import com.selladex.dlc_manager.core.DlcPaths
import com.google.gson.Gson
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.class_1011
import net.minecraft.class_1043
import net.minecraft.class_156
import net.minecraft.class_2561
import net.minecraft.class_2960
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_437
import net.minecraft.class_5481

class DlcPackManagerScreen(private val parent: class_437?) : DlcScreenCompat.MouseScroll(DlcTextFormatter.parse("DLC Manager - Pack")) {
    private val pendingInstalls = LinkedHashMap<String, PackArchiveEntry>()
    private val pendingUninstalls = LinkedHashSet<String>()
    private var archiveGroups: List<PackArchiveGroup> = emptyList()
    private var entryArchiveOrder: List<String> = emptyList()
    private var currentArchiveOrder: List<String> = emptyList()

    private var selectedIndex: Int = 0
    private var scrollOffset = 0
    private var scrollbarDragOffset = 0.0
    private var status: class_2561? = null
    @Volatile
    private var operationProgress = 0.0f
    @Volatile
    private var operationStatus: class_2561? = null
    @Volatile
    private var operationDetail: class_2561? = null

    private var iconTextureSerial = 0

    private class IconTexture(val location: class_2960, val width: Int, val height: Int)

    private fun inspectArchive(archive: Path): PackArchiveEntry? {
        var staging: Path? = null
        return try {
            staging = DlcPackArchive.extractToStaging(archive, DlcPaths.dlcRoot()).stagingDir
            val inspected = DlcPackPackage.inspect(staging)
            val pack = inspected.pack
            if (!inspected.valid || pack == null) {
                null
            } else {
                val language = class_310.method_1551().field_1690.field_1883
                val displayName = pack.metadata.displayNameComponent(language)
                val description = pack.metadata.descriptionComponent(language)
                val authors = pack.metadata.authors.ifEmpty {
                    listOf(class_2561.method_43471("dlc_manager.pack.unknown_author").string)
                }
                val authorText = DlcTextFormatter.parse(authors.joinToString(", "))
                val icon = loadIconTexture(pack.iconFile)
                PackArchiveEntry(
                    archive.toAbsolutePath().normalize(),
                    archiveOrderPath(archive),
                    pack.metadata,
                    displayName,
                    description,
                    authorText,
                    authors,
                    icon?.location,
                    icon?.width ?: 0,
                    icon?.height ?: 0
                )
            }
        } catch (_: Exception) {
            null
        } finally {
            DlcPackArchive.deleteRecursive(staging)
        }
    }

    private fun loadIconTexture(iconFile: Path?): IconTexture? {
        if (iconFile == null || !Files.isRegularFile(iconFile)) {
            return null
        }

        var image: class_1011? = null
        return try {
            Files.newInputStream(iconFile).use { input -> image = class_1011.method_4309(input) }
            val loadedImage = image ?: return null
            val width = loadedImage.method_4307()
            val height = loadedImage.method_4323()
            val texture = class_1043(loadedImage)
            // The texture now owns the image, so it must not be closed here any more.
            image = null
            iconTextureSerial++
            val location = class_310.method_1551().method_1531().method_4617(
                "dlc_pack_icon/$iconTextureSerial",
                texture
            )
            IconTexture(location, width, height)
        } catch (_: Exception) {
            image?.close()
            null
        }
    }

    private fun releaseIconTextures() {
        for (group in archiveGroups) {
            for (version in group.versions) {
                val location = version.iconTexture ?: continue
                class_310.method_1551().method_1531().method_4615(location)
            }
        }
        archiveGroups = emptyList()
    }

    private fun loadInstalledPacks(): Map<String, DlcPackMeta> {
        val packRoot = DlcPaths.dlcRoot().resolve("tmp").resolve("pack")
        val out = HashMap<String, DlcPackMeta>()
        if (!Files.isDirectory(packRoot)) {
            return out
        }

        try {
            Files.list(packRoot).use { paths ->
                paths
                    .filter { path -> Files.isDirectory(path) && Files.exists(path.resolve("metadata.json")) }
                    .forEach { path ->
                        try {
                            val meta = Gson().fromJson(
                                Files.readString(path.resolve("metadata.json"), StandardCharsets.UTF_8),
                                DlcPackMeta::class.java
                            )
                            if (meta != null && meta.packId.isNotBlank()) {
                                out[meta.packId.lowercase()] = meta
                            }
                        } catch (_: Exception) {
                        }
                    }
            }
        } catch (_: Exception) {
        }
        return out
    }

    private fun uninstallIncompatibleInstalledPacks() {
        try {
            val reports = DlcPackUpdateCoordinator(DlcPaths.gameDir(), DlcPaths.dlcRoot())
                .uninstallIncompatibleForCurrentVersion()
            if (reports.isNotEmpty()) {
                status = class_2561.method_43469(
                    "dlc_manager.pack.auto_uninstalled_incompatible",
                    reports.size
                )
            }
        } catch (ex: Exception) {
            status = class_2561.method_43469(
                "dlc_manager.pack.auto_uninstall_failed",
                ex.message ?: ex.javaClass.simpleName
            )
        }
    }

    private fun hasPendingChanges(): Boolean {
        return hasPackOperationChanges() || hasOrderChanges()
    }

    private fun hasPackOperationChanges(): Boolean {
        return pendingInstalls.isNotEmpty() || pendingUninstalls.isNotEmpty()
    }

    private fun hasOrderChanges(): Boolean {
        return currentArchiveOrder != entryArchiveOrder
    }

    private fun canMoveUp(index: Int): Boolean {
        return index > 0
    }

    private fun canMoveDown(index: Int): Boolean {
        return index in 0 until (archiveGroups.size - 1)
    }

    private val listLeft: Int
        get() = max(14, field_22789 / 2 - 235)

    private val listRight: Int
        get() = min(field_22789 - 14, field_22789 / 2 + 235)

    private val listTop: Int
        get() = 54

    private val listBottom: Int
        get() = max(listTop + 96, field_22790 - 42)

    private val maxScroll: Int
        get() = max(0, totalContentHeight() - (listBottom - listTop))

    private fun clampScroll() {
        scrollOffset = max(0, min(maxScroll, scrollOffset))
    }

    private fun ensureSelectionVisible() {
        if (selectedIndex < 0) {
            return
        }
        val right = listRight - 6 - 4
        val top = rowTop(selectedIndex, right) ?: return
        if (top < listTop) {
            scrollOffset = rowContentTop(selectedIndex, right)
        } else {
            val height = rowHeight(archiveGroups[selectedIndex], right)
            if (top + height > listBottom) {
                scrollOffset = rowContentTop(selectedIndex, right) + height - (listBottom - listTop)
            }
        }
        clampScroll()
    }

    private fun isInsideScrollbar(mouseX: Double, mouseY: Double): Boolean {
        if (maxScroll <= 0) {
            return false
        }
        val x = listRight - 6
        return mouseX >= x.toDouble() && mouseX <= (x + 6).toDouble() && mouseY >= listTop.toDouble() && mouseY <= listBottom.toDouble()
    }

    private fun updateScrollFromMouse(mouseY: Double) {
        val maxScrollValue = maxScroll
        if (maxScrollValue <= 0) {
            return
        }

        val track = max(1, listBottom - listTop)
        val barHeight = scrollBarHeight(track)
        val travel = max(1, track - barHeight)
        val ratio = max(0.0, min(1.0, (mouseY - listTop.toDouble() - scrollbarDragOffset) / travel.toDouble()))
        scrollOffset = max(0, min(maxScrollValue, (ratio * maxScrollValue).roundToInt()))
    }

    private fun scrollbarDragOffset(mouseY: Double): Double {
        val maxScrollValue = maxScroll
        if (maxScrollValue <= 0) {
            return 0.0
        }

        val track = max(1, listBottom - listTop)
        val barHeight = scrollBarHeight(track)
        val travel = max(1, track - barHeight)
        val barY = listTop + (travel * (scrollOffset.toDouble() / maxScrollValue)).roundToInt()
        return if (mouseY >= barY.toDouble() && mouseY <= (barY + barHeight).toDouble()) {
            mouseY - barY.toDouble()
        } else {
            barHeight / 2.0
        }
    }

    private fun drawScrollBar(guiGraphics: class_332) {
        val maxScrollValue = maxScroll
        if (maxScrollValue <= 0) {
            return
        }

        val trackHeight = max(1, listBottom - listTop)
        val barHeight = scrollBarHeight(trackHeight)
        val travel = max(1, trackHeight - barHeight)
        val barY = listTop + (travel * (scrollOffset.toDouble() / maxScrollValue)).roundToInt()
        val x = listRight - 6
        guiGraphics.method_25294(x, listTop, x + 6, listBottom, 0x663A3F48)
        guiGraphics.method_25294(x, barY, x + 6, barY + barHeight, 0xFF8A95A8.toInt())
    }

    private fun scrollBarHeight(trackHeight: Int): Int {
        val totalHeight = max(trackHeight, totalContentHeight())
        return max(18, trackHeight * trackHeight / max(1, totalHeight)).coerceAtMost(trackHeight)
    }

    private fun drawProgressBar(guiGraphics: class_332, x: Int, y: Int, width: Int, height: Int, progress: Float) {
        val filled = if (progress >= 0.0f) (width * progress.coerceIn(0.0f, 1.0f)).roundToInt() else 0
        guiGraphics.method_25294(x, y, x + width, y + height, 0xFF2B2B2B.toInt())
        if (progress < 0.0f) {
            // Negative progress means unknown: draw a moving pulse instead of a fill.
            val pulse = ((class_156.method_658() / 12L) % width).toInt()
            guiGraphics.method_25294(
                x + pulse.coerceAtMost(width - 24),
                y,
                x + (pulse + 24).coerceAtMost(width),
                y + height,
                0xFF66CCFF.toInt()
            )
        } else {
            guiGraphics.method_25294(x, y, x + filled, y + height, 0xFF66CCFF.toInt())
        }
    }

    private fun updateOperationProgress(message: class_2561, progress: Float) {
        updateOperationProgress(message, progress, null)
    }

    private fun updateOperationProgress(message: class_2561, progress: Float, detail: class_2561?) {
        operationStatus = message
        operationProgress = progress
        operationDetail = detail
    }

    private fun operationDetailFor(raw: String?): class_2561? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty() || text == "dlc_manager.pack.selecting_source") {
            return null
        }

        return when {
            text.startsWith("Downloading ") -> class_2561.method_43469("dlc_manager.pack.downloading_file", text.removePrefix("Downloading "))
            text.startsWith("Resolved ") -> class_2561.method_43469("dlc_manager.pack.resolved_file", text.removePrefix("Resolved "))
            text.startsWith("Installing ") -> class_2561.method_43469("dlc_manager.pack.installing", text.removePrefix("Installing "))
            text.startsWith("Uninstalling installed DLC items") -> class_2561.method_43471("dlc_manager.pack.operation_uninstalling")
            text.startsWith("Uninstalling ") -> class_2561.method_43469("dlc_manager.pack.uninstalling", text.removePrefix("Uninstalling "))
            text.startsWith("Restoring ") -> class_2561.method_43469("dlc_manager.pack.restoring_file", text.removePrefix("Restoring "))
            text.startsWith("Preparing ") -> class_2561.method_43469("dlc_manager.pack.preparing_pack", text.removePrefix("Preparing "))
            text.startsWith("Backing up ") -> class_2561.method_43469("dlc_manager.pack.backing_up_pack", text.removePrefix("Backing up "))
            text == "Applying runtime changes" -> class_2561.method_43471("dlc_manager.pack.applying_runtime")
            text == "Writing metadata" -> class_2561.method_43471("dlc_manager.pack.writing_metadata")
            text.startsWith("Installed ") -> class_2561.method_43469("dlc_manager.pack.installed_pack", text.removePrefix("Installed "))
            text.startsWith("Uninstalled ") -> class_2561.method_43469("dlc_manager.pack.uninstalled_pack", text.removePrefix("Uninstalled "))
            text.startsWith("dlc_manager.") -> class_2561.method_43471(text)
            else -> DlcTextFormatter.parse(text)
        }
    }

    private fun trimToWidth(text: class_2561, width: Int): class_5481 {
        if (field_22793.method_27525(text) <= width) {
            return text.method_30937()
        }
        return field_22793.method_1728(text, max(1, width)).firstOrNull() ?: class_5481.field_26385
    }

    private fun rowHeight(group: PackArchiveGroup, right: Int): Int {
        val entry = group.displayEntry
        val iconSize = 32
        val textX = listLeft + 18 + 12 + iconSize + 8
        val textRight = right - 58 - 18
        val textWidth = max(1, textRight - textX)
        val homepagePrompt = homepagePrompt(entry)
        val homepageWidth = if (homepagePrompt != null) {
            min(
                (field_22793.method_27525(homepagePrompt) * 0.85f).roundToInt(),
                max(1, textWidth / 2)
            )
        } else {
            0
        }
        val gap = if (homepagePrompt != null) 12 else 0
        val titleWidth = max(1, textWidth - homepageWidth - gap)
        val titleLines = max(1, field_22793.method_1728(entry.displayName, titleWidth).size)
        val metaLines = authorLines(entry, textWidth).size
        val descLines = max(1, field_22793.method_1728(entry.description, textWidth).size)
        val textHeight = 6 + titleLines * 10 + 4 + metaLines * 10 + 4 + 18 + 4 + descLines * 10
        val actionCount = actionButtons(group).size
        val buttonHeight = max(16, actionCount * 16 + (actionCount - 1) * 4)
        val visualHeight = 38
        return max(80, max(textHeight, max(buttonHeight, visualHeight)) + 8)
    }

    private fun homepagePrompt(entry: PackArchiveEntry): class_2561? {
        val url = entry.metadata.links["homepage"]
        return if (url.isNullOrBlank()) {
            null
        } else {
            class_2561.method_43471("dlc_manager.pack.double_click_homepage")
        }
    }
}
