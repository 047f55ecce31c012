/*
 * Brings the stored DLC state in line with what a scan finds, once per launch. Each scanned item
 * that is enabled is stored as enabled, with its applied targets. An item the scan reports as
 * disabled is only rewritten if its stored state was enabled. The state file is saved only when at
 * least one entry changed.
 */
package com.selladex.dlc_manager.client

import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcScanner
import com.selladex.dlc_manager.core.DlcStateConfig
import java.nio.file.Path

object DlcStartupStateSync {
    private var syncedThisLaunch = false

    @JvmStatic
    @Synchronized
    fun syncOnStartup() {
        if (syncedThisLaunch) return
        syncedThisLaunch = true

        var changed = false
        val scanner = DlcScanner()
        val rawMap = scanner.scan(true)

        // Null or empty groups and null items are skipped.
        for (items in rawMap.values) {
            if (items.isNullOrEmpty()) continue
            for (item in items) {
                if (item == null) continue

                val oldState = DlcStateConfig.getState(item.id)
                if (item.enabled) {
                    // Each target is stored relative to the game dir when it lies inside it, and
                    // as an absolute path otherwise; blank results are dropped.
                    val storedTargets = item.appliedTargets
                        .mapNotNull(::toStoredPath)
                        .filter { it.isNotBlank() }

                    // Order counts: the same targets in a different order count as a change.
                    if (oldState != null
                        && oldState.enabled
                        && sameTargets(oldState.appliedTargets, storedTargets)
                    ) {
                        continue
                    }

                    val newState = DlcStateConfig.DlcState()
                    newState.enabled = true
                    newState.appliedTargets = storedTargets
                    DlcStateConfig.setState(item.id, newState)
                    changed = true
                } else if (oldState != null && oldState.enabled) {
                    val newState = DlcStateConfig.DlcState()
                    newState.enabled = false
                    newState.appliedTargets = emptyList()
                    DlcStateConfig.setState(item.id, newState)
                    changed = true
                }
            }
        }

        if (changed) {
            DlcStateConfig.save()
        }
    }

    /**
     * A null list counts as empty; entries are compared by position after normalizing.
     */
    private fun sameTargets(left: List<String>?, right: List<String>?): Boolean {
        val a = left ?: emptyList()
        val b = right ?: emptyList()
        if (a.size != b.size) return false
        for (i in a.indices) {
            if (normalize(a[i]) != normalize(b[i])) {
                return false
            }
        }
        return true
    }

    private fun normalize(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        // A value that cannot be parsed is compared as its raw text.
        val path = DlcPaths.parsePathLenient(raw) ?: return raw
        return if (path.isAbsolute) {
            path.normalize().toString()
        } else {
            // Relative entries resolve against the game dir, so "mods/a.jar" equals
            // "<gameDir>/mods/a.jar".
            DlcPaths.gameDir().resolve(path).normalize().toString()
        }
    }

    private fun toStoredPath(path: Path?): String? {
        if (path == null) return null

        val gameDir = DlcPaths.gameDir().toAbsolutePath().normalize()
        val normalizedPath = path.toAbsolutePath().normalize()
        // startsWith compares whole path parts: with a game dir of /g, /g/mods/a.jar becomes
        // "mods/a.jar", while /g2/a.jar stays absolute.
        return if (normalizedPath.startsWith(gameDir)) {
            gameDir.relativize(normalizedPath).toString()
        } else {
            normalizedPath.toString()
        }
    }
}
