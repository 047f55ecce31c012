/*
 * Copies every file under source to the same relative path under target while walking source, with
 * no check for an existing destination. Directories are created first, and I/O failures on single
 * entries are ignored so the walk continues.
 */
package com.selladex.dlc_manager.client.update

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitResult.CONTINUE
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

class DlcUpdateServiceCopyRecursiveClosure internal constructor(
    private val source: Path,
    private val target: Path
) : SimpleFileVisitor<Path>() {
    override fun preVisitDirectory(dir: Path?, attrs: BasicFileAttributes): FileVisitResult {
        if (dir == null) return FileVisitResult.CONTINUE
        val relative: Path = source.relativize(dir)
        try {
            Files.createDirectories(target.resolve(relative))
        } catch (e: IOException) {
        }
        return CONTINUE
    }
    override fun visitFile(file: Path?, attrs: BasicFileAttributes): FileVisitResult {
        if (file == null) return FileVisitResult.CONTINUE
        val relative: Path = source.relativize(file)
        return try {
            Files.createDirectories(target.resolve(relative).parent)
            // Example: source /a, target /b and file /a/x/y.txt give relative x/y.txt and
            // destination /b/x/y.txt.
            DlcUpdateService.copyWithHelperFallback(file, target.resolve(relative), true)
            CONTINUE
        } catch (e: IOException) {
            CONTINUE
        }
    }

    /**
     * Returning CONTINUE instead of SimpleFileVisitor's default rethrow skips entries that cannot
     * be read.
     */
    override fun visitFileFailed(file: Path?, exc: IOException): FileVisitResult {
        return CONTINUE
    }
}
