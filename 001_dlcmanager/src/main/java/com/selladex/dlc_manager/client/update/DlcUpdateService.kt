/*
 * Public entry points read the installed State (base version plus dlc version, blanks counting as
 * 1.0.0) from DlcUpdateVersion, then either walk the zip packages forward (resolveUpdateChain) or
 * walk history records back from a state (historyChain). applyUpdates and rollbackTo both hold one
 * lock, set DlcApplier's apply context for the run and save the version after each step, so a run
 * that stops early leaves the version at the last finished step. The rollbackFrom marker remembers
 * the state a rollback started from; resolveUpdateChain uses it to hide steps already recorded,
 * and applyUpdates keeps it during re-updates. Skip prompts are stored per from/to span in
 * DlcUpdateSkipStore.
 */
package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.client.pack.DlcPackMetadata
import com.selladex.dlc_manager.core.DlcApplier
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcPathUtil
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcTmpPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import net.minecraft.class_2561
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.Locale
import java.util.zip.ZipFile

/**
 * Update packages ("hot update"): `<dlcRoot>/update/ *.zip` holding `update.dc`/`update.json` plus files.
 * Finds the chain of packages leading from the installed version (`info/version.dc`), applies it while recording
 * every overwritten/deleted/created path in a history record (`<dlcRoot>/tmp/update_history/<from>_<to>/meta.dc`
 * plus `backup/`), and rolls it back from those records. Zips stay in the update folder for re-updates.
 */
object DlcUpdateService {
    /**
     * safe substitutes this for null or blank versions, so a missing version compares as "1.0.0".
     */
    private const val DEFAULT_VERSION = "1.0.0"
    private const val META_FILE = "meta.dc"
    private const val BACKUP_DIR = "backup"
    /**
     * The order matches promptSpan's list: from base, from dlc, to base, to dlc.
     */
    private val SPAN_KEYS = listOf("fromBase", "fromDlc", "toBase", "toDlc")
    /**
     * toFailureComponent shows these reasons through translation keys and any other reason as raw
     * text.
     */
    private val REASON_KEYS = mapOf(
        "version_mismatch" to "dlc_manager.update.reason.version_mismatch",
        "extract_failed" to "dlc_manager.update.reason.extract_failed",
        "missing_dlc_root" to "dlc_manager.update.dlc_root_missing"
    )
    /**
     * Held by applyUpdates and rollbackTo, so one apply or rollback runs at a time.
     */
    private val lock = Any()

    class UpdateCheckResult(val current: DlcUpdateVersion?, val updates: List<DlcUpdatePackage>) {
        // Callers use both `updates` and `getUpdates()`.
        @JvmName("updatesList")
        fun getUpdates(): List<DlcUpdatePackage> = updates

        fun hasUpdates(): Boolean = updates.isNotEmpty()
    }

    /**
     * isMissing is true only when the preflight found absent add sources and forceMissing was off.
     */
    class UpdateApplyResult internal constructor(
        val isSuccess: Boolean,
        val isMissing: Boolean,
        val missingPaths: List<String>,
        val isHelperScheduled: Boolean,
        private val requiredAdd: Boolean,
        private val remoteAdd: Boolean,
        val reason: String?
    ) {
        // Callers read these both as properties and as calls.
        @JvmName("isSuccessCall")
        fun isSuccess(): Boolean = isSuccess

        @JvmName("isMissingCall")
        fun isMissing(): Boolean = isMissing

        @JvmName("missingPathsList")
        fun getMissingPaths(): List<String> = missingPaths

        @JvmName("isHelperScheduledCall")
        fun isHelperScheduled(): Boolean = isHelperScheduled

        fun hasRequiredAdd(): Boolean = requiredAdd

        fun hasRemoteAdd(): Boolean = remoteAdd
    }

    class UpdateRollbackResult internal constructor(val isSuccess: Boolean, val reason: String?)

    class ImportValidationResult internal constructor(val isValid: Boolean, val reason: String?) {
        @JvmName("isValidCall")
        fun isValid(): Boolean = isValid
    }

    /**
     * Equality compares both strings; the "base+dlc" text is what parseState reads back and what
     * recordDir builds names from.
     */
    private data class State(val base: String, val dlc: String) {
        override fun toString(): String = "$base+$dlc"
    }

    private class Record(val dir: Path, val meta: DlcUpdateMeta)

    @JvmStatic
    fun getUpdateDir(): Path? = dlcRoot()?.resolve("update")

    @JvmStatic
    fun ensureUpdateDir() {
        val dir = getUpdateDir() ?: return
        try {
            Files.createDirectories(dir)
        } catch (ignored: IOException) {
        }
    }

    @JvmStatic
    fun validateImportPackage(path: Path?): ImportValidationResult {
        // Checks run in order: the file exists, it opens as a zip, a manifest parses, and the
        // version names a new base or dlc. The first failing check gives the reason.
        if (path == null || !Files.isRegularFile(path)) return ImportValidationResult(false, "not_found")
        try {
            ZipFile(path.toFile()).close()
        } catch (ignored: Exception) {
            return ImportValidationResult(false, "not_zip")
        }
        val pkg = DlcUpdatePackage.fromZip(path) ?: return ImportValidationResult(false, "no_manifest")
        val version = pkg.manifest.version
        if (version == null || (version.dlcNew.isNullOrBlank() && version.baseNew.isNullOrBlank())) {
            return ImportValidationResult(false, "no_version")
        }
        return ImportValidationResult(true, null)
    }

    @JvmStatic
    fun toImportValidationComponent(validation: ImportValidationResult?): class_2561 {
        // A null validation uses the no_manifest key.
        return class_2561.method_43471("dlc_manager.update.import_invalid." + (validation?.reason ?: "no_manifest"))
    }

    /** Copies the zip into the update folder; a file already there (URL/release downloads) is kept as is. */
    @JvmStatic
    fun importUpdatePackage(path: Path?): Boolean {
        val dir = getUpdateDir() ?: return false
        if (path == null || !Files.isRegularFile(path)) return false
        return try {
            Files.createDirectories(dir)
            val target = dir.resolve(path.fileName.toString())
            // dlcRoot is already absolute and normalized, so a zip that already sits in the update
            // folder is not copied onto itself.
            if (path.toAbsolutePath().normalize() != target) {
                Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING)
            }
            true
        } catch (ignored: IOException) {
            false
        }
    }

    @JvmStatic
    fun checkForUpdates(): UpdateCheckResult = checkForUpdates(false)

    /** Every call rescans the update folder, so `refresh` (asked for right after an import) is always honoured. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun checkForUpdates(refresh: Boolean): UpdateCheckResult {
        val root = dlcRoot() ?: return UpdateCheckResult(null, emptyList())
        val current = DlcUpdateVersion.load(root)
        // A null target lets the chain walk as far as the packages lead.
        return UpdateCheckResult(current, resolveUpdateChain(state(current.base, current.dlc), null, false))
    }

    /**
     * The chain from the installed version up to the row's target (baseNew-or-baseOld, dlcNew-or-dlcOld), so that
     * "apply/re-apply up to this row" also applies the rows before it. `includeApplied` also walks packages that are
     * recorded as applied on the rolled-back history (a re-update).
     */
    @JvmStatic
    fun resolveUpdateChainTo(
        baseOld: String?,
        dlcOld: String?,
        baseNew: String?,
        dlcNew: String?,
        includeApplied: Boolean
    ): List<DlcUpdatePackage> {
        val root = dlcRoot() ?: return emptyList()
        val current = DlcUpdateVersion.load(root)
        val start = state(current.base, current.dlc)
        // The target base is baseNew, else baseOld, else the installed base. The dlc is dlcNew,
        // else dlcOld, and a blank dlc becomes 1.0.0 through state().
        val targetBase = if (!baseNew.isNullOrBlank()) baseNew else if (!baseOld.isNullOrBlank()) baseOld else start.base
        val target = state(targetBase, if (dlcNew.isNullOrBlank()) dlcOld else dlcNew)
        return resolveUpdateChain(start, target, includeApplied)
    }

    @JvmStatic
    fun compareVersions(left: String?, right: String?): Int =
        DlcPackMetadata.compareVersionStrings(safe(left), safe(right))

    // Instance form used by the chain comparators (DlcUpdateServiceResolveUpdateChainClosure2/4).
    fun compareVersion(left: String, right: String): Int = compareVersions(left, right)

    @JvmStatic
    fun applyUpdates(updates: List<DlcUpdatePackage?>?, forceMissing: Boolean): UpdateApplyResult? =
        applyUpdates(updates, forceMissing, null)

    /**
     * Applies the packages in order. Without `forceMissing`, a chain whose zips lack some `file.add` sources is not
     * touched and the missing paths are reported; with it those entries are skipped. Returns null for no packages.
     */
    @JvmStatic
    fun applyUpdates(
        updates: List<DlcUpdatePackage?>?,
        forceMissing: Boolean,
        progress: ((String, Float) -> Unit)?
    ): UpdateApplyResult? {
        val packages = updates.orEmpty().filterNotNull()
        if (packages.isEmpty()) return null
        val root = dlcRoot() ?: return failed("missing_dlc_root")
        synchronized(lock) {
            val context = DlcApplier.ApplyContext(ArrayList())
            DlcApplier.CURRENT_APPLY_CONTEXT.set(context)
            try {
                val missing = ArrayList<String>()
                // Preflight: each package is extracted and every add source is checked in its
                // staging folder. A source that resolveInside rejects also counts as missing.
                for (pkg in packages) {
                    val staging = pkg.extractTo(root) ?: return failed("extract_failed")
                    for ((key, entry) in pkg.manifest.fileOps?.add.orEmpty()) {
                        val sourceRaw = entry.sourcePath ?: key
                        val source = try {
                            DlcPathUtil.resolveInside(staging, sourceRaw)
                        } catch (ignored: IOException) {
                            null
                        }
                        if (source == null || !Files.exists(source)) missing.add(sourceRaw)
                    }
                }
                if (missing.isNotEmpty() && !forceMissing) {
                    return UpdateApplyResult(false, true, missing, false, false, false, null)
                }
                var requiredAdd = false
                var remoteAdd = false
                for ((index, pkg) in packages.withIndex()) {
                    // The version is reloaded for each package because the previous package saved
                    // it.
                    val version = DlcUpdateVersion.load(root)
                    val from = state(version.base, version.dlc)
                    // Each package must start where the previous one ended; a mismatch stops here,
                    // and the packages before it stay applied.
                    if (!startsAt(pkg, from)) return failed("version_mismatch")
                    val to = targetOf(pkg, from)
                    progress?.invoke(applyingText(from, to), index.toFloat() / packages.size)
                    // A re-update of a rolled-back step keeps the rollback marker until the marker's version is reached.
                    val marker = parseState(version.rollbackFrom, version.base)
                    val keepMarker = marker != null && marker != to &&
                        historyChain(root, marker).any { metaSource(it.meta) == from && metaTarget(it.meta) == to }
                    // One record folder per from/to pair; deleteTree drops any older record of the
                    // same pair, so its backups reflect this run.
                    val record = recordDir(root, from, to) ?: return failed("missing_dlc_root")
                    val meta = DlcUpdateMeta()
                    meta.baseOld = from.base
                    meta.dlcOld = from.dlc
                    meta.baseNew = to.base
                    meta.dlcNew = to.dlc
                    meta.timestamp = Instant.now().toString()
                    meta.isHidden = pkg.manifest.hidden
                    meta.setChangelog(pkg.manifest.changelog)
                    try {
                        deleteTree(record)
                        val added = applyPackage(pkg, root, record, meta)
                        requiredAdd = requiredAdd || added[0]
                        remoteAdd = remoteAdd || added[1]
                    } catch (e: Exception) {
                        // Undoes what this package changed so far and drops its record; packages
                        // applied earlier stay in place.
                        restoreRecord(record, meta)
                        deleteTree(record)
                        return failed(e.message ?: e.javaClass.simpleName)
                    }
                    // meta is saved only after a package succeeds, so loadRecords never sees a
                    // record without a finished step.
                    meta.save(record.resolve(META_FILE))
                    version.base = to.base
                    version.dlc = to.dlc
                    if (!keepMarker) version.rollbackFrom = null
                    version.save(root)
                }
                // A successful run clears any stored skip of the hot-update prompt.
                DlcUpdateSkipStore.removeSection(DlcUpdateSkipStore.SECTION_HOT_UPDATE)
                progress?.invoke(class_2561.method_43471("dlc_manager.update.success").string, 1f)
                return UpdateApplyResult(true, false, emptyList(), context.helperScheduled, requiredAdd, remoteAdd, null)
            } finally {
                // The context and staging are cleaned up on every return path, including the early
                // failure returns.
                DlcApplier.CURRENT_APPLY_CONTEXT.remove()
                packages.forEach { it.cleanupStaging() }
            }
        }
    }

    /** The applied history leading to the installed version, newest first. */
    @JvmStatic
    fun listUpdateHistory(): List<DlcUpdateMeta> {
        val root = dlcRoot() ?: return emptyList()
        val version = DlcUpdateVersion.load(root)
        return historyChain(root, state(version.base, version.dlc)).map { it.meta }
    }

    /** The history as it was at `rollbackFrom` ("base+dlc", or a dlc version), newest first. */
    @JvmStatic
    fun listUpdateHistoryFrom(rollbackFrom: String?): List<DlcUpdateMeta> {
        val root = dlcRoot() ?: return emptyList()
        // A dlc-only value takes the installed base.
        val from = parseState(rollbackFrom, DlcUpdateVersion.load(root).base) ?: return emptyList()
        return historyChain(root, from).map { it.meta }
    }

    /** The history record whose target is (base, dlc). */
    @JvmStatic
    fun loadMetaForVersion(base: String?, dlc: String?): DlcUpdateMeta? {
        val root = dlcRoot() ?: return null
        return recordTo(loadRecords(root), state(base, dlc))?.meta
    }

    @JvmStatic
    fun isRollbackMarkerActive(rollbackFrom: String?, baseVersion: String?, currentVersion: String?): Boolean {
        // No marker gives false; otherwise the marker is active while it names a state other than
        // the given one.
        val marker = parseState(rollbackFrom, baseVersion) ?: return false
        return marker != state(baseVersion, currentVersion)
    }

    /** Undoes history records newest first until the installed version is `target` ("base+dlc"); keeps them for re-updates. */
    @JvmStatic
    fun rollbackTo(target: String?): UpdateRollbackResult {
        val root = dlcRoot() ?: return UpdateRollbackResult(false, "missing_dlc_root")
        synchronized(lock) {
            val version = DlcUpdateVersion.load(root)
            val start = state(version.base, version.dlc)
            // Parsed like a marker, so "1.2" means the installed base with dlc 1.2.
            val goal = parseState(target, version.base) ?: return UpdateRollbackResult(false, "invalid_target")
            if (goal == start) return UpdateRollbackResult(true, null)
            val chain = historyChain(root, start)
            // The chain is newest first. With records 1.2→1.3, 1.1→1.2, 1.0→1.1 and goal 1.1, last
            // is 1 and the first two are undone.
            val last = chain.indexOfFirst { metaSource(it.meta) == goal }
            if (last < 0) return UpdateRollbackResult(false, "no_history")
            val context = DlcApplier.ApplyContext(ArrayList())
            DlcApplier.CURRENT_APPLY_CONTEXT.set(context)
            try {
                for (record in chain.subList(0, last + 1)) {
                    // Stops at the first failed restore; the versions saved for records already
                    // undone stay saved.
                    if (!restoreRecord(record.dir, record.meta)) return UpdateRollbackResult(false, "restore_failed")
                    val source = metaSource(record.meta)
                    version.base = source.base
                    version.dlc = source.dlc
                    // The marker is set to the starting state only when no active marker exists,
                    // so an earlier rollback's marker is kept.
                    if (!isRollbackMarkerActive(version.rollbackFrom, start.base, start.dlc)) {
                        version.rollbackFrom = start.toString()
                    }
                    version.save(root)
                }
                return UpdateRollbackResult(true, null)
            } finally {
                DlcApplier.CURRENT_APPLY_CONTEXT.remove()
            }
        }
    }

    /** Each package's changelog under a "from -> to" line, blocks separated by a blank line. */
    @JvmStatic
    fun buildChangelogText(updates: List<DlcUpdatePackage?>?, lang: String?): String {
        val out = StringBuilder()
        for (pkg in updates.orEmpty()) {
            if (pkg == null) continue
            val log = pkg.manifest.resolveChangelog(lang).trim()
            if (log.isEmpty()) continue
            val version = pkg.manifest.version
            // from comes from the manifest's base and dlcOld, not from the installed version.
            val from = state(version?.base, version?.dlcOld)
            if (out.isNotEmpty()) out.append("\n\n")
            out.append(from).append(" -> ").append(targetOf(pkg, from)).append('\n').append(log)
        }
        return out.toString()
    }

    @JvmStatic
    fun skipPromptForUpdate(result: UpdateCheckResult?) {
        // promptSpan gives null for no updates or any hidden update, and nothing is stored then.
        val span = promptSpan(result) ?: return
        val section = JsonObject()
        SPAN_KEYS.forEachIndexed { i, key -> section.addProperty(key, span[i]) }
        section.addProperty("skippedAt", Instant.now().toString())
        try {
            DlcUpdateSkipStore.writeSection(DlcUpdateSkipStore.SECTION_HOT_UPDATE, section)
        } catch (ignored: Exception) {
        }
    }

    @JvmStatic
    fun isPromptSkippedForUpdate(result: UpdateCheckResult?): Boolean {
        val span = promptSpan(result) ?: return false
        val section = DlcUpdateSkipStore.readSection(DlcUpdateSkipStore.SECTION_HOT_UPDATE) ?: return false
        // Each stored value passes through safe. Any change in the from or to versions means the
        // prompt shows again.
        return SPAN_KEYS.map { safe(DlcDcConfigIO.getStringIgnoreCase(section, it)) } == span
    }

    @JvmStatic
    fun toFailureComponent(result: UpdateApplyResult?): class_2561 {
        val reason = result?.reason?.trim()
        if (reason.isNullOrEmpty()) return class_2561.method_43471("dlc_manager.update.failed")
        // Known reasons become nested translations; any other reason text is passed as is.
        val detail: Any = REASON_KEYS[reason]?.let { class_2561.method_43471(it) } ?: reason
        return class_2561.method_43469("dlc_manager.update.failed_reason", detail)
    }

    /** DlcApplier's copy with the file-ops helper fallback; the run's helper flag is DlcApplier's apply context. */
    @JvmStatic
    @Throws(IOException::class)
    fun copyWithHelperFallback(source: Path, target: Path, replaceExisting: Boolean) {
        // With replaceExisting false an existing target is left untouched.
        if (!replaceExisting && Files.exists(target)) return
        DlcApplier.copyWithHelperFallback(source, target)
    }

    /** Deletes a file or empty directory (read-only cleared), else schedules it with the helper; never throws. */
    @JvmStatic
    fun forceDelete(path: Path) {
        try {
            // Clears read-only before deleting.
            path.toFile().setWritable(true)
            DlcApplier.deleteWithHelperFallback(path)
        } catch (ignored: Exception) {
        }
    }

    // Carries out one package's file and update operations; returns [required entry added, remote entry added].
    private fun applyPackage(pkg: DlcUpdatePackage, root: Path, record: Path, meta: DlcUpdateMeta): BooleanArray {
        // The package is extracted again here; a null staging throws, and applyUpdates catches it
        // and restores the record.
        val staging = pkg.extractTo(root) ?: throw IOException("extract_failed")
        val game = DlcPaths.gameDir().toAbsolutePath().normalize()
        val ops = pkg.manifest.fileOps ?: DlcUpdateManifest.FileOps()
        // Steps run as deletes, adds, moves, modifies, then update ops, and remember runs before
        // each change so the record can undo it.
        for (raw in ops.del) {
            // findMatches may expand one entry into several paths.
            for (path in DlcPathUtil.findMatches(game, raw)) {
                remember(path, record, meta)
                deleteTree(path)
            }
        }
        for ((key, entry) in ops.add) {
            val sourceRaw = entry.sourcePath ?: key
            val source = DlcPathUtil.resolveInside(staging, sourceRaw)
            if (!Files.exists(source)) continue // reported as missing; skipped when forced
            // With no appliedTarget, the file lands at the same relative path as its source.
            val targetRaw = entry.appliedTarget?.takeIf { it.isNotBlank() } ?: sourceRaw
            var target = DlcPathUtil.resolveInside(game, targetRaw)
            val dirSource = Files.isDirectory(source)
            // A file copied to a target ending in a separator, or to an existing folder, goes
            // inside it: "mods/a.jar" to "mods/" gives "mods/a.jar".
            if (!dirSource && (targetRaw.endsWith("/") || targetRaw.endsWith("\\") || Files.isDirectory(target))) {
                target = target.resolve(source.fileName.toString())
            }
            val mode = entry.overrideMode
            // TRUE and ALL overwrite existing files; other modes only add what is missing.
            val overwrite = mode == DlcUpdateManifest.OverrideMode.TRUE || mode == DlcUpdateManifest.OverrideMode.ALL
            if (!dirSource) {
                if (Files.exists(target) && !overwrite) continue
                remember(target, record, meta)
                copyWithHelperFallback(source, target, true)
            } else if (mode == DlcUpdateManifest.OverrideMode.ALL || !Files.exists(target)) {
                // ALL makes the target an exact copy of the source folder
                remember(target, record, meta)
                copyRecursive(source, target)
                if (mode == DlcUpdateManifest.OverrideMode.ALL) deleteExtras(target, source)
            } else {
                // Only files the copy will write are remembered, so backups cover overwritten
                // files and new files are recorded as created.
                val files = Files.walk(source).use { stream -> stream.filter { Files.isRegularFile(it) }.toList() }
                for (file in files) {
                    val dest = target.resolve(source.relativize(file).toString())
                    if (overwrite || !Files.exists(dest)) remember(dest, record, meta)
                }
                copyDirectory(source, target, overwrite)
            }
        }
        for ((fromRaw, toRaw) in ops.move) {
            val from = DlcPathUtil.resolveInside(game, fromRaw)
            if (!Files.exists(from)) continue
            var to = DlcPathUtil.resolveInside(game, toRaw)
            // A target ending in a separator receives the source under its own name.
            if (toRaw.endsWith("/") || toRaw.endsWith("\\")) to = to.resolve(from.fileName.toString())
            // Both ends are remembered, so a rollback restores the source and undoes the
            // destination.
            remember(from, record, meta)
            remember(to, record, meta)
            if (Files.isDirectory(from)) copyRecursive(from, to) else copyWithHelperFallback(from, to, true)
            deleteTree(from)
        }
        for (mod in ops.modify) {
            val target = DlcPathUtil.resolveInside(game, mod.targetPath)
            if (!Files.isRegularFile(target)) continue
            // No replacement made means the file is left untouched.
            val updated = replaceOccurrences(Files.readString(target), mod) ?: continue
            remember(target, record, meta)
            // The temp file lives in staging and is removed with it.
            val temp = Files.createTempFile(staging, "modify", ".tmp")
            Files.writeString(temp, updated)
            copyWithHelperFallback(temp, target, true)
        }
        val added = booleanArrayOf(false, false)
        val updateOps = pkg.manifest.updateOps
        // Each section is a subfolder of the dlc root.
        val sections = listOf("info" to updateOps.info, "remote" to updateOps.remote, "required" to updateOps.required, "preset" to updateOps.preset)
        for ((section, entries) in sections) {
            for ((name, entry) in entries) {
                val file = DlcDcConfigIO.toDcPath(DlcPathUtil.resolveInside(root.resolve(section), name)) ?: continue
                val existed = Files.exists(file)
                remember(file, record, meta)
                // An existing file that cannot be read starts from an empty object.
                val obj = (if (existed) DlcDcConfigIO.read(file, DlcDcConfigIO.Layout.DLC_STRUCTURED) else null) ?: JsonObject()
                putIds(obj, "curseforge_projectid", "curseforge_fileid", entry.curseforge)
                putIds(obj, "modrinth_projectid", "modrinth_versionid", entry.modrinth)
                for ((field, value) in entry.fields) setField(obj, field, value)
                // Throwing here makes applyUpdates restore the record.
                if (!DlcDcConfigIO.write(file, obj, DlcDcConfigIO.Layout.DLC_STRUCTURED)) throw IOException("write failed: $file")
                // The flags are set only for files this package created.
                if (!existed && section == "required") added[0] = true
                if (!existed && section == "remote") added[1] = true
            }
        }
        return added
    }

    // Records a path before it changes: a backup in the record for an existing path, else the topmost new path.
    private fun remember(path: Path, record: Path, meta: DlcUpdateMeta) {
        var node = path
        // Climbs to the topmost missing folder whose parent exists: writing a/b/c.txt with only a
        // present records a/b as created.
        while (!Files.exists(node) && node.parent != null && !Files.exists(node.parent)) node = node.parent
        val stored = DlcPathUtil.toGameRelativePath(node)
        // A path already backed up, or inside a created path, is skipped, so the record keeps the
        // state from before the package.
        if (stored in meta.restorePaths || meta.createdPaths.any { stored == it || stored.startsWith("$it/") }) return
        if (!Files.exists(node)) {
            meta.createdPaths.add(stored)
            return
        }
        val backup = backupPath(record, stored)
        if (Files.isDirectory(node)) {
            copyRecursive(node, backup)
        } else {
            Files.createDirectories(backup.parent)
            Files.copy(node, backup, StandardCopyOption.REPLACE_EXISTING)
        }
        meta.restorePaths.add(stored)
    }

    // Puts back what a record backed up, then removes what it created. False if a backup could not be restored.
    private fun restoreRecord(record: Path, meta: DlcUpdateMeta): Boolean {
        var ok = true
        // Restores run in reverse order of remembering.
        for (raw in meta.restorePaths.reversed()) {
            val target = DlcPaths.resolveAgainstGameDir(raw) ?: continue
            val backup = backupPath(record, raw)
            try {
                // A folder backup is copied over the target and extra files are deleted, so the
                // target becomes an exact copy of the backup.
                if (Files.isDirectory(backup)) {
                    copyDirectory(backup, target, true)
                    deleteExtras(target, backup)
                } else if (Files.exists(backup)) {
                    if (Files.isDirectory(target)) deleteTree(target)
                    copyWithHelperFallback(backup, target, true)
                } else {
                    // A missing backup marks failure, but the remaining paths are still restored.
                    ok = false
                }
            } catch (e: IOException) {
                ok = false
            }
        }
        // Created paths are deleted after all restores.
        for (raw in meta.createdPaths.reversed()) {
            DlcPaths.resolveAgainstGameDir(raw)?.let { deleteTree(it) }
        }
        return ok
    }

    // Replaces the occurrences of `find` (or its normalised form) chosen by `which`: all, last, or 0-based indexes.
    private fun replaceOccurrences(text: String, mod: DlcUpdateManifest.ModifyEntry): String? {
        val replace = mod.replace ?: return null
        // find is tried first, then normalizedFind; the first one that occurs at all decides the
        // result.
        for (find in listOfNotNull(mod.find, mod.normalizedFind).filter { it.isNotEmpty() }.distinct()) {
            val positions = ArrayList<Int>()
            var at = text.indexOf(find)
            while (at >= 0) {
                positions.add(at)
                // The search does not overlap: "aa" in "aaaa" is found at 0 and 2.
                at = text.indexOf(find, at + find.length)
            }
            if (positions.isEmpty()) continue
            val which = mod.which
            val chosen = when {
                which.all -> positions
                which.last -> listOf(positions.last())
                else -> which.indexes.mapNotNull { positions.getOrNull(it) }.distinct().sorted()
            }
            if (chosen.isEmpty()) return null
            val out = StringBuilder()
            var last = 0
            for (position in chosen) {
                out.append(text, last, position).append(replace)
                last = position + find.length
            }
            return out.append(text, last, text.length).toString()
        }
        return null
    }

    // "projectId" or "projectId:fileId" (also "/") into the two download keys.
    private fun putIds(obj: JsonObject, projectKey: String, fileKey: String, raw: String?) {
        if (raw.isNullOrBlank()) return
        // Splits at the first ':' or '/': "12345:67890" sets both keys. "12345" alone replaces
        // only the project key and leaves any existing file key in place.
        val parts = raw.trim().split(':', '/', limit = 2)
        DlcDcConfigIO.removeIgnoreCase(obj, projectKey)
        obj.addProperty(projectKey, parts[0].trim())
        if (parts.size > 1) {
            DlcDcConfigIO.removeIgnoreCase(obj, fileKey)
            obj.addProperty(fileKey, parts[1].trim())
        }
    }

    // A dotted field ("download.directUrl", "DisplayName.en_us") into the structured entry object.
    private fun setField(obj: JsonObject, key: String, value: JsonElement) {
        val parts = key.split('.').toMutableList()
        // A leading "download" or "basic" part is dropped, so "download.directUrl" becomes
        // "directUrl".
        if (parts.size > 1 && (parts[0].equals("download", true) || parts[0].equals("basic", true))) parts.removeAt(0)
        var node = obj
        for (part in parts.dropLast(1)) {
            var child = DlcDcConfigIO.getObjectIgnoreCase(node, part)
            // When no object child is found, any same-named key is removed and a new object is
            // added.
            if (child == null) {
                child = JsonObject()
                DlcDcConfigIO.removeIgnoreCase(node, part)
                node.add(part, child)
            }
            node = child
        }
        DlcDcConfigIO.removeIgnoreCase(node, parts.last())
        // Copied so the written object does not share the manifest's element.
        node.add(parts.last(), value.deepCopy())
    }

    private fun resolveUpdateChain(start: State, target: State?, includeApplied: Boolean): List<DlcUpdatePackage> {
        val root = dlcRoot() ?: return emptyList()
        val applied = HashSet<String>()
        if (!includeApplied) {
            // Steps recorded on the rolled-back history are offered as re-updates by the manager, not as updates.
            val version = DlcUpdateVersion.load(root)
            // Steps on the history chain leading to the marker, or to the installed state when
            // there is no marker, go into applied as "from>to".
            val marker = parseState(version.rollbackFrom, version.base) ?: state(version.base, version.dlc)
            historyChain(root, marker).forEach { applied.add("${metaSource(it.meta)}>${metaTarget(it.meta)}") }
        }
        val packages = scanPackages()
        val compareBase: (String, String) -> Int = DlcUpdateServiceResolveUpdateChainClosure2(this)
        val compareDlc: (String, String) -> Int = DlcUpdateServiceResolveUpdateChainClosure4(this)
        // Orders by base version first, then by dlc version.
        val compareState = Comparator<State> { a, b -> compareBase(a.base, b.base).takeIf { it != 0 } ?: compareDlc(a.dlc, b.dlc) }
        val chain = ArrayList<DlcUpdatePackage>()
        val visited = HashSet<State>()
        // Prefers the highest next version; with a target, backs out of paths that do not end exactly there.
        fun walk(from: State): Boolean {
            if (from == target) return true
            if (!visited.add(from)) return false
            // Candidates start at from, lead to an unvisited and unapplied state, do not pass the
            // target, and are sorted highest first.
            val options = packages.filter { startsAt(it, from) }
                .map { it to targetOf(it, from) }
                .filter { (_, to) ->
                    to !in visited && "$from>$to" !in applied && (target == null || compareState.compare(to, target) <= 0)
                }
                .sortedWith { a, b -> compareState.compare(b.second, a.second) }
            for ((pkg, to) in options) {
                chain.add(pkg)
                // Without a target the first candidate is taken greedily and never undone, so the
                // chain ends where no step follows.
                if (walk(to) || target == null) return true
                chain.removeAt(chain.size - 1)
            }
            // A dead end fails when there is a target and counts as the end of the chain when
            // there is none.
            return target == null
        }
        return if (walk(start)) chain else emptyList()
    }

    private fun scanPackages(): List<DlcUpdatePackage> {
        val dir = getUpdateDir() ?: return emptyList()
        if (!Files.isDirectory(dir)) return emptyList()
        // Only packages for this side or "universal" are offered.
        val side = if (CrossPlatformRuntime.isDedicatedServer()) "server" else "client"
        val zips = try {
            Files.list(dir).use { stream ->
                stream.filter { Files.isRegularFile(it) && it.fileName.toString().lowercase(Locale.ROOT).endsWith(".zip") }
                    .sorted().toList()
            }
        } catch (ignored: IOException) {
            return emptyList()
        }
        return zips.mapNotNull { DlcUpdatePackage.fromZip(it) }.filter {
            val version = it.manifest.version
            version != null && (!version.dlcNew.isNullOrBlank() || !version.baseNew.isNullOrBlank()) &&
                (version.platform == "universal" || version.platform == side)
        }
    }

    // A blank base in the manifest means "any base" (kept unchanged unless base_new says otherwise).
    private fun startsAt(pkg: DlcUpdatePackage, state: State): Boolean {
        val version = pkg.manifest.version ?: return false
        // A blank base matches any base, but dlcOld must equal the current dlc, with blank
        // counting as 1.0.0.
        return (version.base.isNullOrBlank() || safe(version.base) == state.base) && safe(version.dlcOld) == state.dlc
    }

    private fun targetOf(pkg: DlcUpdatePackage, from: State): State {
        val version = pkg.manifest.version
        val base = version?.baseNew
        val dlc = version?.dlcNew
        return State(if (base.isNullOrBlank()) from.base else safe(base), if (dlc.isNullOrBlank()) from.dlc else safe(dlc))
    }

    private fun promptSpan(result: UpdateCheckResult?): List<String>? {
        // Hidden updates are mandatory and cannot be skipped.
        if (result == null || !result.hasUpdates() || result.updates.any { it.manifest.hidden }) return null
        val from = state(result.current?.base, result.current?.dlc)
        var to = from
        // The span runs from the installed state to the end of the whole update list.
        for (pkg in result.updates) to = targetOf(pkg, to)
        return listOf(from.base, from.dlc, to.base, to.dlc)
    }

    private fun loadRecords(root: Path): List<Record> {
        val dir = historyDir(root) ?: return emptyList()
        if (!Files.isDirectory(dir)) return emptyList()
        return try {
            Files.list(dir).use { stream ->
                DlcUpdateServiceLoadMetaForVersionLambdaInlinedIterableClosure0x1(stream)
                    .mapNotNull { path -> DlcUpdateMeta.load(path.resolve(META_FILE))?.let { Record(path, it) } }
            }
        } catch (ignored: IOException) {
            emptyList()
        }
    }

    private fun recordTo(records: List<Record>, target: State): Record? =
        records.filter { metaTarget(it.meta) == target && metaSource(it.meta) != target }.maxByOrNull { it.meta.timestamp ?: "" }

    // Walks the records back from `from`: the record that reached it, the one before that, ...
    private fun historyChain(root: Path, from: State): List<Record> {
        val records = loadRecords(root)
        val out = ArrayList<Record>()
        val seen = HashSet<State>()
        var cursor = from
        // seen stops the walk on a loop.
        while (seen.add(cursor)) {
            val record = recordTo(records, cursor) ?: break
            out.add(record)
            cursor = metaSource(record.meta)
        }
        return out
    }

    private fun metaSource(meta: DlcUpdateMeta): State = state(meta.baseOld, meta.dlcOld)

    private fun metaTarget(meta: DlcUpdateMeta): State = state(
        if (meta.baseNew.isNullOrBlank()) meta.baseOld else meta.baseNew,
        if (meta.dlcNew.isNullOrBlank()) meta.dlcOld else meta.dlcNew
    )

    private fun recordDir(root: Path, from: State, to: State): Path? =
        historyDir(root)?.resolve("${from}_$to".replace(Regex("[^A-Za-z0-9._+-]"), "_"))

    private fun historyDir(root: Path): Path? = DlcTmpPaths.resolve(root, "update_history")

    private fun backupPath(record: Path, stored: String): Path =
        record.resolve(BACKUP_DIR).resolve(stored.replace(':', '_').trimStart('/'))

    private fun applyingText(from: State, to: State): String =
        class_2561.method_43471("dlc_manager.update.applying").string + " " + from + " -> " + to

    private fun failed(reason: String?): UpdateApplyResult =
        UpdateApplyResult(false, false, emptyList(), false, false, false, reason)

    private fun copyDirectory(source: Path, target: Path, overwrite: Boolean) {
        Files.walkFileTree(source, DlcUpdateServiceCopyDirectoryClosure(source, target, overwrite))
    }

    private fun copyRecursive(source: Path, target: Path) {
        Files.walkFileTree(source, DlcUpdateServiceCopyRecursiveClosure(source, target))
    }

    private fun deleteExtras(target: Path, source: Path) {
        if (Files.isDirectory(target)) Files.walkFileTree(target, DlcUpdateServiceDeleteExtrasClosure(target, source))
    }

    private fun deleteTree(path: Path) {
        if (!Files.exists(path)) return
        val all = try {
            // Reverse order puts children before their parents, so folders are empty when deleted;
            // a failed walk deletes just the path.
            Files.walk(path).use { stream -> stream.sorted(Comparator.reverseOrder()).toList() }
        } catch (ignored: IOException) {
            listOf(path)
        }
        all.forEach { forceDelete(it) }
    }

    /**
     * Any failure gives null, which callers treat as a missing dlc root.
     */
    private fun dlcRoot(): Path? = try {
        DlcPaths.dlcRoot().toAbsolutePath().normalize()
    } catch (ignored: Exception) {
        null
    }

    private fun state(base: String?, dlc: String?): State = State(safe(base), safe(dlc))

    // "base+dlc", or a dlc version alone (then the base is `fallbackBase`).
    private fun parseState(marker: String?, fallbackBase: String?): State? {
        if (marker.isNullOrBlank()) return null
        val plus = marker.indexOf('+')
        // Needs a '+' after the first character: "1.0.0+1.3" gives (1.0.0, 1.3), while "1.3" or
        // "+1.3" use fallbackBase as the base.
        return if (plus > 0) state(marker.substring(0, plus), marker.substring(plus + 1)) else state(fallbackBase, marker)
    }

    private fun safe(value: String?): String = if (value.isNullOrBlank()) DEFAULT_VERSION else value.trim()
}
