/*
 * Stages and unpacks zip archives on disk: createUniqueDir makes a fresh directory under a base,
 * extractZip writes an archive's entries under a target root, and deleteRecursive removes a tree.
 * Extraction opens the archive as UTF-8 and passes entries in name order to extractEntry.
 * extractEntry drops malformed names, macOS metadata and any path that normalizes outside the
 * root. Root checks use absolute, normalized paths, so relative arguments work.
 */
package com.selladex.dlc_manager.client.core

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlin.collections.asSequence
import kotlin.io.copyTo
import kotlin.io.use
import kotlin.jvm.Throws
import kotlin.jvm.JvmStatic

object DlcZipUtil {

    @JvmStatic
    @Throws(IOException::class)
    fun createUniqueDir(baseDir: Path?, prefix: String?): Path {
        val normalizedBase = baseDir?.toAbsolutePath()?.normalize()
            ?: throw IOException("Base directory is not available")
        Files.createDirectories(normalizedBase)
        val safePrefix = sanitizePrefix(prefix)
        while (true) {
            // The nanoTime suffix makes clashes rare; on a clash createDirectory throws
            // FileAlreadyExistsException and the loop retries with a new timestamp.
            val candidate = normalizedBase.resolve("$safePrefix-${System.nanoTime()}").normalize()
            if (!candidate.startsWith(normalizedBase)) {
                throw IOException("Invalid zip staging directory")
            }
            try {
                return Files.createDirectory(candidate)
            } catch (_: FileAlreadyExistsException) {
            }
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun extractZip(zipPath: Path?, targetRoot: Path?) {
        if (zipPath == null || !Files.isRegularFile(zipPath)) {
            throw IOException("Archive is not a file")
        }
        val normalizedRoot = targetRoot?.toAbsolutePath()?.normalize()
            ?: throw IOException("Target directory is not available")
        Files.createDirectories(normalizedRoot)

        // Name order puts a directory entry such as "a/" before "a/b.txt". File entries still
        // create their own parents.
        ZipFile(zipPath.toFile(), StandardCharsets.UTF_8).use { zip ->
            zip.entries().asSequence()
                .sortedBy { it.name }
                .forEach { entry -> extractEntry(zip, entry, normalizedRoot) }
        }
    }

    @JvmStatic
    fun deleteRecursive(path: Path?) {
        if (path == null || !Files.exists(path)) {
            return
        }
        try {
            // Reverse path order deletes children before their parent, so each directory is empty
            // when its turn comes. A failed delete is ignored and the walk continues, which can
            // leave part of the tree behind.
            Files.walk(path).use { stream ->
                stream.sorted(Comparator.reverseOrder())
                    .forEach { current ->
                        try {
                            Files.deleteIfExists(current)
                        } catch (_: IOException) {
                        }
                    }
            }
        } catch (_: IOException) {
        }
    }

    private fun extractEntry(zip: ZipFile, entry: ZipEntry, targetRoot: Path) {
        val name = entry.name ?: return
        // Backslashes count as separators, so "dir\\file.txt" is written to dir/file.txt.
        val normalizedName = name.replace('\\', '/')
        if (normalizedName.isBlank() ||
            normalizedName.startsWith("/") ||
            normalizedName.indexOf('\u0000') >= 0
        ) {
            return
        }
        if (normalizedName.startsWith("__MACOSX/") ||
            normalizedName.startsWith("._") ||
            isDsStoreEntry(normalizedName)
        ) {
            return
        }

        // Skip entries that would resolve outside the target directory
        val target = targetRoot.resolve(normalizedName).normalize()
        // For example, "../x" normalizes to a sibling of the root, fails this check and is skipped
        // without error.
        if (!target.startsWith(targetRoot)) {
            return
        }

        if (entry.isDirectory) {
            Files.createDirectories(target)
            return
        }

        Files.createDirectories(target.parent)
        zip.getInputStream(entry).use { input ->
            Files.newOutputStream(target).use { output ->
                input.copyTo(output)
            }
        }
    }

    private fun sanitizePrefix(prefix: String?): String {
        // Example: "my dlc!" becomes "my_dlc_". Null or whitespace-only input falls back to
        // "archive".
        val value = prefix?.trim().orEmpty()
        if (value.isBlank()) {
            return "archive"
        }
        return value.replace(Regex("""[^a-zA-Z0-9._-]"""), "_").ifBlank { "archive" }
    }

    private fun isDsStoreEntry(name: String): Boolean {
        // Matches .DS_Store both at the archive root and inside any folder.
        return name == ".DS_Store" || name.endsWith("/.DS_Store")
    }
}
