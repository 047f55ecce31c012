/*
 * Keeps process-wide, in-memory state for DLC items: ids waiting for a restart or reload, a
 * recorded baseline of enabled flags, explicit override flags, and an index from identifier to
 * item with a reverse index of dependents. The pending sets are keyed by item id, while the index
 * and every graph method use item identifier. updateItemIndex must run before getItemByIdentifier,
 * getDependents or any collect method, because they read only that index. The graph walks are
 * breadth-first with visited sets, so dependency cycles end. The dependency and conflict batches
 * count an item as on when it is enabled or already planned for enabling.
 */
package com.selladex.dlc_manager.core

import java.util.ArrayDeque
import java.util.Collections

object DlcRuntimeState {
    /**
     * Holds DlcItem.id values, not identifiers; the same applies to pendingReload.
     */
    private val pendingRestart = hashSetOf<String>()
    private val pendingReload = hashSetOf<String>()
    /**
     * Filled by ensureBaseline, which keeps the first value, and overwritten only by
     * updateBaseline.
     */
    private val baselineEnabled = hashMapOf<String, Boolean>()
    private val overrideEnabled = hashMapOf<String, Boolean>()
    /**
     * Only items with a non-blank identifier are stored here; when two items share an identifier,
     * the later one in the list wins.
     */
    private val itemsByIdentifier = hashMapOf<String, DlcItem>()
    /**
     * Reverse edges from a dependency's identifier to the items that list it. An item naming the
     * same dependency twice appears twice in that list.
     */
    private val dependentsByIdentifier = hashMapOf<String, MutableList<DlcItem>>()

    /**
     * One report row: the identifier of the item that needs something, and the dependency name
     * that is not met.
     */
    class DependencyLine(
        val itemName: String,
        val dependencyName: String
    )

    /**
     * Built only by addConflictLine, so leftName sorts before or equal to rightName, ignoring
     * case.
     */
    class ConflictLine(
        val leftName: String,
        val rightName: String
    )

    /**
     * itemsToEnable holds known dependencies in discovery order. Unknown names appear only in
     * lines.
     */
    class DependencyBatchResult(
        val lines: List<DependencyLine>,
        val itemsToEnable: List<DlcItem>
    )

    class ConflictBatchResult(
        val lines: List<ConflictLine>
    )

    /**
     * A null id gives false, since neither set can hold null.
     */
    @JvmStatic
    fun isPending(id: String?): Boolean = id in pendingRestart || id in pendingReload

    @JvmStatic
    fun isPendingRestart(id: String?): Boolean = id in pendingRestart

    @JvmStatic
    fun isPendingReload(id: String?): Boolean = id in pendingReload

    @JvmStatic
    fun markPendingRestart(items: Collection<DlcItem>?) {
        // A null collection, null entries and items whose id is null are skipped.
        items?.forEach { item ->
            val id = item?.id ?: return@forEach
            pendingRestart.add(id)
        }
    }

    @JvmStatic
    fun markPendingReload(items: Collection<DlcItem>?) {
        items?.forEach { item ->
            val id = item?.id ?: return@forEach
            pendingReload.add(id)
        }
    }

    @JvmStatic
    fun clearPendingReload(ids: Collection<String>?) {
        ids ?: return
        pendingReload.removeAll(ids.toSet())
    }

    @JvmStatic
    fun clearPendingRestart(id: String?) {
        id ?: return
        pendingRestart.remove(id)
    }

    @JvmStatic
    fun clearPendingReload(id: String?) {
        id ?: return
        pendingReload.remove(id)
    }

    @JvmStatic
    fun clearAllPendingReload() {
        pendingReload.clear()
    }

    @JvmStatic
    fun getPendingRestartIds(): Set<String> {
        // This is a read-only live view, so later mark and clear calls show through it. Copy it
        // before iterating if the sets may change meanwhile.
        return Collections.unmodifiableSet(pendingRestart)
    }

    @JvmStatic
    fun getPendingReloadIds(): Set<String> {
        return Collections.unmodifiableSet(pendingReload)
    }

    @JvmStatic
    fun ensureBaseline(id: String?, enabled: Boolean) {
        id ?: return
        // Repeated calls do not move the baseline; only the first value recorded for an id is
        // kept.
        baselineEnabled.putIfAbsent(id, enabled)
    }

    @JvmStatic
    fun updateBaseline(id: String?, enabled: Boolean) {
        id ?: return
        baselineEnabled[id] = enabled
    }

    @JvmStatic
    fun isBaselineDifferent(id: String?, enabled: Boolean): Boolean {
        id ?: return false
        // An id with no recorded baseline never counts as changed.
        val baseline = baselineEnabled[id] ?: return false
        return baseline != enabled
    }

    @JvmStatic
    fun getBaselineEnabled(id: String?): Boolean? {
        id ?: return null
        return baselineEnabled[id]
    }

    @JvmStatic
    fun setOverride(id: String?, enabled: Boolean) {
        id ?: return
        overrideEnabled[id] = enabled
    }

    @JvmStatic
    fun getOverride(id: String?): Boolean? {
        id ?: return null
        return overrideEnabled[id]
    }

    @JvmStatic
    fun clearOverride(id: String?) {
        id ?: return
        overrideEnabled.remove(id)
    }

    @JvmStatic
    fun clearOverrides() {
        overrideEnabled.clear()
    }

    // Rebuilds the identifier lookup and the reverse dependency index
    @JvmStatic
    fun updateItemIndex(items: Collection<DlcItem>?) {
        // Both maps are cleared before the empty check, so a null or empty list leaves both
        // indexes empty.
        itemsByIdentifier.clear()
        dependentsByIdentifier.clear()
        if (items.isNullOrEmpty()) return
        // The lookup is filled completely first, so the second pass can test dependency names
        // regardless of item order.
        items.forEach { item ->
            val identifier = item.identifier
            if (!identifier.isNullOrBlank()) {
                itemsByIdentifier[identifier] = item
            }
        }
        items.forEach { item ->
            val identifier = item.identifier ?: return@forEach
            val deps = item.dependencies ?: return@forEach
            deps.forEach { depName ->
                if (depName.isNullOrBlank()) return@forEach
                // Dependency names that are not in the index get no reverse entry, so
                // getDependents never returns them.
                if (itemsByIdentifier.containsKey(depName)) {
                    dependentsByIdentifier.getOrPut(depName) { mutableListOf() }.add(item)
                }
            }
        }
    }

    @JvmStatic
    fun getItemByIdentifier(identifier: String?): DlcItem? {
        identifier ?: return null
        return itemsByIdentifier[identifier]
    }

    @JvmStatic
    fun getDependents(identifier: String?): List<DlcItem> {
        identifier ?: return emptyList()
        return dependentsByIdentifier[identifier] ?: emptyList()
    }

    @JvmStatic
    fun collectDependentsRecursive(item: DlcItem?): Set<DlcItem> {
        // The result includes the starting item itself. For example, if B needs A and C needs B,
        // starting from A gives {A, B, C}.
        val result = linkedSetOf<DlcItem>()
        if (item == null) return result
        val queue = ArrayDeque<DlcItem>()
        queue.add(item)
        while (queue.isNotEmpty()) {
            val current = queue.poll()
            // Items without an identifier are skipped, including the start item, which then yields
            // an empty set.
            if (current == null || current.identifier == null) continue
            // add returns false for items already collected, so each item expands only once and
            // cycles end.
            if (result.add(current)) {
                getDependents(current.identifier).forEach { dep ->
                    if (!result.contains(dep)) {
                        queue.add(dep)
                    }
                }
            }
        }
        return result
    }

    @JvmStatic
    fun collectDependenciesRecursive(item: DlcItem?): Set<DlcItem> {
        // The start item is left out unless a cycle leads back to it. If A needs B and B needs A,
        // starting from A gives {B, A}.
        val result = linkedSetOf<DlcItem>()
        if (item == null) return result
        val queue = ArrayDeque<DlcItem>()
        val visited = hashSetOf<String>()
        queue.add(item)
        while (queue.isNotEmpty()) {
            val current = queue.poll()
            val currentIdentifier = current?.identifier ?: continue
            // Visited is keyed by identifier and guards the walk separately from result, which
            // tracks what was found.
            if (!visited.add(currentIdentifier)) continue
            val deps = current.dependencies ?: continue
            deps.forEach { depName ->
                if (depName.isNullOrBlank()) return@forEach
                // Names missing from the index are skipped silently here, unlike in
                // collectMissingDependencyIdentifiers.
                val depItem = getItemByIdentifier(depName) ?: return@forEach
                if (result.add(depItem)) {
                    queue.add(depItem)
                }
            }
        }
        return result
    }

    // Hidden dependencies of the disabled items that no other enabled item still needs
    @JvmStatic
    fun collectHiddenDependenciesToDisable(disabledItems: Collection<DlcItem>?): Set<DlcItem> {
        val disabledSet = linkedSetOf<DlcItem>()
        disabledItems?.let { disabledSet.addAll(it) }
        val candidates = linkedSetOf<DlcItem>()
        // Candidates are only the hidden items in the transitive dependencies of each disabled
        // item.
        disabledSet.forEach { item ->
            collectDependenciesRecursive(item).forEach { dep ->
                if (dep.hidden) {
                    candidates.add(dep)
                }
            }
        }
        val toDisable = LinkedHashSet(candidates)
        var changed = true
        // Repeats until nothing is removed, because dropping one candidate can make it an outside
        // dependent of another. Example: hidden G is needed by enabled E, and enabled hidden H is
        // needed by G. The first pass drops G, which E still needs, and the next pass drops H,
        // because G is now outside the set.
        while (changed) {
            changed = toDisable.removeAll { candidate ->
                getDependents(candidate.identifier).any { dependent ->
                    !disabledSet.contains(dependent) && !toDisable.contains(dependent) && dependent.enabled
                }
            }
        }
        return toDisable
    }

    // Targets whose dependencies stay off once the others are enabled, dropped until none is left; a dependency unknown
    // to the index is left to the dependency prompt, as in collectMissingDependencies
    @JvmStatic
    fun dropUnmetDependencyTargets(items: List<DlcItem>): List<DlcItem> {
        // Each pass keeps an item only when every dependency is unknown, enabled, or another kept
        // item. Example: for [A, B], where A needs B and B needs a disabled C outside the list,
        // pass one drops B, pass two drops A, and pass three returns []. The list shrinks on every
        // pass until it stops, so the loop ends, and order is kept.
        var kept = items
        while (true) {
            val ids = kept.mapNotNull { it.identifier }.toHashSet()
            val next = kept.filter { item ->
                item.dependencies.all { dep ->
                    val depItem = getItemByIdentifier(dep)
                    depItem == null || depItem.enabled || ids.contains(dep)
                }
            }
            if (next.size == kept.size) {
                return next
            }
            kept = next
        }
    }

    @JvmStatic
    fun collectMissingDependencies(targets: Collection<DlcItem>?): DependencyBatchResult {
        val lines = mutableListOf<DependencyLine>()
        val toEnable = mutableListOf<DlcItem>()
        if (targets.isNullOrEmpty()) {
            return DependencyBatchResult(lines, toEnable)
        }

        // This set grows as dependencies are scheduled for enabling, so items processed later see
        // them as satisfied.
        val targetIdentifiers = hashSetOf<String>()
        val queue = ArrayDeque<DlcItem>()
        targets.forEach { item ->
            val identifier = item?.identifier ?: return@forEach
            targetIdentifiers.add(identifier)
            queue.add(item)
        }
        // Keyed by identifier and dependency name, so each unmet pair is reported only once.
        val seenLines = hashSetOf<String>()
        val processed = hashSetOf<String>()
        while (queue.isNotEmpty()) {
            val item = queue.poll()
            val identifier = item?.identifier ?: continue
            if (!processed.add(identifier)) continue
            val deps = item.dependencies ?: continue
            deps.forEach { depName ->
                if (depName.isNullOrBlank()) return@forEach
                val depItem = getItemByIdentifier(depName)
                // A dependency unknown to the index still counts when a matching path exists
                val satisfied =
                    (depItem != null && (depItem.enabled || targetIdentifiers.contains(depItem.identifier))) ||
                            (depItem == null && isRelationPathPresent(depName))
                if (!satisfied) {
                    val key = identifier + "|" + depName
                    if (seenLines.add(key)) {
                        lines.add(DependencyLine(identifier, depName))
                    }
                    // An unknown name with no matching path produces a line but nothing to enable.
                    if (depItem != null && !toEnable.contains(depItem)) {
                        toEnable.add(depItem)
                        val depIdentifier = depItem.identifier
                        if (depIdentifier != null) {
                            targetIdentifiers.add(depIdentifier)
                        }
                    }
                }
                // Every known dependency is queued even when satisfied, so the needs of
                // already-enabled dependencies are checked too. Example: target A needs disabled
                // B, and B needs disabled C. This gives lines A|B and B|C and toEnable [B, C].
                if (depItem != null) {
                    queue.add(depItem)
                }
            }
        }
        return DependencyBatchResult(lines, toEnable)
    }

    @JvmStatic
    fun collectConflicts(targets: Collection<DlcItem>?): ConflictBatchResult {
        val lines = mutableListOf<ConflictLine>()
        if (targets.isNullOrEmpty()) {
            return ConflictBatchResult(lines)
        }

        val plannedById = linkedMapOf<String, DlcItem>()
        val queue = ArrayDeque<DlcItem>()
        targets.forEach { item ->
            val identifier = item?.identifier
            if (identifier.isNullOrBlank()) return@forEach
            // A null result from putIfAbsent means the identifier is new, so each identifier is
            // queued once and the first item for it wins.
            if (plannedById.putIfAbsent(identifier, item) == null) {
                queue.add(item)
            }
        }

        while (queue.isNotEmpty()) {
            val item = queue.poll()
            val deps = item?.dependencies ?: continue
            deps.forEach { depName ->
                if (depName.isNullOrBlank()) return@forEach
                val depItem = getItemByIdentifier(depName) ?: return@forEach
                val depIdentifier = depItem.identifier
                if (depIdentifier.isNullOrBlank()) return@forEach
                if (plannedById.putIfAbsent(depIdentifier, depItem) == null) {
                    queue.add(depItem)
                }
            }
        }

        val targetIdentifiers = plannedById.keys
        val seen = hashSetOf<String>()

        // Adds each pair once, ordered case-insensitively
        fun addConflictLine(left: String?, right: String?) {
            if (left.isNullOrBlank() || right.isNullOrBlank()) return
            // Example: ("Zeta", "alpha") and ("alpha", "Zeta") both give the key alpha|Zeta and a
            // line with alpha on the left.
            val key = if (left.compareTo(right, ignoreCase = true) <= 0) {
                left + "|" + right
            } else {
                right + "|" + left
            }
            if (!seen.add(key)) return
            val leftOut: String
            val rightOut: String
            if (left.compareTo(right, ignoreCase = true) <= 0) {
                leftOut = left
                rightOut = right
            } else {
                leftOut = right
                rightOut = left
            }
            lines.add(ConflictLine(leftOut, rightOut))
        }

        plannedById.values.forEach { item ->
            val identifier = item.identifier
            val conflicts = item.conflicts ?: return@forEach
            conflicts.forEach { conflictName ->
                if (conflictName.isNullOrBlank()) return@forEach
                val conflictItem = getItemByIdentifier(conflictName) ?: return@forEach
                // The other side counts when it is enabled or is itself planned, which includes
                // pulled-in dependencies.
                val conflictEnabled = conflictItem.enabled || targetIdentifiers.contains(conflictItem.identifier)
                if (conflictEnabled) {
                    addConflictLine(identifier, conflictItem.identifier)
                }
            }
        }

        // A second pass finds conflicts that only the outside enabled item declares; the seen set
        // drops pairs already reported from the planned side.
        itemsByIdentifier.values.forEach { item ->
            val identifier = item.identifier
            if (identifier.isNullOrBlank()) return@forEach
            if (targetIdentifiers.contains(identifier)) return@forEach
            if (!item.enabled) return@forEach
            val conflicts = item.conflicts ?: return@forEach
            conflicts.forEach { conflictId ->
                if (conflictId.isNullOrBlank()) return@forEach
                // The conflict name is matched against planned identifiers directly, without an
                // index lookup.
                if (targetIdentifiers.contains(conflictId)) {
                    addConflictLine(identifier, conflictId)
                }
            }
        }

        return ConflictBatchResult(lines)
    }

    private fun isRelationPathPresent(value: String): Boolean {
        // Treats any non-empty result from DlcPathUtil.findMatches under DlcPaths.gameDir() as the
        // dependency being present.
        return DlcPathUtil.findMatches(DlcPaths.gameDir(), value).isNotEmpty()
    }

    @JvmStatic
    fun collectMissingDependencyIdentifiers(item: DlcItem?): Set<String> {
        val missing = linkedSetOf<String>()
        // A null start item or one without an identifier yields an empty set.
        if (item == null || item.identifier == null) return missing
        val queue = ArrayDeque<DlcItem>()
        val visited = hashSetOf<String>()
        queue.add(item)
        while (queue.isNotEmpty()) {
            val current = queue.poll()
            val currentIdentifier = current?.identifier ?: continue
            if (!visited.add(currentIdentifier)) continue
            val deps = current.dependencies ?: continue
            deps.forEach { depName ->
                if (depName.isNullOrBlank()) return@forEach
                val depItem = getItemByIdentifier(depName)
                if (depItem == null) {
                    if (isRelationPathPresent(depName)) {
                        return@forEach
                    }
                    missing.add(depName)
                    return@forEach
                }
                queue.add(depItem)
            }
        }
        return missing
    }

    @JvmStatic
    fun hasMissingDependencies(item: DlcItem?): Boolean {
        // Runs the full walk, including the path lookups, on every call.
        return collectMissingDependencyIdentifiers(item).isNotEmpty()
    }
}
