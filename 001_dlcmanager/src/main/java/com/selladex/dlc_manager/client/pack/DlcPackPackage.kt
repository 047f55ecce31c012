/*
 * Decides whether a directory holds a DLC pack, in either a CurseForge layout or a standard one,
 * and records where its content, installable files, metadata and icon live. inspect normalizes the
 * path and tries CurseForge detection first, falling back to standard detection when that fails.
 * Both detectors walk the same candidate content roots and stop at the first candidate whose
 * metadata directory holds a pack.dc. Every outcome is wrapped in a Result carrying either the
 * package or an error message.
 */
package com.selladex.dlc_manager.client.pack

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.Locale

/**
 * For STANDARD packs installRoot equals contentRoot, manifestFile is null and manifestFiles is
 * empty; for CURSEFORGE packs installRoot is the overrides directory under contentRoot.
 */
class DlcPackPackage(
    @JvmField val root: Path,
    @JvmField val format: Format,
    @JvmField val contentRoot: Path,
    @JvmField val installRoot: Path,
    @JvmField val metadataDir: Path,
    @JvmField val packFile: Path,
    @JvmField val iconFile: Path?,
    @JvmField val manifestFile: Path?,
    @JvmField val manifestFiles: List<DlcPackManifest.FileRef>,
    @JvmField val metadata: DlcPackMetadata,
) {
    enum class Format {
        STANDARD,
        CURSEFORGE,
    }

    /**
     * The private constructor limits creation to the factories, so a valid result always has a
     * pack and no error, and an invalid one the reverse.
     */
    class Result private constructor(
        @JvmField val valid: Boolean,
        @JvmField val pack: DlcPackPackage?,
        @JvmField val error: String?,
    ) {
        companion object {
            @JvmStatic
            fun valid(pack: DlcPackPackage) = Result(true, pack, null)

            @JvmStatic
            fun invalid(error: String) = Result(false, null, error)
        }
    }

    companion object {
        /**
         * Checked in this order, so "metadata" wins when both directories hold a pack.dc.
         */
        private val METADATA_DIRS = arrayOf("metadata", "dlcpack_metadata")
        /**
         * The order sets priority: with icon.png and icon.webp both present, icon.png is chosen.
         */
        private val ICON_EXTENSIONS = arrayOf("png", "jpg", "jpeg", "icn", "ico", "webp")

        @JvmStatic
        fun inspect(path: Path?): Result {
            if (path == null || !Files.isDirectory(path)) {
                return Result.invalid("package root is not a directory")
            }
            val normalized = path.toAbsolutePath().normalize()
            val curseForge = detectCurseForge(normalized)
            // A CurseForge failure is discarded, including an unreadable pack.dc, so standard
            // detection still runs and may reach the same file and report its error.
            if (curseForge.valid) {
                return curseForge
            }

            return detectStandard(normalized)
        }

        private fun detectCurseForge(root: Path): Result {
            for (contentRoot in contentRootCandidates(root)) {
                val manifestFile = contentRoot.resolve("manifest.json")
                // A candidate counts as CurseForge only with both manifest.json and an overrides
                // directory; otherwise the next candidate is tried.
                if (!Files.exists(manifestFile) || !Files.isDirectory(contentRoot.resolve("overrides"))) {
                    continue
                }
                val metadataLocation = findCurseForgeMetadata(contentRoot) ?: continue
                val result = readMetadata(metadataLocation.packFile)
                // The first candidate that has a pack.dc settles the outcome, so a bad pack.dc
                // here returns an error without trying later candidates.
                if (!result.valid || result.metadata == null) {
                    return Result.invalid(result.error ?: "invalid pack.dc")
                }
                return Result.valid(DlcPackPackage(
                    root,
                    Format.CURSEFORGE,
                    contentRoot,
                    contentRoot.resolve("overrides"),
                    metadataLocation.dir,
                    metadataLocation.packFile,
                    metadataLocation.iconFile,
                    manifestFile,
                    DlcPackManifest.read(manifestFile).files,
                    result.metadata
                ))
            }
            return Result.invalid("missing CurseForge metadata")
        }

        private fun detectStandard(root: Path): Result {
            for (contentRoot in contentRootCandidates(root)) {
                // Candidates without pack.dc are skipped; the first one that has it settles the
                // result, valid or not.
                val metadataLocation = findMetadata(contentRoot) ?: continue
                val result = readMetadata(metadataLocation.packFile)
                if (!result.valid || result.metadata == null) {
                    return Result.invalid(result.error ?: "invalid pack.dc")
                }
                return Result.valid(DlcPackPackage(
                    root,
                    Format.STANDARD,
                    contentRoot,
                    contentRoot,
                    metadataLocation.dir,
                    metadataLocation.packFile,
                    metadataLocation.iconFile,
                    null,
                    emptyList(),
                    result.metadata
                ))
            }
            return Result.invalid("missing metadata/pack.dc")
        }

        private fun contentRootCandidates(root: Path): List<Path> {
            val candidates = ArrayList<Path>()
            // The root always comes first, so a pack laid out directly in it is preferred over any
            // subdirectory.
            candidates.add(root)
            try {
                // Only immediate subdirectories are added, sorted case-insensitively for a stable
                // order: children "B" and "a" give root, a, B. use closes the directory stream.
                Files.list(root).use { stream ->
                    stream.filter { Files.isDirectory(it) }
                        .sorted(Comparator.comparing { it.fileName.toString().lowercase(Locale.ROOT) })
                        .forEach { candidates.add(it) }
                }
            } catch (ignored: IOException) {
                // Unlistable root: only the root itself remains a candidate.
            }
            return candidates
        }

        private fun findCurseForgeMetadata(contentRoot: Path): MetadataLocation? {
            // pack.dc under overrides is preferred over one beside manifest.json.
            return findMetadata(contentRoot.resolve("overrides")) ?: findMetadata(contentRoot)
        }

        private fun findMetadata(contentRoot: Path): MetadataLocation? {
            for (dirName in METADATA_DIRS) {
                val dir = contentRoot.resolve(dirName)
                val packFile = dir.resolve("pack.dc")
                // isRegularFile rejects a directory named pack.dc, so the next metadata directory
                // name is tried.
                if (Files.isRegularFile(packFile)) {
                    return MetadataLocation(dir, packFile, findIcon(dir))
                }
            }
            return null
        }

        private fun findIcon(dir: Path): Path? {
            for (extension in ICON_EXTENSIONS) {
                val icon = dir.resolve("icon.$extension")
                if (Files.isRegularFile(icon)) {
                    return icon
                }
            }
            return null
        }

        private fun readMetadata(path: Path): DlcPackMetadata.Result {
            return DlcPackMetadata.read(path)
        }
    }

    private class MetadataLocation(
        val dir: Path,
        val packFile: Path,
        val iconFile: Path?,
    )
}
