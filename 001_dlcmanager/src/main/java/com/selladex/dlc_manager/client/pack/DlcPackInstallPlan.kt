/*
 * Builds the list of files a DLC pack will copy into a game instance by walking the pack's install
 * root and sorting each regular file into one of three outcomes. Metadata folders and known
 * modpack library jars are dropped silently, paths matching the forbidden lists are recorded in
 * forbiddenPaths, and everything else becomes a FileEntry. merge adds extra entries to an existing
 * plan through the same filters. Forbidden matching normalizes and lowercases both sides, and it
 * prefixes the DLC-root list with the DLC folder's location inside the instance.
 */
package com.selladex.dlc_manager.client.pack

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/**
 * Instances come only from build and merge, which hand over lists already sorted and free of
 * duplicate paths.
 */
class DlcPackInstallPlan private constructor(
    @JvmField val files: List<FileEntry>,
    @JvmField val forbiddenPaths: List<String>
) {
    val valid: Boolean
        get() = true

    /**
     * Pairs the file on disk with its normalized path relative to the install root, which is the
     * key used for sorting, deduplication and forbidden checks.
     */
    class FileEntry(
        @JvmField val source: Path,
        @JvmField val relativePath: String
    )

    companion object {
        /**
         * Compared against the lowercased first path segment, so any file under these top-level
         * folders is treated as metadata.
         */
        private val METADATA_DIR_NAMES = setOf("metadata", "dlcpack_metadata")

        /**
         * Matched case-sensitively against the start of the file name, which is why differently
         * cased spellings are listed separately.
         */
        private val IGNORED_JAR_PREFIXES = listOf(
            "DLC-Manager-",
            "architectury-",
            "mafglib-",
            "malilib-",
            "kotlinforforge-",
            "fabric-language-kotlin-",
            "MaFgLib-"
        )

        /**
         * Always matched from the instance root, with no DLC prefix.
         */
        private val GAME_ROOT_FORBIDDEN_PATHS = listOf("config/dlc_manager/")

        // Resolved relative to the DLC root when it lies inside the instance root.
        private val DLC_ROOT_FORBIDDEN_PATHS = listOf(
            "tmp/",
            "info/version.dc",
            "info/notice.dc",
            "required/notice.dc",
            "required/skip",
            "update/",
            "shownonfirstrun",
            "skip"
        )

        @JvmStatic
        fun build(pack: DlcPackPackage?): DlcPackInstallPlan {
            return build(pack, null, null)
        }

        @JvmStatic
        fun build(
            pack: DlcPackPackage?,
            instanceRoot: Path?,
            dlcRoot: Path?
        ): DlcPackInstallPlan {
            // A missing pack or an install root that is not a directory yields an empty plan
            // rather than an error.
            if (pack == null || !Files.isDirectory(pack.installRoot)) {
                return DlcPackInstallPlan(emptyList(), emptyList())
            }

            val files = ArrayList<FileEntry>()
            val forbidden = ArrayList<String>()

            try {
                Files.walk(pack.installRoot).use { stream ->
                    stream
                        .filter { Files.isRegularFile(it) }
                        .forEach { source ->
                            val relative = normalizeRelative(pack.installRoot.relativize(source)) ?: return@forEach
                            // Metadata and ignored jars are checked before the forbidden lists, so
                            // they never show up in forbiddenPaths even if they would also match.
                            if (isMetadataFile(relative)) {
                                return@forEach
                            }
                            if (isIgnoredModpackJarPath(relative)) {
                                return@forEach
                            }
                            if (isForbiddenPath(relative, instanceRoot, dlcRoot)) {
                                forbidden.add(relative)
                                return@forEach
                            }
                            files.add(FileEntry(source, relative))
                        }
                }
            } catch (ignored: IOException) {
                // keep collected files
            }

            // Files are ordered case-insensitively but forbidden paths use plain String order, so
            // "B" sorts before "a" only in forbiddenPaths.
            files.sortBy { it.relativePath.lowercase(Locale.ROOT) }
            forbidden.sort()
            return DlcPackInstallPlan(files, forbidden)
        }

        @JvmStatic
        fun merge(
            base: DlcPackInstallPlan?,
            extraFiles: List<FileEntry>?
        ): DlcPackInstallPlan {
            return merge(base, extraFiles, null, null)
        }

        @JvmStatic
        fun merge(
            base: DlcPackInstallPlan?,
            extraFiles: List<FileEntry>?,
            instanceRoot: Path?,
            dlcRoot: Path?
        ): DlcPackInstallPlan {
            // A null base acts as an empty plan, so merge(null, extras) builds a plan from the
            // extras alone.
            val basePlan = base ?: DlcPackInstallPlan(emptyList(), emptyList())
            val files = ArrayList(basePlan.files)

            if (extraFiles != null) {
                for (entry in extraFiles) {
                    val relative = entry.relativePath
                    // Extras go through the same filters as build, but forbidden ones are
                    // discarded instead of being added to forbiddenPaths.
                    if (relative.isBlank()
                        || isMetadataFile(relative)
                        || isForbiddenPath(relative, instanceRoot, dlcRoot)
                        || isIgnoredModpackJarPath(relative)
                    ) {
                        continue
                    }
                    // The duplicate check is exact and case-sensitive, so base entries win and the
                    // first of any repeated extra is kept.
                    if (files.none { it.relativePath == relative }) {
                        files.add(entry)
                    }
                }
            }

            files.sortBy { it.relativePath.lowercase(Locale.ROOT) }
            return DlcPackInstallPlan(files, basePlan.forbiddenPaths)
        }

        @JvmStatic
        fun isForbiddenPath(relativePath: String?): Boolean {
            return isForbiddenPath(relativePath, null, null)
        }

        @JvmStatic
        fun isForbiddenPath(
            relativePath: String?,
            instanceRoot: Path?,
            dlcRoot: Path?
        ): Boolean {
            // Any path that normalizeRelativePath rejects with null counts as forbidden, so merge
            // drops it.
            val normalized = DlcPackMeta.normalizeRelativePath(relativePath)?.lowercase(Locale.ROOT)
                ?: return true

            if (matchesForbiddenPathList(normalized, GAME_ROOT_FORBIDDEN_PATHS, null)) {
                return true
            }

            val dlcRelative = relativeDlcRoot(instanceRoot, dlcRoot)
            // Example: with instance /inst and DLC root /inst/dlc the prefix is "dlc", so "tmp/"
            // blocks "dlc/tmp/a.txt" and "skip" blocks only "dlc/skip".
            return matchesForbiddenPathList(normalized, DLC_ROOT_FORBIDDEN_PATHS, dlcRelative)
        }

        private fun matchesForbiddenPathList(
            normalized: String,
            paths: List<String>,
            prefix: String?
        ): Boolean {
            if (paths.isEmpty()) {
                return false
            }

            val normalizedPrefix = normalizeForbiddenPath(prefix)
            for (path in paths) {
                val normalizedPath = normalizeForbiddenPath(path) ?: continue
                // A null or blank prefix, as when the roots are not given, checks the DLC-root
                // list directly against the instance-relative path.
                val effectivePath = if (normalizedPrefix.isNullOrBlank()) {
                    normalizedPath
                } else {
                    normalizedPrefix + "/" + normalizedPath
                }

                // A trailing slash marks a directory whose contents are forbidden too.
                val directory = effectivePath.endsWith("/")
                val root = if (directory) {
                    effectivePath.dropLast(1)
                } else {
                    effectivePath
                }

                // The "$root/" form stops "dlc/tmp" from also matching a sibling such as
                // "dlc/tmpx".
                if (normalized == root || directory && normalized.startsWith("$root/")) {
                    return true
                }
            }

            return false
        }

        private fun normalizeForbiddenPath(path: String?): String? {
            if (path.isNullOrBlank()) {
                return null
            }

            // The trailing slash is read from the raw string before normalizing, so the directory
            // marker survives whatever normalizeRelativePath does to trailing separators.
            val directory = path
                .replace('\\', '/')
                .trim()
                .endsWith("/")

            val normalized = DlcPackMeta.normalizeRelativePath(path)
                ?.lowercase(Locale.ROOT)
                ?: return null

            return if (directory) {
                "$normalized/"
            } else {
                normalized
            }
        }

        private fun relativeDlcRoot(instanceRoot: Path?, dlcRoot: Path?): String? {
            if (instanceRoot == null || dlcRoot == null) {
                return null
            }

            val normalizedInstance = instanceRoot.toAbsolutePath().normalize()
            val normalizedDlc = dlcRoot.toAbsolutePath().normalize()
            // Path.startsWith compares whole name elements, so /inst2 is not treated as lying
            // inside /inst.
            if (!normalizedDlc.startsWith(normalizedInstance)) {
                return null
            }

            return DlcPackMeta
                .normalizeRelativePath(normalizedInstance.relativize(normalizedDlc).toString())
                ?.lowercase(Locale.ROOT)
        }

        private fun normalizeRelative(path: Path): String? {
            return DlcPackMeta.normalizeRelativePath(path.toString())
        }

        private fun isMetadataFile(relative: String): Boolean {
            val top = relative.substringBefore('/').lowercase(Locale.ROOT)
            return METADATA_DIR_NAMES.contains(top)
        }

        @JvmStatic
        fun isIgnoredModpackJarPath(relativePath: String?): Boolean {
            val normalized = DlcPackMeta.normalizeRelativePath(relativePath)?.trim() ?: return false
            // Only the file name is checked, so an ignored jar is skipped in any folder;
            // "mods/malilib-1.0.jar" matches.
            val fileName = normalized.substringAfterLast('/')
            return isIgnoredModpackJarFileName(fileName)
        }

        @JvmStatic
        fun isIgnoredModpackJarFileName(fileName: String?): Boolean {
            val normalized = fileName?.trim() ?: return false
            // The extension test ignores case, so ".JAR" passes, but the prefix test that follows
            // does not.
            if (!normalized.endsWith(".jar", ignoreCase = true)) {
                return false
            }
            return IGNORED_JAR_PREFIXES.any { normalized.startsWith(it) }
        }
    }
}
