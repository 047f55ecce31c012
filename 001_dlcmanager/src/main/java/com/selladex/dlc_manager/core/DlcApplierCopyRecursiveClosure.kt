/*
 * Mirrors the tree under source into target when passed to Files.walkFileTree. Each directory is
 * created at its relative path before its contents are visited, and each file is copied there
 * through DlcApplier.copyWithHelperFallback.
 */
package com.selladex.dlc_manager.core

import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

class DlcApplierCopyRecursiveClosure internal constructor(
    private val source: Path,
    private val target: Path
) : SimpleFileVisitor<Path>() {

    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        // createDirectories does not fail when the folder already exists, so copying onto an
        // existing tree works; the source root itself maps to target.
        Files.createDirectories(target.resolve(source.relativize(dir)))
        return FileVisitResult.CONTINUE
    }

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        DlcApplier.copyWithHelperFallback(file, target.resolve(source.relativize(file)))
        return FileVisitResult.CONTINUE
    }
}
