/*
 * Keeps a session-wide prompt flag and builds a snapshot of the installed DLC state for the update
 * screen. pollTitlePromptCandidate runs an update check until one yields a prompt, and after that,
 * or after markPrompted, it returns null without checking. loadClientSnapshot reads the stored
 * versions, decides rolled-back mode from the rollback marker, picks the history to show and runs
 * a new update check. ClientUpdateSnapshot carries these values with null versions and history
 * replaced by empty values.
 */
package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.platform.CrossPlatformRuntime

import java.nio.file.Path

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public object DlcUpdateRuntime {
    /**
     * Shared by every caller in the process, and nothing here sets it back to false.
     */
    private var promptedThisSession: Boolean = false

    /**
     * The constructor is private, so instances are made only through create.
     */
    public class ClientUpdateSnapshot private constructor(
        baseVersion: String?,
        currentVersion: String?,
        rollbackFrom: String?,
        rolledBackMode: Boolean,
        updateCheck: DlcUpdateService.UpdateCheckResult?,
        history: List<DlcUpdateMeta>?
    ) {
        @JvmField
        public val baseVersion: String
        @JvmField
        public val currentVersion: String
        /**
         * Stays nullable, unlike the two version strings, and is passed on as read.
         */
        @JvmField
        public val rollbackFrom: String?
        @JvmField
        public val rolledBackMode: Boolean
        @JvmField
        public val updateCheck: DlcUpdateService.UpdateCheckResult?
        @JvmField
        public val history: List<DlcUpdateMeta>

        /**
         * Null versions become empty strings and a null history becomes an empty list, so readers
         * need no null checks for these fields.
         */
        init {
            this.baseVersion = if (baseVersion == null) "" else baseVersion
            this.currentVersion = if (currentVersion == null) "" else currentVersion
            this.rollbackFrom = rollbackFrom
            this.rolledBackMode = rolledBackMode
            this.updateCheck = updateCheck
            this.history = if (history == null) emptyList<DlcUpdateMeta>() else history
        }

        public companion object {
            public fun create(
                baseVersion: String?,
                currentVersion: String?,
                rollbackFrom: String?,
                rolledBackMode: Boolean,
                updateCheck: DlcUpdateService.UpdateCheckResult?,
                history: List<DlcUpdateMeta>?
            ): ClientUpdateSnapshot {
                return ClientUpdateSnapshot(baseVersion, currentVersion, rollbackFrom, rolledBackMode, updateCheck, history)
            }
        }
    }

    @JvmStatic
    public fun pollTitlePromptCandidate(): DlcUpdateService.UpdateCheckResult? {
        if (promptedThisSession) {
            return null
        }
        // The check runs before the flag is set, so a result with no updates leaves the flag false
        // and the next call checks again.
        val result = DlcUpdateService.checkForUpdates()
        if (!result.hasUpdates()) {
            return null
        }
        // A skipped update also leaves the flag unset, so every later poll repeats the check.
        if (DlcUpdateService.isPromptSkippedForUpdate(result)) {
            return null
        }
        promptedThisSession = true
        return result
    }

    @JvmStatic
    public fun isPrompted(): Boolean {
        return promptedThisSession
    }

    @JvmStatic
    public fun markPrompted() {
        promptedThisSession = true
    }

    @JvmStatic
    public fun buildLocalizedChangelog(result: DlcUpdateService.UpdateCheckResult?): String {
        if (result == null) {
            return ""
        }
        // Changelog text is built for the current platform language code.
        return DlcUpdateService.buildChangelogText(result.getUpdates(), CrossPlatformRuntime.languageCode())
    }

    @JvmStatic
    public fun isUpdateManagerEnabled(): Boolean {
        return DlcConfig.isUpdateManagerOn()
    }

    @JvmStatic
    public fun loadClientSnapshot(dlcRoot: Path?): ClientUpdateSnapshot {
        val version = DlcUpdateVersion.load(dlcRoot)
        val currentVersion = if (version == null) "" else (version.dlc ?: "")
        val baseVersion = if (version == null) "" else (version.base ?: "")
        val rollbackFrom = if (version == null) null else version.rollbackFrom
        val rolledBackMode = DlcUpdateService.isRollbackMarkerActive(rollbackFrom, baseVersion, currentVersion)

        var baseHistory = DlcUpdateRowPlanner.visibleOnly(DlcUpdateService.listUpdateHistory())
        // In rolled-back mode, history starting from rollbackFrom replaces the full history, but
        // only when it has visible entries; otherwise the full history is kept.
        if (rolledBackMode) {
            val rolledHistory = DlcUpdateRowPlanner.visibleOnly(DlcUpdateService.listUpdateHistoryFrom(rollbackFrom))
            if (!rolledHistory.isEmpty()) {
                baseHistory = rolledHistory
            }
        }

        // The check runs in both modes; in rolled-back mode the row planners ignore its updates.
        val updateCheck = DlcUpdateService.checkForUpdates()
        return ClientUpdateSnapshot.create(baseVersion, currentVersion, rollbackFrom, rolledBackMode, updateCheck, baseHistory)
    }
}
