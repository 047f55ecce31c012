/*
 * Keeps the in-memory set of DLC presets, tracks which ones are enabled, and turns that selection
 * into per-item overrides on DlcRuntimeState. Presets list enable and conflict tokens, and a token
 * may refer to another preset, which is expanded recursively with cycle guards. Each change to the
 * enabled set runs the same sequence: refresh entry statuses, rebuild the block maps that say what
 * an enabled preset forbids, then applyOverrides, which forces items on or off and restores items
 * it no longer controls. A separate path-based view tracks which relative file paths the enabled
 * presets want disabled, compared against a baseline captured on the first reload and an applied
 * map set from outside. All state is held in one object that has no synchronisation of its own.
 */
package com.selladex.dlc_manager.client.preset

import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcRuntimeState
import java.util.ArrayDeque
import java.util.Collections

object DlcPresetRuntimeState {
    /**
     * Case-insensitive marker that makes a token always mean a preset reference, even when the
     * rest of it also names a DLC item.
     */
    private const val PRESET_REF_PREFIX = "preset:"

    /**
     * Loaded presets keyed by their non-blank id, filled only by reload and emptied by clearAll.
     */
    private val PRESETS_BY_ID = mutableMapOf<String, DlcPresetEntry>()
    /**
     * Ids of enabled presets in insertion order, which is also the order used to build blocks and
     * overrides.
     */
    private val ENABLED_PRESETS = linkedSetOf<String>()
    /**
     * DLC identifier mapped to the ids of the enabled presets that forbid it; replaced as a whole
     * by rebuildBlocks.
     */
    private var BLOCKED_DLC: Map<String, Set<String>> = emptyMap()
    /**
     * Id of a disabled preset mapped to the enabled presets whose blocks cover one of its enable
     * identifiers.
     */
    private var BLOCKED_PRESET: Map<String, Set<String>> = emptyMap()
    /**
     * Identifiers that the last applyOverrides forced on or off; items that later drop out of this
     * set are put back to their baseline.
     */
    private val LAST_APPLIED_IDENTIFIERS: MutableSet<String> = linkedSetOf()
    /**
     * Set when setPresetEnabled changes the in-memory selection, so a following reload keeps that
     * selection instead of reading the stored statuses.
     */
    private var presetDirty: Boolean = false
    private var baselineDisabledRelativePathsInitialized: Boolean = false
    /**
     * Desired disabled paths per preset as they stood when reload first ran after start or
     * clearAll.
     */
    private val BASELINE_DISABLED_RELATIVE_PATHS: MutableMap<String, Set<String>> =
        mutableMapOf()
    /**
     * Disabled paths per preset recorded as already applied; entries for presets that no longer
     * exist are dropped by filterAppliedDisabledRelativePaths.
     */
    private val APPLIED_DISABLED_RELATIVE_PATHS: MutableMap<String, Set<String>> =
        mutableMapOf()

    @JvmStatic
    fun reload() {
        // The current selection has to be copied before the map is cleared, because the enabled
        // set is rebuilt against the freshly loaded presets.
        val previousEnabled = if (presetDirty) LinkedHashSet(ENABLED_PRESETS) else null
        val loaded = DlcPresetLoader.loadAll()
        PRESETS_BY_ID.clear()
        for (entry in loaded) {
            val id = entry?.id
            // Entries without an id cannot be looked up, so they are left out of the map
            // altogether.
            if (!id.isNullOrBlank()) {
                PRESETS_BY_ID[id] = entry
            }
        }
        ENABLED_PRESETS.clear()
        // Unsaved toggles win over the stored statuses: only ids that are still loaded stay
        // enabled, and every other preset is marked OFF.
        if (presetDirty) {
            val requested = previousEnabled ?: emptySet()
            for (entry in PRESETS_BY_ID.values) {
                val id = entry.id
                if (!id.isNullOrBlank() && requested.contains(id)) {
                    ENABLED_PRESETS.add(id)
                    entry.setStatus(DlcPresetStatus.ON)
                } else {
                    entry.setStatus(DlcPresetStatus.OFF)
                }
            }
        } else {
            val statusMap = DlcPresetStateStore.loadPresetStatus()
            for (entry in PRESETS_BY_ID.values) {
                val id = entry.id
                // Presets missing from the stored map count as OFF.
                val status = statusMap.getOrDefault(id, DlcPresetStatus.OFF)
                entry.setStatus(status)
                if (!id.isNullOrBlank() && status.isEnabled) {
                    ENABLED_PRESETS.add(id)
                }
            }
            presetDirty = false
        }
        // The baseline is captured once; later reloads leave it as it is, so
        // hasAppliedFileConflictChangesFromBaseline keeps comparing against the first selection.
        if (!baselineDisabledRelativePathsInitialized) {
            val desired = normalizeRelativePathMap(getDesiredDisabledRelativePathsByPreset())
            BASELINE_DISABLED_RELATIVE_PATHS.clear()
            BASELINE_DISABLED_RELATIVE_PATHS.putAll(desired)
            APPLIED_DISABLED_RELATIVE_PATHS.clear()
            // Applied starts as a separate copy equal to the baseline, so right after this step no
            // file conflict change counts as pending.
            APPLIED_DISABLED_RELATIVE_PATHS.putAll(copyRelativePathMap(desired))
            baselineDisabledRelativePathsInitialized = true
        }
        // Statuses must be recomputed before rebuildBlocks and applyOverrides, because both treat
        // a PART preset differently from an ON one.
        filterAppliedDisabledRelativePaths()
        updateEntryStatusesFromRuntime()
        rebuildBlocks()
        applyOverrides()
    }

    @JvmStatic
    fun getPresets(): List<DlcPresetEntry> {
        return ArrayList(PRESETS_BY_ID.values)
    }

    @JvmStatic
    fun hasPreset(id: String?): Boolean {
        return !id.isNullOrBlank() && PRESETS_BY_ID.containsKey(id)
    }

    @JvmStatic
    fun getPresetById(id: String?): DlcPresetEntry? {
        if (id.isNullOrBlank()) return null
        return PRESETS_BY_ID[id]
    }

    @JvmStatic
    fun findPresetId(value: String?): String? {
        if (value.isNullOrBlank()) return null
        val trimmed = value.trim()
        PRESETS_BY_ID[trimmed]?.let {
            if (!it.id.isNullOrBlank()) return it.id
        }
        for (entry in PRESETS_BY_ID.values) {
            if (!entry.id.isNullOrBlank() && entry.id.equals(trimmed, ignoreCase = true)) {
                return entry.id
            }
            if (!entry.fileName.isNullOrBlank() && entry.fileName.equals(trimmed, ignoreCase = true)) {
                return entry.id
            }
        }
        return null
    }

    @JvmStatic
    fun findEnabledPresetId(value: String?): String? {
        val presetId = findPresetId(value) ?: return null
        return if (ENABLED_PRESETS.contains(presetId)) presetId else null
    }

    @JvmStatic
    fun isPresetEnabled(id: String?): Boolean {
        return id != null && ENABLED_PRESETS.contains(id)
    }

    @JvmStatic
    fun getPresetStatus(id: String?): DlcPresetStatus {
        // A preset that exists but is not enabled reports OFF; enabled ones get ON or PART from
        // the current item states.
        if (id.isNullOrBlank()) return DlcPresetStatus.OFF
        val entry = PRESETS_BY_ID[id] ?: return DlcPresetStatus.OFF
        if (!ENABLED_PRESETS.contains(id)) {
            return DlcPresetStatus.OFF
        }
        return computeStatus(entry)
    }

    @JvmStatic
    fun getEnabledPresetIds(): Set<String> {
        return LinkedHashSet(ENABLED_PRESETS)
    }

    @JvmStatic
    fun restoreEnabledPresets(presetIds: Set<String>?) {
        // Ids that are not loaded are dropped; unlike reload, the statuses here come from the
        // runtime items and not from the store.
        ENABLED_PRESETS.clear()
        if (presetIds != null) {
            for (id in presetIds) {
                if (id != null && PRESETS_BY_ID.containsKey(id)) {
                    ENABLED_PRESETS.add(id)
                }
            }
        }
        updateEntryStatusesFromRuntime()
        rebuildBlocks()
        applyOverrides()
        // The restored set is treated as the saved state, so the dirty flag is cleared.
        presetDirty = false
    }

    @JvmStatic
    fun setPresetEnabled(id: String?, enabled: Boolean): Boolean {
        if (id.isNullOrBlank()) return false
        if (enabled) {
            if (isPresetBlocked(id)) {
                return false
            }
            if (!ENABLED_PRESETS.add(id)) {
                return true
            }
        } else {
            if (!ENABLED_PRESETS.remove(id)) {
                return true
            }
        }
        // A newly enabled preset is marked ON, not run through computeStatus, so applyOverrides
        // forces all of its enable identifiers rather than only the ones already on.
        updateEntryStatus(id, if (enabled) DlcPresetStatus.ON else DlcPresetStatus.OFF)
        rebuildBlocks()
        applyOverrides()
        presetDirty = true
        return true
    }

    @JvmStatic
    fun isPresetBlocked(presetId: String?): Boolean {
        if (presetId.isNullOrBlank()) return false
        // An enabled preset is never reported as blocked, even when another enabled preset's
        // blocks cover its items.
        if (ENABLED_PRESETS.contains(presetId)) return false
        val blockers = BLOCKED_PRESET[presetId]
        return blockers != null && blockers.isNotEmpty()
    }

    @JvmStatic
    fun getPresetBlockerNames(presetId: String?, lang: String?): List<String> {
        // Blocker ids with no loaded preset or no display name are skipped, so the list can be
        // shorter than the blocker set.
        val blockers = BLOCKED_PRESET[presetId]
        if (blockers == null || blockers.isEmpty()) {
            return emptyList()
        }
        val names = ArrayList<String>()
        for (id in blockers) {
            val entry = PRESETS_BY_ID[id]
            val name = entry?.resolveDisplayName(lang)
            if (name != null) {
                names.add(name)
            }
        }
        return names
    }

    @JvmStatic
    fun isDlcBlocked(identifier: String?): Boolean {
        if (identifier.isNullOrBlank()) return false
        val blockers = BLOCKED_DLC[identifier]
        return blockers != null && blockers.isNotEmpty()
    }

    @JvmStatic
    fun getDlcBlockerNames(identifier: String?, lang: String?): List<String> {
        val blockers = BLOCKED_DLC[identifier]
        if (blockers == null || blockers.isEmpty()) {
            return emptyList()
        }
        val names = ArrayList<String>()
        for (id in blockers) {
            val entry = PRESETS_BY_ID[id]
            val name = entry?.resolveDisplayName(lang)
            if (name != null) {
                names.add(name)
            }
        }
        return names
    }

    @JvmStatic
    fun clearAll() {
        // Overrides have to be rolled back while LAST_APPLIED_IDENTIFIERS still holds the
        // identifiers that were forced.
        rollbackLastAppliedToBaseline()
        PRESETS_BY_ID.clear()
        ENABLED_PRESETS.clear()
        LAST_APPLIED_IDENTIFIERS.clear()
        BASELINE_DISABLED_RELATIVE_PATHS.clear()
        APPLIED_DISABLED_RELATIVE_PATHS.clear()
        BLOCKED_DLC = emptyMap()
        BLOCKED_PRESET = emptyMap()
        presetDirty = false
        // Clearing this flag makes the next reload capture a new baseline.
        baselineDisabledRelativePathsInitialized = false
    }

    @JvmStatic
    fun syncStatusFromRuntime() {
        if (PRESETS_BY_ID.isEmpty()) return
        val statusMap = linkedMapOf<String, DlcPresetStatus>()
        for (entry in PRESETS_BY_ID.values) {
            val id = entry.id
            val status = if (!id.isNullOrBlank() && ENABLED_PRESETS.contains(id)) {
                computeStatus(entry)
            } else {
                DlcPresetStatus.OFF
            }
            if (status != entry.getStatus()) {
                entry.setStatus(status)
            }
            if (!id.isNullOrBlank()) {
                statusMap[id] = status
            }
        }
        DlcPresetStateStore.savePresetStatus(statusMap)
        presetDirty = false
    }

    @JvmStatic
    fun syncStatusFromExternal(statusesInput: Map<String, DlcPresetStatus>?) {
        if (PRESETS_BY_ID.isEmpty()) return
        val statuses = statusesInput ?: emptyMap()
        val normalized = linkedMapOf<String, DlcPresetStatus>()
        ENABLED_PRESETS.clear()
        for (entry in PRESETS_BY_ID.values) {
            val id = entry.id
            val status = statuses.getOrDefault(id, DlcPresetStatus.OFF)
            entry.setStatus(status)
            if (!id.isNullOrBlank()) {
                normalized[id] = status
            }
            if (!id.isNullOrBlank() && status.isEnabled) {
                ENABLED_PRESETS.add(id)
            }
        }
        DlcPresetStateStore.savePresetStatus(normalized)
        presetDirty = false
        rebuildBlocks()
    }

    @JvmStatic
    fun applyOverridesToRuntime() {
        if (PRESETS_BY_ID.isEmpty()) return
        rebuildBlocks()
        applyOverrides()
    }

    @JvmStatic
    fun getDesiredDisabledRelativePathsByPreset(): Map<String, Set<String>> {
        // Both caches live for this single call and are shared by all presets in it, so a preset
        // referenced from several others is resolved once.
        val enableCache = mutableMapOf<String, Set<String>>()
        val conflictCache = mutableMapOf<String, Set<String>>()
        val result = linkedMapOf<String, Set<String>>()
        for (presetId in ENABLED_PRESETS) {
            val resolved = linkedSetOf<String>()
            val tokens = resolveConflictTokensForPreset(
                presetId,
                enableCache,
                conflictCache,
                linkedSetOf(),
                linkedSetOf(),
            )
            for (token in tokens) {
                // Tokens that name a known DLC item, or that do not resolve to a relative path
                // under the game directory, become null and are dropped.
                val normalized = normalizeRelativeConflictPath(token)
                if (!normalized.isNullOrBlank()) {
                    resolved.add(normalized)
                }
            }
            // Presets whose conflicts produce no path are left out, so an empty result means no
            // preset wants any file disabled.
            if (resolved.isNotEmpty()) {
                result[presetId] = Collections.unmodifiableSet(LinkedHashSet(resolved))
            }
        }
        return result
    }

    @JvmStatic
    fun hasPendingFileConflictChanges(): Boolean {
        // Both sides go through the same normalisation, so backslash versus slash or empty sets do
        // not count as a change.
        val applied = normalizeRelativePathMap(APPLIED_DISABLED_RELATIVE_PATHS)
        val desired = normalizeRelativePathMap(getDesiredDisabledRelativePathsByPreset())
        return applied != desired
    }

    @JvmStatic
    fun hasAppliedFileConflictChangesFromBaseline(): Boolean {
        val baseline = normalizeRelativePathMap(BASELINE_DISABLED_RELATIVE_PATHS)
        val applied = normalizeRelativePathMap(APPLIED_DISABLED_RELATIVE_PATHS)
        return baseline != applied
    }

    @JvmStatic
    fun getAppliedDisabledRelativePathsByPreset(): Map<String, Set<String>> {
        // Returns a fresh copy, so callers cannot change the recorded state through it.
        return copyRelativePathMap(APPLIED_DISABLED_RELATIVE_PATHS)
    }

    @JvmStatic
    fun setAppliedDisabledRelativePathsByPreset(applied: Map<String, Set<String>>?) {
        APPLIED_DISABLED_RELATIVE_PATHS.clear()
        // Paths are normalised to forward slashes, and entries for presets that are not loaded are
        // removed straight after.
        APPLIED_DISABLED_RELATIVE_PATHS.putAll(normalizeRelativePathMap(applied))
        filterAppliedDisabledRelativePaths()
    }

    /**
     * Rebuilds both block maps from scratch in three passes: conflicts declared by enabled
     * presets, the item-level conflicts of forced-enabled items, and disabled presets that would
     * enable an item blocked by either pass.
     */
    private fun rebuildBlocks() {
        val blockedDlc = mutableMapOf<String, MutableSet<String>>()
        val blockedPreset = mutableMapOf<String, MutableSet<String>>()
        val forcedEnable = mutableMapOf<String, MutableSet<String>>()
        val enableCache = mutableMapOf<String, Set<String>>()
        val conflictCache = mutableMapOf<String, Set<String>>()

        for (presetId in ENABLED_PRESETS) {
            val preset = PRESETS_BY_ID[presetId] ?: continue
            // A PART preset only claims the items that are already on, so its missing items
            // neither count as forced nor trigger item conflicts.
            val allowPartial = preset.getStatus() == DlcPresetStatus.PART
            for (enable in resolveEnableIdentifiersForPreset(preset.id, enableCache, mutableSetOf())) {
                if (enable.isBlank()) continue
                if (allowPartial) {
                    val item = DlcRuntimeState.getItemByIdentifier(enable)
                    if (item == null || !item.enabled) {
                        continue
                    }
                }
                forcedEnable.getOrPut(enable) { linkedSetOf() }.add(presetId)
            }
            // Only conflict tokens that name a known DLC item count here; path tokens are handled
            // by the path-based methods.
            val conflicts = resolveConflictIdentifiersForPreset(
                preset.id,
                enableCache,
                conflictCache,
                mutableSetOf(),
                mutableSetOf(),
            )
            for (identifier in conflicts) {
                if (identifier.isBlank()) continue
                blockedDlc.getOrPut(identifier) { linkedSetOf() }.add(presetId)
            }
        }

        if (forcedEnable.isNotEmpty()) {
            for ((identifier, owners) in forcedEnable) {
                val item = DlcRuntimeState.getItemByIdentifier(identifier)
                val conflictIds = item?.conflicts.orEmpty()
                // A conflict that another enabled preset forces on is not blocked. For example, if
                // A is forced and declares conflict B, B is blocked by A's owners unless B is
                // forced too.
                for (conflictId in conflictIds) {
                    if (conflictId.isNullOrBlank()) continue
                    if (forcedEnable.containsKey(conflictId)) continue
                    blockedDlc.getOrPut(conflictId) { linkedSetOf() }.addAll(owners)
                }
            }
        }

        if (blockedDlc.isNotEmpty()) {
            for (entry in PRESETS_BY_ID.values) {
                // Only disabled presets can be blocked; they pick up every preset that blocks one
                // of their enable identifiers.
                if (ENABLED_PRESETS.contains(entry.id)) continue
                for (enable in resolveEnableIdentifiersForPreset(entry.id, enableCache, mutableSetOf())) {
                    if (enable.isBlank()) continue
                    val blockers = blockedDlc[enable] ?: continue
                    val entryId = entry.id
                    if (blockers.isNotEmpty() && !entryId.isNullOrBlank()) {
                        blockedPreset.getOrPut(entryId) { linkedSetOf() }.addAll(blockers)
                    }
                }
            }
        }

        // The maps are replaced by new maps rather than changed in place.
        BLOCKED_DLC = LinkedHashMap(blockedDlc)
        BLOCKED_PRESET = LinkedHashMap(blockedPreset)
    }

    /**
     * Stops at the first enable identifier that is missing or off, so that item is counted but not
     * matched. For example, with enables [a, b, c] and b off, the counts are 2 and 1, which gives
     * PART. A preset with no enable identifiers is ON.
     */
    private fun computeStatus(entry: DlcPresetEntry?): DlcPresetStatus {
        if (entry == null) {
            return DlcPresetStatus.OFF
        }
        if (!ENABLED_PRESETS.contains(entry.id)) {
            return DlcPresetStatus.OFF
        }
        var enableCount = 0
        var enabledCount = 0
        for (enable in resolveEnableIdentifiersForPreset(entry.id, mutableMapOf(), mutableSetOf())) {
            if (enable.isBlank()) continue
            enableCount += 1
            val item = DlcRuntimeState.getItemByIdentifier(enable)
            if (item != null && item.enabled) {
                enabledCount += 1
            } else {
                break
            }
        }
        return if (enabledCount == enableCount) DlcPresetStatus.ON else DlcPresetStatus.PART
    }

    private fun updateEntryStatusesFromRuntime() {
        for (entry in PRESETS_BY_ID.values) {
            val status = if (ENABLED_PRESETS.contains(entry.id)) {
                computeStatus(entry)
            } else {
                DlcPresetStatus.OFF
            }
            if (status != entry.getStatus()) {
                entry.setStatus(status)
            }
        }
    }

    /**
     * Sets the status directly without checking the runtime items; unknown ids are ignored.
     */
    private fun updateEntryStatus(id: String?, status: DlcPresetStatus) {
        if (id == null) return
        val entry = PRESETS_BY_ID[id] ?: return
        if (status != entry.getStatus()) {
            entry.setStatus(status)
        }
    }

    /**
     * Works out the full set of items to force on and off, writes those overrides, restores items
     * forced last time but no longer wanted, and records what it touched.
     */
    private fun applyOverrides() {
        val desiredEnable = linkedSetOf<String>()
        var desiredDisable = linkedSetOf<String>()
        val enableCache = mutableMapOf<String, Set<String>>()
        val conflictCache = mutableMapOf<String, Set<String>>()
        for (presetId in ENABLED_PRESETS) {
            val preset = PRESETS_BY_ID[presetId] ?: continue
            // For a PART preset, only identifiers whose items are already on go into the enable
            // set.
            val partialOnly = preset.getStatus() == DlcPresetStatus.PART
            for (enable in resolveEnableIdentifiersForPreset(preset.id, enableCache, mutableSetOf())) {
                if (enable.isBlank()) continue
                if (partialOnly) {
                    val item = DlcRuntimeState.getItemByIdentifier(enable)
                    if (item != null && item.enabled) {
                        desiredEnable.add(enable)
                    }
                } else {
                    desiredEnable.add(enable)
                }
            }
            for (conflict in resolveConflictIdentifiersForPreset(preset.id, enableCache, conflictCache, mutableSetOf(), mutableSetOf())) {
                if (conflict.isBlank()) continue
                desiredDisable.add(conflict)
            }
        }

        // Item-level conflicts of the wanted items are added, and then everything that depends on
        // a disabled item is disabled as well.
        desiredDisable.addAll(collectInfoConflicts(desiredEnable))
        desiredDisable = LinkedHashSet(expandDisabledByDependents(desiredDisable))
        // Disable wins: an identifier that is both wanted on and forced off ends up only in the
        // disable set.
        desiredEnable.removeAll(desiredDisable)

        // Items forced last time but in neither set now are handed back. For example, if last time
        // covered {x, y} and now only x is wanted, y is returned to its baseline.
        val toDisable = LinkedHashSet(LAST_APPLIED_IDENTIFIERS)
        toDisable.removeAll(desiredEnable)
        toDisable.removeAll(desiredDisable)

        for (identifier in desiredEnable) {
            val item = DlcRuntimeState.getItemByIdentifier(identifier) ?: continue
            // Overrides are keyed by the item's id, not by the identifier used to find it;
            // identifiers with no matching item are skipped.
            DlcRuntimeState.setOverride(item.id, true)
        }
        for (identifier in desiredDisable) {
            val item = DlcRuntimeState.getItemByIdentifier(identifier) ?: continue
            DlcRuntimeState.setOverride(item.id, false)
        }
        for (identifier in toDisable) {
            val item = DlcRuntimeState.getItemByIdentifier(identifier) ?: continue
            val baseline = DlcRuntimeState.getBaselineEnabled(item.id)
            // With no recorded baseline the override is cleared instead of set.
            if (baseline != null) {
                DlcRuntimeState.setOverride(item.id, baseline)
            } else {
                DlcRuntimeState.clearOverride(item.id)
            }
        }

        // Only identifiers that reached the sets are recorded, including ones with no matching
        // item, so later rollbacks only touch what this pass targeted.
        LAST_APPLIED_IDENTIFIERS.clear()
        LAST_APPLIED_IDENTIFIERS.addAll(desiredEnable)
        LAST_APPLIED_IDENTIFIERS.addAll(desiredDisable)
    }

    @JvmStatic
    fun resolveEffectiveEnableIdentifiers(presetId: String?): Set<String> {
        // Uses fresh caches on each call, so the result matches the presets as they stand right
        // now.
        return resolveEnableIdentifiersForPreset(presetId, mutableMapOf(), mutableSetOf())
    }

    @JvmStatic
    fun resolveEffectiveConflictIdentifiers(presetId: String?): Set<String> {
        return resolveConflictIdentifiersForPreset(presetId, mutableMapOf(), mutableMapOf(), mutableSetOf(), mutableSetOf())
    }

    /**
     * Expands a preset's enable tokens into DLC identifiers, following preset references
     * depth-first. Results are cached per id, and the stack set guards against cycles. For
     * example, if A enables preset:B and B enables preset:A, then the repeat visit to A returns an
     * empty set, so the walk ends.
     */
    private fun resolveEnableIdentifiersForPreset(
        presetId: String?,
        cache: MutableMap<String, Set<String>>,
        stack: MutableSet<String>
    ): Set<String> {
        if (presetId.isNullOrBlank()) {
            return emptySet()
        }
        cache[presetId]?.let { return it }
        if (!stack.add(presetId)) {
            return emptySet()
        }
        val entry = PRESETS_BY_ID[presetId]
        if (entry == null) {
            // The id must be taken off the stack on this early return too, or a later sibling
            // reference to it would be treated as a cycle.
            stack.remove(presetId)
            return emptySet()
        }
        val result = linkedSetOf<String>()
        for (token in entry.enable) {
            val value = normalizeToken(token)
            if (value.isBlank()) continue
            val nested = resolvePresetReference(value)
            if (nested != null) {
                result.addAll(resolveEnableIdentifiersForPreset(nested, cache, stack))
            } else {
                result.add(value)
            }
        }
        stack.remove(presetId)
        // The cached set is read-only, because the same instance is handed to every caller that
        // shares the cache.
        val unmodifiable = Collections.unmodifiableSet(LinkedHashSet(result))
        cache[presetId] = unmodifiable
        return unmodifiable
    }

    /**
     * Gathers a preset's raw conflict tokens, which may be DLC identifiers or file paths. A
     * reference to another preset adds that preset's enable identifiers, not its conflicts.
     */
    private fun resolveConflictTokensForPreset(
        presetId: String?,
        enableCache: MutableMap<String, Set<String>>,
        conflictCache: MutableMap<String, Set<String>>,
        stack: MutableSet<String>,
        enableStack: MutableSet<String>
    ): Set<String> {
        if (presetId.isNullOrBlank()) {
            return emptySet()
        }
        conflictCache[presetId]?.let { return it }
        if (!stack.add(presetId)) {
            return emptySet()
        }
        val entry = PRESETS_BY_ID[presetId]
        if (entry == null) {
            stack.remove(presetId)
            return emptySet()
        }
        val result = linkedSetOf<String>()
        for (token in entry.conflicts) {
            val value = normalizeToken(token)
            if (value.isBlank()) continue
            val nested = resolvePresetReference(value)
            if (nested != null) {
                // The enable walk gets its own stack, separate from the conflict stack, so a
                // preset may conflict with items that it also reaches through enable.
                result.addAll(resolveEnableIdentifiersForPreset(nested, enableCache, enableStack))
            } else {
                result.add(value)
            }
        }
        stack.remove(presetId)
        val unmodifiable = Collections.unmodifiableSet(LinkedHashSet(result))
        conflictCache[presetId] = unmodifiable
        return unmodifiable
    }

    /**
     * Keeps only the tokens that name a known DLC item, dropping path tokens; the token sets
     * themselves stay cached in conflictCache.
     */
    private fun resolveConflictIdentifiersForPreset(
        presetId: String?,
        enableCache: MutableMap<String, Set<String>>,
        conflictCache: MutableMap<String, Set<String>>,
        stack: MutableSet<String>,
        enableStack: MutableSet<String>
    ): Set<String> {
        val tokens = resolveConflictTokensForPreset(
            presetId,
            enableCache,
            conflictCache,
            stack,
            enableStack,
        )
        if (tokens.isEmpty()) {
            return tokens
        }
        val result = linkedSetOf<String>()
        for (token in tokens) {
            if (isIdentifierConflictToken(token)) {
                result.add(token)
            }
        }
        return Collections.unmodifiableSet(result)
    }

    /**
     * Decides whether a token means a preset. A prefixed token resolves by id after the prefix is
     * removed, for example "Preset: Foo" resolves to the preset whose id matches "Foo" ignoring
     * case. An unprefixed token counts only when it matches a preset and does not also name a DLC
     * item.
     */
    private fun resolvePresetReference(token: String?): String? {
        if (token.isNullOrBlank()) {
            return null
        }
        var value = token.trim()
        var prefixed = false
        if (value.regionMatches(0, PRESET_REF_PREFIX, 0, PRESET_REF_PREFIX.length, ignoreCase = true)) {
            prefixed = true
            value = value.substring(PRESET_REF_PREFIX.length).trim()
            if (value.isBlank()) {
                return null
            }
        }
        val presetId = resolvePresetId(value) ?: return null
        if (!prefixed && DlcRuntimeState.getItemByIdentifier(value) != null) {
            // An unprefixed token that also names a DLC item is treated as an identifier.
            return null
        }
        return presetId
    }

    /**
     * Matches the exact key first, then ids ignoring case; unlike findPresetId, file names are not
     * tried.
     */
    private fun resolvePresetId(value: String): String? {
        PRESETS_BY_ID[value]?.let {
            if (!it.id.isNullOrBlank()) {
                return it.id
            }
        }
        for (entry in PRESETS_BY_ID.values) {
            if (!entry.id.isNullOrBlank() && entry.id.equals(value, ignoreCase = true)) {
                return entry.id
            }
        }
        return null
    }

    private fun normalizeToken(token: String?): String {
        return token?.trim() ?: ""
    }

    private fun isIdentifierConflictToken(token: String?): Boolean {
        val value = normalizeToken(token)
        if (value.isBlank()) {
            return false
        }
        return DlcRuntimeState.getItemByIdentifier(value) != null
    }

    /**
     * Turns a conflict token into a game-relative path with forward slashes. Tokens that name DLC
     * items, absolute paths, unparsable values, and paths that do not resolve under the game
     * directory all give null.
     */
    private fun normalizeRelativeConflictPath(token: String?): String? {
        val value = normalizeToken(token)
        if (value.isBlank()) {
            return null
        }
        if (DlcRuntimeState.getItemByIdentifier(value) != null) {
            return null
        }
        val parsed = DlcPaths.parsePathLenient(value) ?: return null
        if (parsed.isAbsolute) {
            return null
        }

        val gameDir = DlcPaths.gameDir() ?: return null
        val resolved = DlcPaths.resolveAgainstGameDir(value) ?: return null
        val base = gameDir.toAbsolutePath().normalize()
        if (!resolved.startsWith(base)) {
            return null
        }

        // Separators are changed to forward slashes so that path sets compare equal on every
        // platform.
        val relative = base.relativize(resolved)
        return relative.toString().replace('\\', '/')
    }

    /**
     * For each wanted item, adds the conflicts declared on the item itself, unless that conflict
     * is also wanted. For example, if a declares conflict b and both are wanted, nothing is added.
     */
    private fun collectInfoConflicts(enabledIdentifiers: Set<String>?): Set<String> {
        if (enabledIdentifiers.isNullOrEmpty()) {
            return emptySet()
        }
        val result = linkedSetOf<String>()
        for (identifier in enabledIdentifiers) {
            if (identifier.isBlank()) continue
            val item = DlcRuntimeState.getItemByIdentifier(identifier) ?: continue
            if (item.conflicts.isEmpty()) continue
            for (conflict in item.conflicts) {
                if (conflict.isNullOrBlank()) continue
                if (enabledIdentifiers.contains(conflict)) continue
                result.add(conflict)
            }
        }
        return result
    }

    /**
     * Breadth-first walk over dependents. If A is disabled, B depends on A and C depends on B, the
     * result is {A, B, C}. Identifiers with no matching item stay in the result but are not
     * expanded.
     */
    private fun expandDisabledByDependents(disabledIdentifiers: Set<String>?): Set<String> {
        if (disabledIdentifiers.isNullOrEmpty()) {
            return emptySet()
        }
        val disabled = linkedSetOf<String>()
        val queue: ArrayDeque<DlcItem> = ArrayDeque()
        for (identifier in disabledIdentifiers) {
            if (identifier.isBlank()) continue
            disabled.add(identifier)
            DlcRuntimeState.getItemByIdentifier(identifier)?.let { queue.add(it) }
        }
        while (queue.isNotEmpty()) {
            val current = queue.poll() ?: continue
            val currentId = current.identifier
            if (currentId.isNullOrBlank()) continue
            for (dependent in DlcRuntimeState.getDependents(currentId)) {
                val dependentId = dependent.identifier
                if (dependentId.isNullOrBlank()) continue
                // Adding to the disabled set before queueing means each item is visited once, so
                // dependency cycles end.
                if (disabled.add(dependentId)) {
                    queue.add(dependent)
                }
            }
        }
        return disabled
    }

    /**
     * Puts every item touched by the last applyOverrides back to its baseline, or clears its
     * override when there is none. It does not empty the tracking set itself.
     */
    private fun rollbackLastAppliedToBaseline() {
        if (LAST_APPLIED_IDENTIFIERS.isEmpty()) return
        for (identifier in LAST_APPLIED_IDENTIFIERS) {
            val item = DlcRuntimeState.getItemByIdentifier(identifier) ?: continue
            val baseline = DlcRuntimeState.getBaselineEnabled(item.id)
            if (baseline != null) {
                DlcRuntimeState.setOverride(item.id, baseline)
            } else {
                DlcRuntimeState.clearOverride(item.id)
            }
        }
    }

    private fun filterAppliedDisabledRelativePaths() {
        APPLIED_DISABLED_RELATIVE_PATHS.entries.removeIf { entry -> !PRESETS_BY_ID.containsKey(entry.key) }
    }

    /**
     * Builds a new map that keeps only non-blank keys and paths, with forward slashes and
     * read-only sets; empty sets are dropped.
     */
    private fun copyRelativePathMap(source: Map<String, Set<String>>?): MutableMap<String, Set<String>> {
        val copy = linkedMapOf<String, Set<String>>()
        if (source.isNullOrEmpty()) {
            return copy
        }
        for ((key, value) in source) {
            if (key.isNullOrBlank()) continue
            val safe = linkedSetOf<String>()
            for (item in value) {
                if (!item.isNullOrBlank()) {
                    safe.add(item.replace('\\', '/'))
                }
            }
            if (safe.isNotEmpty()) {
                copy[key] = Collections.unmodifiableSet(LinkedHashSet(safe))
            }
        }
        return copy
    }

    /**
     * Same cleanup as copyRelativePathMap, used where only the result is compared or stored.
     */
    private fun normalizeRelativePathMap(source: Map<String, Set<String>>?): Map<String, Set<String>> {
        val result = linkedMapOf<String, Set<String>>()
        if (source.isNullOrEmpty()) {
            return result
        }

        for ((key, paths) in source) {
            if (key.isNullOrBlank()) {
                continue
            }
            val normalized = linkedSetOf<String>()
            for (path in paths) {
                if (path.isNullOrBlank()) continue
                normalized.add(path.replace('\\', '/'))
            }
            if (normalized.isNotEmpty()) {
                result[key] = Collections.unmodifiableSet(LinkedHashSet(normalized))
            }
        }
        return result
    }
}
