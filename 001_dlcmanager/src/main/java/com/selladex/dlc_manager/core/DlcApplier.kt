/*
 * Applies a list of DLC items to the game directory and records what was applied so a later call
 * can undo it. apply() runs three passes in a fixed order: it moves aside game files named as
 * conflict patterns by enabled items, copies or removes each item's files and stores per-item
 * state in DlcStateConfig, and then moves preset-disabled paths in or out of their own backup
 * root. Every file copy, move and delete tries the direct java.nio call first and, on IOException,
 * asks DlcFileOpsHelperClient to schedule the operation. A thread-local ApplyContext, set only for
 * the duration of apply(), collects failure messages and a helper-scheduled flag from deep
 * helpers, and any scheduled helper operation forces requiresRestart.
 */
package com.selladex.dlc_manager.core

import com.selladex.dlc_manager.client.helper.DlcFileOpsHelperClient
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.core.DlcStateConfig.DlcState
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

object DlcApplier {
    // Written in place of a config backup when the target did not exist before applying.
    private const val CONFIG_MISSING_MARKER = "__dlc_config_missing__"

    // Collects failure messages and helper scheduling for the apply call running on this thread.
    internal val CURRENT_APPLY_CONTEXT = ThreadLocal<ApplyContext?>()

    /**
     * Result of one apply() call; the accessor methods return the same values as the constructor
     * properties.
     */
    class ApplyResult(val messages: List<String>, val requiresRestart: Boolean, val hotReloaded: Boolean, val helperScheduled: Boolean) {
        fun messages(): List<String> {
            return messages
        }

        fun requiresRestart(): Boolean {
            return requiresRestart
        }

        fun hotReloaded(): Boolean {
            return hotReloaded
        }

        fun helperScheduled(): Boolean {
            return helperScheduled
        }
    }

    /**
     * Returns the user-facing messages and the restart decision; per-item state is written as each
     * item is handled and persisted once by DlcStateConfig.save() at the end.
     */
    @JvmStatic
    fun apply(items: List<DlcItem>, mode: DlcApplyMode?): ApplyResult {
        val messages: MutableList<String> = ArrayList<String>()
        var requiresRestart = false
        var attemptedHotReload = false
        // The context wraps the same list as messages, so failures recorded anywhere through
        // recordApplyFailure land directly in the returned result.
        val applyContext: ApplyContext = ApplyContext(messages)
        // Must be set before any file work, because the copy/move/delete helpers report through
        // CURRENT_APPLY_CONTEXT and record nothing when it is unset.
        CURRENT_APPLY_CONTEXT.set(applyContext)
        try {
            // Conflict paths are handled before the item loop, so game files an enabled item
            // conflicts with are moved aside before that item's own files are copied.
            val conflictResult: DlcConflictPathResult = applyDlcConflictPaths(items)
            if (!conflictResult.messages.isEmpty()) {
                messages.addAll(conflictResult.messages)
            }
            if (conflictResult.changed) {
                requiresRestart = true
            }
            for (item in items) {
                // Read before this iteration overwrites the state, since both the restart check
                // and removeItem need what was applied last time.
                val previous: DlcState? = DlcStateConfig.getState(item.id)
                val wasEnabled = previous != null && previous.enabled
                if (requiresRestartOnToggle(item)) {
                    // When a runtime baseline exists the decision compares against it rather than
                    // the stored state: e.g. baseline true, item disabled then re-enabled before
                    // restarting gives baseline == item.enabled, so no restart is asked for.
                    val baselineEnabled: Boolean? = DlcRuntimeState.getBaselineEnabled(item.id)
                    if (baselineEnabled != null) {
                        if (baselineEnabled != item.enabled) {
                            requiresRestart = true
                        }
                    } else if (item.enabled != wasEnabled) {
                        requiresRestart = true
                    }
                }

                if (item.enabled) {
                    if (!wasEnabled) {
                        messages.add("Enabled " + item.name)
                    }
                    // Passing wasEnabled lets applyItem skip taking a fresh backup when the item
                    // is only being re-applied.
                    val statePaths: List<Path> = applyItem(item, wasEnabled)
                    // An empty list (failure, no sources, or an unsupported type) leaves the
                    // previous state untouched rather than recording an enabled item with no
                    // targets.
                    if (!statePaths.isEmpty()) {
                        val state: DlcState = DlcState()
                        state.enabled = true
                        // Stored game-relative; resolveStoredPath turns them back into paths when
                        // the item is later removed.
                        state.appliedTargets = statePaths.map { DlcPathUtil.toGameRelativePath(it) }
                        DlcStateConfig.setState(item.id, state)
                    }
                } else {
                    if (wasEnabled) {
                        messages.add("Disabled " + item.name)
                        // Removal works from the targets recorded in the previous state, not from
                        // the item's current sources.
                        val removed: RemovalResult = removeItem(item, previous)
                        messages.addAll(removed.messages)
                    }
                    // A disabled state is written even when the item was never enabled, so every
                    // item in the list ends up with a stored state.
                    val state: DlcState = DlcState()
                    state.enabled = false
                    state.appliedTargets = emptyList()
                    DlcStateConfig.setState(item.id, state)
                }
            }
            // Runs after the item loop, so preset conflicts are reconciled against files as they
            // stand once items have been applied.
            val presetConflictResult: PresetConflictPathResult = applyPresetConflictPaths()
            if (!presetConflictResult.messages.isEmpty()) {
                messages.addAll(presetConflictResult.messages)
            }
            if (presetConflictResult.changed && DlcPresetRuntimeState.hasAppliedFileConflictChangesFromBaseline()) {
                requiresRestart = true
            }
        } finally {
            // Cleared in finally so a later call on the same thread, or a helper used outside
            // apply(), never writes into this call's messages.
            CURRENT_APPLY_CONTEXT.remove()
        }
        if (applyContext.helperScheduled) {
            requiresRestart = true
        }
        // Reached only when the try block completed; if it throws, the state changes made so far
        // are not saved here.
        DlcStateConfig.save()
        return ApplyResult(messages, requiresRestart, attemptedHotReload, applyContext.helperScheduled)
    }

    /**
     * Messages from the conflict pass and whether any path was moved in either direction.
     */
    private class DlcConflictPathResult(val messages: List<String>, val changed: Boolean)

    /**
     * Reconciles the "conflicts" backup root with the conflict patterns of enabled items. Desired
     * paths are existing game files matching a pattern; current paths are those already present
     * under the backup root. Example: an enabled item lists mods/foo*.jar and the game has
     * mods/foo1.jar, so foo1.jar is moved into the backup root; once no enabled item lists a
     * matching pattern, the restore loop moves it back.
     */
    private fun applyDlcConflictPaths(items: Collection<DlcItem>): DlcConflictPathResult {
        val messages: MutableList<String> = ArrayList<String>()
        val desiredPatterns: MutableSet<String> = collectEnabledDlcConflictPathPatterns(items)
        val desiredPaths: MutableSet<String> = resolveExistingConflictTargets(desiredPatterns)
        val currentPaths: MutableSet<String> = LinkedHashSet<String>(collectConflictBackupRelativePaths())
        var changed = false

        /**
         * Only paths not already backed up are moved, so files moved aside by an earlier call are
         * not touched again.
         */
        val toDisable: MutableSet<String> = LinkedHashSet<String>(desiredPaths)
        toDisable.removeAll(currentPaths)
        for (key in toDisable) {
            if (disableDlcConflictPath(key, messages)) {
                changed = true
                // A newly moved path is added to currentPaths, but since it matches a desired
                // pattern the restore loop below leaves it in place.
                currentPaths.add(key)
            }
        }

        val snapshot: MutableSet<String> = LinkedHashSet<String>(currentPaths)
        for (key in snapshot) {
            // Restoration is decided by pattern match, not by membership in desiredPaths, because
            // a backed-up file no longer exists in the game directory and so can never be found
            // again by resolveExistingConflictTargets.
            if (!matchesAnyConflictPattern(desiredPatterns, key) && restoreDlcConflictPath(key, messages)) {
                changed = true
            }
        }

        return DlcConflictPathResult(messages, changed)
    }

    /**
     * Gathers normalized path patterns from the conflicts lists of enabled items only.
     */
    private fun collectEnabledDlcConflictPathPatterns(items: Collection<DlcItem>?): MutableSet<String> {
        val result: MutableSet<String> = LinkedHashSet<String>()
        if (items == null || items.isEmpty()) {
            return result
        }
        for (item in items) {
            if (!item.enabled) continue
            val conflicts = item.conflicts
            if (conflicts.isNullOrEmpty()) continue
            for (conflict in conflicts) {
                if (conflict.isNullOrBlank()) continue
                // An entry that names a known item by identifier is not treated as a file path
                // pattern.
                if (DlcRuntimeState.getItemByIdentifier(conflict) != null) continue
                val normalized = DlcPathUtil.normalizeRelativePath(conflict)
                if (normalized != null) {
                    result.add(normalized)
                }
            }
        }
        return result
    }

    /**
     * Expands each pattern to the files currently present under the game directory and returns
     * them as normalized game-relative keys, the same form used for keys under the backup root.
     */
    private fun resolveExistingConflictTargets(patterns: Set<String>?): MutableSet<String> {
        val result: MutableSet<String> = LinkedHashSet<String>()
        if (patterns == null || patterns.isEmpty()) {
            return result
        }
        val gameDir = DlcPaths.gameDir().toAbsolutePath().normalize()
        for (pattern in patterns) {
            for (match in DlcPathUtil.findMatches(gameDir, pattern)) {
                val normalized = DlcPathUtil.normalizeRelativePath(gameDir.relativize(match.toAbsolutePath().normalize()).toString())
                if (normalized != null) {
                    result.add(normalized)
                }
            }
        }
        return result
    }

    /**
     * Lists what is currently held under the conflicts backup root as normalized keys relative to
     * that root; on an IOException the failure is recorded and the keys gathered so far are
     * returned.
     */
    private fun collectConflictBackupRelativePaths(): MutableSet<String> {
        val result: MutableSet<String> = LinkedHashSet<String>()
        val backupRoot = resolveDlcConflictBackupRoot()
        if (backupRoot == null || !Files.exists(backupRoot)) {
            return result
        }
        val normalizedRoot: Path = backupRoot.toAbsolutePath().normalize()
        try {
            Files.walk(normalizedRoot).use { stream -> stream.filter { DlcApplierCollectConflictBackupRelativePathsClosure1x1(it) }.forEach { path: Path ->
                val normalized = DlcPathUtil.normalizeRelativePath(normalizedRoot.relativize(path.toAbsolutePath().normalize()).toString())
                if (normalized != null) {
                    result.add(normalized)
                }
            } }
        } catch (ignored: IOException) {
            recordApplyFailure(ignored)
        }
        return result
    }

    private fun matchesAnyConflictPattern(patterns: Set<String>?, relative: String?): Boolean {
        // With no desired patterns this returns false for every key, so every backed-up conflict
        // path is restored.
        if (patterns == null || patterns.isEmpty() || relative.isNullOrBlank()) {
            return false
        }
        for (pattern in patterns) {
            if (DlcPathUtil.matches(pattern, relative)) {
                return true
            }
        }
        return false
    }

    private fun disableDlcConflictPath(relative: String, messages: MutableList<String>): Boolean {
        return disableConflictPath(relative, resolveDlcConflictBackupRoot(), messages, "Failed to disable DLC conflict path: " + relative)
    }

    private fun restoreDlcConflictPath(relative: String, messages: MutableList<String>): Boolean {
        return restoreConflictPath(relative, resolveDlcConflictBackupRoot(), messages, "Failed to restore DLC conflict path: " + relative)
    }

    /**
     * Prefers the exception text and falls back to the path-specific message when that text is
     * null or blank.
     */
    private fun addPathConflictMessage(messages: MutableList<String>, exception: IOException, fallback: String) {
        val message = exception.message
        if (message == null || message.isBlank()) {
            messages.add(fallback)
            return
        }
        messages.add(message)
    }

    private fun resolveConflictTarget(relative: String?): Path? {
        if (relative.isNullOrBlank()) {
            return null
        }
        val gameDir = DlcPaths.gameDir()
        val resolved = DlcPaths.resolveAgainstGameDir(relative)
        if (resolved == null) {
            return null
        }
        val normalizedGameDir = gameDir.toAbsolutePath().normalize()
        // startsWith compares whole path components, so a resolved path outside the normalized
        // game directory yields null and the path is never moved.
        return if (resolved.startsWith(normalizedGameDir)) resolved else null
    }

    /**
     * Mirrors the game-relative key under the backup root, so mods/a.jar is kept at
     * <backupRoot>/mods/a.jar and restoring moves it back to the same relative place.
     */
    private fun resolveConflictBackup(backupRoot: Path?, relative: String?): Path? {
        if (backupRoot == null || relative.isNullOrBlank()) {
            return null
        }
        val normalizedRelative = DlcPathUtil.normalizeRelativePath(relative)
        if (normalizedRelative == null) {
            return null
        }
        return backupRoot.resolve(normalizedRelative).normalize()
    }

    /**
     * DLC conflicts use a "conflicts" root, while preset conflicts use a separate "disabled" root,
     * so the two passes never restore each other's files.
     */
    private fun resolveDlcConflictBackupRoot(): Path? {
        val dlcRoot = DlcPaths.dlcRoot()
        return DlcTmpPaths.resolve(dlcRoot, "conflicts")
    }

    private class PresetConflictPathResult(val messages: List<String>, val changed: Boolean)

    /**
     * Diffs the paths presets want disabled against the paths already disabled and moves only the
     * difference. Paths are unioned across presets, so a path owned by several presets is moved
     * once. Example: current {A: [x]}, desired {B: [x, y]} leaves x where it is, disables y, and
     * records {B: [x, y]} if the move of y succeeds.
     */
    private fun applyPresetConflictPaths(): PresetConflictPathResult {
        /**
         * With the preset feature off, nothing is desired, so everything presets had disabled is
         * restored.
         */
        val desiredByPreset: Map<String, Set<String>> = if (DlcConfig.isPresetFuncOn()) DlcPresetRuntimeState.getDesiredDisabledRelativePathsByPreset() else emptyMap()
        val currentByPreset: Map<String, Set<String>> = DlcPresetRuntimeState.getAppliedDisabledRelativePathsByPreset()
        /**
         * Identical maps mean nothing to move, and the stored map is left unchanged.
         */
        if (currentByPreset == desiredByPreset) {
            return PresetConflictPathResult(emptyList(), false)
        }

        val messages: MutableList<String> = ArrayList<String>()
        var changed = false
        val current: MutableSet<String> = unionRelativePaths(currentByPreset)
        val desired: MutableSet<String> = unionRelativePaths(desiredByPreset)
        val restored: MutableSet<String> = LinkedHashSet<String>()
        val disabled: MutableSet<String> = LinkedHashSet<String>()

        val toRestore: MutableSet<String> = LinkedHashSet<String>(current)
        toRestore.removeAll(desired)
        for (relative in toRestore) {
            if (restorePresetConflictPath(relative, messages)) {
                restored.add(relative)
                changed = true
            }
        }

        val toDisable: MutableSet<String> = LinkedHashSet<String>(desired)
        toDisable.removeAll(current)
        for (relative in toDisable) {
            if (disablePresetConflictPath(relative, messages)) {
                disabled.add(relative)
                changed = true
            }
        }

        /**
         * The stored map reflects actual results, so a failed move is retried by a later apply.
         */
        DlcPresetRuntimeState.setAppliedDisabledRelativePathsByPreset(updateAppliedRelativePathsByPreset(currentByPreset, desiredByPreset, restored, disabled))
        return PresetConflictPathResult(messages, changed)
    }

    private fun disablePresetConflictPath(relative: String, messages: MutableList<String>): Boolean {
        return disableConflictPath(relative, resolvePresetConflictBackupRoot(), messages, "Failed to disable preset conflict path: " + relative)
    }

    /**
     * Moves a game file into the backup root and returns whether it ends up disabled.
     */
    private fun disableConflictPath(relative: String?, backupRoot: Path?, messages: MutableList<String>, fallbackMessage: String): Boolean {
        val target = resolveConflictTarget(relative)
        val backup = resolveConflictBackup(backupRoot, relative)
        if (target == null || backup == null) {
            return false
        }
        // A missing target whose backup already exists counts as already disabled. If the helper
        // reports that a pending move for the target was cancelled, success depends on whether the
        // backup is now present.
        if (!Files.exists(target)) {
            if (Files.exists(backup)) {
                return true
            }
            if (DlcFileOpsHelperClient.cancelPendingOperation(target, "move")) {
                return Files.exists(backup)
            }
            return false
        }
        try {
            // Any stale backup is deleted first so the move replaces it instead of mixing old and
            // new content.
            deleteRecursiveIfExists(backup)
            if (backup.parent != null) {
                Files.createDirectories(backup.parent)
            }
            moveWithHelperFallback(target, backup, true)
            // Prunes directories left empty by the move, stopping below the game directory and
            // below the backup root.
            cleanupEmptyParents(target.parent, DlcPaths.gameDir())
            cleanupEmptyParents(backup.parent, backupRoot)
            return true
        } catch (exception: IOException) {
            addPathConflictMessage(messages, exception, fallbackMessage)
            recordApplyFailure(exception)
        }
        return false
    }

    private fun restorePresetConflictPath(relative: String, messages: MutableList<String>): Boolean {
        return restoreConflictPath(relative, resolvePresetConflictBackupRoot(), messages, "Failed to restore preset conflict path: " + relative)
    }

    /**
     * Inverse of disableConflictPath: moves the backup back into the game directory, treating a
     * missing backup with a present target as already restored.
     */
    private fun restoreConflictPath(relative: String?, backupRoot: Path?, messages: MutableList<String>, fallbackMessage: String): Boolean {
        val target = resolveConflictTarget(relative)
        val backup = resolveConflictBackup(backupRoot, relative)
        if (target == null || backup == null) {
            return false
        }
        if (!Files.exists(backup)) {
            if (Files.exists(target)) {
                return true
            }
            if (DlcFileOpsHelperClient.cancelPendingOperation(backup, "move")) {
                return Files.exists(target)
            }
            return false
        }
        try {
            // Whatever now sits at the target is removed so the backed-up version wins.
            deleteRecursiveIfExists(target)
            if (target.parent != null) {
                Files.createDirectories(target.parent)
            }
            moveWithHelperFallback(backup, target, true)
            cleanupEmptyParents(backup.parent, backupRoot)
            return true
        } catch (exception: IOException) {
            addPathConflictMessage(messages, exception, fallbackMessage)
            recordApplyFailure(exception)
        }
        return false
    }

    private fun resolvePresetConflictBackupRoot(): Path? {
        val dlcRoot = DlcPaths.dlcRoot()
        return DlcTmpPaths.resolve(dlcRoot, "disabled")
    }

    /**
     * Merges the path sets of all presets into one ordered set; null or empty input gives an empty
     * set.
     */
    private fun unionRelativePaths(byPreset: Map<String, Set<String>>?): MutableSet<String> {
        val result: MutableSet<String> = LinkedHashSet<String>()
        if (byPreset == null || byPreset.isEmpty()) {
            return result
        }
        for (paths in byPreset.values) {
            result.addAll(paths)
        }
        return result
    }

    /**
     * Builds the next per-preset map of disabled paths. A path wanted both before and now keeps
     * its desired owners; a newly wanted path is recorded only if disabling it succeeded; a
     * dropped path stays under its old owners only if restoring it failed.
     */
    private fun updateAppliedRelativePathsByPreset(
        currentByPreset: Map<String, Set<String>>,
        desiredByPreset: Map<String, Set<String>>,
        restored: Set<String>,
        disabled: Set<String>
    ): Map<String, Set<String>> {
        val next: MutableMap<String, MutableSet<String>> = LinkedHashMap<String, MutableSet<String>>()
        val current = unionRelativePaths(currentByPreset)
        val desired = unionRelativePaths(desiredByPreset)
        val all: MutableSet<String> = LinkedHashSet<String>(current)
        all.addAll(desired)

        for (relative in all) {
            val currentHas = current.contains(relative)
            val desiredHas = desired.contains(relative)
            if (currentHas && desiredHas) {
                assignRelativePathOwners(next, desiredByPreset, relative)
            } else if (!currentHas && desiredHas) {
                if (disabled.contains(relative)) {
                    assignRelativePathOwners(next, desiredByPreset, relative)
                }
            } else if (currentHas && !desiredHas) {
                if (!restored.contains(relative)) {
                    assignRelativePathOwners(next, currentByPreset, relative)
                }
            }
        }
        return next
    }

    /**
     * Adds the path under every preset whose set contains it, skipping blank preset names.
     */
    private fun assignRelativePathOwners(target: MutableMap<String, MutableSet<String>>, ownersByPreset: Map<String, Set<String>>?, relative: String?) {
        if (ownersByPreset == null || relative.isNullOrBlank()) {
            return
        }
        for (entry in ownersByPreset.entries) {
            val presetName: String = entry.key
            val paths = entry.value
            if (presetName.isBlank() || !paths.contains(relative)) {
                continue
            }
            target.computeIfAbsent(presetName) { ignored: String -> LinkedHashSet<String>() }.add(relative)
        }
    }

    /**
     * Walks upward deleting empty directories until it reaches stopExclusive, a non-directory, a
     * non-empty directory or an IO error. Example: start game/mods/sub with stop game deletes sub
     * if empty, then stops at mods if it still has files. With a null stop it only ends at the
     * first non-empty directory or the root.
     */
    private fun cleanupEmptyParents(start: Path?, stopExclusive: Path?) {
        if (start == null) {
            return
        }
        val stop = if (stopExclusive == null) null else stopExclusive.toAbsolutePath().normalize()
        var current: Path? = start.toAbsolutePath().normalize()
        while (current != null && current != stop) {
            try {
                if (!Files.isDirectory(current) || !isDirectoryEmpty(current)) {
                    return
                }
                Files.deleteIfExists(current)
            } catch (ignored: IOException) {
                return
            }
            current = current.parent
        }
    }

    @Throws(IOException::class)
    private fun isDirectoryEmpty(directory: Path): Boolean {
        // findAny on the listing stream is empty exactly when the directory has no entries; use
        // closes the stream.
        Files.list(directory).use { stream -> return stream.findAny().isEmpty }
    }

    /**
     * Toggling these types needs a restart; the other types do not trigger one here.
     */
    private fun requiresRestartOnToggle(item: DlcItem): Boolean {
        return item.type === DlcType.MOD || item.type === DlcType.TACZ_PACK || DlcConfigTypeSupport.isConfigType(item)
    }

    /**
     * Copies an item's sources to their targets and returns the paths to record as its state. On
     * an IOException the failure is recorded and the paths copied before it are still returned, so
     * state covers what was actually written.
     */
    private fun applyItem(item: DlcItem, wasEnabled: Boolean): MutableList<Path> {
        val statePaths: MutableList<Path> = ArrayList<Path>()
        try {
            if (item.type === DlcType.UNKNOWN) {
                // UNKNOWN items carry their own target via appliedTargetRaw instead of a fixed
                // per-type directory.
                val target = DlcPaths.resolveAppliedTarget(item.appliedTargetRaw)
                if (target == null) {
                    return statePaths
                }
                val sources = item.sourcePaths
                if (sources.isEmpty()) {
                    return statePaths
                }
                val dirTarget = DlcPaths.isAppliedTargetDirectory(item.appliedTargetRaw, target, sources.get(0))
                // A file target can take only one source; several sources with a file target apply
                // nothing.
                if (!dirTarget && sources.size > 1) {
                    return statePaths
                }
                // Config types take per-item backups so they can be restored on disable, instead
                // of the timestamped copies made by backupExisting.
                if (DlcConfigTypeSupport.isConfigType(item)) {
                    return applyConfigItem(item, sources, target, dirTarget, wasEnabled)
                }
                if (dirTarget) {
                    Files.createDirectories(target)
                    for (source in sources) {
                        val resolved = target.resolve(source.getFileName().toString())
                        // A backup is taken only on first enable, so re-applying an already
                        // enabled item does not pile up backups of its own files.
                        if (!wasEnabled && Files.exists(resolved)) {
                            backupExisting(resolved)
                        }
                        copyRecursive(source, resolved)
                        statePaths.add(resolved)
                    }
                } else {
                    val parent = target.parent
                    if (parent != null) {
                        Files.createDirectories(parent)
                    }
                    val source = sources.get(0)
                    if (!wasEnabled && Files.exists(target)) {
                        backupExisting(target)
                    }
                    copyRecursive(source, target)
                    statePaths.add(target)
                }
                return statePaths
            }
            val targetDirs: List<Path>
            targetDirs = when (item.type) {
                DlcType.MOD -> listOf<Path>(DlcPaths.modsDir())
                // Resource and data packs may have several roots, and the source is copied into
                // each, so one item can record several targets.
                DlcType.RESOURCE_PACK -> DlcConfig.getResourcepackRoots()
                DlcType.DATA_PACK -> DlcConfig.getDatapackRoots()
                DlcType.TACZ_PACK -> listOf<Path>(DlcPaths.taczDir())
                else -> emptyList<Path>()
            }

            for (targetDir in targetDirs) {
                Files.createDirectories(targetDir)
                // The root directory is created even when the item has no sourcePath.
                val sourcePath = item.sourcePath ?: continue
                val target: Path = targetDir.resolve(sourcePath.fileName.toString())
                if (!wasEnabled && Files.exists(target)) {
                    backupExisting(target)
                }
                copyRecursive(sourcePath, target)
                statePaths.add(target)
            }
        } catch (ignored: IOException) {
            recordApplyFailure(ignored)
        }

        return statePaths
    }

    /**
     * Same placement rules as the UNKNOWN branch of applyItem, but the returned state paths are
     * the backup or marker locations, not the copied targets; restoreConfigItem reads them back by
     * index.
     */
    @Throws(IOException::class)
    private fun applyConfigItem(item: DlcItem, sources: List<Path>, targetRoot: Path, dirTarget: Boolean, wasEnabled: Boolean): MutableList<Path> {
        val statePaths: MutableList<Path> = ArrayList<Path>()
        if (dirTarget) {
            Files.createDirectories(targetRoot)
            for (source in sources) {
                val target: Path = targetRoot.resolve(source.getFileName().toString())
                val statePath: Path = backupConfigTarget(item.id, target, !wasEnabled)
                copyRecursive(source, target)
                statePaths.add(statePath)
            }
        } else {
            val parent = targetRoot.parent
            if (parent != null) {
                Files.createDirectories(parent)
            }
            val source = sources.get(0)
            val statePath: Path = backupConfigTarget(item.id, targetRoot, !wasEnabled)
            copyRecursive(source, targetRoot)
            statePaths.add(statePath)
        }
        return statePaths
    }

    /**
     * On first enable (shouldCreate) it clears any old backup and marker, then copies an existing
     * target to the backup path, or writes a marker file when there is nothing to keep, and
     * returns whichever it created. On re-apply it touches nothing and returns the marker if
     * present, else the backup path.
     */
    @Throws(IOException::class)
    private fun backupConfigTarget(itemId: String?, target: Path, shouldCreate: Boolean): Path {
        val backupPath = DlcConfigTypeSupport.backupPathForItemTarget(itemId, target)
        val markerPath = DlcConfigTypeSupport.missingMarkerPath(backupPath)
        if (shouldCreate) {
            deleteRecursiveIfExists(backupPath)
            deleteRecursiveIfExists(markerPath)
            Files.createDirectories(DlcConfigTypeSupport.backupRootForItem(itemId))
            if (Files.exists(target)) {
                copyRecursive(target, backupPath)
                return backupPath
            }
            Files.writeString(markerPath, CONFIG_MISSING_MARKER)
            return markerPath
        }

        if (Files.exists(markerPath)) {
            return markerPath
        }
        return backupPath
    }

    /**
     * Per-call collector shared through CURRENT_APPLY_CONTEXT; helperScheduled turns into
     * requiresRestart once apply() finishes.
     */
    internal class ApplyContext(val messages: MutableList<String>) {
        var helperScheduled: Boolean = false
    }

    private class RemovalResult(val messages: List<String>)

    /**
     * Deletes each previously recorded target. Messages already starting with "Failed to " are
     * passed through; other failures are grouped into one message listing game-relative paths. A
     * previous state with no recorded targets removes nothing.
     */
    private fun removeItem(item: DlcItem, previous: DlcState?): RemovalResult {
        val messages: MutableList<String> = ArrayList<String>()
        if (previous == null || previous.appliedTargets == null) {
            return RemovalResult(messages)
        }
        /**
         * Config items are restored from their backups rather than deleted.
         */
        if (DlcConfigTypeSupport.isConfigType(item)) {
            restoreConfigItem(item, previous, messages)
            return RemovalResult(messages)
        }
        val failedPaths: MutableList<String> = ArrayList<String>()
        for (rawPath in previous.appliedTargets ?: mutableListOf<String?>()) {
            val path = resolveStoredPath(rawPath)
            try {
                deleteRecursive(path)
            } catch (ignored: IOException) {
                val message = ignored.message
                if (message != null && message.startsWith("Failed to ")) {
                    messages.add(message)
                } else {
                    failedPaths.add(DlcPathUtil.toGameRelativePath(path))
                }
            }
        }
        if (!failedPaths.isEmpty()) {
            messages.add("Failed to remove some files for " + item.name + ": " + failedPaths.joinToString(", "))
        }

        return RemovalResult(messages)
    }

    /**
     * Restores each config target from the backup or marker recorded when it was enabled. Targets
     * are recomputed from the item's current sources and paired by index with the stored paths.
     * Example: a target that did not exist at enable time has a marker as its state path, so the
     * target is deleted and the marker removed.
     */
    private fun restoreConfigItem(item: DlcItem, previous: DlcState, messages: MutableList<String>) {
        val targets = resolveConfigTargets(item)
        val stored: List<String?> = previous.appliedTargets ?: emptyList()
        for (i in targets.indices) {
            val target = targets[i]
            val fallbackBackup = DlcConfigTypeSupport.backupPathForItemTarget(item.id, target)
            val fallbackMarker = DlcConfigTypeSupport.missingMarkerPath(fallbackBackup)
            val storedPath: Path? = if (i < stored.size) resolveStoredPath(stored.get(i)) else null
            var statePath: Path
            var backupPath: Path
            var markerPath: Path
            // Without a stored path it searches for the per-item marker, then the per-item backup,
            // then the marker and backup at backupPathForTarget.
            if (storedPath == null || storedPath.toString().isBlank()) {
                statePath = if (Files.exists(fallbackMarker)) fallbackMarker else if (Files.exists(fallbackBackup)) fallbackBackup else {
                    val legacyBackup = DlcConfigTypeSupport.backupPathForTarget(target)
                    val legacyMarker = DlcConfigTypeSupport.missingMarkerPath(legacyBackup)
                    if (Files.exists(legacyMarker)) legacyMarker else legacyBackup
                }
            } else {
                statePath = storedPath
            }

            backupPath = statePath
            markerPath = statePath
            // A state path whose file name ends in .missing is a marker, so the real backup
            // location is looked up separately.
            if (Files.exists(statePath) && statePath.fileName != null && statePath.fileName.toString().endsWith(".missing")) {
                backupPath = fallbackBackup
                if (!Files.exists(backupPath)) {
                    backupPath = DlcConfigTypeSupport.backupPathForTarget(target)
                }
            } else if (statePath == fallbackBackup) {
                markerPath = fallbackMarker
            } else if (statePath == DlcConfigTypeSupport.backupPathForTarget(target)) {
                markerPath = DlcConfigTypeSupport.missingMarkerPath(statePath)
            } else {
                markerPath = DlcConfigTypeSupport.missingMarkerPath(statePath)
            }

            try {
                // A marker means the target did not exist before enable, so restoring means
                // deleting it; with no backup and no marker the target is also deleted.
                if (isMissingMarker(statePath) || isMissingMarker(markerPath)) {
                    deleteRecursiveIfExists(target)
                } else if (Files.exists(backupPath)) {
                    copyRecursive(backupPath, target)
                } else {
                    deleteRecursiveIfExists(target)
                }
                // Both backup and marker are removed after a restore so a later enable creates
                // fresh ones.
                deleteRecursiveIfExists(backupPath)
                deleteRecursiveIfExists(markerPath)
            } catch (ignored: IOException) {
                val message = ignored.message
                if (message != null && message.startsWith("Failed to ")) {
                    messages.add(message)
                } else {
                    messages.add("Failed to restore: " + DlcPathUtil.toGameRelativePath(target))
                }
            }
        }
    }

    /**
     * A regular file counts as a marker if its name ends in .missing or its trimmed content equals
     * CONFIG_MISSING_MARKER; a read error counts as not a marker.
     */
    private fun isMissingMarker(path: Path?): Boolean {
        if (path == null || !Files.isRegularFile(path)) {
            return false
        }
        val name = if (path.getFileName() == null) "" else path.getFileName().toString()
        if (name.endsWith(".missing")) {
            return true
        }
        try {
            val content = Files.readString(path)
            return CONFIG_MISSING_MARKER == content.trim()
        } catch (ignored: IOException) {
            return false
        }
    }

    /**
     * Repeats the target rules of applyItem/applyConfigItem so the order matches the stored state
     * paths; an item whose sources have changed since enable may pair targets with the wrong
     * entries.
     */
    private fun resolveConfigTargets(item: DlcItem?): MutableList<Path> {
        val targets: MutableList<Path> = ArrayList<Path>()
        if (item == null) {
            return targets
        }
        val targetRoot = DlcPaths.resolveAppliedTarget(item.appliedTargetRaw)
        if (targetRoot == null) {
            return targets
        }
        val sources = item.sourcePaths
        if (sources.isEmpty()) {
            return targets
        }
        val dirTarget = DlcPaths.isAppliedTargetDirectory(item.appliedTargetRaw, targetRoot, sources.get(0))
        if (!dirTarget && sources.size > 1) {
            return targets
        }
        if (dirTarget) {
            for (source in sources) {
                targets.add(targetRoot.resolve(source.fileName.toString()))
            }
        } else {
            targets.add(targetRoot)
        }
        return targets
    }

    @Throws(IOException::class)
    private fun copyRecursive(source: Path, target: Path) {
        if (Files.isDirectory(source)) {
            Files.walkFileTree(source, DlcApplierCopyRecursiveClosure(source, target))
        } else {
            copyWithHelperFallback(source, target)
        }
    }

    /**
     * Keeps a timestamped copy of a file about to be overwritten, e.g. foo.jar becomes
     * foo.jar.<millis>.bak.
     */
    private fun backupExisting(target: Path?) {
        if (target == null || !Files.exists(target)) {
            return
        }
        val dlcRoots = DlcConfig.getDlcRoots()
        // The backup root is chosen in order: the first DLC root's tmp backup, the game
        // directory's tmp backup, then gameDir/tmp/backup.
        val backupRoot = (if (!dlcRoots.isEmpty()) DlcTmpPaths.resolve(dlcRoots[0], "backup") else null)
                ?: DlcTmpPaths.resolve(DlcPaths.gameDir(), "backup")
                ?: DlcPaths.gameDir().resolve("tmp").resolve("backup")

        try {
            Files.createDirectories(backupRoot)
            val name = "${target.getFileName()}.${System.currentTimeMillis()}.bak"
            val backupTarget = backupRoot.resolve(name)
            copyRecursive(target, backupTarget)
        } catch (ignored: IOException) {
            // Best-effort backup.
        }
    }

    @Throws(IOException::class)
    private fun deleteRecursiveIfExists(path: Path?) {
        if (path != null && Files.exists(path)) {
            deleteRecursive(path)
        }
    }

    @Throws(IOException::class)
    private fun deleteRecursive(path: Path) {
        if (!Files.exists(path)) {
            return
        }
        Files.walkFileTree(path, DlcApplierDeleteRecursiveClosure())
    }

    @Throws(IOException::class)
    internal fun copyWithHelperFallback(source: Path?, target: Path?) {
        if (source == null || target == null) {
            return
        }
        if (DlcFileOpsHelperClient.cancelPendingDelete(target) && Files.exists(target)) {
            return
        }
        if (target.parent != null) {
            Files.createDirectories(target.parent)
        }
        try {
            Files.copy(
                source, target, StandardCopyOption.REPLACE_EXISTING
            )
        } catch (exception: IOException) {
            // A failed direct copy is handed to the helper; a successful schedule marks the
            // context so apply() reports a restart, otherwise the helper's message is thrown with
            // the original exception as cause.
            val result = DlcFileOpsHelperClient.scheduleCopy(source, target, true)
            if (result.ok()) {
                markHelperScheduled()
                return
            }
            throw IOException(result.message(), exception)
        }
    }

    @Throws(IOException::class)
    private fun moveWithHelperFallback(source: Path?, target: Path?, replaceExisting: Boolean) {
        if (source == null || target == null) {
            return
        }
        if (target.parent != null) {
            Files.createDirectories(target.parent)
        }
        try {
            if (replaceExisting) {
                Files.move(
                    source,
                    target,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } else {
                Files.move(source, target)
            }
        } catch (exception: IOException) {
            val result = DlcFileOpsHelperClient.scheduleMove(source, target, replaceExisting)
            if (result.ok()) {
                markHelperScheduled()
                return
            }
            throw IOException(result.message(), exception)
        }
    }

    @Throws(IOException::class)
    internal fun deleteWithHelperFallback(path: Path?) {
        if (path == null) {
            return
        }
        try {
            Files.deleteIfExists(path)
        } catch (exception: IOException) {
            val result = DlcFileOpsHelperClient.scheduleDelete(path)
            if (result.ok()) {
                markHelperScheduled()
                return
            }
            throw IOException(result.message(), exception)
        }
    }

    /**
     * Adds the exception message to the current apply context, skipping blank messages,
     * duplicates, and calls made outside apply().
     */
    private fun recordApplyFailure(exception: IOException?) {
        if (exception == null) {
            return
        }
        val message = exception.message
        if (message == null || message.isBlank()) {
            return
        }
        val context = CURRENT_APPLY_CONTEXT.get()
        if (context != null && !context.messages.contains(message)) {
            context.messages.add(message)
        }
    }

    /**
     * Outside apply() there is no context, so the flag is not recorded.
     */
    private fun markHelperScheduled() {
        val context = CURRENT_APPLY_CONTEXT.get()
        if (context != null) {
            context.helperScheduled = true
        }
    }

    /**
     * Relative stored paths are resolved against the game directory, the inverse of
     * toGameRelativePath in apply(); absolute paths are only normalized, and a null or blank value
     * yields an empty path.
     */
    private fun resolveStoredPath(rawPath: String?): Path {
        if (rawPath == null || rawPath.isBlank()) {
            return Path.of("")
        }
        val path = Path.of(rawPath)
        if (path.isAbsolute) {
            return path.normalize()
        }
        return DlcPaths.gameDir().resolve(path).normalize()
    }
}
