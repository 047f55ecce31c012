/*
 * Checks whether the DLC "required" downloads exist on disk and have been applied, and keeps their
 * per-entry config files up to date. Entries come from DlcRequiredLoader, and a breadth-first pass
 * adds enabled dependency entries. Each check or collect method then works out a file name in a
 * fixed order: the stored file_name, a guess from the direct URL, then an existing file in the
 * entry's folder. It looks for that file and its applied targets, and writes the chosen name back
 * into the config. SKIP and FORCE marker files in the required folder, plus one per-session flag,
 * decide whether the title screen prompts.
 */
package com.selladex.dlc_manager.client.required

import com.selladex.dlc_manager.client.download.DlcCurseForgeClient
import com.selladex.dlc_manager.client.download.DlcDownloadCandidate
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.download.DlcModrinthClient
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.nio.file.Files
import java.nio.file.Path
import java.util.ArrayDeque

/**
 * Holds one process-wide flag, so the "already prompted" state lasts until the JVM restarts and is
 * shared by every caller.
 */
object DlcRequiredRuntime {
    private val GSON: Gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
    private var didPromptThisSession = false

    /* ==================== 基础路径 ==================== */

    private val dlcRoot: Path?
        get() = DlcConfig.getDlcRoots().firstOrNull()

    /**
     * Lives under the first configured DLC root only; with no roots this is null and every marker
     * method below returns early.
     */
    private val requiredDir: Path?
        get() = dlcRoot?.resolve("required")

    /* ==================== 标记 ==================== */

    /**
     * 用户跳过 required 下载：写入 SKIP 标记。
     */
    @JvmStatic
    fun markSkipped() {
        // A FORCE marker takes precedence, so skipping cannot be recorded while it exists; the
        // SKIP file itself is empty and only its presence matters.
        if (hasForceMarker()) return
        var dir = requiredDir ?: return
        try {
            Files.createDirectories(dir)
            Files.writeString(dir.resolve("SKIP"), "")
        } catch (ignored: Exception) {}
    }

    /**
     * 轮询缺失项供标题页使用：
     * - 若已提示或 SKIP 标记存在 -> 返回空
     * - 若有缺失 -> 标记为已提示并返回列表
     * - 若无缺失 -> 返回空
     */
    @JvmStatic
    fun pollMissingDownloadsForTitlePrompt(): List<DlcRequiredEntry> {
        // The flag is set only when something is missing. A scan that finds nothing leaves it
        // false, so a later call rescans. The first non-empty result is returned once, and every
        // later call this session returns an empty list.
        if (didPromptThisSession || hasSkipMarker()) return emptyList()
        val missing = collectMissingDownloadsForPrompt()
        if (missing.isNotEmpty()) {
            didPromptThisSession = true
        }
        return missing
    }

    /**
     * 标记本次会话已提示过。
     */
    @JvmStatic
    fun markPrompted() {
        didPromptThisSession = true
    }

    @JvmStatic
    fun hasSkipMarker(): Boolean {
        // FORCE overrides SKIP: with both files present this returns false, so the title prompt
        // still appears.
        if (hasForceMarker()) return false
        var dir = requiredDir ?: return false
        return Files.exists(dir.resolve("SKIP"))
    }

    @JvmStatic
    fun hasForceMarker(): Boolean {
        var dir = requiredDir ?: return false
        return Files.exists(dir.resolve("FORCE"))
    }

    /**
     * 是否存在强制重启标记（例如：FORCE 内容包含 "forceRestart"）。
     */
    @JvmStatic
    fun hasForceRestartMarker(): Boolean {
        // The match is case-insensitive on the whole file content, so a FORCE file containing
        // "ForceRestart=true" counts; an empty or unreadable FORCE file returns false.
        var dir = requiredDir ?: return false
        var marker = dir.resolve("FORCE")
        if (!Files.exists(marker)) return false
        return try {
            Files.readString(marker).lowercase().contains("forcerestart")
        } catch (e: Exception) {
            false
        }
    }

    /* ==================== 读取与依赖 ==================== */

    /**
     * 读取 required 下的所有配置。
     */
    @JvmStatic
    fun loadEntries(): MutableList<DlcRequiredEntry> {
        // Returns only what the loader finds on disk; dependency-only entries are not included
        // here.
        return DlcRequiredLoader.load(dlcRoot).toMutableList()
    }

    /**
     * 读取 required 下所有配置，并补齐依赖中引用但尚未加载的已启用项。
     */
    @JvmStatic
    fun loadAllEntries(): MutableList<DlcRequiredEntry> {
        return loadAllEntriesInternal().filterNotNull().toMutableList()
    }

    /**
     * Entries stay nullable because the queue and the dependency objects may yield nulls, which
     * are skipped. The public wrapper filters them out.
     */
    private fun loadAllEntriesInternal(): MutableList<DlcRequiredEntry?> {
        var entries = ArrayList<DlcRequiredEntry?>(loadEntries())
        // Holds the first entry seen for each non-blank identifier; later duplicates stay in the
        // list but are not indexed.
        var index = HashMap<String?, DlcRequiredEntry?>()
        for (entry in entries) {
            var id: String? = entry?.identifier
            if (!id.isNullOrBlank()) {
                index.putIfAbsent(id, entry)
            }
        }
        val queue = ArrayDeque<DlcRequiredEntry?>(entries)
        while (!queue.isEmpty()) {
            // Newly added dependency entries are queued too, so dependencies of dependencies are
            // pulled in. Each identifier is added to the index before queuing, so a cycle such as
            // A -> B -> A still ends.
            var entry = queue.poll() ?: continue
            for (dep in entry.dependencies) {
                var id = dep?.identifier

                if (id.isNullOrBlank() || index.containsKey(id)) continue
                var depEntry = dep?.entry
                // Only dependencies marked in-list are added. They take the identifier used in the
                // reference, so later lookups by that id find them.
                if (depEntry != null && depEntry.isInList) {
                    depEntry.setIdentifier(id)
                    index.put(id, depEntry)
                    entries.add(depEntry); queue.add(depEntry)
                }
            }
        }
        return entries
    }

    /**
     * 构建 identifier -> entry 索引
     */
    @JvmStatic
    fun buildIndex(entries: MutableList<DlcRequiredEntry>?): MutableMap<String, DlcRequiredEntry> {
        var index = HashMap<String, DlcRequiredEntry>()
        if (entries == null) return index
        for (entry in entries) {
            var id = entry?.identifier
            if (id.isNullOrBlank()) continue
            // First wins for duplicate identifiers; null-or-blank identifiers are left out.
            index.putIfAbsent(id, entry)
        }
        return index
    }

    /**
     * 构建依赖 -> 被依赖者映射（用于反向查找）。
     * 例：A -> B，则 map[B] = {A}
     */
    @JvmStatic
    fun buildDependents(entries: MutableList<DlcRequiredEntry>?): MutableMap<String, MutableSet<String>> {
        // Dependency ids need not match any loaded entry. Example: A depends on B and C, and B
        // depends on C, which gives {B: {A}, C: {A, B}}.
        var deps = HashMap<String, MutableSet<String>>()
        if (entries == null) return deps
        var index = HashMap<String, DlcRequiredEntry?>(buildIndex(entries))
        for (entry in entries) {
            var id = entry?.identifier
            if (id.isNullOrBlank()) continue
            for (dep in entry.dependencies) {
                var depId = dep?.identifier

                if (depId.isNullOrBlank()) continue
                var depEntry = dep?.entry
                if (!index.containsKey(depId) && depEntry != null) {
                    index[depId] = depEntry
                }
                deps.computeIfAbsent(depId) { HashSet<String>() }.add(id)
            }
        }
        return deps
    }

    /**
     * 解析依赖，包含传递依赖，返回根 + 依赖列表（去重）。
     */
    @JvmStatic
    fun collectDependencies(roots: MutableList<DlcRequiredEntry>?): MutableList<DlcRequiredEntry?> {
        var result: MutableList<DlcRequiredEntry?> = mutableListOf()
        if (roots == null || roots.isEmpty()) return result
        // Roots are swapped for the matching loaded entry when one exists (getOrDefault below).
        // Dependencies are then read from the on-disk version rather than from the caller's copy.
        var all = loadAllEntries()
        var index = buildIndex(all)
        var queue = ArrayDeque<DlcRequiredEntry?>(roots)
        var seen = HashSet<String>()
        // Breadth-first, so the result lists roots first, then their direct dependencies, then
        // deeper ones. The seen set drops repeats and stops cycles. Entries with a blank
        // identifier, roots included, are skipped entirely.
        while (!queue.isEmpty()) {
            var entry = queue.poll() ?: continue
            var id = entry.identifier
            if (id.isNullOrBlank() || !seen.add(id)) continue
            var resolved = index.getOrDefault(id, entry)
            result.add(resolved)
            for (dep in resolved.dependencies) {
                var depId = dep?.identifier

                if (depId.isNullOrBlank()) continue
                // A loaded entry with that id is preferred. Otherwise the entry object carried by
                // the dependency itself is used.
                var depEntry = index[depId]
                if (depEntry != null) {
                    queue.add(depEntry); continue
                }
                var next = dep?.entry
                if (next != null) queue.add(next)
            }
        }
        return result
    }

    /* ==================== 状态判定 ==================== */

    /**
     * 判断是否存在未下载的 required（针对已入列）。
     */
    @JvmStatic
    fun hasMissingDownloads(): Boolean {
        // Stops at the first missing entry and returns true. Entries checked earlier in the loop
        // may already have had resolvedFileName set and file_name written to their config.
        var entries = loadAllEntriesInternal()
        for (entry in entries) {
            if (entry == null || !entry.isInList) continue

            // File name fallback chain, all offline: stored file_name, then a name guessed from
            // the direct URL, then an existing file in the entry's folder that matches its base
            // name.
            var fileName: String? = normalizeFileName(entry.requiredFileName)
            if (fileName == null) {
                fileName = normalizeFileName(resolveFileNameLocal(entry))
            }
            if (fileName == null) {
                fileName = normalizeFileName(resolveExistingRequiredFile(entry))
            }
            // A ".part" name means an unfinished download, so it is treated as having no file.
            if (isTempFileName(fileName)) fileName = null
            entry.resolvedFileName = fileName
            if (fileName == null) return true

            var required = entry.resolveRequiredPath(fileName)
            if (required == null || !Files.exists(required)) return true

            // Runs only once the file is confirmed present, so the config records the name that
            // actually exists on disk.
            ensureFileNameKey(entry, fileName)
        }
        return false
    }

    /**
     * 判断是否存在未下载或未应用的 required（跳过用户已移除的项，用于弹窗提示）。
     */
    @JvmStatic
    fun hasMissingDownloadsForPrompt(): Boolean {
        var entries = loadAllEntriesInternal()
        for (entry in entries) {
            if (entry == null || !entry.isInList) continue
            // Entries the user removed are ignored here, so a removal stops them from triggering
            // the prompt.
            if (entry.isUserRemoved) continue

            var fileName: String? = normalizeFileName(entry.requiredFileName)
            if (fileName == null) {
                fileName = normalizeFileName(resolveFileNameLocal(entry))
            }
            if (fileName == null) {
                fileName = normalizeFileName(resolveExistingRequiredFile(entry))
            }
            entry.resolvedFileName = fileName
            if (isTempFileName(fileName)) fileName = null
            if (fileName == null) return true

            var required = entry.resolveRequiredPath(fileName)
            if (required == null || !Files.exists(required)) return true

            // Unlike hasMissingDownloads, a file that is present but not yet copied to each
            // applied target also counts.
            if (entryNeedsApply(entry)) return true

            ensureFileNameKey(entry, fileName)
        }
        return false
    }

    /**
     * 是否存在缺失项或未应用项。
     */
    @JvmStatic
    fun hasMissingOrApply(): Boolean {
        // Skips the scan of the entry's folder: the name comes only from the stored file_name or
        // the URL guess. Entries removed by the user are still checked.
        var entries = loadAllEntriesInternal()
        for (entry in entries) {
            if (entry == null || !entry.isInList) continue

            var fileName: String? = normalizeFileName(entry.requiredFileName)
            if (fileName == null) {
                fileName = normalizeFileName(resolveFileNameLocal(entry))
            }
            entry.resolvedFileName = fileName
            if (fileName == null) return true

            var required = entry.resolveRequiredPath(fileName)
            if (required == null || !Files.exists(required)) return true

            // Runs before the apply check, so file_name is recorded even when this entry then
            // returns true for needing apply.
            ensureFileNameKey(entry, fileName)

            if (entryNeedsApply(entry)) return true
        }
        return false
    }

    /**
     * 收集缺失下载的 required（已入列）。
     */
    @JvmStatic
    fun collectMissingDownloads(): MutableList<DlcRequiredEntry?> {
        // Same resolution as hasMissingDownloads, but it goes through every entry instead of
        // stopping at the first, and collects each missing one.
        var missing: MutableList<DlcRequiredEntry?> = mutableListOf()
        var entries = loadAllEntriesInternal()
        for (entry in entries) {
            if (entry == null || !entry.isInList) continue

            var fileName: String? = normalizeFileName(entry.requiredFileName)
            if (fileName == null) {
                fileName = normalizeFileName(resolveFileNameLocal(entry))
            }
            if (fileName == null) {
                fileName = normalizeFileName(resolveExistingRequiredFile(entry))
            }
            entry.resolvedFileName = fileName
            if (isTempFileName(fileName)) fileName = null
            if (fileName == null) {
                missing.add(entry); continue
            }

            var required = entry.resolveRequiredPath(fileName)
            if (required == null || !Files.exists(required)) {
                missing.add(entry); continue
            }

            ensureFileNameKey(entry, fileName)
        }
        return missing
    }

    /**
     * 收集需要在 title 阶段提示的 required（未被用户移除，且未下载或未应用）。
     */
    @JvmStatic
    fun collectMissingDownloadsForPrompt(): MutableList<DlcRequiredEntry> {
        // Feeds pollMissingDownloadsForTitlePrompt. It drops entries the user removed and adds
        // entries whose file exists but still needs apply.
        var missing: MutableList<DlcRequiredEntry> = mutableListOf()
        var entries = loadAllEntriesInternal()
        for (entry in entries) {
            if (entry == null || !entry.isInList) continue
            if (entry.isUserRemoved) continue

            var fileName: String? = normalizeFileName(entry.requiredFileName)
            if (fileName == null) {
                fileName = normalizeFileName(resolveFileNameLocal(entry))
            }
            if (fileName == null) {
                fileName = normalizeFileName(resolveExistingRequiredFile(entry))
            }
            entry.resolvedFileName = fileName
            if (isTempFileName(fileName)) fileName = null
            if (fileName == null) {
                missing.add(entry); continue
            }

            var required = entry.resolveRequiredPath(fileName)
            if (required == null || !Files.exists(required)) {
                missing.add(entry); continue
            }

            if (entryNeedsApply(entry)) {
                missing.add(entry); continue
            }

            ensureFileNameKey(entry, fileName)
        }
        return missing
    }

    /**
     * 收集缺失下载或未应用的 required（已入列）。
     */
    @JvmStatic
    fun collectMissingOrApply(): MutableList<DlcRequiredEntry?> {
        // Like hasMissingOrApply, names come only from the stored file_name or the URL guess. A
        // missing or ".part" name makes the entry count as missing.
        var missing: MutableList<DlcRequiredEntry?> = mutableListOf()
        var entries = loadAllEntriesInternal()
        for (entry in entries) {
            if (entry == null || !entry.isInList) continue

            var fileName: String? = normalizeFileName(entry.requiredFileName)
            if (fileName == null) {
                fileName = normalizeFileName(resolveFileNameLocal(entry))
            }
            entry.resolvedFileName = fileName
            if (isTempFileName(fileName)) fileName = null
            if (fileName == null) {
                missing.add(entry); continue
            }

            var required = entry.resolveRequiredPath(fileName)
            if (required == null || !Files.exists(required)) {
                missing.add(entry); continue
            }

            if (entryNeedsApply(entry)) {
                missing.add(entry); continue
            }

            ensureFileNameKey(entry, fileName)
        }
        return missing
    }

    /**
     * 是否存在未应用的 required。
     */
    @JvmStatic
    fun hasMissingAppliedTargets(): Boolean {
        // Checks only the entries loaded from disk, not dependency entries added by
        // loadAllEntries.
        for (entry in loadEntries()) {
            if (entryNeedsApply(entry)) return true
        }
        return false
    }

    /**
     * 判断单个 required 是否需要应用（目标缺失即视为需要）。
     */
    @JvmStatic
    fun entryNeedsApply(entry: DlcRequiredEntry?): Boolean {
        if (entry == null || !entry.isInList) return false

        // Reuses the name cached by an earlier check. Only when none is cached does it call
        // resolveFileName, which may contact Modrinth or CurseForge.
        var fileName: String? = normalizeFileName(entry.resolvedFileName)
        if (fileName.isNullOrBlank()) {
            fileName = normalizeFileName(resolveFileName(entry))
            entry.resolvedFileName = fileName
        }
        // The cached ".part" name is cleared, so the next call resolves the name again instead of
        // reusing the temporary one.
        if (isTempFileName(fileName)) {
            entry.resolvedFileName = null
            return true
        }
        if (fileName == null) return true

        // Every target must have the file. An entry with no applied targets needs no apply.
        for (target in entry.resolveAppliedTargets()) {
            var targetFile = resolveTarget(target, fileName)
            if (targetFile == null || !Files.exists(targetFile)) return true
        }
        return false
    }

    /* ==================== 文件名解析 ==================== */

    /**
     * 仅通过直链猜测文件名。
     */
    @JvmStatic
    fun guessFileName(entry: DlcRequiredEntry?): String? {
        if (entry == null) return null
        var directUrl = entry.directUrl
        if (!directUrl.isNullOrBlank()) {
            // Only returned when the URL's last segment looks like a file name, so a bare URL
            // ending in a folder or endpoint gives null.
            var guessed = DlcDownloadUtil.extractFileNameFromUrl(directUrl)
            if (DlcDownloadUtil.isLikelyFileName(guessed)) {
                return guessed
            }
        }
        return null
    }

    /**
     * 根据优先级解析文件名（支持直链、Modrinth 版本信息与 CurseForge 文件信息）。
     */
    private fun resolveFileName(entry: DlcRequiredEntry): String? {
        // Sources are tried in the entry's priority order. A source that throws or gives a blank
        // name moves on to the next one, and unrecognised source names are ignored.
        for (source in entry.getDownloadPriorityList()) {
            when (source) {
                "directurl" -> {
                    var name = guessFileName(entry)
                    if (!name.isNullOrBlank()) return name
                }

                "modrinth" -> {
                    var versionId = entry.modrinthVersionId

                    if (!versionId.isNullOrBlank()) {
                        try {
                            var version = DlcModrinthClient.fetchVersion(versionId)
                            if (version != null && !version.fileName.isNullOrBlank()) {
                                return version.fileName
                            }
                        } catch (ignored: Exception) {}
                    }
                }

                "curseforge" -> {
                    var name = fetchCurseForgeFileName(entry)
                    if (!name.isNullOrBlank()) return name
                }
            }
        }
        return null
    }

    /**
     * 查询 CurseForge 文件名，用于判断应用目标。
     */
    private fun fetchCurseForgeFileName(entry: DlcRequiredEntry): String? {
        var fileId = entry.curseforgeFileId
        if (fileId.isNullOrBlank()) return null
        try {
            // The current game version and loader name are passed along with the project and file
            // ids. Any exception is reported as "no name".
            var file = DlcCurseForgeClient.fetchFileByIdOrVersion(
                entry.curseforgeProjectId,
                fileId,
                CrossPlatformRuntime.mcVersion(),
                CrossPlatformRuntime.loaderName()
            )
            return if (file != null && !file.fileName.isNullOrBlank()) file.fileName else null
        } catch (ignored: Exception) {
            return null
        }
    }

    /**
     * 客户端日常检查不联网，仅从已有信息推断文件名。
     */
    private fun resolveFileNameLocal(entry: DlcRequiredEntry): String? {
        // Never makes a network call; only the direct URL is used, unlike resolveFileName.
        var fromUrl = guessFileName(entry)
        if (!fromUrl.isNullOrBlank()) return fromUrl
        return null
    }

    private fun resolveExistingRequiredFile(entry: DlcRequiredEntry): String? {
        val base = entry.baseName
        if (entry.requiredDir == null || base.isNullOrBlank()) return null
        try {
            // Matches names such as "foo.jar" for base "foo". Config files and ".part" downloads
            // are skipped, and the first remaining match is returned in the order the directory
            // stream gives.
            Files.newDirectoryStream(entry.requiredDir!!, "$base.*").use { stream ->
                for (path in stream) {
                    val name = path.fileName?.toString() ?: ""
                    if (DlcDcFormatUtil.isDcName(name)) continue
                    if (name.endsWith(".part")) continue
                    return name
                }
            }
        } catch (ignored: Exception) {}
        return null
    }

    /**
     * 保证写入 file_name key（仅在尚无 file_name 时补齐，配置不存在时不创建 json/dc）。
     */
    @JvmStatic
    fun ensureFileNameKey(entry: DlcRequiredEntry?, fileName: String?) {
        if (entry == null) return
        val name = normalizeFileName(fileName) ?: return
        // Never overwrites an existing file_name; updateFileNameKey is the overwriting version.
        if (normalizeFileName(entry.requiredFileName) != null) return
        var config = entry.configPath
        // Requires an existing config; a missing one is not created, and read or write errors are
        // swallowed.
        if (config == null || !Files.exists(config)) return
        try {
            val obj = DlcDcConfigIO.read(config, DlcDcConfigIO.Layout.DLC_STRUCTURED) ?: return
            // The config is rebuilt and saved in .dc form, and the in-memory entry is updated to
            // match.
            val ordered = reorderRequiredJson(obj, name)
            writeRequiredConfig(config, ordered)
            entry.requiredFileName = name
        } catch (ignored: Exception) {}
    }

    /**
     * 写入/更新 file_name。
     */
    @JvmStatic
    fun updateFileNameKey(entry: DlcRequiredEntry?, fileName: String?) {
        if (entry == null) return
        // Replaces any stored file_name. The name is cleaned first, so a blank name or a .dc name
        // does nothing.
        val name = normalizeFileName(fileName) ?: return
        val config = entry.configPath
        if (config == null || !Files.exists(config)) return
        try {
            val obj = DlcDcConfigIO.read(config, DlcDcConfigIO.Layout.DLC_STRUCTURED) ?: return
            val ordered = reorderRequiredJson(obj, name)
            writeRequiredConfig(config, ordered)
            entry.requiredFileName = name
        } catch (ignored: Exception) {}
    }

    @JvmStatic
    fun updateUserRemoved(entry: DlcRequiredEntry?, removed: Boolean) {
        if (entry == null) return
        var config = entry.configPath
        if (config == null || !Files.exists(config)) return
        try {
            var obj = DlcDcConfigIO.read(config, DlcDcConfigIO.Layout.DLC_STRUCTURED) ?: return
            if (removed) {
                obj.addProperty("UserRemoved", true)
            } else {
                // Both spellings are removed, since reorderRequiredJson treats either one as
                // "removed".
                obj.remove("UserRemoved")
                obj.remove("userRemoved")
            }
            // The entry's current file_name is passed so rebuilding the config keeps it.
            var ordered = reorderRequiredJson(obj, entry.requiredFileName)
            writeRequiredConfig(config, ordered)
            entry.isUserRemoved = removed
        } catch (ignored: Exception) {}
    }

    /**
     * 写入 required 配置并只保存 .dc。
     */
    private fun writeRequiredConfig(config: Path?, ordered: JsonObject?): Path? {
        if (config == null || ordered == null) return null
        // When the config was stored in another format, the .dc copy is written first, and the old
        // file is deleted only after that write succeeds, so the settings always exist in one
        // file.
        val dcPath = DlcDcFormatUtil.toDcPath(config) ?: return null
        if (!DlcDcFormatUtil.write(dcPath, ordered)) return null
        if (dcPath != config) {
            try {
                Files.deleteIfExists(config)
            } catch (ignored: Exception) {
            }
        }
        return dcPath
    }

    /**
     * 重新排列 required 字段，保证关键字段存在且顺序稳定。
     * displayName 统一输出为 DisplayName（对象）。
     */
    private fun reorderRequiredJson(obj: JsonObject, fileNameOverride: String?): JsonObject {
        // Builds a new object with a fixed key order: project and version ids, directUrl,
        // priority, identifier, optional file_name, appliedTarget, flags, dependencies,
        // DisplayName and tip. Any other keys follow in their original order.
        var ordered = JsonObject()
        ordered.addProperty("modrinth_projectid", getString(obj, "modrinth_projectid"))
        ordered.addProperty("modrinth_versionid", getString(obj, "modrinth_versionid"))

        var directUrl = obj["directUrl"]
        if (directUrl != null && !directUrl.isJsonNull) {
            ordered.add("directUrl", directUrl)
        } else {
            ordered.addProperty("directUrl", "")
        }
        var priority = DlcDownloadCandidate.Companion.readPriority(obj)
        // A blank priority is stored as "curseforge".
        if (priority.isBlank()) priority = "curseforge"
        ordered.addProperty("priority", priority)
        ordered.addProperty("identifier", getString(obj, "identifier"))

        var fileName = fileNameOverride
        // The override wins; with no override the stored file_name is kept, and with neither the
        // key is left out rather than written empty.
        if (fileName.isNullOrBlank()) fileName = getString(obj, "file_name")
        if (!fileName.isNullOrBlank()) {
            ordered.addProperty("file_name", fileName)
        }
        var applied = getString(obj, "appliedTarget")
        ordered.addProperty("appliedTarget", if (applied.isEmpty()) "" else applied)
        // isEnabled falls back to the isInList value and then to true, so a config with neither is
        // saved as enabled.
        ordered.addProperty("isEnabled", getBoolean(obj, "isEnabled", getBoolean(obj, "isInList", true)))
        ordered.addProperty("isHidden", getBoolean(obj, "isHidden", false))

        // Either spelling is saved as "UserRemoved", and only when true; a false value drops the
        // key entirely.
        var removed = (getBoolean(obj, "UserRemoved", false)
                || getBoolean(obj, "userRemoved", false))
        if (removed) {
            ordered.addProperty("UserRemoved", true)
        }

        val deps = obj["dependencies"]
        // Missing dependencies become an empty string rather than an array.
        ordered.add("dependencies", if (deps != null) deps else JsonPrimitive(""))

        var displayName: JsonObject? = null
        // "DisplayName" wins over "displayName". With neither holding an object, the default
        // {"en_us": ""} is written.
        if (obj.has("DisplayName") && obj["DisplayName"].isJsonObject) {
            displayName = obj.getAsJsonObject("DisplayName")
        } else if (obj.has("displayName") && obj["displayName"].isJsonObject) {
            displayName = obj.getAsJsonObject("displayName")
        }
        if (displayName == null) {
            displayName = JsonObject()
            displayName.addProperty("en_us", "")
        }
        ordered.add("DisplayName", displayName)

        var tip = if (obj.has("tip") && obj["tip"].isJsonObject) obj.getAsJsonObject("tip") else JsonObject()
        ordered.add("tip", tip)

        // Keys already placed are skipped so values are not duplicated. The lower-case displayName
        // and both removal spellings are dropped, so a false removal flag does not come back.
        for (entry in obj.entrySet()) {
            var key = entry.key
            if (ordered.has(key)) continue
            if (key == "displayName" || key == "UserRemoved" || key == "userRemoved") continue
            ordered.add(key, entry.value)
        }
        return ordered
    }

    private fun getString(obj: JsonObject?, key: String?): String {
        // Missing keys and non-primitive values such as objects, arrays or JSON null all read as
        // "".
        if (obj == null || key == null || !obj.has(key) || !obj[key].isJsonPrimitive) return ""
        return obj[key].getAsString() ?: ""
    }

    private fun getBoolean(obj: JsonObject?, key: String?, def: Boolean): Boolean {
        // Non-primitive values give the default. For a string primitive Gson parses the text, so
        // "true" gives true and "yes" gives false.
        if (obj == null || key == null || !obj.has(key) || !obj[key].isJsonPrimitive) return def
        try {
            return obj[key].getAsBoolean()
        } catch (ignored: Exception) {
            return def
        }
    }

    private fun resolveTarget(targetDir: Path?, fileName: String?): Path? {
        // Returns null for no directory or no name; entryNeedsApply treats that null as needing
        // apply.
        if (targetDir == null || fileName.isNullOrBlank()) return null
        var dirName = targetDir.fileName?.toString() ?: ""
        // A target ending in .jar or .zip is itself the file to check: "pack.zip" checks pack.zip,
        // while "mods" with "foo.jar" checks mods/foo.jar.
        if (dirName.endsWith(".jar") || dirName.endsWith(".zip")) {
            return targetDir
        }
        return targetDir.resolve(fileName)
    }

    private fun normalizeFileName(fileName: String?): String? {
        // The query is stripped and the name trimmed. Null, empty and .dc names return null, so a
        // config file is never taken for a download.
        var name = DlcDownloadUtil.stripQuery(fileName)
        if (name == null) return null
        name = name.trim()
        if (name.isEmpty()) return null
        if (DlcDcFormatUtil.isDcName(name)) return null
        // Characters not allowed in file names become underscores, for example "my:mod.jar"
        // becomes "my_mod.jar".
        name = name.replace("[\\\\/:*?\"<>|]".toRegex(), "_")
        return name
    }

    private fun isTempFileName(fileName: String?): Boolean {
        if (fileName == null) return false
        var lower = fileName.lowercase()
        // Case-insensitive, so "mod.jar.PART" is also treated as unfinished.
        return lower.endsWith(".part")
    }
}
