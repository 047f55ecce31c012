/*
 * Finds DLC remote config files under the "remote" folder of a DLC root, turns each into a
 * DlcRemoteEntry, and rewrites the file with its keys in a fixed order. load walks the tree and
 * keeps one file per extension-stripped relative path. It reads each kept file through readEntry,
 * then links dependencies by identifier across the whole batch. loadSingle handles one path the
 * same way but does no linking. Both first call ensureRemoteRoot, which moves any "info/remote"
 * folder into "remote", and normalizeRemoteObject builds the entry and the written JSON together,
 * recursing through normalizeDependencies for inline configs. I/O and parse failures are
 * swallowed, so a bad file becomes null instead of stopping the batch.
 */
package com.selladex.dlc_manager.client.remote

import com.selladex.dlc_manager.client.download.DlcDownloadCandidate
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcTooltipLoader
import com.selladex.dlc_manager.core.DlcType
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSyntaxException
import com.google.gson.stream.JsonReader
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * Loads remote configuration files from the remote directory.
 */
object DlcRemoteLoader {
    /**
     * Used only for files that isDcName rejects, in readConfigObject; lenient reading is switched
     * on per reader, not on this instance.
     */
    private val GSON = GsonBuilder().create()

    /**
     * Returns an empty list when dlcRoot is null or no remote folder exists after migration;
     * otherwise results follow the order in which each logical key was first met during the walk.
     */
    @JvmStatic
    fun load(dlcRoot: Path?): List<DlcRemoteEntry> {
        if (dlcRoot == null) {
            return emptyList()
        }
        // Must run before the isDirectory check, because it may create the remote folder by moving
        // legacy content into it.
        val remoteRoot = ensureRemoteRoot(dlcRoot)
        // Anything under remote/redirect is excluded from the walk below.
        val redirectRoot = remoteRoot.resolve("redirect")
        if (!Files.isDirectory(remoteRoot)) {
            return emptyList()
        }

        val results = ArrayList<DlcRemoteEntry>()
        // Maps the stripConfigExtension form of each relative path to the chosen file;
        // LinkedHashMap keeps first-seen order for the result list.
        val selected = LinkedHashMap<String, Path>()
        try {
            // If the walk throws partway, the files already selected are still read below.
            Files.walk(remoteRoot).use { stream ->
                stream
                    .filter(DlcRemoteLoaderLoadClosure1x1)
                    .filter { isRemoteConfigName(it.fileName.toString()) }
                    .filter { !it.normalize().startsWith(redirectRoot) }
                    .forEach { path ->
                        // One file per logical config; the higher-priority format wins.
                        val relative = remoteRoot.relativize(path).toString().replace('\\', '/')
                        // Backslashes were turned into slashes above, so the same file gets the
                        // same key under either separator style.
                        val logicalKey = DlcDcFormatUtil.stripConfigExtension(relative)
                        val existing = selected[logicalKey]
                        if (existing == null) {
                            selected[logicalKey] = path
                        } else if (configPriority(path) > configPriority(existing)) {
                            selected[logicalKey] = path
                        }
                    }
            }
        } catch (ignored: IOException) {
        }

        // readEntry may write or delete files, so it runs only after the walk stream is closed.
        for (path in selected.values) {
            val entry = readEntry(path, dlcRoot, remoteRoot)
            if (entry != null) {
                results.add(entry)
            }
        }
        // Needs the complete list, since any entry may name any other, so it runs after every file
        // is read.
        linkIdentifierDependencies(results)
        return results
    }

    /**
     * Null for null input, missing remote folder or unresolvable path. A missing path is first
     * tried through resolveConfigPathWithDc, then mapped from info/remote to remote. An existing
     * .dc sibling from toDcPath is preferred. Dependencies here come only from inline configs,
     * since no identifier linking runs.
     */
    @JvmStatic
    fun loadSingle(configPath: Path?, dlcRoot: Path?): DlcRemoteEntry? {
        if (configPath == null || dlcRoot == null) {
            return null
        }
        val remoteRoot = ensureRemoteRoot(dlcRoot)
        // ensureRemoteRoot may already have moved this folder's contents, which is why stale paths
        // under it are rewritten below.
        val legacyRoot = dlcRoot.resolve("info").resolve("remote")
        if (!Files.isDirectory(remoteRoot)) {
            return null
        }

        var resolved = configPath
        if (!Files.exists(resolved)) {
            val alternative = resolveConfigPathWithDc(resolved)
            if (alternative != null && Files.exists(alternative)) {
                resolved = alternative
            }
            // Fallback: translate legacy remote path to current remote root if needed.
            try {
                // Any exception from normalize or relativize leaves resolved unchanged, and the
                // existence check after this block decides.
                val normalized = resolved.normalize()
                if (normalized.startsWith(legacyRoot.normalize())) {
                    // For example root/info/remote/mods/a.dc becomes root/remote/mods/a.dc.
                    val relative = legacyRoot.relativize(normalized)
                    resolved = remoteRoot.resolve(relative)
                }
            } catch (ignored: Exception) {
            }
            if (!Files.exists(resolved)) {
                return null
            }
        }

        // The .dc form is used only when that file actually exists; otherwise the resolved path is
        // read and readEntry may migrate it.
        val dcPath = DlcDcFormatUtil.toDcPath(resolved)
        if (dcPath != null && Files.exists(dcPath)) {
            resolved = dcPath
        }
        return readEntry(resolved, dlcRoot, remoteRoot)
    }

    /**
     * Adds to each entry's remote dependencies the other entries whose identifier matches one of
     * its dependency names. For example, if A names "B, C" and already holds B inline, only C is
     * added from the index.
     */
    private fun linkIdentifierDependencies(entries: List<DlcRemoteEntry>?) {
        if (entries.isNullOrEmpty()) {
            return
        }
        val index = HashMap<String, DlcRemoteEntry>()
        for (entry in entries) {
            val id = entry.dlcIdentifier
            if (id.isNullOrBlank()) {
                continue
            }
            index.putIfAbsent(id, entry)
        }

        for (entry in entries) {
            // A copy, so the list passed to setRemoteDependencies is new and the inline
            // dependencies stay first.
            val linked = ArrayList(entry.getRemoteDependencies())
            val seen = HashSet<String>()
            for (dep in linked) {
                val depId = dep?.dlcIdentifier
                if (depId != null) {
                    seen.add(depId)
                }
            }
            for (name in entry.getDependencyNames()) {
                if (name.isNullOrBlank() || seen.contains(name)) {
                    continue
                }
                val target = index[name]
                // The identity check stops an entry whose own identifier appears in its dependency
                // names from depending on itself.
                if (target != null && target !== entry) {
                    linked.add(target)
                    seen.add(name)
                }
            }
            entry.setRemoteDependencies(linked)
        }
    }

    /**
     * Reads and normalizes one file, then saves the ordered object. A .dc file is rewritten in
     * place only when needsKeyMigration flags old or missing keys. Any other file is written to
     * its .dc path and deleted once that write succeeds. configPath ends up naming the file that
     * now holds the data.
     */
    private fun readEntry(path: Path, dlcRoot: Path, remoteRoot: Path): DlcRemoteEntry? {
        val root = readConfigObject(path) ?: return null
        // Seeds nameHint, identifier and file name inside normalizeRemoteObject when the object
        // gives none.
        val fallbackName = DlcDcFormatUtil.stripConfigExtension(path.fileName.toString())
        val relative = remoteRoot.relativize(path)
        // A file directly under remoteRoot has no parent, so childDir is "" and currentDir is
        // dlcRoot itself; remote/mods/x.dc gives dlcRoot/mods.
        val childDir = relative.parent?.toString() ?: ""
        val currentDir = dlcRoot.resolve(childDir)
        val normalized = normalizeRemoteObject(root, fallbackName, dlcRoot, currentDir) ?: return null

        val entry = normalized.entry
        val ordered = normalized.ordered
        var targetPath = path
        // normalizeRemoteObject already sets this from file name or nameHint, so this fills it
        // only when both came out blank.
        if (entry.fileNameHint.isNullOrBlank()) {
            entry.fileNameHint = fallbackName
        }

        val isDc = DlcDcFormatUtil.isDcName(path.fileName.toString())
        if (isDc) {
            if (needsKeyMigration(root)) {
                // The write result is not checked; configPath stays on this file either way.
                DlcDcFormatUtil.write(path, ordered)
            }
        } else {
            val dcPath = DlcDcFormatUtil.toDcPath(path)
            // If the write fails, the original file is kept and configPath points to it.
            if (dcPath != null && DlcDcFormatUtil.write(dcPath, ordered)) {
                targetPath = dcPath
                try {
                    // A failed delete is ignored, so both the old file and its .dc form may then
                    // exist.
                    Files.deleteIfExists(path)
                } catch (ignored: IOException) {
                }
            }
        }

        entry.configPath = targetPath
        return entry
    }

    /**
     * Names accepted by isDcName go through DlcDcFormatUtil.read; anything else is parsed as JSON.
     * Null comes back for a null path, no file name, an I/O error or a syntax error.
     */
    private fun readConfigObject(path: Path?): JsonObject? {
        if (path == null || path.fileName == null) {
            return null
        }
        val name = path.fileName.toString()
        if (DlcDcFormatUtil.isDcName(name)) {
            return DlcDcFormatUtil.read(path)
        }
        return try {
            Files.newBufferedReader(path).use { reader ->
                val jsonReader = JsonReader(reader)
                // Lenient mode accepts the relaxed JSON that Gson allows, such as comments and
                // unquoted names.
                jsonReader.isLenient = true
                GSON.fromJson<JsonObject>(jsonReader, JsonObject::class.java)
            }
        } catch (ignored: IOException) {
            null
        } catch (ignored: JsonSyntaxException) {
            null
        }
    }

    /**
     * load keeps only names accepted by isDcName.
     */
    private fun isRemoteConfigName(fileName: String): Boolean {
        return DlcDcFormatUtil.isDcName(fileName)
    }

    /**
     * 2 for names ending in ".dc" in any letter case, 0 for all others and for null.
     */
    private fun configPriority(path: Path?): Int {
        if (path == null || path.fileName == null) {
            return 0
        }
        val name = path.fileName.toString().lowercase(Locale.ROOT)
        return if (name.endsWith(".dc")) 2 else 0
    }

    /**
     * For a .dc name, returns its toDcPath form when that exists, else the path itself. For any
     * other name, returns name + ".dc" in the same folder without checking it exists, so callers
     * must check; mods/a.json gives mods/a.json.dc.
     */
    private fun resolveConfigPathWithDc(path: Path?): Path? {
        if (path == null) {
            return null
        }
        if (path.fileName == null) {
            return path
        }
        val name = path.fileName.toString()
        if (DlcDcFormatUtil.isDcName(name)) {
            val dcPath = DlcDcFormatUtil.toDcPath(path)
            if (dcPath != null && Files.exists(dcPath)) {
                return dcPath
            }
            return path
        }
        val parent = path.parent ?: return null
        val dcPath = parent.resolve(name + ".dc")
        return if (Files.exists(dcPath)) {
            dcPath
        } else {
            dcPath
        }
    }

    /**
     * Runs on every load and loadSingle: whenever info/remote is a directory its contents are
     * moved into remote. The returned path is dlcRoot/remote whether or not that folder exists.
     */
    private fun ensureRemoteRoot(dlcRoot: Path): Path {
        val remoteRoot = dlcRoot.resolve("remote")
        val legacyRoot = dlcRoot.resolve("info").resolve("remote")
        if (!Files.exists(remoteRoot) && Files.isDirectory(legacyRoot)) {
            moveLegacyRemote(legacyRoot, remoteRoot)
        } else if (Files.isDirectory(legacyRoot)) {
            moveLegacyRemote(legacyRoot, remoteRoot)
        }
        return remoteRoot
    }

    /**
     * Gives up if remote cannot be created. After the walk, deleteIfExists throws on a non-empty
     * legacy folder; that is swallowed and the folder stays.
     */
    private fun moveLegacyRemote(legacyRoot: Path, remoteRoot: Path) {
        try {
            Files.createDirectories(remoteRoot)
        } catch (ignored: IOException) {
            return
        }
        try {
            Files.walkFileTree(legacyRoot, DlcRemoteLoaderMoveLegacyRemoteClosure2(legacyRoot, remoteRoot))
            Files.deleteIfExists(legacyRoot)
        } catch (ignored: IOException) {
        }
    }

    /**
     * Builds the entry and the ordered object together. The fixed keys come first, then the
     * source's remaining keys minus the dropped legacy ones. Entry fields are read back from the
     * ordered object, so the entry matches what readEntry writes. Returns null only for a null
     * object.
     */
    private fun normalizeRemoteObject(
        obj: JsonObject?,
        fallbackName: String?,
        dlcRoot: Path,
        currentDir: Path
    ): NormalizedRemote? {
        if (obj == null) {
            return null
        }
        val directUrls = getDirectUrls(obj)
        // The first collected URL wins; with none collected, the plain string value of directUrl
        // is tried.
        val directUrl = if (directUrls.isEmpty()) getString(obj, "directUrl") else directUrls[0]
        val modrinthProjectId = getString(obj, "modrinth_projectid")
        val modrinthVersionId = getString(obj, "modrinth_versionid")
        val curseforgeProjectId = getString(obj, "curseforge_projectid")
        val curseforgeFileId = getString(obj, "curseforge_fileid")
        // A blank result becomes "curseforge" when the ordered object is filled.
        val priority = DlcDownloadCandidate.readPriority(obj)
        var fileName = getString(obj, "file_name")
        var appliedTarget = getString(obj, "appliedTarget")
        val redirectUrl = getString(obj, "RedirectUrl")
        if (appliedTarget != null) {
            appliedTarget = appliedTarget.trim()
        }
        // Recorded before file_name is filled in below, so the entry can tell a given name from a
        // derived one.
        val fileNameExplicit = !fileName.isNullOrBlank()

        // If no fallback name is given, as for inline dependencies without a key, the hint comes
        // from the direct URL via extractFileName, then the Modrinth project id, then the
        // CurseForge project id.
        var nameHint = fallbackName
        if (nameHint.isNullOrBlank()) {
            nameHint = if (!directUrl.isNullOrBlank()) {
                extractFileName(directUrl)
            } else if (!modrinthProjectId.isNullOrBlank()) {
                modrinthProjectId
            } else if (!curseforgeProjectId.isNullOrBlank()) {
                curseforgeProjectId
            } else {
                fallbackName
            }
        }

        // identifier field is optional; fallback to key-based naming when absent.
        var identifier = resolveIdentifier(obj, nameHint)

        // File name falls back to the URL's last segment, then to nameHint.
        if (fileName.isNullOrBlank()) {
            if (!directUrl.isNullOrBlank()) {
                fileName = extractFileName(directUrl)
            }
            if (fileName.isNullOrBlank()) {
                fileName = nameHint
            }
        }

        // Only primitive values under keys accepted by normalizeLangKey survive; if none do, en_us
        // is set to nameHint.
        var displayName = sanitizeLocalized(DlcDcConfigIO.getObjectIgnoreCase(obj, "DisplayName"))
        if (displayName.entrySet().isEmpty()) {
            displayName = JsonObject()
            displayName.addProperty("en_us", nameHint ?: "")
        }
        // From here identifier is non-null, and it is "" when nameHint is also null.
        if (identifier.isNullOrBlank()) {
            identifier = nameHint ?: ""
        }

        val tip = DlcDcConfigIO.getObjectIgnoreCase(obj, "tip") ?: JsonObject()

        val typeString = getString(obj, "type")
        // A missing or unparsable type becomes MOD.
        val type = DlcTooltipLoader.parseTypeString(typeString) ?: DlcType.MOD
        // Listing falls through isEnabled, then isInList, then isShownInList, then true;
        // {"isShownInList": false} alone yields inList false.
        val legacyShow = getBoolean(obj, "isShownInList", true)
        val legacyInList = getBoolean(obj, "isInList", legacyShow)
        var inList = getBoolean(obj, "isEnabled", legacyInList)
        var hidden = getBoolean(obj, "isHidden", false)
        val allowEnableByAll = getBoolean(obj, "AllowEnableByAll", true)
        val alarm = getBoolean(obj, "alarm", false)
        // An UNKNOWN type with no appliedTarget is never listed, whatever the flags say.
        if (type == DlcType.UNKNOWN) {
            if (appliedTarget.isNullOrBlank()) {
                inList = false
            }
        }
        // A DLC_PACK is always unlisted and hidden, overriding isEnabled and isHidden.
        if (type == DlcType.DLC_PACK) {
            inList = false
            hidden = true
        }

        // Inline configs inside dependencies become their own entries, so dlcRoot and currentDir
        // are passed down for them.
        val deps = normalizeDependencies(DlcDcConfigIO.getIgnoreCase(obj, "dependencies"), dlcRoot, currentDir)
        val conflicts = normalizeConflicts(DlcDcConfigIO.getIgnoreCase(obj, "conflicts"))

        // JsonObject keeps insertion order, so this sequence is the key order of the saved file.
        val ordered = JsonObject()
        ordered.addProperty("curseforge_projectid", curseforgeProjectId ?: "")
        ordered.addProperty("curseforge_fileid", curseforgeFileId ?: "")
        ordered.addProperty("modrinth_projectid", modrinthProjectId ?: "")
        ordered.addProperty("modrinth_versionid", modrinthVersionId ?: "")
        // Two or more URLs are written as an array; one is written as a string, and none as "".
        if (directUrls.size > 1) {
            val urlsArray = JsonArray()
            for (url in directUrls) {
                urlsArray.add(url)
            }
            ordered.add("directUrl", urlsArray)
        } else {
            ordered.addProperty("directUrl", directUrl ?: "")
        }
        val normalizedPriority = if (priority.isBlank()) "curseforge" else priority
        ordered.addProperty("priority", normalizedPriority)
        ordered.addProperty("identifier", identifier)
        ordered.addProperty("type", DlcTooltipLoader.toTypeString(type))
        if (!appliedTarget.isNullOrBlank()) {
            ordered.addProperty("appliedTarget", appliedTarget)
        }
        if (!redirectUrl.isNullOrBlank()) {
            ordered.addProperty("RedirectUrl", redirectUrl)
        }
        if (!fileName.isNullOrBlank()) {
            ordered.addProperty("file_name", fileName)
        }
        ordered.addProperty("isEnabled", inList)
        ordered.addProperty("isHidden", hidden)
        ordered.addProperty("AllowEnableByAll", allowEnableByAll)
        ordered.add("dependencies", deps.element)
        ordered.add("conflicts", conflicts.element)
        ordered.add("DisplayName", displayName)
        ordered.addProperty("alarm", alarm)
        ordered.add("tip", tip)

        // Keys already written are skipped by exact case, and the named legacy keys are dropped in
        // any case; anything else is carried over unchanged.
        for ((key, value) in obj.entrySet()) {
            if (key == null) {
                continue
            }
            if (ordered.has(key)) {
                continue
            }
            if (key.equals("platform", ignoreCase = true)) {
                continue
            }
            if (key.equals("projectid", ignoreCase = true)) {
                continue
            }
            if (key.equals("version", ignoreCase = true)) {
                continue
            }
            if (key.equals("modid", ignoreCase = true)) {
                continue
            }
            if (key.equals("dlc_name", ignoreCase = true)) {
                continue
            }
            if (key.equals("dlc_identifier", ignoreCase = true)) {
                continue
            }
            if (key.equals("identifier", ignoreCase = true)) {
                continue
            }
            if (key.equals("isEnabled", ignoreCase = true)) {
                continue
            }
            if (key.equals("isShownInList", ignoreCase = true)) {
                continue
            }
            if (key.equals("isInList", ignoreCase = true)) {
                continue
            }
            ordered.add(key, value)
        }

        // Every value set below comes from the ordered object, not from the raw source.
        val entry = DlcRemoteEntry(null, dlcRoot, currentDir, nameHint)
        val directUrlsElement = ordered.get("directUrl")
        // Only non-blank primitive URLs are kept; the array form exists only when there were two
        // or more URLs.
        if (directUrlsElement != null && directUrlsElement.isJsonArray) {
            val urlsList = ArrayList<String>()
            for (el in directUrlsElement.asJsonArray) {
                if (el != null && el.isJsonPrimitive) {
                    val url = el.asString
                    if (!url.isNullOrBlank()) {
                        urlsList.add(url)
                    }
                }
            }
            entry.setDirectUrls(urlsList)
        } else {
            // directUrl is always present in the ordered object, so with no URL this sets "".
            entry.directUrl = if (directUrlsElement != null) directUrlsElement.asString else null
        }
        // These four keys are always written as strings above, so asString does not fail here.
        entry.modrinthProjectId = ordered.get("modrinth_projectid").asString
        entry.modrinthVersionId = ordered.get("modrinth_versionid").asString
        entry.curseforgeProjectId = ordered.get("curseforge_projectid").asString
        entry.curseforgeFileId = ordered.get("curseforge_fileid").asString
        entry.setDownloadPriority(ordered.get("priority").asString)
        entry.dlcIdentifier = ordered.get("identifier").asString
        // Same choice as the file_name fallback above, except that a blank file name here still
        // falls to nameHint.
        val hintName = if (!fileName.isNullOrBlank()) fileName else nameHint
        entry.fileNameHint = hintName
        entry.isFileNameExplicit = fileNameExplicit
        entry.type = type
        val rawType = typeString?.trim()
        // Checked against the raw text, because the parsed DlcType alone does not carry this flag.
        entry.isConfigType = "config".equals(rawType, ignoreCase = true)
        entry.appliedTargetRaw = appliedTarget
        entry.redirectUrl = redirectUrl
        entry.isInList = inList
        entry.isHidden = hidden
        entry.isAllowEnableByAll = allowEnableByAll
        entry.setDependencyNames(deps.names)
        entry.setConflictNames(conflicts.names)
        // Holds only inline dependency configs; load adds identifier matches later in
        // linkIdentifierDependencies.
        entry.setRemoteDependencies(deps.entries)
        entry.setDisplayNames(readLocalized(displayName))
        entry.setTips(readLocalized(tip))
        entry.isAlarm = alarm

        return NormalizedRemote(entry, ordered)
    }

    /**
     * A null or missing value becomes "". A string is kept and split into names on commas and line
     * breaks. Arrays are walked with null children dropped, and objects are handled below. Names
     * and nested entries from every level are merged into one result.
     */
    private fun normalizeDependencies(element: JsonElement?, dlcRoot: Path, currentDir: Path): DependencyResult {
        val result = DependencyResult()
        if (element == null || element.isJsonNull) {
            result.element = JsonPrimitive("")
            return result
        }
        if (element.isJsonPrimitive) {
            val raw = element.asString
            result.element = JsonPrimitive(raw)
            result.names.addAll(splitNames(raw))
            return result
        }
        if (element.isJsonArray) {
            val out = JsonArray()
            for (child in element.asJsonArray) {
                if (child == null || child.isJsonNull) {
                    continue
                }
                if (child.isJsonPrimitive) {
                    val raw = child.asString
                    out.add(JsonPrimitive(raw))
                    result.names.addAll(splitNames(raw))
                } else {
                    val sub = normalizeDependencies(child, dlcRoot, currentDir)
                    out.add(sub.element)
                    result.names.addAll(sub.names)
                    result.entries.addAll(sub.entries)
                }
            }
            result.element = out
            return result
        }
        if (element.isJsonObject) {
            val obj = element.asJsonObject
            // Checked before isRemoteConfigObject, which also matches identifier and file_name, so
            // a bare name reference is not turned into a full entry.
            if (isIdentifierOnlyObject(obj)) {
                val identifier = resolveIdentifier(obj, null)
                val ordered = JsonObject()
                ordered.addProperty("identifier", identifier ?: "")
                result.element = ordered
                if (!identifier.isNullOrBlank()) {
                    result.names.add(identifier)
                }
                return result
            }
            if (isRemoteConfigObject(obj)) {
                val normalized = normalizeRemoteObject(obj, null, dlcRoot, currentDir)
                if (normalized != null) {
                    result.element = normalized.ordered
                    result.entries.add(normalized.entry)
                    val nameRef = normalized.entry.dlcIdentifier
                    if (!nameRef.isNullOrBlank()) {
                        result.names.add(nameRef)
                    }
                } else {
                    result.element = JsonPrimitive("")
                }
                return result
            }

            val out = JsonObject()
            for ((key, value) in obj.entrySet()) {
                if (value == null || value.isJsonNull) {
                    continue
                }
                if (value.isJsonPrimitive) {
                    // Numbers and booleans are copied through and add no dependency name.
                    if (value.asJsonPrimitive.isString) {
                        val raw = value.asString
                        if (raw.isBlank()) {
                            continue
                        }
                        val nested = JsonObject()
                        nested.addProperty("identifier", raw)
                        out.add(key, nested)
                        result.names.add(raw)
                    } else {
                        out.add(key, value)
                    }
                    continue
                }
                if (value.isJsonObject) {
                    val nested = value.asJsonObject
                    if (isIdentifierOnlyObject(nested)) {
                        // The map key is the fallback identifier when every name field is blank.
                        val identifier = resolveIdentifier(nested, key)
                        val ordered = JsonObject()
                        ordered.addProperty("identifier", identifier ?: "")
                        out.add(key, ordered)
                        if (!identifier.isNullOrBlank()) {
                            result.names.add(identifier)
                        }
                    } else {
                        // The key acts as fallbackName, so nameHint and identifier default to it.
                        val normalized = normalizeRemoteObject(nested, key, dlcRoot, currentDir)
                        if (normalized != null) {
                            out.add(key, normalized.ordered)
                            result.entries.add(normalized.entry)
                            val nameRef = normalized.entry.dlcIdentifier
                            if (!nameRef.isNullOrBlank()) {
                                result.names.add(nameRef)
                            }
                        } else {
                            out.add(key, value)
                        }
                    }
                    continue
                }
                if (value.isJsonArray) {
                    val sub = normalizeDependencies(value, dlcRoot, currentDir)
                    out.add(key, sub.element)
                    result.names.addAll(sub.names)
                    result.entries.addAll(sub.entries)
                    continue
                }
                out.add(key, value)
            }
            result.element = out
            return result
        }

        result.element = JsonPrimitive("")
        return result
    }

    /**
     * Takes the same shapes as normalizeDependencies but only yields names, never entries. A
     * name-only object collapses to a plain string. Unlike dependencies, null array children stay
     * as "" here.
     */
    private fun normalizeConflicts(element: JsonElement?): DependencyResult {
        val result = DependencyResult()
        if (element == null || element.isJsonNull) {
            result.element = JsonPrimitive("")
            return result
        }
        if (element.isJsonPrimitive) {
            val raw = element.asString
            result.element = JsonPrimitive(raw)
            result.names.addAll(splitNames(raw))
            return result
        }
        if (element.isJsonArray) {
            val out = JsonArray()
            for (child in element.asJsonArray) {
                // A JsonNull child reaches the null branch and contributes "" with no names.
                val sub = normalizeConflicts(child)
                out.add(sub.element)
                result.names.addAll(sub.names)
            }
            result.element = out
            return result
        }
        if (element.isJsonObject) {
            val obj = element.asJsonObject
            if (isIdentifierOnlyObject(obj)) {
                val name = resolveIdentifier(obj, null)
                result.element = JsonPrimitive(name ?: "")
                // Split like any string, so an identifier "a,b" yields two conflict names.
                result.names.addAll(splitNames(name))
                return result
            }
            val out = JsonObject()
            for ((key, value) in obj.entrySet()) {
                if (value == null || value.isJsonNull) {
                    continue
                }
                if (value.isJsonPrimitive) {
                    val raw = value.asString
                    if (raw.isBlank()) {
                        continue
                    }
                    out.addProperty(key, raw)
                    result.names.addAll(splitNames(raw))
                } else if (value.isJsonArray) {
                    val sub = normalizeConflicts(value)
                    out.add(key, sub.element)
                    result.names.addAll(sub.names)
                } else if (value.isJsonObject) {
                    val identifier = resolveIdentifier(value.asJsonObject, key)
                    val name = if (identifier.isNullOrBlank()) key else identifier
                    if (!name.isNullOrBlank()) {
                        out.addProperty(key, name)
                        result.names.add(name)
                    }
                }
            }
            result.element = out
            return result
        }
        result.element = JsonPrimitive("")
        return result
    }

    /**
     * Splits on runs of commas, CR and LF, trims each part and drops empty ones: " a ,, b\r\nc"
     * gives [a, b, c].
     */
    private fun splitNames(raw: String?): List<String> {
        if (raw.isNullOrBlank()) {
            return emptyList()
        }
        val out = ArrayList<String>()
        for (part in raw.split("[\\n\\r,]+".toRegex())) {
            val name = part.trim()
            if (name.isNotEmpty()) {
                out.add(name)
            }
        }
        return out
    }

    /**
     * Reads the key in any letter case. Accepts a string or an array of strings, trims them and
     * drops blanks; any other shape gives an empty list.
     */
    private fun getDirectUrls(obj: JsonObject?): List<String> {
        if (obj == null) {
            return emptyList()
        }
        val element = DlcDcConfigIO.getIgnoreCase(obj, "directUrl") ?: return emptyList()
        val urls = ArrayList<String>()
        if (element.isJsonPrimitive) {
            val value = element.asString
            if (!value.isNullOrBlank()) {
                urls.add(value.trim())
            }
        } else if (element.isJsonArray) {
            for (child in element.asJsonArray) {
                if (child != null && child.isJsonPrimitive) {
                    val url = child.asString
                    if (!url.isNullOrBlank()) {
                        urls.add(url.trim())
                    }
                }
            }
        }
        return urls
    }

    /**
     * Takes the decoded text after the last slash of the URL after stripQuery. If the stripped URL
     * is blank, the raw one is used. With no slash or a trailing slash, the whole text is returned
     * undecoded: "a/b/" stays "a/b/".
     */
    private fun extractFileName(url: String?): String? {
        if (url == null) {
            return null
        }
        val clean = DlcDownloadUtil.stripQuery(url)
        val target = if (clean.isNullOrBlank()) url else clean
        val idx = target.lastIndexOf('/')
        if (idx >= 0 && idx + 1 < target.length) {
            return DlcDownloadUtil.decodeUrlPathSegment(target.substring(idx + 1))
        }
        return target
    }

    /**
     * True only when at least one of the five name keys is present and no other key appears; an
     * empty object gives false.
     */
    private fun isIdentifierOnlyObject(obj: JsonObject?): Boolean {
        if (obj == null) {
            return false
        }
        val hasIdentifier = DlcDcConfigIO.hasIgnoreCase(obj, "identifier")
                || DlcDcConfigIO.hasIgnoreCase(obj, "dlc_identifier")
                || DlcDcConfigIO.hasIgnoreCase(obj, "file_name")
                || DlcDcConfigIO.hasIgnoreCase(obj, "dlc_name")
                || DlcDcConfigIO.hasIgnoreCase(obj, "name")
        if (!hasIdentifier) {
            return false
        }
        for (key in obj.keySet()) {
            if (!key.equals("identifier", ignoreCase = true)
                && !key.equals("dlc_identifier", ignoreCase = true)
                && !key.equals("file_name", ignoreCase = true)
                && !key.equals("dlc_name", ignoreCase = true)
                && !key.equals("name", ignoreCase = true)
            ) {
                return false
            }
        }
        return true
    }

    /**
     * The first non-blank of identifier, dlc_identifier, file_name, dlc_name and name wins;
     * otherwise fallbackKey is returned, even if it is null or blank.
     */
    private fun resolveIdentifier(obj: JsonObject?, fallbackKey: String?): String? {
        if (obj == null) {
            return fallbackKey
        }
        var identifier = getString(obj, "identifier")
        if (identifier.isNullOrBlank()) {
            identifier = getString(obj, "dlc_identifier")
        }
        if (identifier.isNullOrBlank()) {
            identifier = getString(obj, "file_name")
        }
        if (identifier.isNullOrBlank()) {
            identifier = getString(obj, "dlc_name")
        }
        if (identifier.isNullOrBlank()) {
            identifier = getString(obj, "name")
        }
        if (identifier.isNullOrBlank()) {
            identifier = fallbackKey
        }
        return identifier
    }

    /**
     * Any one recognized config key, in any letter case, marks the object as a full remote config.
     */
    private fun isRemoteConfigObject(obj: JsonObject?): Boolean {
        if (obj == null) {
            return false
        }
        return DlcDcConfigIO.hasIgnoreCase(obj, "directUrl")
            || DlcDcConfigIO.hasIgnoreCase(obj, "modrinth_projectid")
            || DlcDcConfigIO.hasIgnoreCase(obj, "modrinth_versionid")
            || DlcDcConfigIO.hasIgnoreCase(obj, "curseforge_projectid")
            || DlcDcConfigIO.hasIgnoreCase(obj, "curseforge_fileid")
            || DlcDcConfigIO.hasIgnoreCase(obj, "identifier")
            || DlcDcConfigIO.hasIgnoreCase(obj, "dlc_identifier")
            || DlcDcConfigIO.hasIgnoreCase(obj, "file_name")
            || DlcDcConfigIO.hasIgnoreCase(obj, "type")
            || DlcDcConfigIO.hasIgnoreCase(obj, "appliedTarget")
            || DlcDcConfigIO.hasIgnoreCase(obj, "DisplayName")
            || DlcDcConfigIO.hasIgnoreCase(obj, "tip")
            || DlcDcConfigIO.hasIgnoreCase(obj, "isEnabled")
            || DlcDcConfigIO.hasIgnoreCase(obj, "isInList")
            || DlcDcConfigIO.hasIgnoreCase(obj, "isHidden")
            || DlcDcConfigIO.hasIgnoreCase(obj, "AllowEnableByAll")
            || DlcDcConfigIO.hasIgnoreCase(obj, "dependencies")
            || DlcDcConfigIO.hasIgnoreCase(obj, "conflicts")
            || DlcDcConfigIO.hasIgnoreCase(obj, "alarm")
    }

    /**
     * True when legacy name keys are present or when file_name or identifier is missing, which
     * makes readEntry rewrite a .dc file.
     */
    private fun needsKeyMigration(obj: JsonObject?): Boolean {
        if (obj == null) {
            return false
        }
        if (DlcDcConfigIO.hasIgnoreCase(obj, "dlc_name") || DlcDcConfigIO.hasIgnoreCase(obj, "dlc_identifier")) {
            return true
        }
        return !DlcDcConfigIO.hasIgnoreCase(obj, "file_name") || !DlcDcConfigIO.hasIgnoreCase(obj, "identifier")
    }

    /**
     * Letter case of the key is ignored.
     */
    private fun getString(obj: JsonObject, key: String): String? {
        return DlcDcConfigIO.getStringIgnoreCase(obj, key)
    }

    private fun getBoolean(obj: JsonObject, key: String, fallback: Boolean): Boolean {
        return DlcDcConfigIO.getBooleanIgnoreCase(obj, key, fallback)
    }

    /**
     * Drops non-primitive values and keys that normalizeLangKey rejects. If two keys normalize
     * alike, the later one replaces the earlier, because addProperty overwrites.
     */
    private fun sanitizeLocalized(obj: JsonObject?): JsonObject {
        val result = JsonObject()
        if (obj == null) {
            return result
        }
        for ((key, value) in obj.entrySet()) {
            if (!value.isJsonPrimitive) {
                continue
            }
            val normalizedKey = DlcDcConfigIO.normalizeLangKey(key)
            if (normalizedKey != null) {
                result.addProperty(normalizedKey, value.asString)
            }
        }
        return result
    }

    /**
     * Same filtering as sanitizeLocalized, but returns a plain map for the entry setters.
     */
    private fun readLocalized(obj: JsonObject?): Map<String, String> {
        val values = HashMap<String, String>()
        if (obj == null) {
            return values
        }
        for ((key, value) in obj.entrySet()) {
            if (!value.isJsonPrimitive) {
                continue
            }
            val normalizedKey = DlcDcConfigIO.normalizeLangKey(key)
            if (normalizedKey != null) {
                values[normalizedKey] = value.asString
            }
        }
        return values
    }

    /**
     * Collects what one dependencies or conflicts value yields: the JSON to write (defaulting to
     * ""), the referenced names, and any inline entries.
     */
    private class DependencyResult {
        var element: JsonElement = JsonPrimitive("")
        val names: MutableList<String> = ArrayList()
        val entries: MutableList<DlcRemoteEntry> = ArrayList()
    }

    /**
     * Pairs the entry with the ordered JSON that readEntry saves, so both come from the same
     * normalization.
     */
    private class NormalizedRemote(
        val entry: DlcRemoteEntry,
        val ordered: JsonObject
    )
}
