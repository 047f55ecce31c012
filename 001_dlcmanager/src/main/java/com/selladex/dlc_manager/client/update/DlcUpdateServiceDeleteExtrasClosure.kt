/*
 * Prunes target to match source while walking target. Files are checked as they are visited, and
 * directories only after their contents, so a directory is removed after everything inside it has
 * been handled.
 */
package com.selladex.dlc_manager.client.update

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitResult.CONTINUE
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

// Deletes every file and directory under target that has no counterpart under source.
class DlcUpdateServiceDeleteExtrasClosure internal constructor(
    private val target: Path,
    private val source: Path
) : SimpleFileVisitor<Path>() {
    override fun visitFile(file: Path?, attrs: BasicFileAttributes): FileVisitResult {
        if (file == null) return FileVisitResult.CONTINUE
        val relative: Path = target.relativize(file)
        if (!Files.exists(source.resolve(relative))) {
            DlcUpdateService.forceDelete(file)
        }
        return CONTINUE
    }
    override fun postVisitDirectory(dir: Path?, exc: IOException?): FileVisitResult {
        if (dir == null) return FileVisitResult.CONTINUE
        // The walk's root is skipped so that target itself is never deleted, even when source does
        // not exist.
        if (dir == target) return CONTINUE
        val relative: Path = target.relativize(dir)
        if (!Files.exists(source.resolve(relative))) {
            DlcUpdateService.forceDelete(dir)
        }
        return CONTINUE
    }
}
