/*
 * Copies a directory tree for use with Files.walkFileTree, keeping each entry at the same path
 * relative to source under target. Each directory is created before any of its entries are
 * visited, so the file copies always have a parent to write into.
 */
package com.selladex.dlc_manager.client

import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

class DlcClientRuntimeCopyRecursiveClosure(
    private val source: Path,
    private val target: Path
) : SimpleFileVisitor<Path>() {

    override fun preVisitDirectory(
        dir: Path,
        attrs: BasicFileAttributes
    ): FileVisitResult {

        // For the root directory this is an empty path, so target itself is created.
        val relative = source.relativize(dir)

        Files.createDirectories(
            target.resolve(relative)
        )

        return FileVisitResult.CONTINUE
    }

    override fun visitFile(
        file: Path,
        attrs: BasicFileAttributes
    ): FileVisitResult {

        val relative = source.relativize(file)

        // Existing files are overwritten, and target files with no source counterpart are kept;
        // attributes are not copied.
        Files.copy(
            file,
            target.resolve(relative),
            StandardCopyOption.REPLACE_EXISTING
        )

        return FileVisitResult.CONTINUE
    }
}
