/*
 * Walks a directory tree from a root and sorts what it finds into DLC items grouped by type.
 * Subtrees that the scanner reports as lying under the info, required, remote, preset, update, tmp
 * or legacy tmp directories, or under the tacz roots, are pruned, so those areas produce no items.
 * A directory the scanner classifies becomes one item. Other files are added by extension, or when
 * tooltip or remote metadata know their name. Every addition goes through scanner.addItem into the
 * caller's shared grouped map.
 */
package com.selladex.dlc_manager.core

import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

class DlcScannerScanRootClosure internal constructor(
    private val root: Path,
    private val scanner: DlcScanner,
    private val infoDir: Path?,
    private val localInfoDir: Path,
    private val localRequiredDir: Path,
    private val localRemoteDir: Path,
    private val localPresetDir: Path,
    private val localUpdateDir: Path,
    private val localTmpDir: Path?,
    private val localLegacyTmpDir: Path?,
    private val taczRoots: List<Path>,
    private val grouped: MutableMap<DlcType, MutableList<DlcItem>>,
    private val tooltips: Map<String, DlcTooltipLoader.TooltipData>,
    private val remoteMetadata: DlcScanner.RemoteMetadataLookup,
    private val tooltipLoader: DlcTooltipLoader,
    private val detectInstalledState: Boolean,
    private val groupedOwners: Map<String, String>
) : SimpleFileVisitor<Path>() {
    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        // The root itself is always descended into, before any exclusion or classification check
        // could apply to it.
        if (root == dir) return FileVisitResult.CONTINUE
        if (scanner.isUnderInfoDir(dir, infoDir) || scanner.isUnderInfoDir(dir, localInfoDir)) return FileVisitResult.SKIP_SUBTREE
        if (scanner.isUnderRequiredDir(dir, localRequiredDir)) return FileVisitResult.SKIP_SUBTREE
        if (scanner.isUnderRemoteDir(dir, localRemoteDir)) return FileVisitResult.SKIP_SUBTREE
        if (scanner.isUnderPresetDir(dir, localPresetDir)) return FileVisitResult.SKIP_SUBTREE
        if (scanner.isUnderUpdateDir(dir, localUpdateDir)
            || scanner.isUnderUpdateDir(dir, localTmpDir)
            || scanner.isUnderUpdateDir(dir, localLegacyTmpDir)
        ) return FileVisitResult.SKIP_SUBTREE
        if (scanner.isUnderTaczRoot(dir, taczRoots)) return FileVisitResult.SKIP_SUBTREE
        // A directory with a recognised type is added as a single item and its subtree is skipped,
        // so its files are not listed again separately.
        val type = scanner.classifyDirectory(dir)
        if (type != null) {
            scanner.addItem(grouped, root, dir, type, tooltips, remoteMetadata, tooltipLoader, infoDir, detectInstalledState)
            return FileVisitResult.SKIP_SUBTREE
        }
        return FileVisitResult.CONTINUE
    }

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        // Files that match the same exclusions are passed over without being added, and the walk
        // continues.
        if (scanner.isUnderInfoDir(file, infoDir) || scanner.isUnderInfoDir(file, localInfoDir)) return FileVisitResult.CONTINUE
        if (scanner.isUnderRequiredDir(file, localRequiredDir)) return FileVisitResult.CONTINUE
        if (scanner.isUnderRemoteDir(file, localRemoteDir)) return FileVisitResult.CONTINUE
        if (scanner.isUnderPresetDir(file, localPresetDir)) return FileVisitResult.CONTINUE
        if (scanner.isUnderUpdateDir(file, localUpdateDir)
            || scanner.isUnderUpdateDir(file, localTmpDir)
            || scanner.isUnderUpdateDir(file, localLegacyTmpDir)
        ) return FileVisitResult.CONTINUE
        if (scanner.isUnderTaczRoot(file, taczRoots)) return FileVisitResult.CONTINUE
        val name = file.fileName.toString()
        // Backslashes become slashes so the relative path is looked up in groupedOwners the same
        // way on any platform.
        val rel = root.relativize(file).toString().replace('\\', '/')
        val owner = groupedOwners[rel]
        // A file claimed by a different owner is left to that owner. If "mods/a.jar" maps to
        // "pack.zip", the file is skipped; if it maps to "a.jar", it is processed.
        if (owner != null && owner != name) return FileVisitResult.CONTINUE
        if (name.endsWith(".jar")) {
            scanner.addItem(grouped, root, file, DlcType.MOD, tooltips, remoteMetadata, tooltipLoader, infoDir, detectInstalledState)
            return FileVisitResult.CONTINUE
        }
        if (name.endsWith(".zip")) {
            val type = scanner.classifyZip(file)
            // A zip whose contents the scanner cannot classify is still added, as UNKNOWN.
            scanner.addItem(grouped, root, file, if (type != null) type else DlcType.UNKNOWN, tooltips, remoteMetadata, tooltipLoader, infoDir, detectInstalledState)
            return FileVisitResult.CONTINUE
        }
        // Any other file is added only when tooltips or remote metadata mention its exact file
        // name.
        if (tooltips.containsKey(name) || remoteMetadata.contains(name)) {
            scanner.addItem(grouped, root, file, DlcType.UNKNOWN, tooltips, remoteMetadata, tooltipLoader, infoDir, detectInstalledState)
        }
        return FileVisitResult.CONTINUE
    }
}
