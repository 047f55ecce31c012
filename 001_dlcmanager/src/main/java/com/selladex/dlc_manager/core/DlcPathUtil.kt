/*
 * Cleans up relative paths and patterns that use forward slashes, and rejects any that are empty,
 * contain empty segments or step up with "..". It then matches them against real paths, where '*'
 * works inside one segment or one file name. normalizeRelativePath is the check that every other
 * method goes through. matches compares paths segment by segment. findMatches uses it while
 * walking a directory no deeper than the pattern has segments. resolveInside and toRelativePath
 * turn paths into absolute or relative forms against a root.
 */
package com.selladex.dlc_manager.core

import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.Files
import java.nio.file.Path

object DlcPathUtil {
    @JvmStatic
    fun hasWildcard(pattern: String?): Boolean {
        // Null or rejected input makes the chain null, and "== true" turns that into false.
        return normalizePattern(pattern)
            ?.split('/')
            ?.any { it.contains('*') } == true
    }

    @JvmStatic
    fun normalizePattern(pattern: String?): String? = normalizeRelativePath(pattern)

    @JvmStatic
    fun normalizeRelativePath(path: String?): String? {
        if (path == null || path.isBlank()) {
            return null
        }
        // Given " \a\b\ ", the backslashes become slashes, whitespace is trimmed and then edge
        // slashes are stripped, which gives "a/b". A leading "/" is dropped, so "/etc" becomes
        // "etc".
        val normalized = path.replace('\\', '/').trim().trim('/')
        // Rejects "..", "../x", "a/../b", "a/.." and "a//b", but lets "." segments through.
        if (normalized.isBlank() ||
            normalized.startsWith("../") ||
            normalized == ".." ||
            normalized.contains("/../") ||
            normalized.endsWith("/..") ||
            normalized.contains("//")
        ) {
            return null
        }
        return normalized
    }

    @JvmStatic
    fun matches(pattern: String?, relativePath: String?): Boolean {
        val normalizedPattern = normalizePattern(pattern) ?: return false
        val normalizedPath = normalizePattern(relativePath) ?: return false
        val patternSegments = normalizedPattern.split('/')
        val pathSegments = normalizedPath.split('/')
        if (patternSegments.size != pathSegments.size) {
            return false
        }
        for (index in patternSegments.indices) {
            if (!matchesSegment(patternSegments[index], pathSegments[index])) {
                return false
            }
        }
        return true
    }

    @JvmStatic
    fun hasFileNameWildcard(pattern: String?): Boolean {
        val normalized = normalizeFileNamePattern(pattern)
        return normalized != null && normalized.contains('*')
    }

    @JvmStatic
    fun matchesFileName(pattern: String?, fileName: String?): Boolean {
        val normalizedPattern = normalizeFileNamePattern(pattern) ?: return false
        val normalizedName = normalizeFileNamePattern(fileName) ?: return false
        // Without '*' this is plain equality after normalization. Each '*' becomes [^/]* and the
        // whole name must match, so "*.pak" matches "a.pak" but not "d/a.pak".
        if (!normalizedPattern.contains('*')) {
            return normalizedPattern == normalizedName
        }
        val regex = StringBuilder()
        for (ch in normalizedPattern) {
            if (ch == '*') {
                regex.append("[^/]*")
            } else {
                regex.append(Regex.escape(ch.toString()))
            }
        }
        return Regex(regex.toString()).matches(normalizedName)
    }

    @JvmStatic
    fun findMatches(root: Path?, pattern: String?): List<Path> {
        if (root == null) {
            return emptyList()
        }
        val normalizedPattern = normalizePattern(pattern) ?: return emptyList()
        val normalizedRoot = root.toAbsolutePath().normalize()
        if (!Files.exists(normalizedRoot)) {
            return emptyList()
        }
        if (!hasWildcard(normalizedPattern)) {
            // A pattern with no wildcard is resolved directly. The startsWith check keeps the
            // result under the root.
            val exact = normalizedRoot.resolve(normalizedPattern).normalize()
            return if (exact.startsWith(normalizedRoot) && Files.exists(exact)) listOf(exact) else emptyList()
        }

        val result = ArrayList<Path>()
        // Walk only as deep as the pattern has segments.
        val maxDepth = normalizedPattern.split('/').size
        try {
            Files.walk(normalizedRoot, maxDepth).use { stream ->
                stream
                    .filter { it != normalizedRoot }
                    .forEach { path ->
                        val relative = normalizeRelative(normalizedRoot.relativize(path))
                        if (relative != null && matches(normalizedPattern, relative)) {
                            result.add(path)
                        }
                    }
            }
        } catch (_: IOException) {
            // An I/O failure during the walk returns an empty list, not the matches found so far.
            return emptyList()
        } catch (_: UncheckedIOException) {
            return emptyList()
        }
        // Sorting by the normalized relative string gives a stable order no matter what order the
        // walk returns.
        result.sortBy { normalizeRelative(normalizedRoot.relativize(it)) }
        return result.toList()
    }

    @JvmStatic
    @Throws(IOException::class)
    fun resolveInside(root: Path?, relative: String?): Path {
        if (root == null) {
            throw IOException("Root directory is not available")
        }
        val normalizedRoot = root.toAbsolutePath().normalize()
        // Throws instead of returning null when the root is null, the relative path is rejected,
        // or the result escapes the root.
        val normalizedRelative = normalizeRelativePath(relative) ?: throw IOException("Invalid relative path: $relative")
        val result = normalizedRoot.resolve(normalizedRelative).normalize()
        if (!result.startsWith(normalizedRoot)) {
            throw IOException("Path escapes root: $relative")
        }
        return result
    }

    @JvmStatic
    fun toGameRelativePath(path: Path?): String {
        return toRelativePath(DlcPaths.gameDir(), path)
    }

    @JvmStatic
    fun toRelativePath(root: Path?, path: Path?): String {
        if (path == null) {
            return ""
        }
        val normalizedPath = path.toAbsolutePath().normalize()
        if (root == null) {
            return normalizedPath.toString().replace('\\', '/')
        }
        val normalizedRoot = root.toAbsolutePath().normalize()
        try {
            // toRealPath resolves symlinks and throws if the path is missing. If that fails, or
            // the real path lies outside the root, the lexical check below is tried. If both fail,
            // the absolute path is returned with forward slashes.
            val realRoot = normalizedRoot.toRealPath()
            val realPath = normalizedPath.toRealPath()
            if (realPath.startsWith(realRoot)) {
                return realRoot.relativize(realPath).toString().replace('\\', '/')
            }
        } catch (_: Exception) {
        }
        try {
            if (normalizedPath.startsWith(normalizedRoot)) {
                return normalizedRoot.relativize(normalizedPath).toString().replace('\\', '/')
            }
        } catch (_: Exception) {
        }
        return normalizedPath.toString().replace('\\', '/')
    }

    private fun normalizeRelative(path: Path?): String? {
        return if (path == null) null else normalizePattern(path.toString())
    }

    private fun normalizeFileNamePattern(value: String?): String? = normalizeRelativePath(value)

    private fun matchesSegment(pattern: String, value: String): Boolean {
        if (pattern == value) {
            return true
        }
        if (!pattern.contains('*')) {
            return false
        }
        val regex = StringBuilder()
        for (ch in pattern) {
            if (ch == '*') {
                // Inside one segment '*' becomes ".*". Every other character is escaped, so
                // "*.pak" treats the dot as a literal.
                regex.append(".*")
            } else {
                regex.append(Regex.escape(ch.toString()))
            }
        }
        return Regex("^$regex$").matches(value)
    }
}
