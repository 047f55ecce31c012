/*
 * Keeps a per-id enabled flag and list of applied target paths, loaded from and saved to a state
 * file in the dlc_manager config directory. load must run first. It sets the file path and reads
 * the DLC section, the legacy stateById section or top-level entries. It then migrates absolute
 * paths and ids to game-relative form, disables entries whose targets are gone, and saves if
 * anything changed. getState and setState work on the in-memory map only, and changes reach disk
 * when save is called.
 */
package com.selladex.dlc_manager.core

import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import kotlin.jvm.JvmStatic

object DlcStateConfig {
    private val GSON: Gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * Null until load runs, and save does nothing while it is null.
     */
    private var configPath: Path? = null
    private var stateById: MutableMap<String, DlcState> = HashMap()

    @JvmStatic
    fun load() {
        val configDir = CrossPlatformRuntime.configDir().resolve("dlc_manager")
        configPath = DlcDcFormatUtil.resolveConfigPath(configDir, "state")
        // Reset before reading, so a missing or unreadable file leaves an empty map rather than
        // earlier state.
        stateById = HashMap()

        // Set when the file still uses the legacy "stateById" section
        var shouldRewrite = false
        val path = configPath
        if (path != null && Files.exists(path)) {
            try {
                val root = DlcDcConfigIO.read(path, DlcDcConfigIO.Layout.GENERIC)
                if (root != null) {
                    val data = GSON.fromJson(root, DlcStateConfigData::class.java)
                    // When only the legacy section is present, the file is rewritten in the DLC
                    // layout even if no migration changes anything.
                    if (data?.DLC == null && data?.stateById != null) {
                        shouldRewrite = true
                    }
                    val map = selectStateMap(data)
                    // An empty or absent section falls back to entries stored directly at the top
                    // level. If none are found, the empty section map is kept.
                    if (map != null && map.isNotEmpty()) {
                        stateById = HashMap(map)
                    } else {
                        val recovered = recoverFlattenedStateMap(root)
                        stateById = if (recovered.isNotEmpty()) {
                            recovered
                        } else {
                            map?.let { HashMap(it) } ?: stateById
                        }
                    }
                }
            } catch (_: Exception) {
                stateById = HashMap()
            }
        }

        var changed = shouldRewrite
        // Each migration is called before the || so it always runs, even once changed is already
        // true. Paths and ids are migrated before the enabled check, so that check resolves the
        // new relative paths.
        changed = migrateStoredPaths() || changed
        changed = migrateStateIds() || changed
        changed = normalizeEnabledStates() || changed
        if (changed) {
            save()
        }
    }

    @JvmStatic
    fun save() {
        val path = configPath ?: return
        try {
            Files.createDirectories(path.parent)
            val data = DlcStateConfigData()
            // Only the DLC section is written, so a legacy stateById section disappears on the
            // next save.
            data.DLC = stateById
            val root = GSON.toJsonTree(data).asJsonObject
            DlcDcConfigIO.write(path, root, DlcDcConfigIO.Layout.GENERIC)
        } catch (_: IOException) {
            // ignore save errors
        }
    }

    @JvmStatic
    fun getState(id: String?): DlcState? {
        return id?.let { stateById[it] }
    }

    @JvmStatic
    fun setState(id: String?, state: DlcState?) {
        // Null ids or states are ignored, and the change stays in memory until save is called.
        if (id == null || state == null) return
        stateById[id] = state
    }

    @JvmStatic
    fun getAllStates(): Map<String, DlcState> {
        // Returns a read-only view of the current map, not a copy. load replaces the map, so a
        // view taken earlier does not show reloaded state.
        return Collections.unmodifiableMap(stateById)
    }

    /**
     * Stored per id. Gson fills these fields, and enabled stays false when the JSON omits it.
     */
    class DlcState {
        @JvmField
        var enabled: Boolean = false
        @JvmField
        var appliedTargets: List<String>? = null
    }

    /**
     * DLC holds the current section and stateById the legacy one. selectStateMap prefers DLC when
     * both are present.
     */
    private class DlcStateConfigData {
        @JvmField
        var DLC: Map<String, DlcState>? = null
        @JvmField
        var stateById: Map<String, DlcState>? = null
    }

    private fun selectStateMap(data: DlcStateConfigData?): Map<String, DlcState>? {
        if (data == null) {
            return null
        }
        return data.DLC ?: data.stateById
    }

    /**
     * Rewrites absolute applied targets inside the game directory as relative paths:
     * /game/config/a.json with game dir /game becomes config/a.json. A real-path match is tried
     * first so symlinked locations still match, then a plain prefix check. Paths outside stay
     * absolute but normalized.
     */
    private fun migrateStoredPaths(): Boolean {
        if (stateById.isEmpty()) {
            return false
        }
        val gameDir = DlcPaths.gameDir().toAbsolutePath().normalize()
        val gameReal = try {
            gameDir.toRealPath()
        } catch (_: Exception) {
            null
        }
        var changed = false
        for (state in stateById.values) {
            val applied = state.appliedTargets
            if (applied.isNullOrEmpty()) {
                continue
            }
            val updated = mutableListOf<String>()
            var localChanged = false
            for (raw in applied) {
                // Blank and unparseable entries are dropped. The size check below records the
                // blank case as a change.
                if (raw.isBlank()) {
                    continue
                }
                val parsed = DlcPaths.parsePathLenient(raw)
                if (parsed == null) {
                    localChanged = true
                    continue
                }
                if (parsed.isAbsolute) {
                    val abs = parsed.toAbsolutePath().normalize()
                    var handled = false
                    if (gameReal != null) {
                        try {
                            val absReal = abs.toRealPath()
                            if (absReal.startsWith(gameReal)) {
                                updated.add(gameReal.relativize(absReal).toString())
                                localChanged = true
                                handled = true
                            }
                        } catch (_: Exception) {
                            // ignore real path conversion issues
                        }
                    }
                    if (!handled && abs.startsWith(gameDir)) {
                        updated.add(gameDir.relativize(abs).toString())
                        localChanged = true
                        handled = true
                    }
                    if (!handled) {
                        updated.add(abs.toString())
                    }
                } else {
                    // Relative entries are kept, and count as changed only when parsing alters
                    // their text.
                    val normalized = parsed.toString()
                    updated.add(normalized)
                    if (raw != normalized) {
                        localChanged = true
                    }
                }
            }
            if (localChanged || updated.size != applied.size) {
                state.appliedTargets = updated
                changed = true
            }
        }
        return changed
    }

    /**
     * Rewrites ids of the form group:root|rest so that an absolute root inside the game directory
     * becomes relative. When two old ids collapse into one new id, an enabled state replaces a
     * disabled one; otherwise the first met in HashMap order stays.
     */
    private fun migrateStateIds(): Boolean {
        if (stateById.isEmpty()) {
            return false
        }
        val gameDir = DlcPaths.gameDir().toAbsolutePath().normalize()
        val gameReal = try {
            gameDir.toRealPath()
        } catch (_: Exception) {
            null
        }
        var changed = false
        val next = HashMap<String, DlcState>()
        for (entry in stateById.entries) {
            val oldKey = entry.key
            val newKey = migrateIdKey(oldKey, gameDir, gameReal)
            if (newKey != oldKey) {
                changed = true
            }
            val existing = next[newKey]
            if (existing == null) {
                next[newKey] = entry.value
            } else {
                val preferNew = entry.value.enabled && !existing.enabled
                if (preferNew) {
                    next[newKey] = entry.value
                }
            }
        }
        // When no key changed there can be no collision, so the original map is kept.
        if (changed) {
            stateById = next
        }
        return changed
    }

    /**
     * Turns off any enabled state that has no targets, or whose targets include a blank entry or a
     * path that does not exist on disk.
     */
    private fun normalizeEnabledStates(): Boolean {
        if (stateById.isEmpty()) {
            return false
        }
        var changed = false
        for (state in stateById.values) {
            if (!state.enabled) {
                continue
            }
            val applied = state.appliedTargets
            if (applied.isNullOrEmpty()) {
                state.enabled = false
                changed = true
                continue
            }
            var ok = true
            for (raw in applied) {
                if (raw.isBlank()) {
                    ok = false
                    break
                }
                val target = resolveStoredPath(raw)
                if (!Files.exists(target)) {
                    ok = false
                    break
                }
            }
            if (!ok) {
                state.enabled = false
                changed = true
            }
        }
        return changed
    }

    /**
     * Null resolves to the game directory itself, and an unparseable string to a fixed child of
     * it. Relative paths are resolved against the game directory, and absolute ones are kept.
     */
    private fun resolveStoredPath(raw: String?): Path {
        if (raw == null) {
            return DlcPaths.gameDir()
        }
        val parsed = DlcPaths.parsePathLenient(raw)
        if (parsed == null) {
            return DlcPaths.gameDir().resolve("__invalid_path__")
        }
        return if (parsed.isAbsolute) parsed else DlcPaths.gameDir().resolve(parsed)
    }

    private fun migrateIdKey(key: String?, gameDir: Path, gameReal: Path?): String {
        if (key == null) {
            return ""
        }
        // The split uses the first colon and the last pipe. mods:/game/mods|a.jar gives group
        // mods:, root /game/mods and rest |a.jar, which with game dir /game becomes
        // mods:mods|a.jar. Keys without both separators in that order are returned unchanged.
        val colon = key.indexOf(':')
        val lastPipe = key.lastIndexOf('|')
        if (colon < 0 || lastPipe < 0 || lastPipe <= colon) {
            return key
        }
        val group = key.substring(0, colon + 1)
        val rootPart = key.substring(colon + 1, lastPipe)
        val rest = key.substring(lastPipe)
        if (rootPart.isBlank()) {
            return key
        }
        return try {
            val rootPath = Path.of(rootPart)
            if (!rootPath.isAbsolute) {
                return key
            }
            val normalizedRoot = rootPath.toAbsolutePath().normalize()
            if (gameReal != null) {
                try {
                    val rootReal = normalizedRoot.toRealPath()
                    if (rootReal.startsWith(gameReal)) {
                        val rel = gameReal.relativize(rootReal).toString()
                        return group + rel + rest
                    }
                } catch (_: Exception) {
                    // ignore real path conversion issues
                }
            }
            if (normalizedRoot.startsWith(gameDir)) {
                val rel = gameDir.relativize(normalizedRoot).toString()
                return group + rel + rest
            }
            key
        } catch (_: Exception) {
            key
        }
    }

    /**
     * Rebuilds a state map from top-level objects that carry an enabled or appliedTargets field.
     * It skips the DLC and stateById section names in any letter case, and any entry Gson cannot
     * read.
     */
    private fun recoverFlattenedStateMap(root: JsonObject?): MutableMap<String, DlcState> {
        val out = HashMap<String, DlcState>()
        if (root == null || root.entrySet().isEmpty()) {
            return out
        }
        for ((key, value) in root.entrySet()) {
            if (key.isBlank()) {
                continue
            }
            if ("DLC".equals(key, ignoreCase = true) || "stateById".equals(key, ignoreCase = true)) {
                continue
            }
            if (!value.isJsonObject) {
                continue
            }
            val obj = value.asJsonObject
            if (!obj.has("enabled") && !obj.has("appliedTargets")) {
                continue
            }
            try {
                val state = GSON.fromJson(obj, DlcState::class.java)
                if (state != null) {
                    out[key] = state
                }
            } catch (_: Exception) {
                // ignore malformed entries
            }
        }
        return out
    }
}
