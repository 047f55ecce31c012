/*
 * Finds, downloads, verifies and installs two kinds of DLC content for a server: remote entries,
 * which land at each entry's own target path, and required entries, which land in a required
 * folder and are then copied into one or more applied targets. Listing methods build view items
 * from the entries that DlcRemoteLoader and DlcRequiredLoader produce. The start methods run a
 * background session: a fixed thread pool downloads the items while a watcher thread marks the
 * session finished once the pool drains. Callers poll the status methods, which turn session
 * counters into status objects. At most one remote session and one required session are kept, each
 * behind its own lock. A started session stays in place until a later start replaces it after it
 * stops running. A cancel flag shared with the download loop lets a running required session stop
 * early. Config files are rewritten with a fixed key order whenever a downloaded file name or the
 * removed flag changes.
 */
package com.selladex.dlc_manager.server

import com.selladex.dlc_manager.client.download.DlcDownloadCandidate
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry
import com.selladex.dlc_manager.client.remote.DlcRemoteLoader
import com.selladex.dlc_manager.client.required.DlcRequiredEntry
import com.selladex.dlc_manager.client.required.DlcRequiredLoader
import com.selladex.dlc_manager.client.server.DlcServerRemoteItem
import com.selladex.dlc_manager.client.server.DlcServerRemoteStatus
import com.selladex.dlc_manager.client.server.DlcServerRequiredItem
import com.selladex.dlc_manager.client.server.DlcServerRequiredProgressItem
import com.selladex.dlc_manager.client.server.DlcServerRequiredStatus
import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcType
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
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
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Holds all state in static fields, so every caller in the process shares the same two sessions
 * and the same cancel flag.
 */
object DlcServerDownloadService {
    /**
     * Used by readConfigObject to parse config files leniently; its pretty-printing setting plays
     * no part in parsing.
     */
    private val PRETTY_GSON = GsonBuilder().setPrettyPrinting().create()
    /**
     * Guards remoteSession, so only one thread at a time can replace it or read its status.
     */
    private val REMOTE_SESSION_LOCK = Any()
    private var remoteSession: RemoteDownloadSession? = null
    /**
     * Guards requiredSession and the writes to requiredCancelRequested made when a session starts
     * or is cancelled.
     */
    private val REQUIRED_SESSION_LOCK = Any()
    private var requiredSession: RequiredDownloadSession? = null
    /**
     * Read without the lock by isRequiredCanceled on worker threads, so it is volatile to make a
     * cancel visible to them at once. It is reset on each start, so an old cancel cannot stop a
     * new session.
     */
    @Volatile
    private var requiredCancelRequested = false

    @JvmStatic
    fun collectMissingRemoteItems(dlcRoot: Path?, langOverride: String? = null): List<DlcServerRemoteItem> {
        val items = ArrayList<DlcServerRemoteItem>()
        val missing = collectMissingRemote(dlcRoot)
        for (entry in missing) {
            val item = DlcServerRemoteItem()
            item.key = selectionKey(entry)
            item.name = resolveDisplayName(entry, langOverride)
            item.displayNames = resolveDisplayNames(entry, item.name)
            items.add(item)
        }
        return items
    }

    @JvmStatic
    fun collectRequiredItems(dlcRoot: Path?, langOverride: String? = null): List<DlcServerRequiredItem> {
        val items = ArrayList<DlcServerRequiredItem>()
        val entries = loadAllRequiredEntries(dlcRoot)
        for (entry in entries) {
            if (!entry.isInList || entry.isHidden || entry.isUserRemoved) {
                continue
            }
            // The resolved name is stored on the entry before entryNeedsApply runs, because
            // entryNeedsApply reads resolvedFileName. If no name were stored there it would fall
            // back to a name guessed from the URL.
            val resolved = resolveExistingFileName(entry)
            entry.resolvedFileName = resolved
            val target = if (resolved == null) null else entry.resolveRequiredPath(resolved)
            // A file counts as present only if its name resolves, its path exists and it is not a
            // partial ".part" download.
            val hasFile = resolved != null &&
                target != null &&
                Files.exists(target) &&
                !isTempFileName(resolved)
            val needsApply = entryNeedsApply(entry)
            val item = DlcServerRequiredItem()
            item.id = safeId(entry)
            item.identifier = entry.identifier
            item.name = resolveRequiredDisplayName(entry, langOverride)
            item.displayNames.putAll(entry.getDisplayNames() as Map<String, String>)
            item.tips.putAll(entry.getTips() as Map<String, String>)
            // Only dependencies with a non-blank identifier are listed; null dependencies and
            // dependencies without an id are dropped.
            for (dep in entry.dependencies) {
                if (dep == null) {
                    continue
                }
                val id = dep.identifier
                if (!id.isNullOrBlank()) {
                    item.dependencies.add(id)
                }
            }
            item.inList = entry.isInList
            item.hidden = entry.isHidden
            item.userRemoved = entry.isUserRemoved
            item.hasFile = hasFile
            item.needsApply = needsApply
            // Applied means the file exists in the required folder and every applied target
            // already has its copy. For example, a file that is present but missing from one of
            // two targets reports hasFile true, needsApply true and applied false.
            item.applied = hasFile && !needsApply
            item.fileName = resolved
            items.add(item)
        }
        return items
    }

    @JvmStatic
    fun startRemoteDownload(dlcRoot: Path?, keys: List<String>?, langOverride: String? = null): DlcServerRemoteStatus {
        synchronized(REMOTE_SESSION_LOCK) {
            val current = remoteSession
            if (current != null && current.running.get()) {
                return current.toStatus(langOverride)
            }
            // A null or empty key list means every missing remote entry. A non-empty list keeps
            // only the entries whose selection key it contains, plus their dependencies.
            val missing = if (keys.isNullOrEmpty()) {
                collectMissingRemote(dlcRoot)
            } else {
                collectMissingRemoteByKeys(dlcRoot, keys)
            }
            val items = ArrayList<RemoteItemState>()
            for (entry in missing) {
                val key = selectionKey(entry)
                val name = resolveDisplayName(entry, langOverride)
                items.add(RemoteItemState(entry, key, name))
            }
            val session = RemoteDownloadSession(items)
            remoteSession = session
            session.start(dlcRoot)
            return session.toStatus(langOverride)
        }
    }

    /**
     * Keys are matched against the selection keys of top-level loaded entries only. Once an entry
     * matches, its dependencies are added whether or not their own keys are in the list.
     */
    private fun collectMissingRemoteByKeys(dlcRoot: Path?, keys: List<String>?): List<DlcRemoteEntry> {
        val missing = ArrayList<DlcRemoteEntry>()
        if (dlcRoot == null || keys.isNullOrEmpty()) {
            return missing
        }
        val entries = DlcRemoteLoader.load(dlcRoot)
        val seen = HashSet<String>()
        for (entry in entries) {
            val key = selectionKey(entry)
            if (keys.contains(key)) {
                addMissingRemote(entry, missing, seen, false)
            }
        }
        return missing
    }

    @JvmStatic
    fun startRequiredDownload(dlcRoot: Path?, ids: List<String>?, langOverride: String? = null): DlcServerRequiredStatus {
        synchronized(REQUIRED_SESSION_LOCK) {
            val current = requiredSession
            if (current != null && current.running.get()) {
                return current.toStatus(langOverride)
            }
            // The flag must be cleared before session.start, because workers begin polling
            // isRequiredCanceled as soon as they are submitted.
            requiredCancelRequested = false
            val allEntries = loadAllRequiredEntries(dlcRoot)
            val index = buildRequiredIndex(allEntries)
            val selected = if (ids.isNullOrEmpty()) allEntries else collectRequiredDependencies(ids, index)
            val items = ArrayList<RequiredItemState>()
            // Hidden, unlisted and user-removed entries are dropped even when they were pulled in
            // as dependencies of a selected id.
            for (entry in selected) {
                if (!entry.isInList || entry.isHidden || entry.isUserRemoved) {
                    continue
                }
                val id = safeId(entry)
                val name = resolveRequiredDisplayName(entry, langOverride)
                items.add(RequiredItemState(entry, id, name))
            }
            val session = RequiredDownloadSession(items)
            requiredSession = session
            session.start(dlcRoot)
            return session.toStatus(langOverride)
        }
    }

    @JvmStatic
    fun cancelRequiredDownload(): Boolean {
        synchronized(REQUIRED_SESSION_LOCK) {
            val current = requiredSession
            if (current == null || !current.running.get()) {
                return false
            }
            requiredCancelRequested = true
            current.requestCancel()
            return true
        }
    }

    @JvmStatic
    fun getRequiredDownloadStatus(langOverride: String? = null): DlcServerRequiredStatus {
        synchronized(REQUIRED_SESSION_LOCK) {
            val current = requiredSession
            if (current != null) {
                return current.toStatus(langOverride)
            }
            val status = DlcServerRequiredStatus()
            status.running = false
            status.finished = true
            status.success = true
            status.totalCount = 0
            status.completedCount = 0
            return status
        }
    }

    @JvmStatic
    fun getRemoteDownloadStatus(langOverride: String? = null): DlcServerRemoteStatus {
        synchronized(REMOTE_SESSION_LOCK) {
            val current = remoteSession
            if (current != null) {
                return current.toStatus(langOverride)
            }
            val status = DlcServerRemoteStatus()
            status.running = false
            status.finished = true
            status.success = true
            status.totalCount = 0
            status.completedCount = 0
            return status
        }
    }

    @JvmStatic
    fun collectMissingRemote(dlcRoot: Path?): List<DlcRemoteEntry> {
        val missing = ArrayList<DlcRemoteEntry>()
        if (dlcRoot == null) {
            return missing
        }
        val entries = DlcRemoteLoader.load(dlcRoot)
        val seen = HashSet<String>()
        for (entry in entries) {
            addMissingRemote(entry, missing, seen, false)
        }
        return missing
    }

    /**
     * The key is added to seen before the missing check, so duplicates and dependency cycles stop
     * here. A parent is listed before its dependencies. Dependencies are forced in: a dependency
     * that is not in the list and not hidden is still added if its file is missing. Example: A is
     * in the list and missing and depends on B, which is not in the list and missing; the result
     * is [A, B].
     */
    private fun addMissingRemote(
        entry: DlcRemoteEntry?,
        missing: MutableList<DlcRemoteEntry>,
        seen: MutableSet<String>,
        forceInclude: Boolean
    ) {
        if (entry == null) {
            return
        }
        val key = selectionKey(entry)
        if (!seen.add(key)) {
            return
        }
        if (isRemoteMissing(entry, forceInclude)) {
            missing.add(entry)
        }
        val deps = entry.getRemoteDependencies()
        if (deps.isEmpty()) {
            return
        }
        for (dep in deps) {
            addMissingRemote(dep, missing, seen, true)
        }
    }

    /**
     * A top-level entry counts only if it is in the list or hidden. An entry with no target path
     * counts as missing, the same as one whose file does not exist.
     */
    private fun isRemoteMissing(entry: DlcRemoteEntry?, forceInclude: Boolean): Boolean {
        if (entry == null) {
            return false
        }
        if (!forceInclude && !entry.isInList && !entry.isHidden) {
            return false
        }
        val target = entry.getTargetPath()
        return target == null || !Files.exists(target)
    }

    /**
     * Builds the key from a fallback chain: the DLC identifier, then the config file's name, then
     * the file-name hint, then "unknown". Entries that reach "unknown" share that key, so
     * addMissingRemote keeps only the first of them.
     */
    private fun selectionKey(entry: DlcRemoteEntry?): String {
        if (entry == null) {
            return "unknown"
        }
        var key = entry.dlcIdentifier
        if (key.isNullOrBlank()) {
            val configPath = entry.configPath
            if (configPath != null && configPath.fileName != null) {
                key = configPath.fileName.toString()
            }
        }
        if (key.isNullOrBlank()) {
            key = entry.fileNameHint
        }
        return if (key.isNullOrBlank()) "unknown" else key
    }

    /**
     * Picks a name in this order: the normalized language, then en_us, then the first value in the
     * map, then the selection key. The first value comes from a HashMap, so which one is chosen is
     * not defined when several languages exist.
     */
    private fun resolveDisplayName(entry: DlcRemoteEntry?, langOverride: String? = null): String {
        if (entry == null) {
            return ""
        }
        val fallback = selectionKey(entry)
        val names = resolveDisplayNames(entry, fallback)
        if (names.isEmpty()) {
            return fallback
        }
        val lang = normalizeLang(langOverride)
        var name = names[lang]
        if (name.isNullOrBlank()) {
            name = names["en_us"]
        }
        if (name.isNullOrBlank()) {
            name = names.values.firstOrNull() ?: fallback
        }
        return name ?: ""
    }

    /**
     * The fallback chain here is baseName, then identifier, then the literal "required". It is
     * used when the entry has no display names or none of them match the language.
     */
    private fun resolveRequiredDisplayName(entry: DlcRequiredEntry?, langOverride: String?): String {
        if (entry == null) {
            return ""
        }
        var fallback = entry.baseName
        if (fallback.isBlank()) {
            fallback = entry.identifier
        }
        if (fallback.isBlank()) {
            fallback = "required"
        }
        val names = entry.getDisplayNames()
        if (names.isEmpty()) {
            return fallback
        }
        val lang = normalizeLang(langOverride)
        var name = names[lang]
        if (name.isNullOrBlank()) {
            name = names["en_us"]
        }
        if (name.isNullOrBlank()) {
            name = names.values.firstOrNull() ?: fallback
        }
        return name ?: ""
    }

    /**
     * A blank override falls back to the runtime language. The result goes through
     * normalizeLangKey, so lookups use the same key form as the maps read by readLocalizedMap.
     */
    private fun normalizeLang(langOverride: String?): String? {
        var lang = langOverride
        if (lang.isNullOrBlank()) {
            lang = CrossPlatformRuntime.languageCode()
        }
        return DlcDcConfigIO.normalizeLangKey(lang)
    }

    @JvmStatic
    fun collectMissingRequired(dlcRoot: Path?): List<DlcRequiredEntry> {
        val missing = ArrayList<DlcRequiredEntry>()
        if (dlcRoot == null) {
            return missing
        }
        val entries = loadRequiredEntries(dlcRoot)
        for (entry in entries) {
            if (!entry.isInList || entry.isUserRemoved) {
                continue
            }
            val resolved = resolveExistingFileName(entry)
            entry.resolvedFileName = resolved
            val target = if (resolved == null) null else entry.resolveRequiredPath(resolved)
            val hasFile = resolved != null &&
                target != null &&
                Files.exists(target) &&
                !isTempFileName(resolved)
            if (!hasFile || entryNeedsApply(entry)) {
                missing.add(entry)
            }
        }
        return missing
    }

    @JvmStatic
    fun hasRequiredEntries(dlcRoot: Path?): Boolean {
        if (dlcRoot == null) {
            return false
        }
        return loadRequiredEntries(dlcRoot).isNotEmpty()
    }

    @JvmStatic
    fun downloadMissingRemote(dlcRoot: Path?): DownloadResult {
        val result = DownloadResult()
        val missing = collectMissingRemote(dlcRoot)
        if (missing.isEmpty()) {
            result.success = true
            return result
        }
        for (entry in missing) {
            try {
                val fileName = downloadRemoteEntry(entry)
                // A null file name is not counted, but the loop goes on to the next entry.
                if (fileName != null) {
                    result.downloadedCount++
                    updateRemoteFileNameKey(entry, fileName)
                }
            } catch (ex: Exception) {
                result.success = false
                result.error = ex.message
                consoleWarn("[dlc-manager] server remote download failed: " + ex.message)
                return result
            }
        }
        result.success = true
        return result
    }

    /**
     * Used once: its counters are atomics because pool threads write them while toStatus reads
     * them from a caller's thread under REMOTE_SESSION_LOCK.
     */
    private class RemoteDownloadSession(private val items: List<RemoteItemState>) {
        val running = AtomicBoolean(false)
        val finished = AtomicBoolean(false)
        val success = AtomicBoolean(true)
        val completed = AtomicInteger(0)
        val totalBytes = AtomicLong(0L)
        val downloadedBytes = AtomicLong(0L)
        val itemByKey = ConcurrentHashMap<String, RemoteItemState>()
        @Volatile
        var error: String? = null

        init {
            for (item in this.items) {
                itemByKey[item.key] = item
            }
        }

        fun start(dlcRoot: Path?) {
            // The compareAndSet makes a second start call on the same session do nothing. The pool
            // size is at least 1 even when the configured maximum is zero or negative.
            if (!running.compareAndSet(false, true)) {
                return
            }
            val poolSize = Math.max(1, DlcConfig.getMaxConcurrentDownloads())
            val executor: ExecutorService = Executors.newFixedThreadPool(poolSize)
            for (item in items) {
                executor.submit {
                    if (!running.get()) {
                        return@submit
                    }
                    downloadOne(dlcRoot, item)
                }
            }
            // shutdown lets already-submitted tasks run to the end, and isTerminated becomes true
            // only after the last one finishes. The watcher relies on that.
            executor.shutdown()
            // Polls every 100 ms and then flips running off and finished on. The status reports
            // finished only after the last task ends, or earlier if this thread is interrupted.
            val watcher = Thread(Runnable {
                while (!executor.isTerminated) {
                    try {
                        Thread.sleep(100L)
                    } catch (e: InterruptedException) {
                        break
                    }
                }
                running.set(false)
                finished.set(true)
            }, "dlc-server-remote-finish")
            watcher.start()
        }

        /**
         * Any exception fails this item and the whole session but does not stop the other items.
         * The config file name is updated only after a successful download.
         */
        private fun downloadOne(dlcRoot: Path?, item: RemoteItemState) {
            val entry = item.entry
            if (entry == null) {
                markDone(item, false, "invalid entry")
                return
            }
            try {
                val fileName = downloadRemoteEntryWithProgress(entry, item) { downloaded, total ->
                    updateProgress(item, downloaded, total)
                }
                if (fileName != null) {
                    updateRemoteFileNameKey(entry, fileName)
                }
                markDone(item, true, null)
            } catch (ex: Exception) {
                markDone(item, false, ex.message)
                success.set(false)
                error = ex.message
            }
        }

        /**
         * Adds only the change in this item's bytes to the session total. Example: a previous
         * value of 300 and a current value of 500 add 200; a drop back to 0 on a retry subtracts
         * 300. A known total counts in full the first time; after that only the difference counts,
         * so 1000 becoming 1200 adds 200.
         */
        private fun updateProgress(item: RemoteItemState, current: Long, total: Long) {
            val prev = item.downloaded.getAndSet(current)
            val delta = current - prev
            if (delta != 0L) {
                downloadedBytes.addAndGet(delta)
            }
            if (total > 0L && item.totalBytes != total) {
                val oldTotal = item.totalBytes
                item.totalBytes = total
                if (oldTotal > 0L) {
                    totalBytes.addAndGet(total - oldTotal)
                } else {
                    totalBytes.addAndGet(total)
                }
            }
        }

        /**
         * Bumps the completed counter on every call. The item fields are volatile, so toStatus
         * sees them from another thread.
         */
        private fun markDone(item: RemoteItemState, ok: Boolean, err: String?) {
            item.done = true
            item.success = ok
            item.error = err
            completed.incrementAndGet()
        }

        /**
         * Builds a new snapshot on each call. Display names are looked up again with the caller's
         * language rather than reusing the name stored when the session was created.
         */
        fun toStatus(langOverride: String?): DlcServerRemoteStatus {
            val status = DlcServerRemoteStatus()
            status.running = running.get()
            status.finished = finished.get()
            status.success = success.get()
            status.totalCount = items.size
            status.completedCount = completed.get()
            status.totalBytes = totalBytes.get()
            status.downloadedBytes = downloadedBytes.get()
            status.error = error
            for (item in items) {
                val view = DlcServerRemoteItem()
                view.key = item.key
                view.name = resolveDisplayName(item.entry, langOverride)
                view.displayNames = resolveDisplayNames(item.entry, view.name)
                view.totalBytes = item.totalBytes
                view.downloadedBytes = item.downloaded.get()
                view.done = item.done
                view.success = item.success
                view.error = item.error
                status.items.add(view)
            }
            return status
        }
    }

    /**
     * Runs like RemoteDownloadSession, plus a per-session cancel flag, file-application checks and
     * throttled progress logging to the console.
     */
    private class RequiredDownloadSession(private val items: List<RequiredItemState>) {
        val running = AtomicBoolean(false)
        val finished = AtomicBoolean(false)
        val success = AtomicBoolean(true)
        val completed = AtomicInteger(0)
        val totalBytes = AtomicLong(0L)
        val downloadedBytes = AtomicLong(0L)
        val itemById = ConcurrentHashMap<String, RequiredItemState>()
        val cancelRequested = AtomicBoolean(false)
        @Volatile
        var error: String? = null

        init {
            for (item in this.items) {
                itemById[item.id] = item
            }
        }

        fun start(dlcRoot: Path?) {
            if (!running.compareAndSet(false, true)) {
                return
            }
            // Clearing the flag here, after the compareAndSet, means only a session that is
            // actually starting resets it.
            cancelRequested.set(false)
            val poolSize = Math.max(1, DlcConfig.getMaxConcurrentDownloads())
            val executor: ExecutorService = Executors.newFixedThreadPool(poolSize)
            for (item in items) {
                executor.submit {
                    // Once cancel is requested, queued tasks return without calling markDone, so
                    // completedCount can end below totalCount.
                    if (!running.get() || cancelRequested.get()) {
                        return@submit
                    }
                    downloadOne(dlcRoot, item)
                }
            }
            executor.shutdown()
            val watcher = Thread(Runnable {
                while (!executor.isTerminated) {
                    try {
                        Thread.sleep(100L)
                    } catch (e: InterruptedException) {
                        break
                    }
                }
                running.set(false)
                finished.set(true)
            }, "dlc-server-required-finish")
            watcher.start()
        }

        /**
         * Each item goes through these steps: log, check cancel, reuse an existing file if there
         * is one, otherwise download it, save the new name in the config, clear the removed flag,
         * then apply it to the targets. Every failure sets both the item error and the session
         * error and returns early.
         */
        private fun downloadOne(dlcRoot: Path?, item: RequiredItemState) {
            val entry = item.entry
            if (entry == null) {
                markDone(item, false, "invalid entry")
                return
            }
            try {
                consoleInfo("[dlc-manager] server required download start: " + item.name + " (" + safeId(entry) + ")")
                if (cancelRequested.get()) {
                    markDone(item, false, "canceled")
                    success.set(false)
                    error = "canceled"
                    return
                }
                val resolved = resolveExistingFileName(entry)
                // A usable file already in the required folder is not downloaded again; at most it
                // still needs to be copied into the targets.
                if (!resolved.isNullOrBlank() && !isTempFileName(resolved)) {
                    entry.resolvedFileName = resolved
                    if (entryNeedsApply(entry)) {
                        applyRequiredEntry(entry)
                        // applyRequiredEntry returns true if it copied into even one target, so
                        // entryNeedsApply is run again to confirm that every target now has the
                        // file.
                        if (entryNeedsApply(entry)) {
                            val err = "apply_failed:" + safeId(entry)
                            markDone(item, false, err)
                            success.set(false)
                            error = err
                            consoleWarn("[dlc-manager] server required apply failed: " + safeId(entry))
                            return
                        }
                    }
                    // Reports 1 of 1 bytes so an existing file shows as complete and adds one byte
                    // to the session totals.
                    updateProgress(item, 1L, 1L)
                    markDone(item, true, null)
                    return
                }
                val fileName = downloadRequiredEntryWithProgress(entry) { downloaded, total ->
                    updateProgress(item, downloaded, total)
                }
                if (fileName.isNullOrBlank()) {
                    val err = "download_failed:" + safeId(entry)
                    markDone(item, false, err)
                    success.set(false)
                    error = err
                    consoleWarn("[dlc-manager] server required download failed: " + safeId(entry))
                    return
                }
                // The name must be on the entry before entryNeedsApply runs; otherwise that check
                // would fall back to a name guessed from the URL.
                entry.resolvedFileName = fileName
                updateRequiredFileNameKey(entry, fileName)
                // A successful download clears any UserRemoved mark in the config, so the entry
                // counts as installed again.
                updateRequiredUserRemoved(entry, false)
                if (entryNeedsApply(entry)) {
                    applyRequiredEntry(entry)
                    if (entryNeedsApply(entry)) {
                        val err = "apply_failed:" + safeId(entry)
                        markDone(item, false, err)
                        success.set(false)
                        error = err
                        consoleWarn("[dlc-manager] server required apply failed: " + safeId(entry))
                        return
                    }
                }
                markDone(item, true, null)
            } catch (e: DownloadCanceledException) {
                markDone(item, false, "canceled")
                success.set(false)
                error = "canceled"
            } catch (ex: Exception) {
                // A blank exception message is replaced with "error:" plus the entry id, so the
                // item always carries some error text.
                val err = if (ex.message.isNullOrBlank()) "error:" + safeId(entry) else ex.message
                markDone(item, false, err)
                success.set(false)
                error = err
                consoleWarn("[dlc-manager] server required download failed: " + safeId(entry) + " " + ex.message)
            }
        }

        private fun updateProgress(item: RequiredItemState, current: Long, total: Long) {
            val prev = item.downloaded.getAndSet(current)
            val delta = current - prev
            if (delta != 0L) {
                downloadedBytes.addAndGet(delta)
            }
            if (total > 0L && item.totalBytes != total) {
                val oldTotal = item.totalBytes
                item.totalBytes = total
                if (oldTotal > 0L) {
                    totalBytes.addAndGet(total - oldTotal)
                } else {
                    totalBytes.addAndGet(total)
                }
            }
            // Logs when the percentage has moved at least 10 points since the last log, or when 5
            // seconds have passed. Example: 512 of 2048 bytes gives 25%, which is logged if the
            // last log was at 15% or lower. The first callback always logs, because lastLogAt
            // starts at 0.
            if (total > 0L) {
                // Dividing by max(1, total) avoids division by zero, and the cap at 100 covers a
                // current value that has gone past the reported total.
                val percent = Math.min(100L, current * 100L / Math.max(1L, total)).toInt()
                val now = System.currentTimeMillis()
                if (percent >= 0 &&
                    (percent - item.lastLogPercent >= 10 || now - item.lastLogAt >= 5000L)
                ) {
                    item.lastLogAt = now
                    item.lastLogPercent = percent
                    val entry = item.entry
                    var fileName: String? = entry?.resolvedFileName
                    if (fileName.isNullOrBlank()) {
                        fileName = entry?.requiredFileName
                    }
                    if (fileName.isNullOrBlank()) {
                        fileName = safeId(item.entry)
                    }
                    consoleInfo(
                        "[dlc-manager] server required downloading: " +
                            item.name +
                            " (" +
                            fileName +
                            ") " +
                            percent +
                            "%"
                    )
                }
            }
        }

        /**
         * Logs the outcome of every item; a failure includes its error text when there is any.
         */
        private fun markDone(item: RequiredItemState, ok: Boolean, err: String?) {
            item.done = true
            item.success = ok
            item.error = err
            completed.incrementAndGet()
            if (ok) {
                consoleInfo("[dlc-manager] server required download done: " + item.name + " (" + safeId(item.entry) + ")")
            } else if (!err.isNullOrBlank()) {
                consoleWarn(
                    "[dlc-manager] server required download failed: " +
                        item.name +
                        " (" +
                        safeId(item.entry) +
                        ") " +
                        err
                )
            } else {
                consoleWarn("[dlc-manager] server required download failed: " + item.name + " (" + safeId(item.entry) + ")")
            }
        }

        fun toStatus(langOverride: String?): DlcServerRequiredStatus {
            val status = DlcServerRequiredStatus()
            status.running = running.get()
            status.finished = finished.get()
            status.success = success.get()
            status.totalCount = items.size
            status.completedCount = completed.get()
            status.totalBytes = totalBytes.get()
            status.downloadedBytes = downloadedBytes.get()
            status.error = error
            for (item in items) {
                val view = DlcServerRequiredProgressItem()
                view.id = item.id
                view.name = resolveRequiredDisplayName(item.entry, langOverride)
                view.totalBytes = item.totalBytes
                view.downloadedBytes = item.downloaded.get()
                view.done = item.done
                view.success = item.success
                view.error = item.error
                status.items.add(view)
            }
            return status
        }

        /**
         * Marks the session as failed at once, before any worker stops. The running flag stays
         * true until the watcher sees the pool drain.
         */
        fun requestCancel() {
            cancelRequested.set(true)
            success.set(false)
            error = "canceled"
        }
    }

    /**
     * totalBytes of -1 means the size is not known yet. downloaded is atomic so updateProgress can
     * read the old value and write the new one in one getAndSet step.
     */
    private class RemoteItemState(val entry: DlcRemoteEntry?, val key: String, val name: String) {
        val downloaded = AtomicLong(0L)
        @Volatile
        var totalBytes = -1L
        @Volatile
        var done = false
        @Volatile
        var success = false
        @Volatile
        var error: String? = null
    }

    /**
     * lastLogAt of 0 and lastLogPercent of -1 make the first progress callback with a known total
     * always pass the log throttle.
     */
    private class RequiredItemState(
        val entry: DlcRequiredEntry?,
        val id: String,
        val name: String
    ) {
        val downloaded = AtomicLong(0L)
        @Volatile
        var totalBytes = -1L
        @Volatile
        var done = false
        @Volatile
        var success = false
        @Volatile
        var error: String? = null
        @Volatile
        var lastLogAt = 0L
        @Volatile
        var lastLogPercent = -1
    }

    /**
     * An IOException subclass, so it passes through code that declares IOException. The download
     * loop rethrows it before its retry catch, so a cancel is never retried.
     */
    private class DownloadCanceledException(message: String?) : IOException(message)

    /**
     * These overloads without a language let Java callers skip the default parameter; each one
     * passes null, which means the runtime language.
     */
    @JvmStatic
    fun collectMissingRemoteItems(dlcRoot: Path?): List<DlcServerRemoteItem> {
        return collectMissingRemoteItems(dlcRoot, null)
    }

    @JvmStatic
    fun collectRequiredItems(dlcRoot: Path?): List<DlcServerRequiredItem> {
        return collectRequiredItems(dlcRoot, null)
    }

    @JvmStatic
    fun startRemoteDownload(dlcRoot: Path?, keys: List<String>?): DlcServerRemoteStatus {
        return startRemoteDownload(dlcRoot, keys, null)
    }

    @JvmStatic
    fun startRequiredDownload(dlcRoot: Path?, ids: List<String>?): DlcServerRequiredStatus {
        return startRequiredDownload(dlcRoot, ids, null)
    }

    @JvmStatic
    fun getRequiredDownloadStatus(): DlcServerRequiredStatus {
        return getRequiredDownloadStatus(null)
    }

    @JvmStatic
    fun getRemoteDownloadStatus(): DlcServerRemoteStatus {
        return getRemoteDownloadStatus(null)
    }

    @JvmStatic
    fun downloadAndApplyRequired(dlcRoot: Path?): DownloadResult? {
        val result = DownloadResult()
        if (dlcRoot == null) {
            result.success = true
            return result
        }
        try {
            // If the folder cannot be created, the error is ignored and the loader runs on
            // whatever exists.
            Files.createDirectories(dlcRoot)
        } catch (ignored: IOException) {
        }
        val entries = DlcRequiredLoader.load(dlcRoot)
        if (entries.isEmpty()) {
            result.success = true
            return result
        }
        for (entry in entries) {
            if (!entry.isInList || entry.isUserRemoved) {
                continue
            }
            val existing = resolveExistingFileName(entry)
            // An existing non-partial file is only recorded on the entry, so the apply step below
            // can still copy it.
            if (!existing.isNullOrBlank() && !isTempFileName(existing)) {
                entry.resolvedFileName = existing
                continue
            }
            try {
                val id = safeId(entry)
                val name = entry.resolveDisplayName()
                consoleInfo("[dlc-manager] server required download start: $name ($id)")
                // These one-element arrays keep the throttle state between progress callbacks of
                // this one download.
                val lastLogAt = LongArray(1)
                val lastPercent = intArrayOf(-1)
                val fileName = downloadRequiredEntryWithProgress(entry) { downloaded, total ->
                    if (total <= 0L) {
                        return@downloadRequiredEntryWithProgress
                    }
                    val percent = Math.min(100L, downloaded * 100L / Math.max(1L, total)).toInt()
                    val now = System.currentTimeMillis()
                    if (percent >= 0 && (percent - lastPercent[0] >= 10 || now - lastLogAt[0] >= 5000L)) {
                        lastPercent[0] = percent
                        lastLogAt[0] = now
                        var label = entry.requiredFileName
                        if (label.isNullOrBlank()) {
                            label = id
                        }
                        consoleInfo("[dlc-manager] server required downloading: $name ($label) $percent%")
                    }
                }
                // A blank returned name leaves the count unchanged and leaves resolvedFileName
                // unset, so applyRequired skips this entry.
                if (!fileName.isNullOrBlank()) {
                    entry.resolvedFileName = fileName
                    result.downloadedCount++
                    updateRequiredFileNameKey(entry, fileName)
                    consoleInfo("[dlc-manager] server required download done: $name ($id)")
                }
            } catch (ex: Exception) {
                result.success = false
                result.error = ex.message
                consoleWarn("[dlc-manager] server required download failed: " + ex.message)
                return result
            }
        }
        // Counts copied files, not entries. Example: two entries that each have three targets
        // without a copy add 6.
        result.appliedCount = applyRequired(entries)
        result.success = true
        return result
    }

    @JvmStatic
    fun uninstallRequired(dlcRoot: Path?, ids: List<String>?): Int {
        if (dlcRoot == null || ids.isNullOrEmpty()) {
            return 0
        }
        val entries = loadAllRequiredEntries(dlcRoot)
        val index = buildRequiredIndex(entries)
        var removed = 0
        for (id in ids) {
            if (id.isNullOrBlank()) {
                continue
            }
            val entry = index[id] ?: continue
            removeEntryFiles(entry)
            updateRequiredUserRemoved(entry, true)
            removed++
        }
        return removed
    }

    @JvmStatic
    fun applyRequiredByIds(dlcRoot: Path?, ids: List<String>?): Int {
        if (dlcRoot == null || ids.isNullOrEmpty()) {
            return 0
        }
        val entries = loadAllRequiredEntries(dlcRoot)
        val index = buildRequiredIndex(entries)
        var applied = 0
        for (id in ids) {
            if (id.isNullOrBlank()) {
                continue
            }
            val entry = index[id] ?: continue
            val resolved = resolveExistingFileName(entry)
            if (resolved != null) {
                entry.resolvedFileName = resolved
            }
            if (applyRequiredEntry(entry)) {
                updateRequiredUserRemoved(entry, false)
                applied++
            }
        }
        return applied
    }

    /**
     * Falls back from identifier to resolveDisplayName to "required", so the result is never blank
     * and works as a log label and index key.
     */
    private fun safeId(entry: DlcRequiredEntry?): String {
        if (entry == null) {
            return "unknown"
        }
        var id = entry.identifier
        if (id.isBlank()) {
            id = entry.resolveDisplayName()
        }
        if (id.isBlank()) {
            id = "required"
        }
        return id
    }

    /**
     * Copies each entry's resolved file into every applied target that lacks it. Existing copies
     * are never overwritten, and copy errors are skipped so one bad target does not stop the
     * others.
     */
    private fun applyRequired(entries: List<DlcRequiredEntry>?): Int {
        var applied = 0
        if (entries.isNullOrEmpty()) {
            return applied
        }
        for (entry in entries) {
            val fileName = entry.resolvedFileName
            if (fileName.isNullOrBlank()) {
                continue
            }
            val source = entry.resolveRequiredPath(fileName)
            if (source == null || !Files.exists(source)) {
                continue
            }
            val targets = entry.resolveAppliedTargets()
            for (target in targets) {
                val dest = resolveTargetPath(target, fileName) ?: continue
                try {
                    if (dest.getParent() != null) {
                        Files.createDirectories(dest.getParent())
                    }
                    if (!Files.exists(dest)) {
                        Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING)
                        applied++
                    }
                } catch (ignored: IOException) {
                }
            }
        }
        return applied
    }

    /**
     * Returns true only if it made at least one new copy. A missing name or source returns false
     * without touching the targets.
     */
    private fun applyRequiredEntry(entry: DlcRequiredEntry?): Boolean {
        if (entry == null) {
            return false
        }
        val fileName = entry.resolvedFileName
        if (fileName.isNullOrBlank()) {
            return false
        }
        val source = entry.resolveRequiredPath(fileName)
        if (source == null || !Files.exists(source)) {
            return false
        }
        var applied = false
        val targets = entry.resolveAppliedTargets()
        for (target in targets) {
            val dest = resolveTargetPath(target, fileName) ?: continue
            try {
                if (dest.getParent() != null) {
                    Files.createDirectories(dest.getParent())
                }
                if (!Files.exists(dest)) {
                    Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING)
                    applied = true
                }
            } catch (ignored: IOException) {
            }
        }
        return applied
    }

    /**
     * Has side effects: a blank name is replaced with a name guessed from the direct URL, and a
     * ".part" name is cleared. It returns true when no name is known or when any target lacks the
     * file, and false when there are no targets. Example: targets [mods dir, pack.zip] with name
     * "x.jar" check mods/x.jar and pack.zip itself.
     */
    private fun entryNeedsApply(entry: DlcRequiredEntry?): Boolean {
        if (entry == null) {
            return false
        }
        var fileName = normalizeFileName(entry.resolvedFileName)
        if (fileName.isNullOrBlank()) {
            fileName = normalizeFileName(guessFileName(entry))
            entry.resolvedFileName = fileName
        }
        if (isTempFileName(fileName)) {
            entry.resolvedFileName = null
            return true
        }
        if (fileName == null) {
            return true
        }
        val targets = entry.resolveAppliedTargets()
        for (target in targets) {
            val targetFile = resolveTargetPath(target, fileName)
            if (targetFile != null && !Files.exists(targetFile)) {
                return true
            }
        }
        return false
    }

    /**
     * Breadth-first walk that adds dependency entries missing from the index, keeping only those
     * in the list. Each new entry gets the dependency's identifier so later index lookups by that
     * id match. Ids already indexed are skipped, which also ends cycles.
     */
    private fun loadAllRequiredEntries(dlcRoot: Path?): List<DlcRequiredEntry> {
        val result = ArrayList<DlcRequiredEntry>(loadRequiredEntries(dlcRoot))
        val byId = buildRequiredIndex(result)
        val queue = ArrayDeque<DlcRequiredEntry>(result)
        while (!queue.isEmpty()) {
            val entry = queue.removeFirst()
            for (dep in entry.dependencies) {
                if (dep == null) {
                    continue
                }
                val id = dep.identifier
                if (id.isNullOrBlank() || byId.containsKey(id)) {
                    continue
                }
                val depEntry = dep.entry
                if (depEntry == null || !depEntry.isInList) {
                    continue
                }
                depEntry.setIdentifier(id)
                byId[id] = depEntry
                result.add(depEntry)
                queue.add(depEntry)
            }
        }
        return result
    }

    /**
     * Maps each entry under its identifier and under safeId. With a non-blank identifier both keys
     * are the same. putIfAbsent keeps the first entry for a key, so if two entries both fall back
     * to "required", the first one wins.
     */
    private fun buildRequiredIndex(entries: List<DlcRequiredEntry>?): MutableMap<String, DlcRequiredEntry> {
        val index = HashMap<String, DlcRequiredEntry>()
        if (entries == null) {
            return index
        }
        for (entry in entries) {
            val id = entry.identifier
            if (id.isBlank()) {
                val safe = safeId(entry)
                if (safe.isNotBlank()) {
                    index.putIfAbsent(safe, entry)
                }
                continue
            }
            index.putIfAbsent(id, entry)
            val safe = safeId(entry)
            if (safe.isNotBlank()) {
                index.putIfAbsent(safe, entry)
            }
        }
        return index
    }

    /**
     * Breadth-first: the requested ids come first, in their given order, then their dependencies
     * by depth. The seen set drops repeats and ends cycles. Ids not in the index are skipped, and
     * so are their dependencies.
     */
    private fun collectRequiredDependencies(
        ids: List<String>?,
        index: Map<String, DlcRequiredEntry>
    ): MutableList<DlcRequiredEntry> {
        val result = ArrayList<DlcRequiredEntry>()
        if (ids.isNullOrEmpty()) {
            return result
        }
        val queue = ArrayDeque<String?>(ids)
        val seen = HashSet<String>()
        while (!queue.isEmpty()) {
            val id = queue.removeFirst()
            if (id.isNullOrBlank() || !seen.add(id)) {
                continue
            }
            val entry = index[id] ?: continue
            result.add(entry)
            for (dep in entry.dependencies) {
                if (dep == null) {
                    continue
                }
                val depId = dep.identifier
                if (!depId.isNullOrBlank()) {
                    queue.add(depId)
                }
            }
        }
        return result
    }

    /**
     * Deletes a target named as a .jar or .zip archive directly; for a folder target it deletes
     * folder/fileName. With no resolvable name, folder targets are skipped. Delete errors are
     * ignored.
     */
    private fun removeEntryFiles(entry: DlcRequiredEntry?) {
        if (entry == null) {
            return
        }
        val targets = entry.resolveAppliedTargets()
        if (targets.isEmpty()) {
            return
        }
        val fileName = resolveAppliedFileName(entry, targets)
        for (target in targets) {
            val name = if (target.getFileName() == null) "" else target.getFileName().toString()
            val file = if (name.endsWith(".jar") || name.endsWith(".zip")) target else resolveTargetPath(target, fileName)
            if (file == null) {
                continue
            }
            try {
                Files.deleteIfExists(file)
            } catch (ignored: IOException) {
            }
        }
    }

    /**
     * Tries, in order: the resolved name, the name of the first archive target, the first
     * non-config file matching "base.*" in a folder target, and null. Folder entries come back in
     * no defined order.
     */
    private fun resolveAppliedFileName(entry: DlcRequiredEntry?, targets: List<Path>?): String? {
        if (entry == null) {
            return null
        }
        val fileName = entry.resolvedFileName
        if (!fileName.isNullOrBlank()) {
            return fileName
        }
        if (targets != null) {
            for (target in targets) {
                val name = if (target.getFileName() == null) "" else target.getFileName().toString()
                if (name.endsWith(".jar") || name.endsWith(".zip")) {
                    return name
                }
            }
        }
        val base = entry.baseName
        if (base.isNotBlank() && targets != null) {
            for (target in targets) {
                if (!Files.isDirectory(target)) {
                    continue
                }
                try {
                    Files.newDirectoryStream(target, base + ".*").use { stream ->
                        for (path in stream) {
                            val name = if (path.getFileName() == null) "" else path.getFileName().toString()
                            if (DlcDcFormatUtil.isDcName(name)) {
                                continue
                            }
                            return name
                        }
                    }
                } catch (ignored: IOException) {
                }
            }
        }
        return null
    }

    /**
     * When the loader finds nothing, scans dlcRoot/required for config-named files, skips the one
     * whose base name is "notice", and loads each file on its own. Folder errors give an empty or
     * partial list.
     */
    private fun loadRequiredEntries(dlcRoot: Path?): List<DlcRequiredEntry> {
        val entries = DlcRequiredLoader.load(dlcRoot)
        if (!entries.isEmpty()) {
            return entries
        }
        val fallback = ArrayList<DlcRequiredEntry>()
        if (dlcRoot == null) {
            return fallback
        }
        val requiredRoot = dlcRoot.resolve("required")
        if (!Files.isDirectory(requiredRoot)) {
            return fallback
        }
        try {
            Files.newDirectoryStream(requiredRoot).use { stream ->
                for (file in stream) {
                    val name = file.getFileName()?.toString() ?: continue
                    if (!DlcDcFormatUtil.isDcName(name) || isNoticeConfig(name)) {
                        continue
                    }
                    val entry = DlcRequiredLoader.loadSingle(file, dlcRoot)
                    if (entry != null) {
                        fallback.add(entry)
                    }
                }
            }
        } catch (ignored: IOException) {
        }
        return fallback
    }

    /**
     * Trims spaces, so " a.jar " becomes "a.jar" and an all-space name becomes null.
     */
    private fun normalizeFileName(name: String?): String? {
        if (name == null) {
            return null
        }
        val trimmed = name.trim()
        return if (trimmed.isEmpty()) null else trimmed
    }

    /**
     * Guesses only from a direct URL, and only when the extracted name looks like a file name.
     */
    private fun guessFileName(entry: DlcRequiredEntry?): String? {
        if (entry == null) {
            return null
        }
        val directUrl = entry.directUrl
        if (!directUrl.isNullOrBlank()) {
            val name = DlcDownloadUtil.extractFileNameFromUrl(directUrl)
            if (DlcDownloadUtil.isLikelyFileName(name)) {
                return name
            }
        }
        return null
    }

    /**
     * A target whose own name ends in .jar or .zip is the destination file itself, and the file
     * name is ignored. Any other target is treated as a folder that gets the file name.
     */
    private fun resolveTargetPath(targetDir: Path?, fileName: String?): Path? {
        if (targetDir == null || fileName.isNullOrBlank()) {
            return null
        }
        val name = if (targetDir.getFileName() == null) "" else targetDir.getFileName().toString()
        if (name.endsWith(".jar") || name.endsWith(".zip")) {
            return targetDir.normalize()
        }
        return targetDir.resolve(fileName).normalize()
    }

    /**
     * Trusts the stored name only if it is not a config or ".part" name, exists in the required
     * folder and is not the config file itself. Otherwise it scans the required folder for
     * "base.*", skipping the config file and partial downloads, so "base.jar.part" is passed over.
     */
    private fun resolveExistingFileName(entry: DlcRequiredEntry?): String? {
        if (entry == null) {
            return null
        }
        var resolved = entry.resolvedFileName
        if (isConfigFileName(resolved) || isTempFileName(resolved)) {
            resolved = null
        }
        if (!resolved.isNullOrBlank()) {
            val target = entry.resolveRequiredPath(resolved)
            if (target != null && Files.exists(target) && !isConfigFile(entry, target)) {
                return resolved
            }
            resolved = null
        }
        val base = entry.baseName
        val dir = entry.requiredDir
        if (dir == null || base.isNullOrBlank()) {
            return resolved
        }
        try {
            Files.newDirectoryStream(dir, "$base.*").use { stream ->
                for (candidate in stream) {
                    if (isConfigFile(entry, candidate)) {
                        continue
                    }
                    val name = if (candidate.getFileName() == null) "" else candidate.getFileName().toString()
                    if (isTempFileName(name)) {
                        continue
                    }
                    return name
                }
            }
        } catch (ignored: IOException) {
        }
        return null
    }

    private fun isConfigFileName(fileName: String?): Boolean {
        return fileName != null && DlcDcFormatUtil.isDcName(fileName)
    }

    /**
     * Partial downloads are recognised only by the ".part" suffix.
     */
    private fun isTempFileName(fileName: String?): Boolean {
        return fileName != null && fileName.endsWith(".part")
    }

    /**
     * Compares real file identity rather than names. An IOException, such as one of the files
     * being missing, counts as not the same.
     */
    private fun isConfigFile(entry: DlcRequiredEntry?, file: Path?): Boolean {
        if (entry == null || file == null) {
            return false
        }
        val config = entry.configPath
        if (config == null) {
            return false
        }
        try {
            return Files.isSameFile(config, file)
        } catch (ignored: IOException) {
            return false
        }
    }

    private fun downloadRequiredEntry(entry: DlcRequiredEntry?): String? {
        return downloadRequiredEntryWithProgress(entry, null)
    }

    /**
     * The resolver yields batches of candidates until it returns an empty batch. Each candidate is
     * tried up to the maximum retry count. An existing target returns at once without a download.
     * An IOException is kept and retried, while a cancel exception propagates at once. After all
     * candidates it throws the last error, then the resolver's error, then "missing download url".
     */
    private fun downloadRequiredEntryWithProgress(entry: DlcRequiredEntry?, progress: ProgressListener?): String? {
        if (entry == null) {
            return null
        }
        checkRequiredCanceled()
        val resolver = DlcDownloadCandidate.resolver(entry)
        var lastError: IOException? = null
        while (true) {
            val candidates = resolver.next()
            if (candidates.isEmpty()) {
                break
            }
            for (candidate in candidates) {
                var attempt = 1
                val maxRetryCount = DlcConfig.getMaxRetryCount()
                while (attempt <= maxRetryCount) {
                    try {
                        checkRequiredCanceled()
                        var fileName = candidate.fileNameOverride
                        if (fileName.isNullOrBlank()) {
                            fileName = entry.requiredFileName
                        }
                        // A direct candidate without a likely file name asks the download service
                        // for a name; if that lookup fails, the current name is kept.
                        if (candidate.direct && !DlcDownloadUtil.isLikelyFileName(fileName)) {
                            try {
                                val suggested = DlcDownloadService.suggestFileName(candidate.url)
                                if (!suggested.isNullOrBlank()) {
                                    fileName = suggested
                                }
                            } catch (ignored: IOException) {
                            }
                        }
                        fileName = finalizeFileName(fileName, entry, candidate.url)
                        val target = entry.resolveRequiredPath(fileName) ?: throw IOException("invalid target path")
                        if (target.getParent() != null) {
                            Files.createDirectories(target.getParent())
                        }
                        if (Files.exists(target)) {
                            return fileName
                        }
                        // Direct candidates use plain download; the others use downloadKnown with
                        // the expected size. Both get the cancel check so a transfer can stop
                        // partway through.
                        val tempPath = if (candidate.direct) {
                            DlcDownloadService.download(candidate.url, target.getParent(), fileName, { downloaded, total ->
                                if (progress != null) {
                                    progress.onProgress(downloaded, total)
                                }
                            }, { isRequiredCanceled() })
                        } else {
                            DlcDownloadService.downloadKnown(
                                candidate.url,
                                target.getParent(),
                                fileName,
                                candidate.expectedSize,
                                { downloaded, total ->
                                    if (progress != null) {
                                        progress.onProgress(downloaded, total)
                                    }
                                },
                                { isRequiredCanceled() }
                            )
                        }
                        // Checked again after the transfer, so a cancel during the last bytes wins
                        // before verification and before the name is returned.
                        checkRequiredCanceled()
                        verifyDownloadedFile(tempPath, candidate)
                        // The name of the path the service returned is used rather than the
                        // requested name, so callers store the file as it appears on disk.
                        val resolvedName = if (tempPath.getFileName() == null) fileName else tempPath.getFileName().toString()
                        return resolvedName
                    } catch (ex: DlcDownloadService.DownloadCanceledException) {
                        throw DownloadCanceledException("canceled")
                    } catch (ex: DownloadCanceledException) {
                        throw ex
                    } catch (ex: IOException) {
                        lastError = ex
                        if (attempt >= DlcConfig.getMaxRetryCount()) {
                            break
                        }
                    }
                    attempt++
                }
            }
        }
        if (lastError == null) {
            lastError = resolver.lastError()
        }
        if (lastError != null) {
            throw lastError
        }
        throw IOException("missing download url")
    }

    private fun downloadRemoteEntry(entry: DlcRemoteEntry?): String? {
        return downloadRemoteEntryWithProgress(entry, null, null)
    }

    /**
     * Same candidate and retry loop as the required version, but with no cancel checks. An
     * explicit file name from the entry wins over any suggested name. The final name is also
     * written to the entry's fileNameHint.
     */
    private fun downloadRemoteEntryWithProgress(entry: DlcRemoteEntry?, state: RemoteItemState?, progress: ProgressListener?): String? {
        if (entry == null) {
            return null
        }
        val resolver = DlcDownloadCandidate.resolver(entry)
        var lastError: IOException? = null
        while (true) {
            val candidates = resolver.next()
            if (candidates.isEmpty()) {
                break
            }
            for (candidate in candidates) {
                var attempt = 1
                val maxRetryCount = DlcConfig.getMaxRetryCount()
                while (attempt <= maxRetryCount) {
                    try {
                        var fileName = candidate.fileNameOverride
                        val explicitFileName = entry.isFileNameExplicit && !fileName.isNullOrBlank()
                        if (fileName.isNullOrBlank()) {
                            fileName = entry.fileNameHint
                        }
                        var suggested: String? = null
                        // A name is requested from the service for every direct candidate and for
                        // any unlikely name, even when the explicit flag will keep the candidate's
                        // own name.
                        val needSuggestion = candidate.direct || !DlcDownloadUtil.isLikelyFileName(fileName)
                        if (needSuggestion) {
                            try {
                                suggested = DlcDownloadService.suggestFileName(candidate.url)
                            } catch (ignored: IOException) {
                            }
                        }
                        // Without an explicit name, a direct candidate always takes the
                        // suggestion, and any other candidate takes it only when its own name does
                        // not look like a file name.
                        if (!explicitFileName) {
                            if (candidate.direct && !suggested.isNullOrBlank()) {
                                fileName = suggested
                            }
                            if (!DlcDownloadUtil.isLikelyFileName(fileName) && !suggested.isNullOrBlank()) {
                                fileName = suggested
                            }
                        }
                        fileName = finalizeFileName(fileName, entry, candidate.url)
                        val target = entry.resolveTargetPath(fileName) ?: throw IOException("invalid target path")
                        if (target.getParent() != null) {
                            Files.createDirectories(target.getParent())
                        }
                        if (Files.exists(target)) {
                            return fileName
                        }
                        val tempPath = if (candidate.direct) {
                            DlcDownloadService.download(candidate.url, target.getParent(), fileName, { downloaded, total ->
                                if (progress != null) {
                                    progress.onProgress(downloaded, total)
                                }
                            }, null)
                        } else {
                            DlcDownloadService.downloadKnown(
                                candidate.url,
                                target.getParent(),
                                fileName,
                                candidate.expectedSize,
                                { downloaded, total ->
                                    if (progress != null) {
                                        progress.onProgress(downloaded, total)
                                    }
                                },
                                null
                            )
                        }
                        verifyDownloadedFile(tempPath, candidate)
                        val resolved = if (tempPath.getFileName() == null) fileName else tempPath.getFileName().toString()
                        entry.fileNameHint = resolved
                        return resolved
                    } catch (ex: IOException) {
                        lastError = ex
                        if (attempt >= DlcConfig.getMaxRetryCount()) {
                            break
                        }
                    }
                    attempt++
                }
            }
        }
        if (lastError == null) {
            lastError = resolver.lastError()
        }
        if (lastError != null) {
            throw lastError
        }
        throw IOException("missing download url")
    }

    /**
     * Throws the local cancel exception so the download loop ends without retrying.
     */
    private fun checkRequiredCanceled() {
        if (isRequiredCanceled()) {
            throw DownloadCanceledException("canceled")
        }
    }

    /**
     * True only while the required session is running and a cancel is requested. It also applies
     * to downloadAndApplyRequired when it runs alongside such a session.
     */
    private fun isRequiredCanceled(): Boolean {
        val session = requiredSession
        return session != null && session.running.get() && (requiredCancelRequested || session.cancelRequested.get())
    }

    /**
     * A hash, when given, is checked in place of the size. Any mismatch deletes the file and
     * throws an IOException, which the retry loop catches and then tries again. Example: expected
     * size 1000 with 990 bytes on disk gives "size mismatch". Without a hash or a positive size,
     * nothing is checked.
     */
    private fun verifyDownloadedFile(tempFile: Path?, candidate: DlcDownloadCandidate?) {
        val hashType = if (candidate == null) null else candidate.hashType
        val hashValue = if (candidate == null) null else candidate.hashValue
        if (hashType != null && !hashValue.isNullOrBlank()) {
            val algorithm = mapHashAlgorithm(hashType)
            val actual = DlcDownloadUtil.computeHashHex(tempFile, algorithm)
            if (actual == null || !actual.equals(DlcDownloadUtil.normalizeHash(hashValue), ignoreCase = true)) {
                if (tempFile != null) {
                    Files.deleteIfExists(tempFile)
                }
                throw IOException("hash mismatch")
            }
            return
        }
        val expectedSize = if (candidate == null) -1L else candidate.expectedSize
        if (expectedSize > 0L) {
            val size = if (tempFile == null) -1L else Files.size(tempFile)
            if (size != expectedSize) {
                if (tempFile != null) {
                    Files.deleteIfExists(tempFile)
                }
                throw IOException("size mismatch")
            }
        }
    }

    /**
     * Maps short hash names to standard algorithm names, ignoring case. Unknown names pass through
     * unchanged to computeHashHex.
     */
    private fun mapHashAlgorithm(hashType: String): String {
        return when (hashType.lowercase(Locale.ROOT)) {
            "sha256" -> "SHA-256"
            "sha512" -> "SHA-512"
            "md5" -> "MD5"
            "sha1", "sha-1" -> "SHA-1"
            "sha-256" -> "SHA-256"
            "sha-512" -> "SHA-512"
            else -> hashType
        }
    }

    /**
     * Tries the sanitized given name, then the name in the URL, then the entry's hint. If all are
     * empty, it picks a default by type: download.jar for mods and download.zip for every other
     * type or no type.
     */
    private fun finalizeFileName(fileName: String?, entry: DlcRemoteEntry?, url: String): String {
        var cleaned = DlcDownloadUtil.sanitizeFileName(fileName)
        if (!cleaned.isNullOrBlank()) {
            return cleaned
        }
        val urlName = DlcDownloadUtil.extractFileNameFromUrl(url)
        cleaned = DlcDownloadUtil.sanitizeFileName(urlName)
        if (!cleaned.isNullOrBlank()) {
            return cleaned
        }
        val fallback = if (entry == null) null else entry.fileNameHint
        cleaned = DlcDownloadUtil.sanitizeFileName(fallback)
        if (!cleaned.isNullOrBlank()) {
            return cleaned
        }
        val type = if (entry == null) null else entry.type
        return when (type) {
            null -> "download.zip"
            DlcType.MOD -> "download.jar"
            DlcType.RESOURCE_PACK,
            DlcType.DATA_PACK,
            DlcType.TACZ_PACK,
            DlcType.DLC_PACK,
            DlcType.UNKNOWN -> "download.zip"
        }
    }

    /**
     * Same chain as the remote version, but falls back to baseName.jar and then download.jar.
     */
    private fun finalizeFileName(fileName: String?, entry: DlcRequiredEntry?, url: String): String {
        var cleaned = DlcDownloadUtil.sanitizeFileName(fileName)
        if (!cleaned.isNullOrBlank()) {
            return cleaned
        }
        val urlName = DlcDownloadUtil.extractFileNameFromUrl(url)
        cleaned = DlcDownloadUtil.sanitizeFileName(urlName)
        if (!cleaned.isNullOrBlank()) {
            return cleaned
        }
        if (entry != null) {
            val base = entry.baseName
            if (base.isNotBlank()) {
                return "$base.jar"
            }
        }
        return "download.jar"
    }

    /**
     * Does nothing unless the config file exists and can be read. The whole config is rewritten
     * with the new file_name, and the hint is updated only after the write.
     */
    private fun updateRemoteFileNameKey(entry: DlcRemoteEntry?, fileName: String?) {
        if (entry == null) {
            return
        }
        val normalized = DlcDownloadUtil.sanitizeFileName(fileName) ?: return
        val config = entry.configPath
        if (config != null && Files.exists(config)) {
            val obj = DlcDcConfigIO.read(config, DlcDcConfigIO.Layout.DLC_STRUCTURED) ?: return
            val reordered = reorderRemoteJson(obj, normalized)
            DlcDcConfigIO.write(config, reordered, DlcDcConfigIO.Layout.DLC_STRUCTURED)
            entry.fileNameHint = normalized
            return
        }
    }

    /**
     * Rebuilds the config with a fixed key order. Missing strings become "", booleans take the
     * defaults shown, and identifier falls back to dlc_identifier. DisplayName and tip always
     * become objects: a plain string goes under en_us and non-primitive values are dropped. Keys
     * not listed here are not carried over.
     */
    private fun reorderRemoteJson(obj: JsonObject, fileNameOverride: String?): JsonObject {
        val ordered = JsonObject()
        ordered.addProperty("curseforge_projectid", getString(obj, "curseforge_projectid"))
        ordered.addProperty("curseforge_fileid", getString(obj, "curseforge_fileid"))
        ordered.addProperty("modrinth_projectid", getString(obj, "modrinth_projectid"))
        ordered.addProperty("modrinth_versionid", getString(obj, "modrinth_versionid"))
        val directUrl = obj.get("directUrl")
        if (directUrl != null && !directUrl.isJsonNull()) {
            ordered.add("directUrl", directUrl)
        } else {
            ordered.addProperty("directUrl", "")
        }
        ordered.addProperty("priority", DlcDownloadCandidate.readPriority(obj))
        ordered.addProperty("identifier", getIdentifier(obj))
        ordered.addProperty("type", getString(obj, "type"))
        val fileName = if (fileNameOverride.isNullOrBlank()) getString(obj, "file_name") else fileNameOverride
        ordered.addProperty("file_name", fileName)
        ordered.addProperty("isInList", getBoolean(obj, "isInList", true))
        ordered.addProperty("isHidden", getBoolean(obj, "isHidden", false))
        ordered.addProperty("AllowEnableByAll", getBoolean(obj, "AllowEnableByAll", true))

        val dependencies = DlcDcConfigIO.getIgnoreCase(obj, "dependencies")
        if (dependencies != null && !dependencies.isJsonNull()) {
            ordered.add("dependencies", normalizeRelationElement(dependencies))
        } else {
            ordered.addProperty("dependencies", "")
        }
        val conflicts = DlcDcConfigIO.getIgnoreCase(obj, "conflicts")
        if (conflicts != null && !conflicts.isJsonNull()) {
            ordered.add("conflicts", normalizeRelationElement(conflicts))
        } else {
            ordered.addProperty("conflicts", "")
        }

        val display = JsonObject()
        val displayName = DlcDcConfigIO.getIgnoreCase(obj, "DisplayName")
        if (displayName != null) {
            if (displayName.isJsonObject()) {
                for (entry in displayName.asJsonObject.entrySet()) {
                    val key = entry.key
                    val value = entry.value
                    if (value.isJsonPrimitive()) {
                        display.addProperty(key, value.asString)
                    }
                }
            } else if (displayName.isJsonPrimitive()) {
                display.addProperty("en_us", displayName.asString)
            }
        }
        ordered.add("DisplayName", display)
        ordered.addProperty("alarm", getBoolean(obj, "alarm", false))

        val tip = JsonObject()
        val tipValue = DlcDcConfigIO.getIgnoreCase(obj, "tip")
        if (tipValue != null) {
            if (tipValue.isJsonObject()) {
                for (entry in tipValue.asJsonObject.entrySet()) {
                    val key = entry.key
                    val value = entry.value
                    if (value.isJsonPrimitive()) {
                        tip.addProperty(key, value.asString)
                    }
                }
            } else if (tipValue.isJsonPrimitive()) {
                tip.addProperty("en_us", tipValue.asString)
            }
        }
        ordered.add("tip", tip)
        return ordered
    }

    /**
     * Like updateRemoteFileNameKey, but there is no hint to update on the entry.
     */
    private fun updateRequiredFileNameKey(entry: DlcRequiredEntry?, fileName: String?) {
        if (entry == null) {
            return
        }
        val normalized = DlcDownloadUtil.sanitizeFileName(fileName) ?: return
        val config = entry.configPath
        if (config != null && Files.exists(config)) {
            val obj = DlcDcConfigIO.read(config, DlcDcConfigIO.Layout.DLC_STRUCTURED) ?: return
            val reordered = reorderRequiredJson(obj, normalized)
            DlcDcConfigIO.write(config, reordered, DlcDcConfigIO.Layout.DLC_STRUCTURED)
            return
        }
    }

    /**
     * Clearing removes both spellings of the key. The rewrite passes requiredFileName as the
     * override, so file_name takes that value whenever it is non-blank. The entry flag changes
     * only after the write.
     */
    private fun updateRequiredUserRemoved(entry: DlcRequiredEntry?, userRemoved: Boolean) {
        if (entry == null) {
            return
        }
        val config = entry.configPath
        if (config != null && Files.exists(config)) {
            val obj = DlcDcConfigIO.read(config, DlcDcConfigIO.Layout.DLC_STRUCTURED)
            if (obj == null) {
                return
            }
            if (userRemoved) {
                obj.addProperty("UserRemoved", true)
            } else {
                obj.remove("UserRemoved")
                obj.remove("userRemoved")
            }
            val reordered = reorderRequiredJson(obj, entry.requiredFileName)
            DlcDcConfigIO.write(config, reordered, DlcDcConfigIO.Layout.DLC_STRUCTURED)
            entry.isUserRemoved = userRemoved
            return
        }
    }

    /**
     * Required layout: appliedTarget is kept, UserRemoved is written only when true under either
     * spelling, and dependencies are deep-copied as they are. Only object forms of DisplayName and
     * tip are kept.
     */
    private fun reorderRequiredJson(obj: JsonObject, fileNameOverride: String?): JsonObject {
        val ordered = JsonObject()
        ordered.addProperty("curseforge_projectid", getString(obj, "curseforge_projectid"))
        ordered.addProperty("curseforge_fileid", getString(obj, "curseforge_fileid"))
        ordered.addProperty("modrinth_projectid", getString(obj, "modrinth_projectid"))
        ordered.addProperty("modrinth_versionid", getString(obj, "modrinth_versionid"))
        val directUrl = obj.get("directUrl")
        if (directUrl != null && !directUrl.isJsonNull()) {
            ordered.add("directUrl", directUrl)
        } else {
            ordered.addProperty("directUrl", "")
        }
        ordered.addProperty("priority", DlcDownloadCandidate.readPriority(obj))
        ordered.addProperty("identifier", getString(obj, "identifier"))
        val fileName = if (fileNameOverride.isNullOrBlank()) getString(obj, "file_name") else fileNameOverride
        ordered.addProperty("file_name", fileName)
        ordered.addProperty("appliedTarget", getString(obj, "appliedTarget"))
        ordered.addProperty("isInList", getBoolean(obj, "isInList", true))
        ordered.addProperty("isHidden", getBoolean(obj, "isHidden", false))
        val userRemoved = getBoolean(obj, "UserRemoved", false) || getBoolean(obj, "userRemoved", false)
        if (userRemoved) {
            ordered.addProperty("UserRemoved", true)
        }
        val dependencies = obj.get("dependencies")
        if (dependencies != null && !dependencies.isJsonNull()) {
            ordered.add("dependencies", dependencies.deepCopy())
        } else {
            ordered.addProperty("dependencies", "")
        }

        val display = JsonObject()
        val displayName = obj.get("DisplayName")
        if (displayName != null && displayName.isJsonObject()) {
            for (entry in displayName.asJsonObject.entrySet()) {
                display.addProperty(entry.key, entry.value.asString)
            }
        }
        ordered.add("DisplayName", display)

        val tip = JsonObject()
        val tipValue = obj.get("tip")
        if (tipValue != null && tipValue.isJsonObject()) {
            for (entry in tipValue.asJsonObject.entrySet()) {
                tip.addProperty(entry.key, entry.value.asString)
            }
        }
        ordered.add("tip", tip)
        return ordered
    }

    /**
     * Missing or JSON-null values become "", so the rewritten configs never contain null strings.
     */
    private fun getString(obj: JsonObject?, key: String?): String {
        if (obj == null || key == null) {
            return ""
        }
        val value = obj[key]
        if (value == null || value.isJsonNull()) {
            return ""
        }
        return value.asString
    }

    /**
     * Prefers identifier and falls back to the dlc_identifier key when it is blank.
     */
    private fun getIdentifier(obj: JsonObject?): String {
        var id = getString(obj, "identifier")
        if (id.isBlank()) {
            id = getString(obj, "dlc_identifier")
        }
        return id
    }

    /**
     * Recursively copies relations and renames dlc_identifier to identifier and dlc_name to
     * file_name, ignoring case. The first key wins a collision:
     * {"dlc_identifier":"a","identifier":"b"} becomes {"identifier":"a"}.
     */
    private fun normalizeRelationElement(element: JsonElement?): JsonElement {
        if (element == null || element.isJsonNull()) {
            return JsonPrimitive("")
        }
        if (element.isJsonPrimitive()) {
            return element.deepCopy()
        }
        if (element.isJsonArray()) {
            val normalizedArray = JsonArray()
            for (child in element.asJsonArray) {
                normalizedArray.add(normalizeRelationElement(child))
            }
            return normalizedArray
        }
        val obj = element.asJsonObject
        val normalized = JsonObject()
        for (entry in obj.entrySet()) {
            val key = entry.key
            val value = entry.value
            var targetKey = key
            if ("dlc_identifier".equals(key, ignoreCase = true)) {
                targetKey = "identifier"
            } else if ("dlc_name".equals(key, ignoreCase = true)) {
                targetKey = "file_name"
            }
            if (normalized.has(targetKey)) {
                continue
            }
            normalized.add(targetKey, normalizeRelationElement(value))
        }
        return normalized
    }

    /**
     * Missing or JSON-null values return the given fallback rather than false.
     */
    private fun getBoolean(obj: JsonObject?, key: String?, fallback: Boolean): Boolean {
        if (obj == null || key == null) {
            return fallback
        }
        val value = obj[key]
        if (value == null || value.isJsonNull()) {
            return fallback
        }
        return value.asBoolean
    }

    /**
     * Lenient parsing accepts loosely formed JSON. Read and syntax errors return null rather than
     * throwing.
     */
    private fun readConfigObject(path: Path?): JsonObject? {
        if (path == null || !Files.exists(path)) {
            return null
        }
        try {
            Files.newBufferedReader(path).use { reader ->
                val jsonReader = JsonReader(reader)
                jsonReader.setLenient(true)
                return PRETTY_GSON.fromJson(jsonReader, JsonObject::class.java)
            }
        } catch (ignored: IOException) {
            return null
        } catch (ignored: JsonSyntaxException) {
            return null
        }
    }

    /**
     * Keeps only primitive values under normalized language keys. When two raw keys normalize to
     * the same key, the later one overwrites the earlier.
     */
    private fun readLocalizedMap(obj: JsonObject?): Map<String, String> {
        val values = HashMap<String, String>()
        if (obj == null) {
            return values
        }
        for (entry in obj.entrySet()) {
            val keyRaw = entry.key
            val value = entry.value
            if (value != null && value.isJsonPrimitive()) {
                val key = DlcDcConfigIO.normalizeLangKey(keyRaw)
                if (key != null) {
                    values[key] = value.asString
                }
            }
        }
        return values
    }

    /**
     * Tries, in order: the entry's own map, the config's DisplayName object, a single DisplayName
     * string under en_us, and the fallback name under en_us.
     */
    private fun resolveDisplayNames(entry: DlcRemoteEntry?, fallbackName: String?): Map<String, String> {
        val values = HashMap<String, String>()
        if (entry != null) {
            values.putAll(entry.getDisplayNames())
        }
        if (!values.isEmpty()) {
            return values
        }
        val obj = readConfigObject(if (entry == null) null else entry.configPath)
        if (obj != null) {
            val display = DlcDcConfigIO.getObjectIgnoreCase(obj, "DisplayName")
            values.putAll(readLocalizedMap(display))
            if (values.isEmpty()) {
                val single = DlcDcConfigIO.getStringIgnoreCase(obj, "DisplayName")
                if (!single.isNullOrBlank()) {
                    values["en_us"] = single
                }
            }
        }
        if (values.isEmpty() && !fallbackName.isNullOrBlank()) {
            values["en_us"] = fallbackName
        }
        return values
    }

    /**
     * Same lookup order as resolveDisplayNames, but with no fallback, so the result can be empty.
     */
    private fun resolveTips(entry: DlcRemoteEntry?): Map<String, String> {
        val values = HashMap<String, String>()
        if (entry != null) {
            values.putAll(entry.getTips())
        }
        if (!values.isEmpty()) {
            return values
        }
        val obj = readConfigObject(if (entry == null) null else entry.configPath)
        if (obj != null) {
            val tip = DlcDcConfigIO.getObjectIgnoreCase(obj, "tip")
            values.putAll(readLocalizedMap(tip))
            if (values.isEmpty()) {
                val single = DlcDcConfigIO.getStringIgnoreCase(obj, "tip")
                if (!single.isNullOrBlank()) {
                    values["en_us"] = single
                }
            }
        }
        return values
    }

    /**
     * Compares the name without its config extension to "notice", ignoring case.
     */
    private fun isNoticeConfig(fileName: String?): Boolean {
        if (fileName == null || fileName.isBlank()) {
            return false
        }
        return "notice".equals(DlcDcFormatUtil.stripConfigExtension(fileName), ignoreCase = true)
    }

    /**
     * Both the info and warning helpers write to standard output.
     */
    private fun consoleInfo(message: String?) {
        println(message)
    }

    /**
     * Declared as a fun interface so the download methods can take progress lambdas.
     */
    private fun interface ProgressListener {
        fun onProgress(downloadedBytes: Long, totalBytes: Long)
    }

    private fun consoleWarn(message: String?) {
        println(message)
    }

    /**
     * Result of the synchronous methods. didWork is true when anything was downloaded or copied,
     * even if success is false.
     */
    class DownloadResult {
        @JvmField
        var success: Boolean = false
        @JvmField
        var downloadedCount: Int = 0
        @JvmField
        var appliedCount: Int = 0
        @JvmField
        var error: String? = null

        fun didWork(): Boolean {
            return downloadedCount > 0 || appliedCount > 0
        }
    }
}
