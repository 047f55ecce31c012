package com.selladex.dlc_manager.client.screen

import com.selladex.dlc_manager.client.pack.DlcPackMeta
import com.selladex.dlc_manager.client.pack.DlcPackOrder
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

internal class DlcPackManagerScreen(
    private val parent: Screen?,
) : DlcScreenCompat.MouseScroll(ScreenTitles.dlcManagerTitle()) {
    private var installedByIdentifier: Map<String, DlcPackMeta> = emptyMap()
    private val selectedVersionByIdentifier = LinkedHashMap<String, String>()
    private var archiveGroups: List<PackArchiveGroup> = emptyList()
    private val pendingInstalls = LinkedHashMap<String, PackArchiveEntry>()
    private val pendingUninstalls = LinkedHashSet<String>()

    /** Current card order; groups are sorted by it. */
    private var currentArchiveOrder: List<String> = emptyList()

    /** Order last written to `order.dc`. */
    private var committedArchiveOrder: List<String> = emptyList()

    /** Order snapshot taken on the first refresh and whenever the saved order is reloaded. */
    private var entryArchiveOrder: List<String> = emptyList()
    private var orderSnapshotInitialized: Boolean = false
    private var selectedIndex: Int = -1
    /** Identifier whose version dropdown is open; null when none is open. */
    private var versionDropdownIdentifier: String? = null

    fun selectPackVersion(identifier: String, versionKey: String) {
        val group = findGroup(identifier) ?: return
        val entry = group.versions.firstOrNull { it.key == versionKey } ?: return
        versionDropdownIdentifier = null
        selectedVersionByIdentifier[identifier] = entry.key
        pendingInstalls.remove(identifier)
        pendingUninstalls.remove(identifier)
        archiveGroups = archiveGroups.map { if (it.identifier == identifier) it.copy(displayKey = entry.key) else it }
        rebuildPackWidgets()
    }

    private fun refreshEntries() {
        val pendingInstallKeys = pendingInstalls.mapValues { it.value.key }
        releaseIconTextures()
        uninstallIncompatibleInstalledPacks()
        installedByIdentifier = loadInstalledPacks()
        val scanned = scanPackArchives()
        val saved = DlcPackOrder.load(packOrderPath())
        val preserveCurrentOrder = currentArchiveOrder.isNotEmpty() &&
            hasOrderChanges()

        val normalizedSaved = normalizeGroupOrder(saved, scanned)
        if (!orderSnapshotInitialized) {
            entryArchiveOrder = normalizedSaved.toList()
            orderSnapshotInitialized = true
        }

        committedArchiveOrder = when {
            preserveCurrentOrder -> normalizeGroupOrder(currentArchiveOrder, scanned)
            else -> normalizedSaved
        }
        if (!preserveCurrentOrder) {
            entryArchiveOrder = committedArchiveOrder.toList()
        }
        saveLiveOrder(committedArchiveOrder)
        currentArchiveOrder = committedArchiveOrder

        archiveGroups = scanned
        normalizeGroupSelections()
        sortArchiveGroupsByCurrentOrder()
        pendingInstalls.clear()
        for (group in archiveGroups) {
            val entry = group.displayEntry
            if (!isEntryCurrentlyInstalled(entry) && entry.key == pendingInstallKeys[entry.metadata.identifier]) {
                pendingInstalls[entry.metadata.identifier] = entry
            }
        }
        pendingUninstalls.removeIf { isUninstallStale(it) }
        if (selectedIndex >= archiveGroups.size) {
            selectedIndex = if (archiveGroups.isEmpty()) -1 else archiveGroups.size - 1
        }
        clampScroll()
    }

    private fun packOrderPath(): Path =
        CrossPlatformRuntime.configDir().resolve("dlc_manager").resolve("order.dc")

    /**
     * Writes the given order to `order.dc` immediately.
     */
    private fun saveLiveOrder(order: List<String>) {
        DlcPackOrder.save(packOrderPath(), order)
    }

    /** Path of the archive relative to the pack folder, with `/` separators; the file name if it lies outside. */
    private fun archiveOrderPath(archive: Path): String {
        val packRoot = DlcPaths.dlcRoot().resolve("pack").toAbsolutePath().normalize()
        val normalized = archive.toAbsolutePath().normalize()
        return try {
            packRoot.relativize(normalized).toString().replace('\\', '/')
        } catch (_: IllegalArgumentException) {
            archive.fileName.toString()
        }
    }

    private fun collectArchiveKeys(groups: List<PackArchiveGroup>): List<String> =
        groups.map { it.orderKey }

    private fun orderIndex(key: String): Int {
        val index = currentArchiveOrder.indexOf(key)
        return if (index < 0) Int.MAX_VALUE else index
    }

    private fun committedOrderIndex(key: String): Int =
        entryArchiveOrder.indexOf(key)

    private fun sortArchiveGroupsByCurrentOrder() {
        archiveGroups = archiveGroups.sortedBy { orderIndex(it.orderKey) }
    }

    private fun scanPackArchives(): List<PackArchiveGroup> {
        val packRoot = DlcPaths.dlcRoot().resolve("pack")
        try {
            Files.createDirectories(packRoot)
        } catch (_: IOException) {
            // Keep best-effort scanning when directory creation fails.
        }
        if (!Files.isDirectory(packRoot)) return emptyList()

        val out = ArrayList<PackArchiveEntry>()
        try {
            Files.list(packRoot).use { stream ->
                stream
                    .filter { isArchiveCandidate(it) }
                    .filter { isArchiveValid(it) }
                    // Sorted for a stable scan order.
                    .sorted { a, b -> comparePackPaths(a, b) }
                    .forEach { path -> addPackEntries(path, out) }
            }
        } catch (_: Exception) {
            // Scanning is best-effort; return partial results collected so far.
        }
        return groupArchiveEntries(out)
    }

    /**
     * Groups scanned archives by pack identifier, one group per identifier with its versions sorted.
     */
    private fun groupArchiveEntries(entries: List<PackArchiveEntry>): List<PackArchiveGroup> {
        val byIdentifier = LinkedHashMap<String, MutableList<PackArchiveEntry>>()
        for (entry in entries) {
            byIdentifier.computeIfAbsent(entry.metadata.identifier) { ArrayList() }.add(entry)
        }

        val groups = ArrayList<PackArchiveGroup>()
        for ((identifier, versions) in byIdentifier) {
            versions.sortWith(::comparePackVersions)
            val installed = installedByIdentifier[identifier]
            val orderEntry =
                installed?.let { versions.firstOrNull { entry -> entry.metadata.version == it.version } }
                    ?: versions.first()
            val selected = selectedVersionByIdentifier[identifier]
            val displayEntry = versions.firstOrNull { entry ->
                entry.key == selected || entry.metadata.version == selected
            } ?: orderEntry
            groups.add(
                PackArchiveGroup(
                    identifier = identifier,
                    versions = versions,
                    orderKey = orderEntry.key,
                    displayKey = displayEntry.key,
                ),
            )
        }
        return groups
    }

    private fun normalizeGroupSelections() {
        val validIdentifiers = HashSet<String>().apply {
            for (group in archiveGroups) add(group.identifier)
        }
        selectedVersionByIdentifier.keys.removeIf { it !in validIdentifiers }
        archiveGroups = archiveGroups.map { group ->
            val selected = selectedVersionByIdentifier[group.identifier]
            val display = group.versions.firstOrNull { entry ->
                entry.key == selected || entry.metadata.version == selected
            } ?: group.displayEntry
            selectedVersionByIdentifier[group.identifier] = display.key
            group.copy(displayKey = display.key)
        }
    }

    private fun normalizeGroupOrder(
        savedOrder: Collection<String>?,
        groups: List<PackArchiveGroup>,
    ): List<String> {
        val out = ArrayList<String>()
        if (savedOrder != null) {
            for (key in savedOrder) {
                val identifier = identifierFromOrderKey(key) ?: continue
                val group = groups.firstOrNull { it.identifier == identifier }
                if (group != null && group.orderKey !in out) {
                    out.add(group.orderKey)
                }
            }
        }
        for (group in groups) {
            if (group.orderKey !in out) {
                out.add(group.orderKey)
            }
        }
        return out
    }

    private fun orderKeyMatchesIdentifier(key: String, identifier: String): Boolean =
        identifierFromOrderKey(key) == identifier

    /** Extracts the identifier between the last `#` and the last `@` of an order key. */
    private fun identifierFromOrderKey(key: String?): String? {
        if (key.isNullOrBlank()) return null
        val hash = key.lastIndexOf('#')
        val at = key.lastIndexOf('@')
        if (hash >= 0 && at > hash + 1) {
            return key.substring(hash + 1, at).takeIf { it.isNotBlank() }
        }
        return null
    }

    private fun findGroup(identifier: String): PackArchiveGroup? =
        archiveGroups.firstOrNull { it.identifier == identifier }
}
