/*
 * Checks a remote file listing for a newer or explicitly requested build of this mod, then
 * downloads it and swaps it in for the installed mod jar. checkForUpdate produces a
 * SelfUpdateResult, which downloadUpdate, skipPromptForUpdate and isPromptSkippedForUpdate take as
 * input. A download goes to a ".part" file, is renamed, and then replaceModFileNow moves the
 * running jar to a timestamped ".bak" file and copies the new jar next to where it was.
 * saveHistory records that swap so rollbackToPrevious can reverse it. Downloads, backups and the
 * history file all share the "selfupdate" directory under the DLC root, while the pending-update
 * marker lives under the config directory.
 */
package com.selladex.dlc_manager.client.selfupdate

import com.selladex.dlc_manager.client.download.DlcCurseForgeClient
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.update.DlcUpdateService
import com.selladex.dlc_manager.client.update.DlcUpdateSkipStore
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcPaths
import com.selladex.dlc_manager.core.DlcTmpPaths
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.io.BufferedInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.regex.Pattern

/**
 * Stateless singleton: every call reads paths and versions fresh from CrossPlatformRuntime,
 * DlcPaths and the files on disk, so calls can be made in any order.
 */
object DlcSelfUpdateService {
    /**
     * Passed as the first argument to both DlcCurseForgeClient fetch calls to select which listing
     * is searched.
     */
    const val PROJECT_ID: String = "1424546"
    /**
     * Key used to ask the runtime for the installed version and for the path of the installed jar.
     */
    const val MOD_ID: String = "dlc_manager"

    /**
     * Pretty-printing only affects how SelfUpdateHistory is turned into a JSON tree before it is
     * written.
     */
    private val GSON: Gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * Tried before VERSION_PATTERN_2 so that a three-part version wins over its own two-part
     * prefix.
     */
    private val VERSION_PATTERN_3: Pattern = Pattern.compile("(\\d+\\.\\d+\\.\\d+)")
    private val VERSION_PATTERN_2: Pattern = Pattern.compile("(\\d+\\.\\d+)")

    @JvmStatic
    fun checkForUpdate(): SelfUpdateResult {
        return checkForUpdate(null)
    }

    @JvmStatic
    fun checkForUpdate(targetVersion: String?): SelfUpdateResult {
        val loader = CrossPlatformRuntime.loaderName()
        val mcVersion = CrossPlatformRuntime.mcVersion()
        val currentVersion = CrossPlatformRuntime.modVersion(MOD_ID)
        val requestedVersion = targetVersion?.trim().takeUnless { it.isNullOrBlank() }
        // Without loader and game version the listing cannot be filtered, so no lookup is
        // attempted.
        if (loader.isNullOrBlank() || mcVersion.isNullOrBlank()) {
            return SelfUpdateResult.none(currentVersion)
        }
        // Asking for the version that is already installed returns at once without a network call,
        // and reports that version as latest.
        if (requestedVersion != null && isSameVersion(currentVersion, requestedVersion)) {
            return SelfUpdateResult.none(currentVersion).also {
                it.latestVersion = requestedVersion
                it.requestedVersion = requestedVersion
            }
        }
        return try {
            val file = if (requestedVersion == null) {
                DlcCurseForgeClient.fetchLatestFile(PROJECT_ID, mcVersion, loader)
            } else {
                DlcCurseForgeClient.fetchFileByIdOrVersion(PROJECT_ID, requestedVersion, mcVersion, loader)
            }
            // Distinguishes "requested version not in the listing" from other failures so the
            // caller can report it.
            if (requestedVersion != null && file == null) {
                SelfUpdateResult.none(currentVersion).also {
                    it.requestedVersion = requestedVersion
                    it.missingRequestedVersion = true
                }
            } else if (file != null && !file.url.isNullOrBlank()) {
                val latestVersion = extractVersion(file.displayName, file.fileName)
                val result = SelfUpdateResult()
                result.currentVersion = currentVersion ?: ""
                // When neither name yields a version, the requested string is reported instead, or
                // "" for a latest-file lookup.
                result.latestVersion = if (latestVersion.isNullOrBlank()) (requestedVersion ?: "") else latestVersion
                result.downloadUrl = file.url
                result.fileName = file.fileName
                result.fileId = file.id
                result.displayName = file.displayName
                result.fileDate = file.fileDate
                // For an explicit request any difference counts as an update, so a requested older
                // version also sets hasUpdate and can be downloaded as a downgrade.
                result.hasUpdate = if (requestedVersion == null) {
                    isUpdateAvailable(currentVersion, latestVersion, file)
                } else {
                    !isSameVersion(currentVersion, if (latestVersion.isNullOrBlank()) requestedVersion else latestVersion)
                }
                result.requestedVersion = requestedVersion
                result
            } else {
                SelfUpdateResult.none(currentVersion)
            }
        } catch (_: Exception) {
            SelfUpdateResult.none(currentVersion)
        }
    }

    @JvmStatic
    fun downloadUpdate(result: SelfUpdateResult?): DownloadResult {
        if (result == null || !result.hasUpdate || result.downloadUrl.isNullOrBlank()) {
            return DownloadResult.failed("no_update")
        }
        // Name precedence: the listing's file name, then the last part of the URL, then a fixed
        // fallback name.
        val fileName = result.fileName?.ifBlank { null }
            ?: DlcDownloadUtil.extractFileNameFromUrl(result.downloadUrl).orEmpty()
        val safeName = fileName.ifBlank { "dlc_manager-update.jar" }
        val dlcRoot = DlcPaths.dlcRoot() ?: return DownloadResult.failed("dlc_root_missing")
        try {
            // A failure here is ignored; the createDirectories call inside the next try surfaces
            // it as "download_failed".
            if (!Files.exists(dlcRoot)) {
                Files.createDirectories(dlcRoot)
            }
        } catch (_: IOException) {
        }
        val updateDir = DlcTmpPaths.resolve(dlcRoot, "selfupdate") ?: return DownloadResult.failed("dlc_root_missing")
        // Writing to ".part" first means a file under the final name only ever appears once a
        // download has finished.
        val tempFile = updateDir.resolve("$safeName.part")
        val targetFile = updateDir.resolve(safeName)

        try {
            Files.createDirectories(updateDir)
            if (Files.exists(tempFile)) {
                Files.deleteIfExists(tempFile)
            }
            downloadToFile(result.downloadUrl!!, tempFile)
            // REPLACE_EXISTING lets a leftover download of the same name from an earlier attempt
            // be overwritten.
            Files.move(tempFile, targetFile, StandardCopyOption.REPLACE_EXISTING)
        } catch (_: Exception) {
            try {
                Files.deleteIfExists(tempFile)
            } catch (_: IOException) {
            }
            return DownloadResult.failed("download_failed")
        }

        val currentModFile = CrossPlatformRuntime.modFilePath(MOD_ID)
        // The swap is only done when the runtime reports an existing regular file; otherwise the
        // download is discarded below.
        if (currentModFile != null && Files.exists(currentModFile) && !Files.isDirectory(currentModFile)) {
            val targetDir = currentModFile.parent
            if (targetDir == null) {
                try {
                    Files.deleteIfExists(targetFile)
                } catch (_: IOException) {
                }
                return DownloadResult.failed("mod_file_missing")
            }
            // Keeps the downloaded file name, so the new jar sits beside the old one under its own
            // name, e.g. "mods/dlc_manager-2.3.5.jar".
            val finalFile = targetDir.resolve(targetFile.fileName.toString())
            try {
                val backupFile = replaceModFileNow(targetFile, finalFile, currentModFile)
                // A null backup means there was no jar to move aside, so there is nothing to roll
                // back to and no history is written.
                if (backupFile != null) {
                    saveHistory(
                        backupFile,
                        result.currentVersion,
                        result.latestVersion,
                        currentModFile.fileName.toString(),
                        finalFile.fileName.toString()
                    )
                }
            } catch (_: IOException) {
                try {
                    Files.deleteIfExists(targetFile)
                } catch (_: IOException) {
                }
                return DownloadResult.failed("download_failed")
            }
            // After a successful swap, any earlier "skip this update" choice and any pending
            // marker no longer apply.
            clearSkipPromptMarker()
            clearPendingMarker()
            return DownloadResult.success(finalFile)
        }

        // No installed jar to replace, so the downloaded file is not kept.
        try {
            Files.deleteIfExists(targetFile)
        } catch (_: IOException) {
        }
        return DownloadResult.failed("mod_file_missing")
    }

    @JvmStatic
    fun skipPromptForUpdate(result: SelfUpdateResult?) {
        if (result == null || !result.hasUpdate) return
        try {
            val obj = com.google.gson.JsonObject()
            val fileId = result.fileId ?: ""
            obj.addProperty("fileId", fileId)
            val latestVersion = result.latestVersion ?: ""
            obj.addProperty("latestVersion", latestVersion)
            val fileName = result.fileName ?: ""
            obj.addProperty("fileName", fileName)
            obj.addProperty("skippedAt", Instant.now().toString())
            DlcUpdateSkipStore.writeSection(DlcUpdateSkipStore.SECTION_SELF_UPDATE, obj)
        } catch (_: Exception) {
        }
    }

    @JvmStatic
    fun isPromptSkippedForUpdate(result: SelfUpdateResult?): Boolean {
        if (result == null || !result.hasUpdate) return false
        val root = DlcUpdateSkipStore.readSection(DlcUpdateSkipStore.SECTION_SELF_UPDATE) ?: return false
        val skippedFileId = readString(root, "fileId")
        val skippedLatest = readString(root, "latestVersion")
        val skippedFileName = readString(root, "fileName")
        if (skippedFileId.isNotBlank() && !result.fileId.isNullOrBlank() && skippedFileId == result.fileId) return true
        if (skippedLatest.isNotBlank() && !result.latestVersion.isNullOrBlank() && skippedLatest == result.latestVersion) return true
        if (skippedFileName.isNotBlank() && !result.fileName.isNullOrBlank() && skippedFileName == result.fileName) return true
        return false
    }

    @JvmStatic
    fun applyPendingUpdate(): Boolean {
        val marker = getMarkerPath() ?: return false
        if (!Files.exists(marker)) return false
        val obj: JsonObject = try {
            DlcDcConfigIO.read(marker, DlcDcConfigIO.Layout.GENERIC) ?: return false
        } catch (_: Exception) {
            return false
        }
        if (!obj.has("pendingFile") || !obj.has("targetFile")) return false
        // Stored paths may be relative to the game directory; see resolveStoredPath.
        val pending = resolveStoredPath(obj.get("pendingFile").asString)
        val target = resolveStoredPath(obj.get("targetFile").asString)
        if (!Files.exists(pending)) return false
        return try {
            val targetDir = target.parent ?: return false
            val dlcRoot = DlcPaths.dlcRoot() ?: return false
            try {
                if (!Files.exists(dlcRoot)) {
                    Files.createDirectories(dlcRoot)
                }
            } catch (_: IOException) {
            }
            val backupDir = DlcTmpPaths.resolve(dlcRoot, "selfupdate") ?: return false
            Files.createDirectories(backupDir)
            if (Files.exists(target)) {
                // The backup name is the target name plus epoch milliseconds, e.g.
                // "dlc_manager.jar.12345.bak", which rollbackToPrevious knows how to strip.
                val backupName = "${target.fileName}.${System.currentTimeMillis()}.bak"
                val backupTarget = backupDir.resolve(backupName)
                Files.move(target, backupTarget, StandardCopyOption.REPLACE_EXISTING)
            }
            // A pending file already in the target directory is left where it is; only a file
            // elsewhere is copied in and its source removed.
            if (pending.parent != targetDir) {
                val finalFile = targetDir.resolve(pending.fileName.toString())
                Files.copy(pending, finalFile, StandardCopyOption.REPLACE_EXISTING)
                Files.deleteIfExists(pending)
            }
            Files.deleteIfExists(marker)
            true
        } catch (_: Exception) {
            false
        }
    }

    @JvmStatic
    fun rollbackToPrevious(): Boolean {
        val history = loadHistory() ?: return false
        val backupPath = history.backupFile
        if (backupPath.isNullOrBlank()) return false
        // loadHistory has already made a relative backup path absolute against the DLC root.
        val backupFile = Path.of(backupPath)
        if (!Files.exists(backupFile)) return false
        val currentModFile = CrossPlatformRuntime.modFilePath(MOD_ID) ?: return false
        if (!Files.exists(currentModFile)) return false
        val dlcRoot = DlcPaths.dlcRoot() ?: return false
        try {
            if (!Files.exists(dlcRoot)) {
                Files.createDirectories(dlcRoot)
            }
            val backupDir = DlcTmpPaths.resolve(dlcRoot, "selfupdate") ?: return false
            Files.createDirectories(backupDir)
            val modsDir = currentModFile.parent ?: return false
            if (!history.newFileName.isNullOrBlank()) {
                // Removed by name, because the new jar may not be the file the runtime reports as
                // loaded.
                val newModFile = modsDir.resolve(history.newFileName)
                if (Files.exists(newModFile)) {
                    Files.deleteIfExists(newModFile)
                }
            }
            // Checked again because the delete above removes this file when the new jar and the
            // loaded jar are the same file.
            if (Files.exists(currentModFile)) {
                val backupName = "${currentModFile.fileName}.${System.currentTimeMillis()}.bak"
                val newBackupTarget = backupDir.resolve(backupName)
                Files.move(currentModFile, newBackupTarget, StandardCopyOption.REPLACE_EXISTING)
            }
            val oldTarget = if (history.oldFileName.isNullOrBlank()) {
                // Strip the ".<timestamp>.bak" suffix to recover the original jar name
                var fileName = backupFile.fileName.toString()
                if (fileName.endsWith(".bak")) {
                    // Example: "dlc_manager-1.2.0.jar.12345.bak" loses ".bak", then the all-digit
                    // suffix "12345", giving "dlc_manager-1.2.0.jar". A name whose last segment is
                    // not all digits keeps it.
                    fileName = fileName.substring(0, fileName.length - 4)
                    val lastDot = fileName.lastIndexOf('.')
                    if (lastDot > 0) {
                        val suffix = fileName.substring(lastDot + 1)
                        if (suffix.all { it.isDigit() }) {
                            fileName = fileName.substring(0, lastDot)
                        }
                    }
                }
                fileName
            } else {
                history.oldFileName
            }
            val targetFile = modsDir.resolve(oldTarget)
            Files.move(backupFile, targetFile, StandardCopyOption.REPLACE_EXISTING)
            // History describes only one swap, so once that swap is undone the history no longer
            // applies.
            clearHistory()
            return true
        } catch (_: IOException) {
            return false
        }
    }

    @JvmStatic
    fun loadHistory(): SelfUpdateHistory? {
        val path = getHistoryPath()
        if (path == null || !Files.exists(path)) return null
        return try {
            val obj = DlcDcConfigIO.read(path, DlcDcConfigIO.Layout.GENERIC)
            val parsed = obj?.let { GSON.fromJson(it, SelfUpdateHistory::class.java) }
            if (parsed != null) {
                val backupPath = parsed.backupFile
                if (!backupPath.isNullOrBlank()) {
                    val dlcRoot = DlcPaths.dlcRoot()
                    val resolved = Path.of(backupPath)
                    // saveHistory stores the backup relative to the DLC root when it can, so this
                    // turns it back into a usable path.
                    if (!resolved.isAbsolute) {
                        parsed.backupFile = dlcRoot.resolve(backupPath).toString()
                    }
                }
            }
            parsed
        } catch (_: Exception) {
            null
        }
    }

    @JvmStatic
    fun clearHistory() {
        val path = getHistoryPath() ?: return
        try {
            Files.deleteIfExists(path)
        } catch (_: IOException) {
        }
    }

    @Throws(IOException::class)
    private fun replaceModFileNow(downloadedFile: Path, finalFile: Path, currentModFile: Path): Path? {
        val dlcRoot = DlcPaths.dlcRoot() ?: throw IOException("dlc_root_missing")
        if (!Files.exists(dlcRoot)) {
            Files.createDirectories(dlcRoot)
        }
        val backupDir = DlcTmpPaths.resolve(dlcRoot, "selfupdate") ?: throw IOException("dlc_root_missing")
        Files.createDirectories(backupDir)
        var backupFile: Path? = null
        if (Files.exists(currentModFile)) {
            val backupName = "${currentModFile.fileName}.${System.currentTimeMillis()}.bak"
            backupFile = backupDir.resolve(backupName)
            Files.move(currentModFile, backupFile, StandardCopyOption.REPLACE_EXISTING)
        }
        // When both paths are equal the downloaded file is already in place, and copying it onto
        // itself or deleting it would be wrong.
        if (downloadedFile != finalFile) {
            try {
                Files.copy(downloadedFile, finalFile, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: IOException) {
                if (backupFile != null) {
                    Files.move(backupFile, currentModFile, StandardCopyOption.REPLACE_EXISTING)
                }
                throw e
            }
            Files.deleteIfExists(downloadedFile)
        }
        return backupFile
    }

    /**
     * Errors are swallowed, so a failed history write never turns a completed swap into a failed
     * download.
     */
    private fun saveHistory(
        backupFile: Path,
        currentVersion: String?,
        latestVersion: String?,
        oldFileName: String?,
        newFileName: String?
    ) {
        val path = getHistoryPath() ?: return
        try {
            Files.createDirectories(path.parent)
            val history = SelfUpdateHistory()
            history.oldVersion = currentVersion ?: ""
            history.newVersion = latestVersion ?: ""
            history.oldFileName = oldFileName ?: ""
            history.newFileName = newFileName ?: ""
            val dlcRoot = DlcPaths.dlcRoot()
            // A relative path keeps the history valid if the DLC root is moved; a backup outside
            // the root is stored by file name only.
            history.backupFile = if (backupFile.startsWith(dlcRoot)) {
                dlcRoot.relativize(backupFile).toString()
            } else {
                backupFile.fileName.toString()
            }
            history.appliedAt = Instant.now().toString()
            val obj = GSON.toJsonTree(history).asJsonObject
            DlcDcConfigIO.write(path, obj, DlcDcConfigIO.Layout.GENERIC)
        } catch (_: Exception) {
        }
    }

    private fun getHistoryPath(): Path? {
        val dlcRoot = DlcPaths.dlcRoot() ?: return null
        val dir = DlcTmpPaths.resolve(dlcRoot, "selfupdate") ?: return null
        // The file name and format are chosen by DlcDcFormatUtil, the same way as the marker file.
        return DlcDcFormatUtil.resolveConfigPath(dir, "self_update_history")
    }

    private fun clearPendingMarker() {
        try {
            Files.deleteIfExists(getMarkerPath())
        } catch (_: IOException) {
        }
    }

    private fun clearSkipPromptMarker() {
        DlcUpdateSkipStore.removeSection(DlcUpdateSkipStore.SECTION_SELF_UPDATE)
    }

    /**
     * Writes the marker that applyPendingUpdate consumes: both paths go through toStoredPath, plus
     * the versions and a timestamp.
     */
    private fun savePendingUpdate(
        pending: Path,
        target: Path,
        result: SelfUpdateResult
    ): SaveResult {
        val path = getMarkerPath() ?: return SaveResult.failed()
        return try {
            Files.createDirectories(path.parent)
            val obj = com.google.gson.JsonObject()
            obj.addProperty("pendingFile", toStoredPath(pending))
            obj.addProperty("targetFile", toStoredPath(target))
            obj.addProperty("currentVersion", result.currentVersion ?: "")
            obj.addProperty("latestVersion", result.latestVersion ?: "")
            obj.addProperty("updatedAt", Instant.now().toString())
            DlcDcConfigIO.write(path, obj, DlcDcConfigIO.Layout.GENERIC)
            SaveResult.success()
        } catch (_: IOException) {
            SaveResult.failed()
        }
    }

    /**
     * Inverse of toStoredPath. A null or blank value gives an empty relative path, which resolves
     * to the game directory itself.
     */
    private fun resolveStoredPath(value: String?): Path {
        val raw = value?.trim().orEmpty()
        val path = Path.of(raw)
        return if (path.isAbsolute) path else CrossPlatformRuntime.gameDir().resolve(path).normalize()
    }

    /**
     * Example: game dir "/g" and path "/g/mods/x.jar" give "mods/x.jar", with backslashes turned
     * into forward slashes. relativize throws when the two paths cannot be related (for example,
     * different roots), in which case only the file name is stored.
     */
    private fun toStoredPath(path: Path): String {
        val gameDir = CrossPlatformRuntime.gameDir().toAbsolutePath().normalize()
        val normalized = path.toAbsolutePath().normalize()
        return try {
            gameDir.relativize(normalized).toString().replace('\\', '/')
        } catch (_: IllegalArgumentException) {
            normalized.fileName.toString()
        }
    }

    private fun getMarkerPath(): Path? {
        val configDir = CrossPlatformRuntime.configDir() ?: return null
        val dir = configDir.resolve("dlc_manager")
        return DlcDcFormatUtil.resolveConfigPath(dir, "self_update")
    }

    /**
     * Returns "" for a missing or JSON-null key, and for any value whose asString throws, such as
     * an object or array.
     */
    private fun readString(obj: JsonObject?, key: String?): String {
        if (obj == null || key.isNullOrBlank() || !obj.has(key) || obj.get(key).isJsonNull) return ""
        return try { obj.get(key).asString ?: "" } catch (_: Exception) { "" }
    }

    @Throws(IOException::class)
    private fun downloadToFile(url: String, target: Path) {
        val connection = URI.create(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.instanceFollowRedirects = true
            connection.connectTimeout = 20000
            connection.readTimeout = 180000
            connection.setRequestProperty("User-Agent", "DLC-Manager")
            connection.connect()
            if (connection.responseCode >= 400) {
                throw IOException("http " + connection.responseCode)
            }
            BufferedInputStream(connection.inputStream).use { input ->
                Files.newOutputStream(target).use { output ->
                    val buffer = ByteArray(8192)
                    var len = input.read(buffer)
                    while (len >= 0) {
                        output.write(buffer, 0, len)
                        len = input.read(buffer)
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    private fun isUpdateAvailable(
        currentVersion: String?,
        latestFromName: String?,
        file: DlcCurseForgeClient.CurseForgeFile
    ): Boolean {
        // An unknown installed version is always treated as outdated.
        if (currentVersion.isNullOrBlank()) {
            return true
        }
        val current = currentVersion.trim()
        if (!latestFromName.isNullOrBlank()) {
            if (latestFromName.equals(current, ignoreCase = true)) {
                return false
            }
            // compareVersions decides when it can; if it throws, the code falls through to the
            // name check below.
            try {
                return DlcUpdateService.compareVersions(current, latestFromName) < 0
            } catch (_: Exception) {
            }
        }
        val fileName = file.fileName ?: ""
        val displayName = file.displayName ?: ""
        // Fallback: it is an update only if neither name contains the installed version, e.g.
        // installed "2.3.4" and file "dlc_manager-2.3.5.jar" gives true.
        return !(fileName.contains(current) || displayName.contains(current))
    }

    /**
     * Blank on either side is never "same". If compareVersions throws, trimmed case-insensitive
     * string equality is used instead.
     */
    private fun isSameVersion(left: String?, right: String?): Boolean {
        if (left.isNullOrBlank() || right.isNullOrBlank()) return false
        return try {
            DlcUpdateService.compareVersions(left, right) == 0
        } catch (_: Exception) {
            left.trim().equals(right.trim(), ignoreCase = true)
        }
    }

    /**
     * The file name is preferred; the display name is only consulted when the file name has no
     * version.
     */
    private fun extractVersion(displayName: String?, fileName: String?): String? {
        var version: String? = null
        if (fileName != null) {
            version = matchVersion(fileName)
        }
        if (version.isNullOrBlank() && displayName != null) {
            version = matchVersion(displayName)
        }
        return version
    }

    private fun matchVersion(source: String): String? {
        val matched = matchVersionByPattern(source, VERSION_PATTERN_3)
        if (!matched.isNullOrBlank()) return matched
        return matchVersionByPattern(source, VERSION_PATTERN_2)
    }

    /**
     * Keeps the last match, e.g. "dlc_manager-1.20.1-2.3.4.jar" matches "1.20.1" then "2.3.4" and
     * returns "2.3.4", so a game version placed before the mod version is skipped.
     */
    private fun matchVersionByPattern(source: String?, pattern: Pattern): String? {
        if (source.isNullOrBlank()) return null
        val matcher = pattern.matcher(source)
        var last: String? = null
        while (matcher.find()) {
            last = matcher.group(1)
        }
        return last
    }

    /**
     * Mutable holder filled by checkForUpdate and read by downloadUpdate and the skip-prompt
     * methods; the public fields keep it usable from Java.
     */
    class SelfUpdateResult {
        @JvmField
        var hasUpdate: Boolean = false
        @JvmField
        var currentVersion: String? = null
        @JvmField
        var latestVersion: String? = null
        @JvmField
        var requestedVersion: String? = null
        @JvmField
        var missingRequestedVersion: Boolean = false
        @JvmField
        var fileId: String? = null
        @JvmField
        var fileName: String? = null
        @JvmField
        var displayName: String? = null
        @JvmField
        var fileDate: String? = null
        @JvmField
        var downloadUrl: String? = null

        companion object {
            /**
             * Sets currentVersion to "" when the installed version is unknown, so it is never null
             * in results built here.
             */
            @JvmStatic
            fun none(currentVersion: String?): SelfUpdateResult {
                val result = SelfUpdateResult()
                result.hasUpdate = false
                result.currentVersion = currentVersion ?: ""
                return result
            }
        }
    }

    /**
     * Success carries the installed jar path and an empty reason; failure carries a reason code
     * and no file.
     */
    class DownloadResult private constructor(
        @JvmField val success: Boolean,
        @JvmField val reason: String,
        @JvmField val file: Path?
    ) {
        companion object {
            @JvmStatic
            fun success(file: Path?): DownloadResult {
                return DownloadResult(true, "", file)
            }

            @JvmStatic
            fun failed(reason: String): DownloadResult {
                return DownloadResult(false, reason, null)
            }
        }
    }

    /**
     * Written to and read from the history file through GSON, so the field names are the stored
     * JSON keys. backupFile is stored relative to the DLC root where possible and made absolute
     * again by loadHistory.
     */
    class SelfUpdateHistory {
        @JvmField
        var oldVersion: String? = null
        @JvmField
        var newVersion: String? = null
        @JvmField
        var backupFile: String? = null
        @JvmField
        var oldFileName: String? = null
        @JvmField
        var newFileName: String? = null
        @JvmField
        var appliedAt: String? = null
    }

    /**
     * Outcome of savePendingUpdate; the private constructor means instances only come from
     * success() or failed().
     */
    private class SaveResult private constructor(val success: Boolean) {
        companion object {
            fun success(): SaveResult {
                return SaveResult(true)
            }

            fun failed(): SaveResult {
                return SaveResult(false)
            }
        }
    }
}
