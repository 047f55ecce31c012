/*
 * Turns the CurseForge file references in a modpack manifest into install entries, and downloads
 * any missing files into a cache kept per pack. Each reference is looked up through the CurseForge
 * client and given a target folder (mods, resourcepacks or datapacks) and a relative path. A
 * reference is skipped when its file name is ignored or when the pack already bundles a file at
 * that path. downloadManifestFiles reuses cached files that still pass hash or size checks and
 * sends the rest to a fixed thread pool, where each job tries its candidates in order, verifies
 * the result and moves it into the cache. Progress for each file sits in a shared atomic array,
 * and the listener is given the average.
 */
package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.client.download.DlcCurseForgeClient
import com.selladex.dlc_manager.client.download.DlcDownloadCandidate
import com.selladex.dlc_manager.client.download.DlcDownloadService
import com.selladex.dlc_manager.client.download.DlcDownloadUtil
import com.selladex.dlc_manager.client.pack.DlcPackInstallPlan.FileEntry
import com.selladex.dlc_manager.client.pack.DlcPackInstaller.ProgressListener
import com.selladex.dlc_manager.core.DlcConfig
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.math.max
import kotlin.math.min

/**
 * CurseForge manifest 资源的统一解析入口。
 */
object DlcPackCFResolver {
    /**
     * Lists entries without downloading anything, but each reference still needs a network lookup,
     * so an unresolvable one throws IOException instead of being skipped.
     */
    @JvmStatic
    @Throws(IOException::class, InterruptedException::class)
    fun resolveManifestTargets(pack: DlcPackPackage?): List<FileEntry> {
        if (pack == null || pack.format != DlcPackPackage.Format.CURSEFORGE || pack.manifestFiles.isEmpty()) {
            return emptyList()
        }

        val result = ArrayList<FileEntry>()
        for (fileRef in pack.manifestFiles) {
            val target = resolveManifestTarget(pack, fileRef)
            if (target == null) {
                continue
            }
            // When two references resolve to the same relative path, the first one is kept.
            if (hasDownloadedEntry(result, target.relativePath)) {
                continue
            }
            // The source here is the manifest file (or the pack root when there is none), not a
            // downloaded file; only downloadManifestFiles returns entries that point at real
            // cached files.
            result.add(FileEntry(pack.manifestFile ?: pack.root, target.relativePath))
        }
        return result
    }

    /**
     * Cancellation is checked before each reference is resolved. Cache hits are added to the
     * result first, and the downloaded files follow in the order they were queued. A failure in
     * any download throws after the pool stops.
     */
    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class, InterruptedException::class)
    fun downloadManifestFiles(
            pack: DlcPackPackage?,
            staging: Path,
            packDir: Path,
            cancelChecker: DlcDownloadService.CancelChecker?,
            progressListener: ProgressListener? = null
    ): List<FileEntry> {
        if (pack == null || pack.format != DlcPackPackage.Format.CURSEFORGE || pack.manifestFiles.isEmpty()) {
            return emptyList()
        }

        // The staging subfolder receives in-progress downloads, while cf_cache under the pack
        // directory keeps verified files for later installs.
        val outputRoot = staging.resolve("manifest")
        val cacheRoot = packDir.resolve("cf_cache")
        val result = ArrayList<FileEntry>()
        val pending = ArrayList<ManifestDownload>()
        val processed = LinkedHashSet<String>()
        // Sends the status key with -1 as the fraction before any lookup starts.
        progressListener?.onProgress(SELECTING_SOURCE_STATUS, -1f)

        for (fileRef in pack.manifestFiles) {
            if (cancelChecker != null && cancelChecker.isCanceled()) {
                throw DlcDownloadService.DownloadCanceledException("canceled")
            }
            val target = resolveManifestTarget(pack, fileRef)
            // add returns false for a path already seen, so a later reference that maps to the
            // same mods/foo.jar is dropped even if it comes from a different project.
            if (target == null || !processed.add(target.relativePath)) {
                continue
            }

            val candidates = DlcDownloadCandidate.curseForgeCandidates(target.file)
            // Only the first candidate is used to validate the cache. A reference with no
            // candidates is silently left out of the result.
            val candidate = candidates.firstOrNull()
            if (candidate == null) {
                continue
            }

            val cached = cacheFile(cacheRoot, target.targetDirectory, target.fileName)
            if (isUsableCachedFile(cached, candidate)) {
                result.add(FileEntry(cached, target.relativePath))
                continue
            }
            // Removes any leftover file at the cache path so the later move writes to a clean
            // location.
            Files.deleteIfExists(cached)

            // Project and file ids are folded into the staging path, for example
            // manifest/mods/123/456, so two files with the same name from different projects do
            // not collide while downloading.
            val outputDir = outputRoot
                    .resolve(target.targetDirectory)
                    .resolve(safeSegment(fileRef.projectId))
                    .resolve(safeSegment(fileRef.fileId))
            pending.add(ManifestDownload(target, candidates, cached, outputDir))
        }

        if (pending.isNotEmpty()) {
            // 只下载缓存中缺失或校验失败的文件。
            result.addAll(downloadManifestFilesConcurrent(pending, cancelChecker, progressListener))
        }
        progressListener?.onProgress("Resolved CurseForge manifest files", 1f)
        return result
    }

    /**
     * The pool size is capped by both the config and the workload: a limit of 4 with 10 files
     * gives 4 threads, 2 files give 2, and a limit of 0 still gives 1.
     */
    private fun downloadManifestFilesConcurrent(downloads: List<ManifestDownload>, cancelChecker: DlcDownloadService.CancelChecker?, progressListener: ProgressListener?): List<FileEntry> {
        val total = downloads.size
        val poolSize = max(1, min(DlcConfig.getMaxConcurrentDownloads(), total))
        // Every slot is set to 0 up front because a new array holds nulls, and aggregateProgress
        // reads each slot as a Float.
        val perFileProgress = AtomicReferenceArray<Float>(total)
        for (i in 0..<total) {
            perFileProgress.set(i, 0f)
        }

        val executor = Executors.newFixedThreadPool(poolSize)
        try {
            val futures = ArrayList<Future<FileEntry?>>()
            for (index in 0..<total) {
                val item = downloads[index]
                futures.add(executor.submit(Callable {
                    if (cancelChecker != null && cancelChecker.isCanceled()) {
                        throw DlcDownloadService.DownloadCanceledException("canceled")
                    }

                    val downloaded = downloadManifestFile(item, index, perFileProgress, total, cancelChecker, progressListener)
                    Files.createDirectories(item.cached.parent)
                    // Staged files are moved into the cache, so the returned entry always points
                    // at the cache path and not at the staging folder.
                    Files.move(downloaded, item.cached, StandardCopyOption.REPLACE_EXISTING)
                    perFileProgress.set(index, 1f)
                    if (progressListener != null) {
                        progressListener.onProgress(
                                "Resolved " + item.target.fileName,
                                aggregateProgress(perFileProgress, total)
                        )
                    }
                    return@Callable FileEntry(item.cached, item.target.relativePath)
                }))
            }

            val entries = ArrayList<FileEntry>()
            // Futures are read in the order they were submitted, so the result order does not
            // depend on which download finishes first. The first failing future stops collection.
            for (future in futures) {
                try {
                    val entry = future.get()
                    if (entry != null && !hasDownloadedEntry(entries, entry.relativePath)) {
                        entries.add(entry)
                    }
                } catch (ex: ExecutionException) {
                    val cause = ex.cause
                    if (cause is DlcDownloadService.DownloadCanceledException) {
                        throw cause
                    }
                    if (cause is IOException) {
                        throw cause
                    }
                    if (cause is InterruptedException) {
                        throw cause
                    }
                    throw IOException(cause ?: ex)
                }
            }
            return entries
        } finally {
            // Runs on success and on failure alike, interrupting tasks that are still running
            // after an error.
            executor.shutdownNow()
        }
    }

    /**
     * Tries the candidates in order, and the progress slot goes back to 0 at each attempt.
     * Cancellation is rethrown at once. Other IOExceptions are kept, and the last one is thrown
     * once every candidate has failed; an empty list gives "download failed".
     */
    private fun downloadManifestFile(
            download: ManifestDownload,
            index: Int,
            perFileProgress: AtomicReferenceArray<Float>,
            total: Int,
            cancelChecker: DlcDownloadService.CancelChecker?,
            progressListener: ProgressListener?
    ): Path {
        var lastError: IOException? = null
        for (candidate in download.candidates) {
            if (cancelChecker != null && cancelChecker.isCanceled()) {
                throw DlcDownloadService.DownloadCanceledException("canceled")
            }

            perFileProgress.set(index, 0f)
            try {
                val local = DlcDownloadService.downloadKnown(
                        candidate.url,
                        download.outputDir,
                        download.target.fileName,
                        candidate.expectedSize,
                        manifestProgressListener(download.target.fileName, index, perFileProgress, total, progressListener),
                        cancelChecker
                )
                // A file that fails verification has already been deleted by verifyDownloaded, so
                // the next candidate starts without a stale copy.
                verifyDownloaded(local, candidate)
                return local
            } catch (ex: DlcDownloadService.DownloadCanceledException) {
                throw ex
            } catch (ex: IOException) {
                lastError = ex
            }
        }
        throw lastError ?: IOException("download failed")
    }

    private fun manifestProgressListener(
            fileName: String,
            index: Int,
            perFileProgress: AtomicReferenceArray<Float>,
            total: Int,
            progressListener: ProgressListener?
    ): DlcDownloadService.ProgressListener {
        // Ties the service's callbacks to this file's slot in the shared array, along with the
        // file name and total used for reporting.
        return DlcPackCFResolverManifestProgressListenerClosure(perFileProgress, index, progressListener, fileName, total)
    }

    /**
     * Averages the clamped per-file fractions. For example, three slots holding 1, 0.5 and 0 give
     * 0.5. A total of zero or less counts as finished.
     */
    internal fun aggregateProgress(perFileProgress: AtomicReferenceArray<Float>, total: Int): Float {
        if (total <= 0) {
            return 1f
        }
        var sum = 0f
        for (i in 0..<total) {
            val perFileProgressValue = perFileProgress.get(i)
            sum += perFileProgressValue.coerceIn(0f, 1f)
        }
        return (sum / total).coerceIn(0f, 1f)
    }

    /**
     * Throws IOException when the file cannot be fetched, has a blank URL or has no usable name.
     * Returns null for ignored modpack jar names and for paths the pack already bundles. The mod
     * lookup may be null and only affects the folder choice.
     */
    private fun resolveManifestTarget(pack: DlcPackPackage, fileRef: DlcPackManifest.FileRef): ManifestTarget? {
        val file = DlcCurseForgeClient.fetchFile(fileRef.projectId, fileRef.fileId) ?: throw IOException(
                "Failed to resolve CurseForge file: " + fileRef.projectId + "/" + fileRef.fileId
        )

        val mod = DlcCurseForgeClient.fetchMod(fileRef.projectId)
        if (file.url.isNullOrBlank()) {
            throw IOException(
                    "Failed to resolve CurseForge file: " + fileRef.projectId + "/" + fileRef.fileId
            )
        }

        var fileName = DlcDownloadUtil.sanitizeFileName(file.fileName)
        if (fileName.isNullOrBlank()) {
            // Falls back to the last part of the download URL when the API file name is missing or
            // cleans down to blank.
            fileName = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(file.url))
        }
        if (fileName.isNullOrBlank()) {
            throw IOException(
                    "CurseForge file name is not available: " + fileRef.projectId + "/" + fileRef.fileId
            )
        }
        if (DlcPackInstallPlan.isIgnoredModpackJarFileName(fileName)) {
            return null
        }

        val targetDirectory = targetDirectory(file, mod, fileName)
        // Backslashes are replaced so that a path built on Windows, such as mods\foo.jar, compares
        // equal to mods/foo.jar.
        val relativePath = targetDirectory.resolve(fileName).toString().replace('\\', '/')
        if (hasBundledOverride(pack, relativePath)) {
            return null
        }
        return ManifestTarget(file, targetDirectory, fileName, relativePath)
    }

    private fun targetDirectory(file: DlcCurseForgeClient.CurseForgeFile, mod: DlcCurseForgeClient.CurseForgeMod?, fileName: String): Path {
        return Path.of(resolveTargetDirectoryName(file, mod, fileName))
    }

    /**
     * The checks run in a fixed order: a .jar name gives mods, then a class slug with "resource"
     * or "texture" gives resourcepacks and a data-pack slug gives datapacks, then the mod's
     * categories are checked one by one the same way, and anything else falls back to
     * resourcepacks. For example, a class slug of "texture-packs" gives resourcepacks.
     */
    @JvmStatic
    @JvmOverloads
    fun resolveTargetDirectoryName(
            file: DlcCurseForgeClient.CurseForgeFile?,
            mod: DlcCurseForgeClient.CurseForgeMod?,
            fileName: String? = null
    ): String {
        if (isJarFileName(fileName)) {
            return "mods"
        }

        val fileSlug = normalize(file?.classSlug)
        // The file's own class slug wins, and the mod's slug is used only when the file's is null
        // or blank.
        val modSlug = if (fileSlug != null) fileSlug else normalize(mod?.classSlug)
        if (modSlug != null) {
            if (modSlug.contains("resource") || modSlug.contains("texture")) {
                return "resourcepacks"
            }
            if (isDataPackSlug(modSlug)) {
                return "datapacks"
            }
        }

        if (mod != null) {
            for (categorySlug in mod.categorySlugs) {
                val slug = normalize(categorySlug)
                if (slug == null) {
                    continue
                }
                if (slug.contains("resource") || slug.contains("texture")) {
                    return "resourcepacks"
                }
                if (isDataPackSlug(slug)) {
                    return "datapacks"
                }
            }
        }

        return "resourcepacks"
    }

    private fun isJarFileName(fileName: String?): Boolean {
        return fileName?.trim()?.lowercase()?.endsWith(".jar") == true
    }

    /**
     * Accepts spelled-out and hyphenated forms, so "Data Packs", "data-packs" and "datapack" all
     * count once lowercased.
     */
    private fun isDataPackSlug(value: String?): Boolean {
        val normalized = value?.trim()?.lowercase() ?: return false
        return "data-pack" == normalized || "datapacks" == normalized
                || "data packs" == normalized || "data-packs" == normalized
                || "datapack" == normalized
                || normalized.contains("data pack")
                || normalized.contains("data-pack")
                || normalized.contains("datapack")
    }

    private fun hasBundledOverride(pack: DlcPackPackage?, relativePath: String): Boolean {
        val normalized = DlcPackMeta.normalizeRelativePath(relativePath) ?: return false
        // A path that cannot be normalized never counts as overridden, so the manifest file is
        // still downloaded.
        return pack != null && Files.exists(pack.installRoot.resolve(normalized))
    }

    private fun hasDownloadedEntry(entries: List<FileEntry>, relativePath: String): Boolean {
        for (entry in entries) {
            if (entry.relativePath == relativePath) {
                return true
            }
        }
        return false
    }

    private fun cacheFile(cacheRoot: Path, targetDirectory: Path, fileName: String): Path {
        return cacheRoot.resolve(targetDirectory).resolve(fileName)
    }

    private fun safeSegment(value: String?): String {
        val sanitized = DlcDownloadUtil.sanitizeFileName(value)
        // Blank or fully stripped ids become "_", so the staging path always has a segment at that
        // level.
        return if (sanitized.isNullOrBlank()) "_" else sanitized
    }

    /**
     * Returns false for a missing or non-regular path. A file that fails verification is deleted
     * and treated as a cache miss instead of an error.
     */
    @Throws(IOException::class)
    private fun isUsableCachedFile(path: Path, candidate: DlcDownloadCandidate): Boolean {
        if (!Files.isRegularFile(path)) {
            return false
        }
        try {
            verifyDownloaded(path, candidate)
            return true
        } catch (e: IOException) {
            Files.deleteIfExists(path)
            return false
        }
    }

    /**
     * A hash, when present, takes the place of the size check. The size is compared only when
     * there is no hash and the expected size is positive. On a mismatch the file is deleted before
     * throwing.
     */
    private fun verifyDownloaded(path: Path, candidate: DlcDownloadCandidate) {
        if (candidate.hashType != null && !candidate.hashValue.isNullOrBlank()) {
            val hashAlgorithm = mapHashAlgorithm(candidate.hashType)
            val actual = DlcDownloadUtil.computeHashHex(path, hashAlgorithm)
            if (actual == null || !actual.equals(DlcDownloadUtil.normalizeHash(candidate.hashValue), ignoreCase = true)) {
                Files.deleteIfExists(path)
                throw IOException("hash mismatch")
            }
            return
        }
        if (candidate.expectedSize > 0 && Files.size(path) != candidate.expectedSize) {
            Files.deleteIfExists(path)
            throw IOException("size mismatch")
        }
    }

    /**
     * Maps sha1/sha-1, md5 and sha512/sha-512 to SHA-1, MD5 and SHA-512, and passes any other name
     * through unchanged.
     */
    private fun mapHashAlgorithm(hashType: String?): String? {
        if (hashType == null) {
            return null
        }
        return when (hashType.lowercase()) {
            "sha1", "sha-1" -> "SHA-1"
            "md5" -> "MD5"
            "sha512", "sha-512" -> "SHA-512"
            else -> hashType
        }
    }

    /**
     * Lowercases and trims the value, and turns blank into null so callers can test a single case.
     */
    private fun normalize(value: String?): String? {
        if (value == null) {
            return null
        }
        val trimmed = value.trim().lowercase()
        return if (trimmed.isEmpty()) null else trimmed
    }

    /**
     * Result of a resolved reference, holding the API file record, the folder chosen for it, the
     * cleaned name and the slash-separated path used for deduplication.
     */
    private class ManifestTarget(
            file: DlcCurseForgeClient.CurseForgeFile,
            targetDirectory: Path,
            fileName: String,
            relativePath: String
    ) {
        val file: DlcCurseForgeClient.CurseForgeFile
        val targetDirectory: Path
        val fileName: String
        val relativePath: String

        init {
            this.file = file
            this.targetDirectory = targetDirectory
            this.fileName = fileName
            this.relativePath = relativePath
        }
    }

    /**
     * One queued download, which pairs the target with its ordered candidates, the final cache
     * path and the staging folder for this reference.
     */
    private class ManifestDownload(target: ManifestTarget, candidates: List<DlcDownloadCandidate>, cached: Path, outputDir: Path) {
        val target: ManifestTarget
        val candidates: List<DlcDownloadCandidate>
        val cached: Path
        val outputDir: Path

        init {
            this.target = target
            this.candidates = candidates
            this.cached = cached
            this.outputDir = outputDir
        }
    }

    private const val SELECTING_SOURCE_STATUS = "dlc_manager.pack.selecting_source"
}
