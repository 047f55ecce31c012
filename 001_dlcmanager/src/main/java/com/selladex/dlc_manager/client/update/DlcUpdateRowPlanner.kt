/*
 * Builds the ordered rows for an update screen, each with the action its button should take and
 * short old-to-new version labels. The client and server planners share one history pass:
 * non-hidden entries become ROLLBACK rows, or REUPDATE rows in rolled-back mode when the entry's
 * target state is newer than the installed one. Pending updates are added as UPDATE rows only
 * outside rolled-back mode, and only those rows make hasVisibleUpdates true. All comparisons and
 * labels use normalized versions, so a blank version counts as 1.0.0. The client planner also puts
 * a MANAGER_ROLLBACK row first when the self-update record has both versions.
 */
package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService
import com.selladex.dlc_manager.client.server.DlcServerUpdateInfo

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public object DlcUpdateRowPlanner {
    public enum class Type {
        UPDATE,
        MANAGER
    }

    public enum class Action {
        NONE,
        ROLLBACK,
        REUPDATE,
        UPDATE,
        MANAGER_ROLLBACK
    }

    /**
     * oldVersion and newVersion keep the raw DLC strings from the source, while the display fields
     * hold the compacted labels and rollbackTarget holds the normalized base+dlc pair of the
     * starting state.
     */
    public class UpdateRow(
        @JvmField public val meta: DlcUpdateMeta?,
        @JvmField public val action: Action?,
        @JvmField public val type: Type?,
        @JvmField public val oldVersion: String?,
        @JvmField public val newVersion: String?,
        @JvmField public val rollbackTarget: String?,
        @JvmField public val displayOldVersion: String?,
        @JvmField public val displayNewVersion: String?
    )

    /**
     * hasVisibleUpdates is false when only history or manager rows were produced.
     */
    public class PlanResult(
        @JvmField public val rows: MutableList<UpdateRow>,
        @JvmField public val hasVisibleUpdates: Boolean
    )

    @JvmStatic
    public fun planClientRows(
        history: List<DlcUpdateMeta>?,
        selfHistory: DlcSelfUpdateService.SelfUpdateHistory?,
        updateCheck: DlcUpdateService.UpdateCheckResult?,
        rolledBackMode: Boolean,
        currentBaseVersion: String?,
        currentVersion: String?
    ): PlanResult {
        val rows = ArrayList<UpdateRow>()
        var hasVisibleUpdates = false
        val selfOldVersion = if (selfHistory == null) null else selfHistory.oldVersion
        val selfNewVersion = if (selfHistory == null) null else selfHistory.newVersion
        /**
         * The manager row is added only when both self-update versions are non-blank, and its
         * rollback target and labels use the raw strings, not normalized pairs.
         */
        if (!selfOldVersion.isNullOrBlank() && !selfNewVersion.isNullOrBlank()) {
            val managerMeta = DlcUpdateMeta()
            managerMeta.dlcOld = selfOldVersion
            managerMeta.dlcNew = selfNewVersion
            rows.add(
                UpdateRow(
                    managerMeta,
                    Action.MANAGER_ROLLBACK,
                    Type.MANAGER,
                    selfOldVersion,
                    selfNewVersion,
                    selfOldVersion,
                    selfOldVersion,
                    selfNewVersion
                )
            )
        }

        val currentBase = normalizeVersion(currentBaseVersion)
        val currentDlc = normalizeVersion(currentVersion)

        for (meta in this.visibleOnly(history)) {
            val oldVersion = meta.dlcOld
            val newVersion = meta.dlcNew
            val oldBase = meta.baseOld
            val newBase = meta.baseNew
            // A blank new value means that part did not change, so the target falls back to the
            // old value; with base 2.0 to blank and dlc 1.1 to 1.2, the target is 2.0+1.2.
            val targetBase = if (newBase.isNullOrBlank()) oldBase else newBase
            val targetDlc = if (newVersion.isNullOrBlank()) oldVersion else newVersion
            val display = compactTransition(oldBase, oldVersion, targetBase, targetDlc)
            val rollbackTarget = composePair(oldBase, oldVersion)
            // In rolled-back mode, a row whose target is newer than the installed state offers
            // REUPDATE: with current 2.0+1.1 and target 2.0+1.2 the comparison is positive.
            // Otherwise, and always outside rolled-back mode, the row offers ROLLBACK.
            val action = if (rolledBackMode && compareState(targetBase, targetDlc, currentBase, currentDlc) > 0) Action.REUPDATE else Action.ROLLBACK
            rows.add(UpdateRow(meta, action, Type.UPDATE, oldVersion, newVersion, rollbackTarget, display[0], display[1]))
        }

        /**
         * Pending updates are not offered while rolled back, so only history rows appear then.
         */
        if (!rolledBackMode && updateCheck != null && updateCheck.hasUpdates()) {
            val updates = updateCheck.getUpdates() ?: emptyList<DlcUpdatePackage>()
            for (pkg in updates) {
                if (pkg == null) {
                    continue
                }
                val manifest: DlcUpdateManifest? = pkg.manifest
                if (manifest == null) {
                    continue
                }
                val version: DlcUpdateManifest.VersionInfo? = manifest.version
                // Packages without version info or with a hidden manifest produce no row and do
                // not set hasVisibleUpdates.
                if (version == null || manifest.hidden) {
                    continue
                }

                val meta = DlcUpdateMeta()
                meta.dlcOld = version.dlcOld
                meta.dlcNew = version.dlcNew
                meta.baseOld = version.base
                // baseNew is copied only when non-blank, so a blank value never overwrites the
                // meta's own field.
                val targetBase = version.baseNew
                if (!targetBase.isNullOrBlank()) {
                    meta.baseNew = targetBase
                }
                meta.setChangelog(manifest.changelog)
                val updateBase = if (meta.baseNew.isNullOrBlank()) meta.baseOld else meta.baseNew
                val updateDlc = if (meta.dlcNew.isNullOrBlank()) meta.dlcOld else meta.dlcNew
                val display = compactTransition(meta.baseOld, meta.dlcOld, updateBase, updateDlc)
                val rollbackTarget = composePair(meta.baseOld, meta.dlcOld)
                rows.add(UpdateRow(meta, Action.UPDATE, Type.UPDATE, meta.dlcOld, meta.dlcNew, rollbackTarget, display[0], display[1]))
                hasVisibleUpdates = true
            }
        }

        return PlanResult(rows, hasVisibleUpdates)
    }

    @JvmStatic
    public fun planServerRows(
        history: List<DlcUpdateMeta>?,
        updates: List<DlcServerUpdateInfo>?,
        rolledBackMode: Boolean,
        currentBaseVersion: String?,
        currentVersion: String?
    ): PlanResult {
        val rows = ArrayList<UpdateRow>()
        var hasVisibleUpdates = false
        val currentBase = normalizeVersion(currentBaseVersion)
        val currentDlc = normalizeVersion(currentVersion)

        for (meta in this.visibleOnly(history)) {
            val oldVersion = meta.dlcOld
            val newVersion = meta.dlcNew
            val oldBase = meta.baseOld
            val newBase = meta.baseNew
            val targetBase = if (newBase.isNullOrBlank()) oldBase else newBase
            val targetDlc = if (newVersion.isNullOrBlank()) oldVersion else newVersion
            val display = compactTransition(oldBase, oldVersion, targetBase, targetDlc)
            val rollbackTarget = composePair(oldBase, oldVersion)
            val action = if (rolledBackMode && compareState(targetBase, targetDlc, currentBase, currentDlc) > 0) Action.REUPDATE else Action.ROLLBACK
            rows.add(UpdateRow(meta, action, Type.UPDATE, oldVersion, newVersion, rollbackTarget, display[0], display[1]))
        }

        if (!rolledBackMode) {
            // A null update list is treated as empty, so only history rows remain.
            val list: List<DlcServerUpdateInfo> = if (updates == null) emptyList<DlcServerUpdateInfo>() else updates
            for (info in list) {
                if (info == null || info.hidden) {
                    continue
                }
                val meta = DlcUpdateMeta()
                meta.dlcOld = info.dlcOld
                meta.dlcNew = info.dlcNew
                meta.baseOld = info.baseOld
                val infoBaseNew = info.baseNew
                val infoDlcNew = info.dlcNew
                if (!infoBaseNew.isNullOrBlank()) {
                    meta.baseNew = infoBaseNew
                }
                meta.setChangelog(info.changelog)
                // The target falls back to the old base or DLC when the new one is blank, as in
                // the history pass.
                val updateBase = if (infoBaseNew.isNullOrBlank()) info.baseOld else infoBaseNew
                val updateDlc = if (infoDlcNew.isNullOrBlank()) info.dlcOld else infoDlcNew
                val display = compactTransition(info.baseOld, info.dlcOld, updateBase, updateDlc)
                val rollbackTarget = composePair(info.baseOld, info.dlcOld)
                rows.add(UpdateRow(meta, Action.UPDATE, Type.UPDATE, info.dlcOld, info.dlcNew, rollbackTarget, display[0], display[1]))
                hasVisibleUpdates = true
            }
        }

        return PlanResult(rows, hasVisibleUpdates)
    }

    /**
     * Drops null and hidden entries but keeps the order of the rest, and returns an empty list for
     * null or empty input; loadClientSnapshot also uses it to filter history.
     */
    @JvmStatic
    public fun visibleOnly(input: List<DlcUpdateMeta>?): List<DlcUpdateMeta> {
        if (input == null || input.isEmpty()) {
            return emptyList<DlcUpdateMeta>()
        }
        val out = ArrayList<DlcUpdateMeta>()
        for (meta in input) {
            if (meta == null || meta.isHidden) {
                continue
            }
            out.add(meta)
        }
        return out
    }

    /**
     * The base version decides first, and DLC only breaks a tie, so 3.0+1.0 counts as newer than
     * 2.0+5.0.
     */
    private fun compareState(leftBase: String?, leftDlc: String?, rightBase: String?, rightDlc: String?): Int {
        val baseCompare = DlcUpdateService.compareVersions(normalizeVersion(leftBase), normalizeVersion(rightBase))
        if (baseCompare != 0) {
            return baseCompare
        }
        return DlcUpdateService.compareVersions(normalizeVersion(leftDlc), normalizeVersion(rightDlc))
    }

    /**
     * Both parts are normalized, so base 2.0 with a blank DLC gives "2.0+1.0.0".
     */
    private fun composePair(base: String?, dlc: String?): String {
        return normalizeVersion(base) + "+" + normalizeVersion(dlc)
    }

    // Shows only the part that changes; when both or neither change, shows base+dlc pairs.
    private fun compactTransition(oldBase: String?, oldDlc: String?, newBase: String?, newDlc: String?): Array<String?> {
        val sourceBase = normalizeVersion(oldBase)
        val sourceDlc = normalizeVersion(oldDlc)
        val targetBase = normalizeVersion(newBase)
        val targetDlc = normalizeVersion(newDlc)
        // Change is decided by plain string equality after trimming, so a blank and "1.0.0" count
        // as equal, but "1.0" and "1.0.0" count as different. A DLC-only change from 2.0+1.1 to
        // 2.0+1.2 is labelled "1.1" to "1.2".
        val baseChanged = sourceBase != targetBase
        val dlcChanged = sourceDlc != targetDlc

        if (baseChanged && dlcChanged) {
            return arrayOf(composePair(sourceBase, sourceDlc), composePair(targetBase, targetDlc))
        }
        if (baseChanged) {
            return arrayOf(sourceBase, targetBase)
        }
        if (dlcChanged) {
            return arrayOf(sourceDlc, targetDlc)
        }
        return arrayOf(composePair(sourceBase, sourceDlc), composePair(targetBase, targetDlc))
    }

    // Blank or missing versions count as "1.0.0".
    private fun normalizeVersion(value: String?): String {
        // Only non-blank values are trimmed; any blank value becomes the same default.
        return if (value.isNullOrBlank()) "1.0.0" else value.trim()
    }
}
