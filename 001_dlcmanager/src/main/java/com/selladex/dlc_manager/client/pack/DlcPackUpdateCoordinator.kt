/*
 * Snapshots installed DLC packs before a modpack update, removes them, and later puts them back or
 * commits their removal depending on how the update ends. prepareForUpdate asks DlcPackUpdateGuard
 * which packs are installed and compatible. It copies each pack's directory and installed files
 * into its own staging directory under dlcRoot/tmp/_staging, beside a transaction record, and then
 * uninstalls every pack. The returned UpdateSession must then be ended with
 * finishAfterSuccessfulUpdate or restoreAfterFailedUpdate. Both restore from the staged copies,
 * mark the records COMMITTED and delete staging. uninstallIncompatibleForCurrentVersion instead
 * removes packs that are incompatible with the version recorded in dlcRoot.
 */
package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.client.core.DlcZipUtil
import com.selladex.dlc_manager.client.update.DlcUpdateVersion
import com.selladex.dlc_manager.core.DlcPathUtil
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import java.util.Locale

class DlcPackUpdateCoordinator(
    private val instanceRoot: Path,
    private val dlcRoot: Path,
) {
    private val installer = DlcPackInstaller(instanceRoot, dlcRoot)

    fun check(targetBase: String?, targetDlc: String?): DlcPackUpdateGuard.CheckResult {
        return DlcPackUpdateGuard.check(dlcRoot, targetBase, targetDlc)
    }

    /**
     * Tries every incompatible pack before failing: the first IOException is thrown with later
     * ones suppressed, so the reports of packs already removed are lost. Statuses without meta are
     * skipped, and a missing version file passes nulls to check.
     */
    fun uninstallIncompatibleForCurrentVersion(): List<DlcPackInstaller.UninstallReport> {
        val version = DlcUpdateVersion.load(dlcRoot)
        val check = check(version?.base, version?.dlc)
        if (!check.hasIncompatiblePacks()) {
            return emptyList()
        }
        val reports = ArrayList<DlcPackInstaller.UninstallReport>()
        var failure: IOException? = null
        for (status in check.incompatiblePacks) {
            val meta = status.meta ?: continue
            try {
                reports.add(installer.uninstall(meta.identifier))
            } catch (e: IOException) {
                if (failure == null) {
                    failure = e
                } else {
                    failure.addSuppressed(e)
                }
            }
        }
        failure?.let { throw it }
        return reports
    }

    fun prepareForUpdate(targetBase: String?, targetDlc: String?, uninstallIncompatible: Boolean): UpdateSession {
        return prepareForUpdate(check(targetBase, targetDlc), uninstallIncompatible)
    }

    /**
     * A null check or one with no installed packs yields an empty session whose finish methods do
     * nothing. Incompatibility without permission is rejected before anything on disk is touched.
     */
    fun prepareForUpdate(check: DlcPackUpdateGuard.CheckResult?, uninstallIncompatible: Boolean): UpdateSession {
        if (check == null || !check.hasInstalledPacks()) {
            return UpdateSession(emptyList())
        }
        if (check.hasIncompatiblePacks() && !uninstallIncompatible) {
            throw IOException("DLC Pack is incompatible with target modpack version")
        }

        val snapshots = ArrayList<Snapshot>()
        try {
            for (status in check.packs) {
                // Every snapshot is taken before any uninstall, so a pack lacking meta aborts the
                // preparation while all packs are still installed.
                if (status.meta == null) {
                    throw IOException("DLC Pack meta is missing: ${status.identifier()}")
                }
                snapshots.add(snapshot(status))
            }

            for (snapshot in snapshots) {
                installer.uninstall(snapshot.meta.identifier)
                // This flag tells the rollback below which packs were actually removed and must be
                // reinstated.
                snapshot.uninstalled = true
            }
            return UpdateSession(snapshots)
        } catch (error: Throwable) {
            // Put back every pack that was already removed before dropping the staging copies.
            restoreSnapshots(snapshots.filter { it.uninstalled }, true)
            // Staging is dropped for every snapshot, including those whose pack was never
            // uninstalled.
            for (snapshot in snapshots) {
                DlcZipUtil.deleteRecursive(snapshot.staging)
            }
            // IOExceptions pass through unchanged; any other Throwable is wrapped so callers only
            // need to handle IOException.
            if (error is IOException) {
                throw error
            }
            throw IOException("Failed to prepare DLC Packs for update", error)
        }
    }

    /**
     * Staging holds three things: pack_dir, a copy of the pack directory; installed, the pack's
     * installed paths mirrored by their relative path; and txn.dc. Installed paths that no longer
     * exist are simply not copied.
     */
    private fun snapshot(status: DlcPackUpdateGuard.PackStatus): Snapshot {
        val meta = status.meta ?: throw IOException("DLC Pack meta is missing: ${status.identifier()}")
        val identifier = meta.identifier
        val stagingRoot = dlcRoot.resolve("tmp").resolve("_staging")
        val staging = DlcZipUtil.createUniqueDir(stagingRoot, identifier)
        val packDirSnapshot = staging.resolve("pack_dir")
        val installedSnapshot = staging.resolve("installed")

        copyRecursive(status.packDir, packDirSnapshot)

        for (relative in meta.installedPaths) {
            val source = DlcPathUtil.resolveInside(instanceRoot, relative)
            if (Files.exists(source)) {
                val target = DlcPathUtil.resolveInside(installedSnapshot, relative)
                copyRecursive(source, target)
            }
        }

        // The record names the staging directory by its file name and is flagged as a replacement;
        // markCompleted later switches it to COMMITTED.
        val txn = DlcPackTransaction.running(identifier, staging.fileName.toString())
        txn.replacement = true
        txn.save(staging.resolve("txn.dc"))
        return Snapshot(meta, status.compatible, staging, packDirSnapshot, installedSnapshot)
    }

    /**
     * With includeIncompatible false, packs that were incompatible with the target stay
     * uninstalled. Failures are gathered as in uninstallIncompatibleForCurrentVersion.
     */
    private fun restoreSnapshots(snapshots: List<Snapshot>, includeIncompatible: Boolean) {
        var failure: IOException? = null
        for (snapshot in snapshots) {
            if (!includeIncompatible && !snapshot.compatible) continue
            try {
                restoreSnapshot(snapshot)
            } catch (e: IOException) {
                if (failure == null) {
                    failure = e
                } else {
                    failure.addSuppressed(e)
                }
            }
        }
        failure?.let { throw it }
    }

    private fun restoreSnapshot(snapshot: Snapshot) {
        // The current pack directory is wiped so that files from the update cannot mix with the
        // snapshot.
        val packDir = installer.packDir(snapshot.meta.identifier)
        DlcZipUtil.deleteRecursive(packDir)
        copyRecursive(snapshot.packDirSnapshot, packDir)

        val metadata = readArchivedMetadata(packDir)
        if (metadata != null) {
            moveConfiguredConflicts(metadata.conflicts, packDir)
        }

        // Whatever the update placed at an installed path is moved into the pack directory before
        // the snapshot copy goes back. For example, instanceRoot/mods/a.jar moves to
        // packDir/mods/a.jar, and then the staged mods/a.jar is copied into instanceRoot.
        for (relative in snapshot.meta.installedPaths) {
            val source = DlcPathUtil.resolveInside(snapshot.installedSnapshot, relative)
            if (!Files.exists(source)) continue
            val target = DlcPathUtil.resolveInside(instanceRoot, relative)
            if (Files.exists(target)) {
                val displaced = DlcPathUtil.resolveInside(packDir, relative)
                Files.createDirectories(displaced.parent)
                Files.move(target, displaced, StandardCopyOption.REPLACE_EXISTING)
            }
            copyRecursive(source, target)
        }
    }

    /**
     * Returns null when pack.dc is absent or reads as invalid, and restoreSnapshot then skips
     * conflict handling.
     */
    private fun readArchivedMetadata(packDir: Path): DlcPackMetadata? {
        val metadataPath = packDir.resolve("metadata").resolve("pack.dc")
        if (!Files.isRegularFile(metadataPath)) return null
        val result = DlcPackMetadata.read(metadataPath)
        return if (result.valid) result.metadata else null
    }

    /**
     * Entries that cannot be normalized, that are forbidden by the install plan, or that name the
     * pack's own records are skipped. Each match under instanceRoot is moved into the pack
     * directory at the same relative path, replacing any file already there.
     */
    @Throws(IOException::class)
    private fun moveConfiguredConflicts(conflicts: List<String>?, packDir: Path) {
        if (conflicts.isNullOrEmpty()) {
            return
        }

        for (conflict in conflicts) {
            val relative = DlcPathUtil.normalizeRelativePath(conflict) ?: continue
            if (DlcPackInstallPlan.isForbiddenPath(relative, instanceRoot, dlcRoot) || isPackRecordPath(relative)) {
                continue
            }

            val targets = DlcPathUtil.findMatches(instanceRoot, relative)
            if (targets.isEmpty()) {
                continue
            }

            for (target in targets) {
                // Both sides are made absolute and normalized so the relative path is computed the
                // same way whatever form findMatches returns.
                val targetRelativeRaw = instanceRoot.toAbsolutePath().normalize()
                    .relativize(target.toAbsolutePath().normalize()).toString()
                val targetRelative = DlcPathUtil.normalizeRelativePath(targetRelativeRaw) ?: continue
                val displaced = DlcPathUtil.resolveInside(packDir, targetRelative)
                Files.createDirectories(displaced.parent)
                Files.move(target, displaced, StandardCopyOption.REPLACE_EXISTING)
            }
        }
    }

    /**
     * A null or missing source is a silent no-op. Existing target files are overwritten, but extra
     * files already in the target are left in place.
     */
    private fun copyRecursive(source: Path?, target: Path?) {
        if (source == null || target == null || !Files.exists(source)) return
        if (Files.isRegularFile(source)) {
            Files.createDirectories(target.parent)
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING)
            return
        }
        Files.walk(source).use { stream ->
            stream.sorted(Comparator.naturalOrder()).forEach { path ->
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
    }

    private fun isPackRecordPath(relative: String): Boolean {
        // Lowercased with Locale.ROOT, so META.DC or Metadata/pack.dc also count as record paths.
        val normalized = relative.lowercase(Locale.ROOT)
        return normalized == "meta.dc"
                || normalized.startsWith("metadata/")
                || normalized.startsWith("cf_cache/")
    }

    /**
     * uninstalled is the only mutable field, set by prepareForUpdate once that pack's uninstall
     * succeeds.
     */
    data class Snapshot(
        val meta: DlcPackMeta,
        val compatible: Boolean,
        val staging: Path,
        val packDirSnapshot: Path,
        val installedSnapshot: Path,
        var uninstalled: Boolean = false,
    )

    /**
     * As an inner class it uses the coordinator's restoreSnapshots and instanceRoot.
     */
    inner class UpdateSession(private val snapshots: List<Snapshot>) {
        fun hasPacks(): Boolean = snapshots.isNotEmpty()

        fun hasIncompatiblePacks(): Boolean = snapshots.any { !it.compatible }

        fun identifiers(): List<String> = snapshots.map { it.meta.identifier }

        fun finishAfterSuccessfulUpdate() {
            // Incompatible packs are committed as removed first. If restoring a compatible pack
            // throws, the compatible ones are left uncommitted and staging is kept.
            markCompleted(snapshots.filter { !it.compatible })
            restoreSnapshots(snapshots, false)
            markCompleted(snapshots.filter { it.compatible })
            cleanup()
        }

        fun restoreAfterFailedUpdate() {
            // Every pack is reinstated, incompatible ones included, because the update did not
            // happen.
            restoreSnapshots(snapshots, true)
            markCompleted(snapshots)
            cleanup()
        }

        private fun markCompleted(completed: List<Snapshot>) {
            for (snapshot in completed) {
                val txnPath = snapshot.staging.resolve("txn.dc")
                // Snapshots whose record cannot be loaded are skipped rather than failing the
                // whole commit.
                val txn = DlcPackTransaction.load(txnPath) ?: continue
                txn.status = DlcPackTransaction.Status.COMMITTED
                txn.save(txnPath)
            }
        }

        /**
         * Public, so a caller can discard staging without restoring anything.
         */
        fun cleanup() {
            for (snapshot in snapshots) {
                DlcZipUtil.deleteRecursive(snapshot.staging)
            }
        }
    }
}
