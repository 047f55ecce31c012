/*
 * Extracts a DLC pack zip into a new directory under the DLC root's tmp/_staging, named after the
 * pack identifier found in the archive's own metadata. readIdentifier tries candidate metadata
 * paths in order: the four fixed paths at the archive root first, then the same four under each
 * top-level folder. It parses each existing entry with DlcPackMetadata and keeps the first valid
 * identifier. If extraction fails, the staging directory is deleted before the error propagates as
 * an IOException.
 */
package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.client.core.DlcZipUtil
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile

object DlcPackArchive {
    private val METADATA_PATHS = arrayOf(
        "overrides/metadata/pack.dc",
        "overrides/dlcpack_metadata/pack.dc",
        "metadata/pack.dc",
        "dlcpack_metadata/pack.dc"
    )

    class ExtractResult(@JvmField val stagingDir: Path)

    @JvmStatic
    @Throws(IOException::class)
    fun extractToStaging(zipPath: Path?, dlcRoot: Path?): ExtractResult {
        if (zipPath == null || !Files.isRegularFile(zipPath)) {
            throw IOException("DLC Pack archive is not a file")
        }
        if (dlcRoot == null) {
            throw IOException("DLC root is not available")
        }
        val normalizedZip = zipPath.toAbsolutePath().normalize()
        // The identifier only names the staging directory, so missing or unreadable metadata falls
        // back to "pack" instead of failing.
        val identifier = readIdentifier(normalizedZip) ?: "pack"
        val stagingRoot = dlcRoot.resolve("tmp").resolve("_staging")
        val staging = DlcZipUtil.createUniqueDir(stagingRoot, identifier)
        try {
            DlcZipUtil.extractZip(normalizedZip, staging)
            return ExtractResult(staging)
        } catch (error: Throwable) {
            DlcZipUtil.deleteRecursive(staging)
            throw if (error is IOException) error else IOException(
                "Failed to extract DLC Pack archive: $normalizedZip",
                error
            )
        }
    }

    @JvmStatic
    fun deleteRecursive(path: Path?) {
        DlcZipUtil.deleteRecursive(path)
    }

    private fun readIdentifier(zipPath: Path): String? {
        return try {
            ZipFile(zipPath.toFile()).use { zip ->
                for (entryName in metadataEntryCandidates(zip)) {
                    val entry = zip.getEntry(entryName) ?: continue
                    if (entry.isDirectory) continue
                    // DlcPackMetadata.read takes a path, so the entry is copied to a temp file,
                    // which the finally block removes whether parsing succeeds or not.
                    val metadata = Files.createTempFile("dlc-pack-", ".dc")
                    try {
                        zip.getInputStream(entry).use { input ->
                            Files.newOutputStream(metadata).use { output -> input.copyTo(output) }
                        }
                        val result = DlcPackMetadata.read(metadata)
                        // Invalid metadata does not stop the search; the loop moves on to the next
                        // candidate.
                        if (result.valid && result.metadata != null) return result.metadata.identifier
                    } finally {
                        try {
                            Files.deleteIfExists(metadata)
                        } catch (ignored: IOException) {
                        }
                    }
                }
                null
            }
        } catch (ignored: Throwable) {
            null
        }
    }

    private fun metadataEntryCandidates(zip: ZipFile): List<String> {
        // The LinkedHashSet keeps root paths ahead of nested ones and drops repeated candidates.
        val names = LinkedHashSet<String>()
        for (path in METADATA_PATHS) names.add(path)
        // For example, entries under "Pack/" and "extra/" give the sorted folders "extra" and
        // "Pack", each adding four candidates such as "extra/metadata/pack.dc".
        zip.entries().asSequence()
            .mapNotNull { firstSegment(it.name) }
            .distinct()
            .sortedBy { it.lowercase() }
            .toList()
            .forEach { first ->
                for (path in METADATA_PATHS) {
                    names.add("$first/$path")
                }
            }
        return names.toList()
    }

    private fun firstSegment(name: String?): String? {
        if (name == null || name.isBlank()) return null
        val normalized = name.replace('\\', '/').trimStart('/')
        val slash = normalized.indexOf('/')
        // A name with no slash is a file at the archive root, so it has no folder to add.
        if (slash <= 0) return null
        val segment = normalized.substring(0, slash)
        // Empty, "." and ".." segments are rejected so that no candidate starts with a relative
        // step.
        return if (segment.isBlank() || segment == "." || segment == "..") null else segment
    }
}
