/*
 * Recovers pack transactions left behind in the DLC root's tmp/_staging directory. recover loads
 * the txn.dc record from each staging subdirectory and passes each one to recoverStaging, with
 * non-replacement transactions first. All steps add to one shared RecoveryReport. A transaction
 * that is not RUNNING, or whose pack directory already has meta.dc, is simply deleted. A running
 * replacement is restored from its backup copy, and a running new install is rolled back by
 * deleting the files it wrote, moving archived files back into the instance and reverting
 * enable/disable toggles. A recovered transaction is saved as ROLLED_BACK before its staging
 * directory is deleted.
 */
package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.client.core.DlcZipUtil
import com.selladex.dlc_manager.client.preset.DlcPresetRuntimeState
import com.selladex.dlc_manager.core.DlcPathUtil
import com.selladex.dlc_manager.core.DlcRuntimeState
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Comparator
import java.util.LinkedHashSet
import java.util.Locale
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object DlcPackRecovery {

    /**
     * Holds mutable counters that one recover call fills in across all staging directories.
     * unknown counts directories whose txn.dc is missing or fails to load. transactions counts
     * each record that loads and is processed.
     */
    class RecoveryReport {
        @JvmField var transactions: Int = 0
        @JvmField var rolledBack: Int = 0
        @JvmField var cleaned: Int = 0
        @JvmField var deletedWritten: Int = 0
        @JvmField var restored: Int = 0
        @JvmField var unknown: Int = 0
    }

    @JvmStatic
    fun recover(instanceRoot: Path?, dlcRoot: Path?): RecoveryReport {
        val report = RecoveryReport()
        if (instanceRoot == null || dlcRoot == null) return report
        val stagingRoot = dlcRoot.resolve("tmp").resolve("_staging").toAbsolutePath().normalize()
        if (!Files.isDirectory(stagingRoot)) return report
        try {
            // The listing stream is closed by use. An IOException that escapes here skips the
            // remaining staging directories, and the counts gathered so far are still returned.
            Files.list(stagingRoot).use { stream ->
                stream.filter { Files.isDirectory(it) }
                    .map { staging ->
                        val txnPath = staging.resolve("txn.dc")
                        if (!Files.exists(txnPath)) {
                            report.unknown++
                            return@map null
                        }
                        val txn = DlcPackTransaction.load(txnPath)
                        if (txn == null) {
                            report.unknown++
                            return@map null
                        }
                        StagingTxn(staging, txn)
                    }
                    .filter { it != null }
                    .map { it!! }
                    // Non-replacement transactions are recovered before replacements
                    .sorted(compareBy<StagingTxn> { it.txn.replacement })
                    .forEach { item -> recoverStaging(instanceRoot, dlcRoot, item.staging, item.txn, report) }
            }
        } catch (ignored: IOException) {
        }
        return report
    }

    private fun recoverStaging(
        instanceRoot: Path,
        dlcRoot: Path,
        staging: Path,
        txn: DlcPackTransaction,
        report: RecoveryReport
    ) {
        val txnPath = staging.resolve("txn.dc")
        report.transactions++
        if (txn.status != DlcPackTransaction.Status.RUNNING) {
            report.cleaned++
            DlcZipUtil.deleteRecursive(staging)
            return
        }
        val packDir = packDir(dlcRoot, txn.identifier)
        // If meta.dc exists in the pack directory, the install is treated as complete and only the
        // staging directory is cleaned up.
        if (Files.exists(packDir.resolve("meta.dc"))) {
            report.cleaned++
            DlcZipUtil.deleteRecursive(staging)
            return
        }
        if (txn.replacement) {
            try {
                restoreReplacement(instanceRoot, dlcRoot, staging, report)
            } catch (ignored: IOException) {
                // Returning here leaves the staging directory and its RUNNING record in place, so
                // a later recover run tries the restore again.
                return
            }
        } else {
            rollback(instanceRoot, packDir, txn, report)
            // The pack directory is removed once it holds only record files (meta.dc, metadata/,
            // cf_cache/) or nothing at all.
            if (archivedRelativePaths(packDir).isEmpty()) DlcZipUtil.deleteRecursive(packDir)
        }
        // The status is saved before the staging directory is deleted. If that deletion fails, the
        // next run sees ROLLED_BACK and only cleans up.
        txn.status = DlcPackTransaction.Status.ROLLED_BACK
        txn.save(txnPath)
        report.rolledBack++
        DlcZipUtil.deleteRecursive(staging)
    }

    private fun restoreReplacement(instanceRoot: Path, dlcRoot: Path, staging: Path, report: RecoveryReport) {
        var backupPackDir = staging.resolve("replacement_backup").resolve("pack_dir")
        var installedSnapshot = staging.resolve("replacement_backup").resolve("installed")
        // Two backup layouts are accepted: one under replacement_backup/, and a fallback one
        // directly under the staging directory.
        if (!Files.isDirectory(backupPackDir)) {
            backupPackDir = staging.resolve("pack_dir")
            installedSnapshot = staging.resolve("installed")
        }
        // Throws IOException when the backup meta cannot be loaded. recoverStaging catches it and
        // leaves the transaction for a later run.
        val oldMeta = DlcPackMeta.load(backupPackDir.resolve("meta.dc")) ?: throw IOException("Backup pack meta unavailable")
        val packDir = packDir(dlcRoot, oldMeta.identifier)
        // For each non-record file in the backup pack directory, the instance file at the same
        // relative path is deleted first. Then the live pack directory is replaced with the backup
        // copy.
        deleteArchivedTargetsFromInstance(instanceRoot, backupPackDir)
        DlcZipUtil.deleteRecursive(packDir)
        copyRecursive(backupPackDir, packDir)
        // Only paths listed in the old meta's installedPaths are restored. Entries missing from
        // the snapshot are skipped and are not counted.
        for (rel in oldMeta.installedPaths) {
            val src = DlcPathUtil.resolveInside(installedSnapshot, rel)
            if (!Files.exists(src)) continue
            val target = DlcPathUtil.resolveInside(instanceRoot, rel)
            copyRecursive(src, target)
            report.restored++
        }
    }

    private fun rollback(instanceRoot: Path, packDir: Path, txn: DlcPackTransaction, report: RecoveryReport) {
        // Written paths are deleted in reverse order of recording. Each failure is ignored so the
        // remaining paths are still processed, and emptied parent folders are pruned up to the
        // instance root.
        for (i in txn.writtenPaths.indices.reversed()) {
            try {
                val target = DlcPathUtil.resolveInside(instanceRoot, txn.writtenPaths[i])
                if (Files.deleteIfExists(target)) report.deletedWritten++
                pruneEmptyParents(target.parent, instanceRoot)
            } catch (ignored: Exception) {
            }
        }
        val restoreRels = archivedRelativePaths(packDir)
        // The LinkedHashSet removes duplicates between archived files and movedPaths.
        restoreRels.addAll(txn.movedPaths)
        val ordered = restoreRels.toMutableList()
        // Restore in order of path length, shortest first
        if (ordered.size > 1) {
            // sortBy is stable, so paths of equal length keep their order. For example, "a/b.txt"
            // (7 characters) is restored before "a/bb/c.txt" (10 characters).
            ordered.sortBy { it.length }
        }
        for (rel in ordered) {
            try {
                val archived = DlcPathUtil.resolveInside(packDir, rel)
                if (!Files.exists(archived)) continue
                val target = DlcPathUtil.resolveInside(instanceRoot, rel)
                Files.createDirectories(target.parent)
                // The archived file is moved rather than copied, which overwrites any file at the
                // target and empties the pack directory as it goes.
                Files.move(archived, target, StandardCopyOption.REPLACE_EXISTING)
                report.restored++
            } catch (ignored: Exception) {
            }
        }
        restoreRuntimeChanges(txn)
    }

    /**
     * Collects the relative paths of regular files under packDir, skipping record paths. Returns
     * an empty set when the directory is missing, or only what was gathered before an IOException.
     */
    private fun archivedRelativePaths(packDir: Path): LinkedHashSet<String> {
        val out = LinkedHashSet<String>()
        if (!Files.isDirectory(packDir)) return out
        try {
            Files.walk(packDir).use { stream ->
                stream.filter { Files.isRegularFile(it) }
                    .sorted(Comparator.reverseOrder())
                    .forEach { file ->
                        val rel = DlcPathUtil.normalizeRelativePath(packDir.relativize(file).toString())
                        if (rel != null && !isPackRecordPath(rel)) out.add(rel)
                    }
            }
        } catch (ignored: IOException) {
        }
        return out
    }

    private fun deleteArchivedTargetsFromInstance(instanceRoot: Path, backupPackDir: Path) {
        if (!Files.isDirectory(backupPackDir)) return
        Files.walk(backupPackDir).use { stream ->
            stream.filter { Files.isRegularFile(it) }
                .sorted(Comparator.reverseOrder())
                .forEach { file ->
                    val rel = DlcPathUtil.normalizeRelativePath(backupPackDir.relativize(file).toString())
                    if (rel == null || isPackRecordPath(rel)) return@forEach
                    val target = DlcPathUtil.resolveInside(instanceRoot, rel)
                    Files.deleteIfExists(target)
                    pruneEmptyParents(target.parent, instanceRoot)
                }
        }
    }

    /**
     * Returns silently if either argument is null or the source does not exist. A single file is
     * copied straight to target, and a directory is copied as a tree that overwrites existing
     * files.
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
                val rel = source.relativize(path)
                val dst = target.resolve(rel).normalize()
                when {
                    Files.isDirectory(path) -> Files.createDirectories(dst)
                    Files.isRegularFile(path) -> {
                        Files.createDirectories(dst.parent)
                        Files.copy(path, dst, StandardCopyOption.REPLACE_EXISTING)
                    }
                }
            }
        }
    }

    /**
     * Applies the opposite of each recorded toggle. Identifiers with no runtime item are skipped,
     * and each failure is ignored on its own.
     */
    private fun restoreRuntimeChanges(txn: DlcPackTransaction) {
        for (id in txn.enabledDlc) {
            try {
                DlcRuntimeState.getItemByIdentifier(id)?.enabled = false
            } catch (ignored: Exception) {
            }
        }
        for (id in txn.disabledDlc) {
            try {
                DlcRuntimeState.getItemByIdentifier(id)?.enabled = true
            } catch (ignored: Exception) {
            }
        }
        for (id in txn.enabledPresets) {
            try { DlcPresetRuntimeState.setPresetEnabled(id, false) } catch (ignored: Exception) {}
        }
        for (id in txn.disabledPresets) {
            try { DlcPresetRuntimeState.setPresetEnabled(id, true) } catch (ignored: Exception) {}
        }
    }

    private fun packDir(dlcRoot: Path, identifier: String): Path =
        dlcRoot.resolve("tmp").resolve("pack").resolve(identifier).toAbsolutePath().normalize()

    /**
     * The match ignores case, so "Metadata/x.json" and "META.DC" both count as record paths.
     */
    private fun isPackRecordPath(relative: String): Boolean {
        val n = relative.lowercase(Locale.ROOT)
        return n == "meta.dc" || n.startsWith("metadata/") || n.startsWith("cf_cache/")
    }

    /**
     * Walks upward from start and deletes each empty directory. It stops at stop itself, at any
     * path outside stop, at the first non-empty directory, or on an IOException. For example,
     * deleting instance/mods/x/f.jar can remove x and then mods if both end up empty.
     */
    private fun pruneEmptyParents(start: Path?, stop: Path) {
        val stopAbs = stop.toAbsolutePath().normalize()
        var current = start
        while (current != null) {
            val ca = current.toAbsolutePath().normalize()
            if (ca == stopAbs || !ca.startsWith(stopAbs)) break
            try {
                Files.list(ca).use { stream ->
                    if (stream.findAny().isPresent) return
                }
                Files.deleteIfExists(ca)
            } catch (ignored: IOException) {
                return
            }
            current = ca.parent
        }
    }

    /**
     * Pairs a staging directory with its loaded transaction so the stream can sort by the
     * replacement flag.
     */
    private data class StagingTxn(val staging: Path, val txn: DlcPackTransaction)
}
