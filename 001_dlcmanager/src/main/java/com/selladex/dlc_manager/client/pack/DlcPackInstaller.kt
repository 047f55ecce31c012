/*
 * Installs a DLC Pack into the instance directory after checking compatibility, dependencies and
 * conflicts, and copies the pack's planned files into instanceRoot. Any existing file the install
 * would overwrite is moved aside into a per-pack directory under dlcRoot/tmp/pack. Each disk or
 * runtime change is first recorded in a DlcPackTransaction and saved to txn.dc in a staging
 * directory. This lets rollback remove written files, move displaced ones back in reverse order,
 * and revert enable/disable toggles. Uninstall reads meta.dc, disables DLC items sourced from
 * installed paths, deletes installed files, then moves displaced files back. Replacing an
 * installed pack backs up the old state, uninstalls, installs fresh, and restores the backup if
 * any step throws.
 */
package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.client.remote.DlcRemoteLoader
import com.selladex.dlc_manager.client.update.DlcUpdateVersion
import com.selladex.dlc_manager.core.DlcApplier
import com.selladex.dlc_manager.core.DlcApplyMode
import com.selladex.dlc_manager.core.DlcItem
import com.selladex.dlc_manager.core.DlcPathUtil
import com.selladex.dlc_manager.core.DlcRuntimeState
import com.selladex.dlc_manager.core.DlcScanner
import com.selladex.dlc_manager.core.DlcType
import com.selladex.dlc_manager.platform.CrossPlatformRuntime

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.Comparator
import java.util.LinkedHashSet
import java.util.Locale

import kotlin.io.path.name
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Installs and uninstalls DLC Packs.
 */
class DlcPackInstaller(
    private val instanceRoot: Path,
    private val dlcRoot: Path
) {
    /**
     * Built only at the end of installFresh. filesWritten is the number of paths recorded in meta.
     * displacedFiles counts every path moved aside into the pack directory, including files moved
     * because they matched a configured conflict path. The four runtime counts come from the
     * transaction's enable/disable records.
     */
    class InstallReport(
        @JvmField val identifier: String,
        @JvmField val filesWritten: Int,
        @JvmField val displacedFiles: Int,
        @JvmField val enabledDlc: Int = 0,
        @JvmField val disabledDlc: Int = 0,
        @JvmField val enabledPresets: Int = 0,
        @JvmField val disabledPresets: Int = 0
    )

    /**
     * In this class progress is a fraction from 0 to 1, or -1 for a step whose progress can't be
     * measured, such as backing up or applying DLC item changes.
     */
    fun interface ProgressListener {
        fun onProgress(status: String?, progress: Float)
    }

    /**
     * The four flags only decide whether validatePrecheck lets an install continue when
     * dependencies must be enabled or conflicts disabled. Incompatible versions and missing
     * dependencies fail regardless of them. cancelChecker is polled between steps and
     * progressListener receives status updates.
     */
    class InstallOptions(
        @JvmField val enableMissingDlcDependencies: Boolean,
        @JvmField val enableMissingPresetDependencies: Boolean,
        @JvmField val disableDlcConflicts: Boolean,
        @JvmField val disablePresetConflicts: Boolean,
        @JvmField val cancelChecker: DlcDownloadService.CancelChecker? = null,
        @JvmField val progressListener: ProgressListener? = null
    ) {
        /**
         * Returns a new options object with only the cancel checker replaced. The receiver is
         * unchanged, so callers must keep the returned value.
         */
        fun withCancelChecker(cancelChecker: DlcDownloadService.CancelChecker?): InstallOptions {
            return InstallOptions(
                enableMissingDlcDependencies,
                enableMissingPresetDependencies,
                disableDlcConflicts,
                disablePresetConflicts,
                cancelChecker,
                progressListener
            )
        }

        /**
         * Same copy-with-one-change pattern as withCancelChecker, replacing only the progress
         * listener.
         */
        fun withProgressListener(progressListener: ProgressListener?): InstallOptions {
            return InstallOptions(
                enableMissingDlcDependencies,
                enableMissingPresetDependencies,
                disableDlcConflicts,
                disablePresetConflicts,
                cancelChecker,
                progressListener
            )
        }

        companion object {
            /**
             * All four flags are off, so any required runtime change makes validatePrecheck throw.
             * install uses this when no options are passed or options is null.
             */
            @JvmStatic
            fun strict(): InstallOptions {
                return InstallOptions(
                    false,
                    false,
                    false,
                    false
                )
            }

            /**
             * All four flags are on, so every runtime change that precheck reports is allowed to
             * be applied during install.
             */
            @JvmStatic
            fun applyConfirmedRuntimeChanges(): InstallOptions {
                return InstallOptions(
                    true,
                    true,
                    true,
                    true
                )
            }
        }
    }

    /**
     * The lists are copies of the resolution sets, so they keep first-seen order and hold no
     * duplicates.
     */
    class PrecheckResult(
        @JvmField val plan: DlcPackInstallPlan,
        @JvmField val incompatibleVersions: List<String>,
        @JvmField val missingDependencies: List<String>,
        @JvmField val dlcToEnable: List<String>,
        @JvmField val presetsToEnable: List<String>,
        @JvmField val dlcToDisable: List<String>,
        @JvmField val presetsToDisable: List<String>
    ) {
        /**
         * Read from the plan once, when the result is constructed.
         */
        @JvmField
        val forbiddenPaths: List<String> = plan.forbiddenPaths

        /**
         * True exactly when validatePrecheck would throw no matter which options are passed.
         */
        fun hasBlockingIssues(): Boolean {
            return incompatibleVersions.isNotEmpty() || missingDependencies.isNotEmpty()
        }

        /**
         * True when installing would toggle at least one DLC item or preset; these are the only
         * cases the InstallOptions flags can permit.
         */
        fun requiresRuntimeConfirmation(): Boolean {
            return dlcToEnable.isNotEmpty() ||
                presetsToEnable.isNotEmpty() ||
                dlcToDisable.isNotEmpty() ||
                presetsToDisable.isNotEmpty()
        }
    }

    /**
     * filesDeleted counts installed paths that still existed and were deleted. filesRestored
     * counts displaced files moved back into the instance.
     */
    class UninstallReport(
        @JvmField val identifier: String,
        @JvmField val filesDeleted: Int,
        @JvmField val filesRestored: Int
    )

    /**
     * LinkedHashSet keeps messages in the order the checks run.
     */
    private class CompatibilityResolution {
        val incompatible: LinkedHashSet<String> = LinkedHashSet()
    }

    /**
     * Sets drop repeats, so a dependency listed twice, or reached through two items, appears only
     * once.
     */
    private class DependencyResolution {
        val missing: LinkedHashSet<String> = LinkedHashSet()
        val dlcToEnable: LinkedHashSet<String> = LinkedHashSet()
        val presetsToEnable: LinkedHashSet<String> = LinkedHashSet()
    }

    /**
     * Holds only items and presets that are currently enabled, since those are the only ones
     * needing a change.
     */
    private class ConflictResolution {
        val dlcToDisable: LinkedHashSet<String> = LinkedHashSet()
        val presetsToDisable: LinkedHashSet<String> = LinkedHashSet()
    }

    fun install(pack: DlcPackPackage): InstallReport {
        return install(pack, false)
    }

    fun install(pack: DlcPackPackage, replaceExisting: Boolean): InstallReport {
        return install(pack, replaceExisting, InstallOptions.strict())
    }

    fun install(pack: DlcPackPackage, options: InstallOptions): InstallReport {
        return install(pack, false, options)
    }

    /**
     * An existing meta.dc marks the pack as installed. In that case replaceExisting decides
     * between failing and replacing.
     */
    fun install(pack: DlcPackPackage, replaceExisting: Boolean, options: InstallOptions?): InstallReport {
        val effectiveOptions = options ?: InstallOptions.strict()
        val metadata = pack.metadata
        val identifier = metadata.identifier
        val packDir = packDir(identifier)
        val metaPath = packDir.resolve("meta.dc")
        // A pack directory left with only a cf_cache subtree by deletePackInstallState has no
        // meta.dc, so it counts as not installed.
        if (Files.exists(metaPath)) {
            if (!replaceExisting) {
                throw IOException("DLC Pack already installed: $identifier")
            }
            return replaceInstalledPack(pack, effectiveOptions, packDir, metaPath)
        }
        return installFresh(pack, effectiveOptions)
    }

    private fun replaceInstalledPack(
        pack: DlcPackPackage,
        options: InstallOptions,
        packDir: Path,
        metaPath: Path
    ): InstallReport {
        // A null result from load is reported as not installed, even though meta.dc exists at this
        // point.
        val oldMeta = DlcPackMeta.load(metaPath)
            ?: throw IOException("DLC Pack is not installed: ${pack.metadata.identifier}")
        // Validated against the current runtime state before anything is touched, so a failure
        // here leaves the old installation intact. installFresh validates again after the
        // uninstall.
        val precheck = precheck(pack)
        validatePrecheck(precheck, options)

        val staging = stagingDir(pack.metadata.identifier)
        val backupDir = staging.resolve("replacement_backup")
        val txnPath = staging.resolve("txn.dc")
        // This transaction only marks the replacement. The per-file records go into the separate
        // transaction that installFresh creates in its own staging directory.
        val txn = DlcPackTransaction.running(pack.metadata.identifier, staging.name)
        txn.replacement = true
        var backedUp = false
        var enabledItems: List<DlcItem> = emptyList()
        try {
            options.progressListener?.onProgress("Backing up ${pack.metadata.identifier}", -1f)
            Files.createDirectories(staging)
            txn.save(txnPath)

            // The backup must exist before uninstall deletes installed files and moves displaced
            // ones back. Enabled items must be collected before uninstall disables them.
            backupExistingInstallation(oldMeta, packDir, backupDir)
            backedUp = true
            enabledItems = collectEnabledPackDlcItems(oldMeta)

            options.progressListener?.onProgress("Uninstalling ${oldMeta.identifier}", -1f)
            uninstall(oldMeta.identifier, options.progressListener)
            val installReport = installFresh(pack, options)
            txn.status = DlcPackTransaction.Status.COMMITTED
            txn.save(txnPath)
            return installReport
        } catch (error: Throwable) {
            try {
                if (backedUp) {
                    restoreExistingInstallation(oldMeta, packDir, backupDir)
                    reenableDlcItems(enabledItems)
                }
            } catch (restoreError: Throwable) {
                // The restore failure is attached to the original error, so the first cause is the
                // one thrown.
                error.addSuppressed(restoreError)
            }
            if (error is IOException) {
                throw error
            }
            throw IOException("Failed to replace DLC Pack: ${pack.metadata.identifier}", error)
        } finally {
            // Runs on success and failure alike, so the backup and this txn.dc never outlive the
            // call.
            deleteRecursive(staging)
        }
    }

    private fun installFresh(pack: DlcPackPackage, options: InstallOptions): InstallReport {
        val metadata = pack.metadata
        val identifier = metadata.identifier
        val packDir = packDir(identifier)
        val metaPath = packDir.resolve("meta.dc")
        // Checked again because the replace path reaches here after uninstall, and a direct call
        // could race with another install of the same identifier.
        if (Files.exists(metaPath)) {
            throw IOException("DLC Pack already installed: $identifier")
        }

        // Runs the same checks as precheck, and validatePrecheck throws before any directory is
        // created.
        val plan = DlcPackInstallPlan.build(pack, instanceRoot, dlcRoot)
        val compatibility = resolveCompatibility(metadata)
        val dependencies = resolveDependencies(metadata.dependencies)
        val conflicts = resolveIdentifierConflicts(metadata.conflicts)
        val precheck = PrecheckResult(
            plan,
            ArrayList(compatibility.incompatible),
            ArrayList(dependencies.missing),
            ArrayList(dependencies.dlcToEnable),
            ArrayList(dependencies.presetsToEnable),
            ArrayList(conflicts.dlcToDisable),
            ArrayList(conflicts.presetsToDisable)
        )
        validatePrecheck(precheck, options)

        val staging = stagingDir(identifier)
        val txnPath = staging.resolve("txn.dc")
        val txn = DlcPackTransaction.running(identifier, staging.name)
        // Starts with no installed paths; each copied file is appended. meta.dc is written only
        // after every file is in place, so it exists only for a completed install.
        val meta = DlcPackMeta(
            identifier,
            metadata.version,
            pack.format.name,
            Instant.now().toString(),
            emptyList()
        )

        try {
            // Cancellation is polled only at these points. A file copy that has started always
            // completes before the next check.
            checkCanceled(options.cancelChecker)
            options.progressListener?.onProgress("Preparing $identifier", 0f)
            Files.createDirectories(staging)
            Files.createDirectories(packDir)

            // pack.dc and the icon go under metadata/, which isPackRecordPath treats as a pack
            // record, so uninstall never moves them into the instance.
            archiveMetadata(pack, packDir)
            options.progressListener?.onProgress("Applying runtime changes", 0.05f)
            // Runtime toggles come first, then conflicting files are moved aside. Both record each
            // change in the transaction before making it.
            applyRuntimeChanges(dependencies, conflicts, txn, txnPath)
            moveConfiguredConflicts(metadata.conflicts, packDir, txn, txnPath)

            val manifestFiles = DlcPackCFResolver.downloadManifestFiles(pack, staging, packDir, options.cancelChecker) { status, progress ->
                val normalized = if (progress < 0f) -1f else 0.05f + progress.coerceIn(0f, 1f) * 0.90f
                options.progressListener?.onProgress(status, normalized)
            }
            val resolvedPlan = DlcPackInstallPlan.merge(plan, manifestFiles, instanceRoot, dlcRoot)
            // coerceAtLeast(1) avoids dividing by zero for an empty plan. The copy phase spans
            // 0.95–0.98, so with 4 files the third (index 2) reports 0.95 + 2/4 × 0.03 = 0.965.
            val totalFiles = resolvedPlan.files.size.coerceAtLeast(1)
            for ((index, file) in resolvedPlan.files.withIndex()) {
                checkCanceled(options.cancelChecker)
                val relativePath = file.relativePath
                options.progressListener?.onProgress("Installing $relativePath", 0.95f + index.toFloat() / totalFiles * 0.03f)
                val target = DlcPathUtil.resolveInside(instanceRoot, relativePath)
                // An existing target is moved to the same relative path inside packDir. It is
                // recorded before the move; rollback skips a recorded path whose archived copy is
                // absent.
                if (Files.exists(target)) {
                    val displaced = DlcPathUtil.resolveInside(packDir, relativePath)
                    txn.addMovedPath(relativePath)
                    txn.save(txnPath)
                    Files.createDirectories(displaced.parent)
                    Files.move(target, displaced, StandardCopyOption.REPLACE_EXISTING)
                }
                // Recorded before the copy, so a copy that fails partway still leaves a path
                // rollback will delete.
                txn.addWrittenPath(relativePath)
                txn.save(txnPath)
                Files.createDirectories(target.parent)
                Files.copy(file.source, target, StandardCopyOption.REPLACE_EXISTING)
                meta.addInstalledPath(relativePath)
            }

            checkCanceled(options.cancelChecker)
            options.progressListener?.onProgress("Writing metadata", 0.98f)

            // save reports failure through its return value. Turning that into an exception sends
            // the install through rollback.
            if (!meta.save(metaPath)) {
                throw IOException("Failed to write DLC Pack meta: $metaPath")
            }

            // The committed status is saved and then the whole staging directory, including
            // txn.dc, is deleted.
            txn.status = DlcPackTransaction.Status.COMMITTED
            txn.save(txnPath)
            deleteRecursive(staging)
            options.progressListener?.onProgress("Installed $identifier", 1f)

            return InstallReport(
                identifier,
                meta.installedPaths.size,
                txn.movedPaths.size,
                txn.enabledDlc.size,
                txn.disabledDlc.size,
                txn.enabledPresets.size,
                txn.disabledPresets.size
            )
        } catch (error: Throwable) {
            // Rollback must run before deletePackInstallState, because the displaced files waiting
            // to be moved back live in packDir. deletePackInstallState then clears everything in
            // packDir except cf_cache.
            rollback(txn, packDir)
            // A DownloadCanceledException is recorded as CANCELLED; any other error as
            // ROLLED_BACK.
            txn.status = if (error is DlcDownloadService.DownloadCanceledException) DlcPackTransaction.Status.CANCELLED else DlcPackTransaction.Status.ROLLED_BACK
            txn.save(txnPath)
            deleteRecursive(staging)
            deletePackInstallState(packDir)
            if (error is IOException) {
                throw error
            }
            throw IOException("Failed to install DLC Pack: $identifier", error)
        }
    }

    /**
     * Copies the whole pack directory (meta.dc, metadata, displaced files, cf_cache) to pack_dir.
     * It also copies each installed path that is still a regular file in the instance to
     * installed; missing paths are skipped.
     */
    private fun backupExistingInstallation(oldMeta: DlcPackMeta, packDir: Path, backupDir: Path) {
        val backupPackDir = backupDir.resolve("pack_dir")
        val backupInstalledDir = backupDir.resolve("installed")
        copyRecursive(packDir, backupPackDir)

        for (relativePath in oldMeta.installedPaths) {
            val source = DlcPathUtil.resolveInside(instanceRoot, relativePath)
            if (!Files.isRegularFile(source)) continue
            val target = DlcPathUtil.resolveInside(backupInstalledDir, relativePath)
            Files.createDirectories(target.parent)
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * The order rebuilds the pre-uninstall layout. First the current cf_cache is saved, since the
     * new install may have downloaded into it. Then instance files the old uninstall moved back
     * are deleted, packDir is replaced with the old copy, the saved cache is laid over it, and the
     * old installed files are copied back. For example, a displaced config/a.toml returns to
     * packDir/config/a.toml while the pack's own config/a.toml returns to the instance.
     */
    private fun restoreExistingInstallation(oldMeta: DlcPackMeta, packDir: Path, backupDir: Path) {
        val backupPackDir = backupDir.resolve("pack_dir")
        val backupInstalledDir = backupDir.resolve("installed")
        val currentCacheBackup = backupDir.resolve("current_cf_cache")
        copyRecursive(packDir.resolve("cf_cache"), currentCacheBackup)
        deleteArchivedTargetsFromInstance(backupPackDir)
        deleteRecursive(packDir)
        copyRecursive(backupPackDir, packDir)
        copyRecursive(currentCacheBackup, packDir.resolve("cf_cache"))

        for (relativePath in oldMeta.installedPaths) {
            val source = DlcPathUtil.resolveInside(backupInstalledDir, relativePath)
            if (!Files.isRegularFile(source)) continue
            val target = DlcPathUtil.resolveInside(instanceRoot, relativePath)
            Files.createDirectories(target.parent)
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Only regular files in the backup are considered. Each one names an instance path that
     * uninstall had restored from the pack directory.
     */
    private fun deleteArchivedTargetsFromInstance(backupPackDir: Path) {
        if (!Files.isDirectory(backupPackDir)) return
        Files.walk(backupPackDir).use { stream ->
            stream.filter { isRegularFilePath(it) }
                .sorted(Comparator.reverseOrder())
                .forEach { archived -> deleteArchivedTarget(backupPackDir, archived) }
        }
    }

    /**
     * Pack records exist only inside the pack directory and have no instance copy, so they are
     * skipped. Empty parent directories are pruned up to instanceRoot.
     */
    private fun deleteArchivedTarget(backupPackDir: Path, archived: Path) {
        val relativePath = DlcPathUtil.normalizeRelativePath(backupPackDir.relativize(archived).toString()) ?: return
        if (isPackRecordPath(relativePath)) return
        val target = DlcPathUtil.resolveInside(instanceRoot, relativePath)
        Files.deleteIfExists(target)
        pruneEmptyParents(target.parent, instanceRoot)
    }

    /**
     * Read-only check callers can show before installing; it changes no files or runtime state. A
     * null pack is reported as an IOException.
     */
    fun precheck(pack: DlcPackPackage?): PrecheckResult {
        if (pack == null) {
            throw IOException("DLC Pack is not available")
        }
        val plan = DlcPackInstallPlan.build(pack, instanceRoot, dlcRoot)
        val compatibility = resolveCompatibility(pack.metadata)
        val dependencies = resolveDependencies(pack.metadata.dependencies)
        val conflicts = resolveIdentifierConflicts(pack.metadata.conflicts)
        return PrecheckResult(
            plan,
            ArrayList(compatibility.incompatible),
            ArrayList(dependencies.missing),
            ArrayList(dependencies.dlcToEnable),
            ArrayList(dependencies.presetsToEnable),
            ArrayList(conflicts.dlcToDisable),
            ArrayList(conflicts.presetsToDisable)
        )
    }

    /**
     * Checks run in a fixed order and only the first failure is thrown. For example, a pack that
     * is both incompatible and has missing dependencies reports only the incompatibility.
     */
    private fun validatePrecheck(precheck: PrecheckResult, options: InstallOptions) {
        if (precheck.incompatibleVersions.isNotEmpty()) {
            throw IOException("DLC Pack is incompatible with current modpack version: ${precheck.incompatibleVersions.joinToString(", ")}")
        }
        if (precheck.missingDependencies.isNotEmpty()) {
            throw IOException("DLC Pack dependencies are missing: ${precheck.missingDependencies.joinToString(", ")}")
        }
        if (precheck.dlcToEnable.isNotEmpty() && !options.enableMissingDlcDependencies) {
            throw IOException("DLC Pack dependencies must be enabled: ${precheck.dlcToEnable.joinToString(", ")}")
        }
        if (precheck.presetsToEnable.isNotEmpty() && !options.enableMissingPresetDependencies) {
            throw IOException("DLC Pack preset dependencies must be enabled: ${precheck.presetsToEnable.joinToString(", ")}")
        }
        if (precheck.dlcToDisable.isNotEmpty() && !options.disableDlcConflicts) {
            throw IOException("DLC Pack conflicts require disabling DLC: ${precheck.dlcToDisable.joinToString(", ")}")
        }
        if (precheck.presetsToDisable.isNotEmpty() && !options.disablePresetConflicts) {
            throw IOException("DLC Pack conflicts require disabling presets: ${precheck.presetsToDisable.joinToString(", ")}")
        }
    }

    fun uninstall(identifier: String): UninstallReport {
        return uninstall(identifier, null)
    }

    /**
     * The identifier is validated here so a bad value raises IOException before packDir can raise
     * IllegalArgumentException.
     */
    fun uninstall(identifier: String, progressListener: ProgressListener?): UninstallReport {
        if (!DlcPackMetadata.isValidIdentifier(identifier)) {
            throw IOException("Invalid DLC Pack identifier: $identifier")
        }

        val packDir = packDir(identifier)
        val meta = DlcPackMeta.load(packDir.resolve("meta.dc"))
            ?: throw IOException("DLC Pack is not installed: $identifier")

        // DLC items sourced from the pack's files are disabled and applied before those files are
        // deleted.
        uninstallInstalledDlcItems(meta, progressListener)

        var deleted = 0
        val deleteTotal = meta.installedPaths.size.coerceAtLeast(1)
        // Deletes in reverse install order. Progress covers 0–0.5; with 10 paths the sixth (index
        // 5) reports 5/10 × 0.5 = 0.25.
        for ((deleteIndex, relativePath) in meta.installedPaths.asReversed().withIndex()) {
            progressListener?.onProgress("Uninstalling $relativePath", deleteIndex.toFloat() / deleteTotal * 0.5f)
            val target = DlcPathUtil.resolveInside(instanceRoot, relativePath)
            // Paths that no longer exist are neither counted nor pruned.
            if (Files.deleteIfExists(target)) {
                deleted++
                pruneEmptyParents(target.parent, instanceRoot)
            }
        }

        // Move files displaced during install back from the pack directory into the instance
        var restored = 0
        // Whatever regular files remain in packDir, other than pack records, are the files
        // displaced during install. Each is moved back to the same relative path in the instance,
        // with progress covering 0.5–0.95.
        if (Files.isDirectory(packDir)) {
            Files.walk(packDir).use { stream ->
                val archivedFiles = stream.filter { isRegularFilePath(it) }
                    .sorted(Comparator.reverseOrder())
                    .toList()
                val restoreTotal = archivedFiles.size.coerceAtLeast(1)
                for ((restoreIndex, archived) in archivedFiles.withIndex()) {
                    val relativePath = DlcPathUtil.normalizeRelativePath(packDir.relativize(archived).toString()) ?: continue
                    progressListener?.onProgress("Restoring $relativePath", 0.5f + restoreIndex.toFloat() / restoreTotal * 0.45f)
                    // Skip internal pack records.
                    if (isPackRecordPath(relativePath)) continue
                    val target = DlcPathUtil.resolveInside(instanceRoot, relativePath)
                    Files.createDirectories(target.parent)
                    Files.move(archived, target, StandardCopyOption.REPLACE_EXISTING)
                    restored++
                }
            }
        }

        // Clears the pack directory except cf_cache, so meta.dc is gone and the pack no longer
        // counts as installed.
        deletePackInstallState(packDir)
        progressListener?.onProgress("Uninstalled $identifier", 1f)
        return UninstallReport(identifier, deleted, restored)
    }

    /**
     * Disables every enabled DLC item whose source is one of the pack's installed paths, or a
     * remote target configured by one of them. It sets a runtime override for each and applies
     * with RESTART_ONLY. Remote targets are deleted afterwards, or right away when the scan finds
     * no items.
     */
    private fun uninstallInstalledDlcItems(meta: DlcPackMeta, progressListener: ProgressListener?) {
        val installedPaths = installedRelativePaths(meta)
        if (installedPaths.isEmpty()) return

        // Must be computed while the installed config files still exist, since the remote loader
        // reads them from dlcRoot.
        val remoteTargetPaths = collectRemoteTargetPaths(installedPaths)
        val allItems = collectCurrentDlcItems(true)
        if (allItems.isEmpty()) {
            deleteRemoteTargets(remoteTargetPaths)
            return
        }

        var changed = false
        for (item in allItems) {
            if (!item.enabled || !isPackInstalledDlcItem(item, installedPaths, remoteTargetPaths)) continue
            item.enabled = false
            DlcRuntimeState.setOverride(item.id, false)
            changed = true
        }

        if (changed) {
            progressListener?.onProgress("Uninstalling installed DLC items", -1f)
            // The full item list is passed, not only the changed items.
            val result = DlcApplier.apply(allItems, DlcApplyMode.RESTART_ONLY)
            // Any apply message starting with "Failed to " aborts the uninstall before any file is
            // deleted.
            val failures = collectApplyFailures(result)
            if (failures.isNotEmpty()) {
                throw IOException("Failed to uninstall DLC Pack DLC items: ${failures.joinToString(", ")}")
            }
        }

        deleteRemoteTargets(remoteTargetPaths)
    }

    /**
     * Paths that normalizeRelativePath rejects are skipped, and the set drops duplicates.
     */
    private fun installedRelativePaths(meta: DlcPackMeta): LinkedHashSet<String> {
        val installedPaths = LinkedHashSet<String>()
        for (path in meta.installedPaths) {
            val relativePath = DlcPathUtil.normalizeRelativePath(path) ?: continue
            installedPaths.add(relativePath)
        }
        return installedPaths
    }

    /**
     * Uses the same matching as uninstallInstalledDlcItems but changes nothing. The result lists
     * the items to re-enable if a replacement fails.
     */
    private fun collectEnabledPackDlcItems(meta: DlcPackMeta): List<DlcItem> {
        val installedPaths = installedRelativePaths(meta)
        if (installedPaths.isEmpty()) return emptyList()
        val remoteTargetPaths = collectRemoteTargetPaths(installedPaths)
        return collectCurrentDlcItems(true).filter { it.enabled && isPackInstalledDlcItem(it, installedPaths, remoteTargetPaths) }
    }

    /**
     * Items are matched by id against a fresh scan, because the given objects come from a scan
     * taken before the uninstall.
     */
    private fun reenableDlcItems(items: List<DlcItem>) {
        if (items.isEmpty()) return
        val ids = items.map { it.id }.toSet()
        val allItems = collectCurrentDlcItems(true)
        for (item in allItems) {
            if (item.id !in ids) continue
            item.enabled = true
            DlcRuntimeState.setOverride(item.id, true)
        }
        DlcApplier.apply(allItems, DlcApplyMode.RESTART_ONLY)
    }

    /**
     * A null result or null message list yields no failures.
     */
    private fun collectApplyFailures(result: DlcApplier.ApplyResult?): List<String> {
        val messages = result?.messages()
        return messages?.filter { message -> message.startsWith("Failed to ") } ?: emptyList()
    }

    /**
     * An entry counts only when it has a config path, is not itself a DLC_PACK, and its config
     * file is one of the installed paths. Its target path, if inside the instance, is collected.
     */
    private fun collectRemoteTargetPaths(installedPaths: Set<String>): Set<String> {
        val targets = LinkedHashSet<String>()
        for (entry in DlcRemoteLoader.load(dlcRoot)) {
            val configPath = entry.configPath ?: continue
            if (entry.type == DlcType.DLC_PACK) continue
            val configRelative = toInstanceRelativePath(configPath) ?: continue
            if (!installedPaths.contains(configRelative)) continue
            val targetRelative = toInstanceRelativePath(entry.getTargetPath())
            if (targetRelative != null) {
                targets.add(targetRelative)
            }
        }
        return targets
    }

    /**
     * Null groups and null items from the scan are skipped. The runtime index is updated so later
     * identifier lookups resolve to these same item objects.
     */
    private fun collectCurrentDlcItems(detectInstalledState: Boolean): List<DlcItem> {
        val items = ArrayList<DlcItem>()
        val grouped = DlcScanner().scan(detectInstalledState)
        for (list in grouped.values) {
            if (list == null) continue
            for (item in list) {
                if (item != null) {
                    items.add(item)
                }
            }
        }
        DlcRuntimeState.updateItemIndex(items)
        return items
    }

    /**
     * Returns true if any sourcePaths entry is an installed path, then if sourcePath is installed
     * or a remote target, then if any sourcePaths entry is a remote target.
     */
    private fun isPackInstalledDlcItem(item: DlcItem, installedPaths: Set<String>, remoteTargetPaths: Set<String>): Boolean {
        for (sourcePath in item.sourcePaths) {
            val sourceRelative = toInstanceRelativePath(sourcePath)
            if (sourceRelative != null && installedPaths.contains(sourceRelative)) {
                return true
            }
        }

        val sourceRelative = toInstanceRelativePath(item.sourcePath)
        if (sourceRelative != null && (installedPaths.contains(sourceRelative) || remoteTargetPaths.contains(sourceRelative))) {
            return true
        }

        for (sourcePath in item.sourcePaths) {
            val sourcePathRelative = toInstanceRelativePath(sourcePath)
            if (sourcePathRelative != null && remoteTargetPaths.contains(sourcePathRelative)) {
                return true
            }
        }

        return false
    }

    /**
     * Each deleted target has its empty parent directories pruned up to instanceRoot.
     */
    private fun deleteRemoteTargets(remoteTargetPaths: Set<String>) {
        if (remoteTargetPaths.isEmpty()) return
        for (relativePath in remoteTargetPaths) {
            val target = DlcPathUtil.resolveInside(instanceRoot, relativePath)
            if (Files.deleteIfExists(target)) {
                pruneEmptyParents(target.parent, instanceRoot)
            }
        }
    }

    /**
     * Returns null for a null path or one outside the instance. For example, with instance /i,
     * /i/mods/x.jar gives the normalized form of "mods/x.jar".
     */
    private fun toInstanceRelativePath(path: Path?): String? {
        if (path == null) return null
        val normalizedInstance = instanceRoot.toAbsolutePath().normalize()
        val normalizedPath = path.toAbsolutePath().normalize()
        if (!normalizedPath.startsWith(normalizedInstance)) return null
        return DlcPathUtil.normalizeRelativePath(normalizedInstance.relativize(normalizedPath).toString())
    }

    /**
     * Resolves to dlcRoot/tmp/pack/<identifier>. An invalid identifier throws
     * IllegalArgumentException rather than IOException.
     */
    fun packDir(identifier: String): Path {
        if (!DlcPackMetadata.isValidIdentifier(identifier)) {
            throw IllegalArgumentException("Invalid DLC Pack identifier: $identifier")
        }
        return dlcRoot.resolve("tmp")
            .resolve("pack")
            .resolve(identifier)
            .toAbsolutePath()
            .normalize()
    }

    /**
     * The nanoTime suffix gives each call its own directory. This keeps a replacement's staging
     * and its inner fresh install's staging apart.
     */
    private fun stagingDir(identifier: String): Path {
        return dlcRoot.resolve("tmp")
            .resolve("_staging")
            .resolve("$identifier-${System.nanoTime()}")
            .toAbsolutePath()
            .normalize()
    }

    /**
     * The pack file is always stored as pack.dc; the icon keeps its own file name and is copied
     * only if it is a regular file.
     */
    private fun archiveMetadata(pack: DlcPackPackage, packDir: Path) {
        val metadataDir = packDir.resolve("metadata")
        Files.createDirectories(metadataDir)
        Files.copy(pack.packFile, metadataDir.resolve("pack.dc"), StandardCopyOption.REPLACE_EXISTING)
        val icon = pack.iconFile
        if (icon != null && Files.isRegularFile(icon)) {
            Files.copy(icon, metadataDir.resolve(icon.fileName.toString()), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Every step is wrapped separately so one failure doesn't stop the rest. Written files are
     * deleted before moved files are restored, because both can share a path and the restored
     * original must not be deleted afterwards.
     */
    private fun rollback(txn: DlcPackTransaction, packDir: Path) {
        // Remove written files
        for (index in txn.writtenPaths.indices.reversed()) {
            val relativePath = txn.writtenPaths[index]
            try {
                val target = DlcPathUtil.resolveInside(instanceRoot, relativePath)
                Files.deleteIfExists(target)
                pruneEmptyParents(target.parent, instanceRoot)
            } catch (_: Exception) {
            }
        }
        // Restore moved files
        for (index in txn.movedPaths.indices.reversed()) {
            val relativePath = txn.movedPaths[index]
            try {
                val archived = DlcPathUtil.resolveInside(packDir, relativePath)
                if (!Files.exists(archived)) continue
                val target = DlcPathUtil.resolveInside(instanceRoot, relativePath)
                Files.createDirectories(target.parent)
                Files.move(archived, target, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: Exception) {
            }
        }
        // Revert runtime state
        for (identifier in txn.enabledDlc) {
            try {
                val item = DlcRuntimeState.getItemByIdentifier(identifier)
                if (item != null) item.enabled = false
            } catch (_: Exception) {
            }
        }
        for (identifier in txn.disabledDlc) {
            try {
                val item = DlcRuntimeState.getItemByIdentifier(identifier)
                if (item != null) item.enabled = true
            } catch (_: Exception) {
            }
        }
        for (identifier in txn.enabledPresets) {
            try {
                DlcPresetRuntimeState.setPresetEnabled(identifier, false)
            } catch (_: Exception) {
            }
        }
        for (identifier in txn.disabledPresets) {
            try {
                DlcPresetRuntimeState.setPresetEnabled(identifier, true)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Each rule that fails adds one message. Without a loaded version file the current modpack,
     * base and dlc are null and appear as <empty> or unknown.
     */
    private fun resolveCompatibility(metadata: DlcPackMetadata): CompatibilityResolution {
        val result = CompatibilityResolution()
        val version = DlcUpdateVersion.load(dlcRoot)
        val currentModpack = version?.getModpack()
        val currentBase = version?.base
        val currentDlc = version?.dlc
        val currentPlatform = DlcPackMetadata.currentPlatform()
        val currentGameVersion = CrossPlatformRuntime.mcVersion()
        val currentModLoader = CrossPlatformRuntime.loaderName()
        if (!DlcPackMetadata.anyStringMatches(metadata.modpacks, currentModpack, metadata.modpackAnyWildcard)) {
            result.incompatible.add("modpack ${safeText(currentModpack)} not in ${metadata.modpacks.joinToString(", ")}")
        }
        if (!DlcPackMetadata.platformMatches(metadata.platform, currentPlatform)) {
            result.incompatible.add("platform ${safeText(currentPlatform)} not in ${metadata.platform}")
        }
        if (!DlcPackMetadata.stringRuleMatches(metadata.gameVersion, currentGameVersion)) {
            result.incompatible.add("gameVersion ${safeText(currentGameVersion)} not in ${metadata.gameVersion}")
        }
        if (!DlcPackMetadata.stringRuleMatches(metadata.modLoader, currentModLoader)) {
            result.incompatible.add("modLoader ${safeText(currentModLoader)} not in ${metadata.modLoader}")
        }
        if (!DlcPackMetadata.anyVersionMatches(metadata.baseVersions, currentBase)) {
            result.incompatible.add("base ${safeVersion(currentBase)} not in ${metadata.baseVersions.joinToString(", ")}")
        }
        if (!DlcPackMetadata.anyVersionMatches(metadata.dlcVersions, currentDlc)) {
            result.incompatible.add("dlc ${safeVersion(currentDlc)} not in ${metadata.dlcVersions.joinToString(", ")}")
        }
        return result
    }

    /**
     * Each trimmed token is looked up first as a DLC item identifier, then as a preset id. Only
     * after both fail is the raw string treated as a relative path. That path is missing when it
     * is forbidden or matches nothing in the instance.
     */
    private fun resolveDependencies(dependencies: List<String>): DependencyResolution {
        val result = DependencyResolution()
        for (dependency in dependencies) {
            val token = normalizeToken(dependency) ?: continue
            val item = DlcRuntimeState.getItemByIdentifier(token)
            if (item != null) {
                collectDlcDependency(item, result)
                continue
            }
            val presetId = DlcPresetRuntimeState.findPresetId(token)
            if (presetId != null) {
                if (!DlcPresetRuntimeState.isPresetEnabled(presetId)) {
                    result.presetsToEnable.add(presetId)
                }
                continue
            }

            // Uses the untrimmed dependency string, not the token.
            val relativePath = DlcPathUtil.normalizeRelativePath(dependency) ?: continue
            if (DlcPackInstallPlan.isForbiddenPath(relativePath, instanceRoot, dlcRoot)) {
                result.missing.add(relativePath)
            } else if (DlcPathUtil.findMatches(instanceRoot, relativePath).isEmpty()) {
                result.missing.add(relativePath)
            }
        }
        return result
    }

    /**
     * Queues the item itself when it is disabled and has an identifier, plus each missing
     * dependency the runtime can enable. Any dependency name not known as an item is reported
     * missing.
     */
    private fun collectDlcDependency(item: DlcItem, result: DependencyResolution) {
        val batch = DlcRuntimeState.collectMissingDependencies(listOf(item))
        val identifier = item.identifier
        if (!identifier.isNullOrBlank() && !item.enabled) {
            result.dlcToEnable.add(identifier)
        }
        for (toEnable in batch.itemsToEnable) {
            val id = toEnable.identifier
            if (!id.isNullOrBlank()) {
                result.dlcToEnable.add(id)
            }
        }
        for (line in batch.lines) {
            val dependencyName = line.dependencyName
            if (DlcRuntimeState.getItemByIdentifier(dependencyName) == null) {
                result.missing.add(dependencyName)
            }
        }
    }

    /**
     * Conflicts that match neither an item nor a preset are ignored here; moveConfiguredConflicts
     * treats them as paths.
     */
    private fun resolveIdentifierConflicts(conflicts: List<String>): ConflictResolution {
        val result = ConflictResolution()
        for (conflict in conflicts) {
            val token = normalizeToken(conflict) ?: continue
            val item = DlcRuntimeState.getItemByIdentifier(token)
            if (item != null) {
                if (item.enabled) {
                    val identifier = item.identifier
                    if (identifier != null) {
                        result.dlcToDisable.add(identifier)
                    }
                }
                continue
            }
            val presetId = DlcPresetRuntimeState.findPresetId(token)
            if (presetId != null && DlcPresetRuntimeState.isPresetEnabled(presetId)) {
                result.presetsToDisable.add(presetId)
            }
        }
        return result
    }

    /**
     * State is re-read before each toggle, and only real changes are recorded and saved to the
     * transaction, so rollback never reverses a toggle that wasn't made.
     */
    private fun applyRuntimeChanges(
        dependencies: DependencyResolution,
        conflicts: ConflictResolution,
        txn: DlcPackTransaction,
        txnPath: Path
    ) {
        for (identifier in dependencies.dlcToEnable) {
            val item = DlcRuntimeState.getItemByIdentifier(identifier)
            if (item != null && !item.enabled) {
                txn.addEnabledDlc(identifier)
                txn.save(txnPath)
                item.enabled = true
            }
        }
        for (identifier in dependencies.presetsToEnable) {
            if (!DlcPresetRuntimeState.isPresetEnabled(identifier)) {
                txn.addEnabledPreset(identifier)
                txn.save(txnPath)
                DlcPresetRuntimeState.setPresetEnabled(identifier, true)
            }
        }
        for (identifier in conflicts.dlcToDisable) {
            val item = DlcRuntimeState.getItemByIdentifier(identifier)
            if (item != null && item.enabled) {
                txn.addDisabledDlc(identifier)
                txn.save(txnPath)
                item.enabled = false
            }
        }
        for (identifier in conflicts.presetsToDisable) {
            if (DlcPresetRuntimeState.isPresetEnabled(identifier)) {
                txn.addDisabledPreset(identifier)
                txn.save(txnPath)
                DlcPresetRuntimeState.setPresetEnabled(identifier, false)
            }
        }
    }

    /**
     * Conflicts that aren't runtime identifiers are treated as path patterns. Each match inside
     * the instance is moved into packDir at the same relative path and recorded as moved. Rollback
     * and uninstall both put these files back.
     */
    private fun moveConfiguredConflicts(
        conflicts: List<String>,
        packDir: Path,
        txn: DlcPackTransaction,
        txnPath: Path
    ) {
        for (conflict in conflicts) {
            if (isRuntimeIdentifier(conflict)) continue
            val relativePath = DlcPathUtil.normalizeRelativePath(conflict) ?: continue
            // Forbidden paths are skipped silently here, while resolveDependencies reports them as
            // missing.
            if (DlcPackInstallPlan.isForbiddenPath(relativePath, instanceRoot, dlcRoot)) continue
            val targets = DlcPathUtil.findMatches(instanceRoot, relativePath)
            if (targets.isEmpty()) continue
            for (target in targets) {
                val targetRelative = DlcPathUtil.normalizeRelativePath(
                    instanceRoot.toAbsolutePath().normalize().relativize(target.toAbsolutePath().normalize()).toString()
                ) ?: continue
                val displaced = DlcPathUtil.resolveInside(packDir, targetRelative)
                txn.addMovedPath(targetRelative)
                txn.save(txnPath)
                Files.createDirectories(displaced.parent)
                Files.move(target, displaced, StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }

    /**
     * Uses the same item-then-preset lookup as resolveDependencies, so a string is never treated
     * as both an identifier and a path.
     */
    private fun isRuntimeIdentifier(value: String?): Boolean {
        val token = normalizeToken(value) ?: return false
        return DlcRuntimeState.getItemByIdentifier(token) != null
            || DlcPresetRuntimeState.findPresetId(token) != null
    }

    private fun isPackRecordPath(relativePath: String): Boolean {
        // Matching ignores case, so META.DC or Metadata/x also count as pack records.
        val normalized = relativePath.lowercase(Locale.ROOT)
        return normalized == "meta.dc"
            || normalized.startsWith("metadata/")
            || normalized.startsWith("cf_cache/")
    }

    /**
     * Deletes empty directories upward from start. It stops at stop itself, at a path outside
     * stop, at the first non-empty directory, or on any IOException. For example, after deleting
     * /i/a/b/c.txt, an empty /i/a/b is removed and then /i/a is kept if it has other entries.
     */
    private fun pruneEmptyParents(start: Path?, stop: Path) {
        val normalizedStop = stop.toAbsolutePath().normalize()
        var current = start
        while (current != null) {
            val normalizedCurrent = current.toAbsolutePath().normalize()
            if (normalizedCurrent == normalizedStop || !normalizedCurrent.startsWith(normalizedStop)) return
            try {
                Files.list(normalizedCurrent).use { stream ->
                    if (stream.findAny().isPresent) return
                }
                Files.deleteIfExists(normalizedCurrent)
            } catch (_: IOException) {
                return
            }
            current = normalizedCurrent.parent
        }
    }

    private fun safeText(value: String?): String {
        // Blank or null values are shown as <empty> in incompatibility messages.
        return if (value.isNullOrBlank()) "<empty>" else value
    }

    private fun safeVersion(version: String?): String {
        // Blank or null versions are shown as unknown in incompatibility messages.
        return if (version.isNullOrBlank()) "unknown" else version
    }

    private fun normalizeToken(token: String?): String? {
        // Null, empty or whitespace-only tokens become null so callers can skip them.
        val value = token?.trim()
        return if (value.isNullOrBlank()) null else value
    }

    private fun checkCanceled(cancelChecker: DlcDownloadService.CancelChecker?) {
        // Throws the same exception type that installFresh maps to the CANCELLED status.
        if (cancelChecker != null && cancelChecker.isCanceled()) {
            throw DlcDownloadService.DownloadCanceledException("canceled")
        }
    }

    private fun isRegularFilePath(path: Path): Boolean {
        return Files.isRegularFile(path)
    }

    /**
     * Reverse order visits children before their parents, so directories are empty by the time
     * they are deleted. Each deletion error is ignored.
     */
    private fun deleteRecursive(path: Path?) {
        if (path == null || !Files.exists(path)) return
        Files.walk(path).use { stream ->
            stream.sorted(Comparator.reverseOrder()).forEach { deleteQuietly(it) }
        }
    }

    private fun deleteQuietly(path: Path) {
        try {
            Files.deleteIfExists(path)
        } catch (_: IOException) {
        }
    }

    // Removes everything in the pack directory except the cf_cache subtree.
    private fun deletePackInstallState(packDir: Path?) {
        // The pack directory itself is removed only when no cf_cache subtree is left in it.
        if (packDir == null || !Files.exists(packDir)) return
        Files.walk(packDir).use { stream ->
            stream.sorted(Comparator.reverseOrder()).forEach { deletePackInstallEntry(packDir, it) }
        }
        try {
            val cache = packDir.resolve("cf_cache")
            if (!Files.exists(cache)) {
                Files.deleteIfExists(packDir)
            }
        } catch (_: IOException) {
        }
    }

    private fun deletePackInstallEntry(packDir: Path, path: Path) {
        // The pack directory itself is handled after the walk by deletePackInstallState.
        if (path == packDir) return
        if (isCfCachePath(packDir, path)) return
        try {
            Files.deleteIfExists(path)
        } catch (_: IOException) {
        }
    }

    private fun isCfCachePath(packDir: Path, path: Path): Boolean {
        // An entry belongs to the cache when its first path component under packDir is exactly
        // cf_cache.
        val relative = packDir.relativize(path)
        return relative.nameCount > 0 && relative.getName(0).toString() == "cf_cache"
    }

    private fun copyRecursive(source: Path?, target: Path?) {
        // A null or missing source does nothing. Natural order visits parents before children, so
        // each directory exists before its contents are copied.
        if (source == null || target == null || !Files.exists(source)) return
        Files.walk(source).use { stream ->
            stream.sorted(Comparator.naturalOrder()).forEach { path -> copyEntry(source, target, path) }
        }
    }

    /**
     * Entries that are neither a directory nor a regular file are skipped. Existing destination
     * files are overwritten.
     */
    private fun copyEntry(source: Path, target: Path, path: Path) {
        val relative = source.relativize(path)
        val destination = target.resolve(relative).normalize()
        if (Files.isDirectory(path)) {
            Files.createDirectories(destination)
        } else if (Files.isRegularFile(path)) {
            Files.createDirectories(destination.parent)
            Files.copy(path, destination, StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
