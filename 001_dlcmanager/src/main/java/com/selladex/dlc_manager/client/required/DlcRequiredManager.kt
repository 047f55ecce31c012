/*
 * Gives Java callers static entry points into the required-download logic, and nearly every method
 * forwards unchanged to DlcRequiredRuntime. Only tryShowFromTitle adds behavior: it polls the
 * runtime for missing downloads and, when any exist, opens the download screen. The list-taking
 * methods adapt their arguments to the mutable lists the runtime expects.
 */
package com.selladex.dlc_manager.client.required

import com.selladex.dlc_manager.client.screen.DlcRequiredDownloadScreen
import kotlin.jvm.JvmStatic
import net.minecraft.class_310
import net.minecraft.class_437

object DlcRequiredManager {

    @JvmStatic
    fun tryShowFromTitle(parent: class_437?): Boolean {
        // An empty polled list returns false and leaves the current screen alone.
        val missing = DlcRequiredRuntime.pollMissingDownloadsForTitlePrompt()
        if (missing.isEmpty()) {
            return false
        }
        // Passes the parent and the missing entries to a new DlcRequiredDownloadScreen and hands
        // that screen to method_1507 on the class_310 instance from method_1551.
        class_310.method_1551().method_1507(DlcRequiredDownloadScreen(parent, missing))
        return true
    }

    @JvmStatic
    fun markPrompted() {
        DlcRequiredRuntime.markPrompted()
    }

    @JvmStatic
    fun markSkipped() = DlcRequiredRuntime.markSkipped()

    @JvmStatic
    fun hasSkipMarker(): Boolean = DlcRequiredRuntime.hasSkipMarker()

    @JvmStatic
    fun hasForceMarker(): Boolean = DlcRequiredRuntime.hasForceMarker()

    @JvmStatic
    fun hasForceRestartMarker(): Boolean = DlcRequiredRuntime.hasForceRestartMarker()

    @JvmStatic
    fun loadEntries(): List<DlcRequiredEntry?> = DlcRequiredRuntime.loadEntries()

    @JvmStatic
    fun loadAllEntries(): List<DlcRequiredEntry?> = DlcRequiredRuntime.loadAllEntries()

    /**
     * toMutableList copies the list, so the runtime gets its own list and cannot change the
     * caller's through it; null is passed on as null.
     */
    @JvmStatic
    fun buildIndex(entries: List<DlcRequiredEntry>?): Map<String, DlcRequiredEntry?> =
        DlcRequiredRuntime.buildIndex(entries?.toMutableList())

    /**
     * Null entries are filtered out before the copy, unlike buildIndex and collectDependencies,
     * which copy the list as given.
     */
    @JvmStatic
    fun buildDependents(entries: List<DlcRequiredEntry?>?): Map<String, Set<String>> =
        DlcRequiredRuntime.buildDependents(entries?.filterNotNull()?.toMutableList())

    /**
     * Copies the roots as given, so the runtime never works on the caller's own list; null stays
     * null.
     */
    @JvmStatic
    fun collectDependencies(roots: List<DlcRequiredEntry>?): List<DlcRequiredEntry?> =
        DlcRequiredRuntime.collectDependencies(roots?.toMutableList())

    @JvmStatic
    fun hasMissingDownloads(): Boolean = DlcRequiredRuntime.hasMissingDownloads()

    @JvmStatic
    fun hasMissingDownloadsForPrompt(): Boolean = DlcRequiredRuntime.hasMissingDownloadsForPrompt()

    @JvmStatic
    fun hasMissingOrApply(): Boolean = DlcRequiredRuntime.hasMissingOrApply()

    @JvmStatic
    fun collectMissingDownloads(): List<DlcRequiredEntry?> = DlcRequiredRuntime.collectMissingDownloads()

    @JvmStatic
    fun collectMissingDownloadsForPrompt(): List<DlcRequiredEntry> = DlcRequiredRuntime.collectMissingDownloadsForPrompt()

    @JvmStatic
    fun collectMissingOrApply(): List<DlcRequiredEntry?> = DlcRequiredRuntime.collectMissingOrApply()

    @JvmStatic
    fun hasMissingAppliedTargets(): Boolean = DlcRequiredRuntime.hasMissingAppliedTargets()

    @JvmStatic
    fun entryNeedsApply(entry: DlcRequiredEntry?): Boolean = DlcRequiredRuntime.entryNeedsApply(entry)

    @JvmStatic
    fun guessFileName(entry: DlcRequiredEntry?): String? = DlcRequiredRuntime.guessFileName(entry)

    /**
     * Forwards unchanged; a null entry or file name goes on to the runtime as is.
     */
    @JvmStatic
    fun ensureFileNameKey(entry: DlcRequiredEntry?, fileName: String?) {
        DlcRequiredRuntime.ensureFileNameKey(entry, fileName)
    }

    @JvmStatic
    fun updateFileNameKey(entry: DlcRequiredEntry?, fileName: String?) {
        DlcRequiredRuntime.updateFileNameKey(entry, fileName)
    }

    /**
     * Forwards the flag unchanged with its entry, null included.
     */
    @JvmStatic
    fun updateUserRemoved(entry: DlcRequiredEntry?, userRemoved: Boolean) {
        DlcRequiredRuntime.updateUserRemoved(entry, userRemoved)
    }
}
