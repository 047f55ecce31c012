/*
 * Removes a tree bottom-up when passed to Files.walkFileTree: each file is deleted as it is
 * visited and each directory only after all its entries, both through
 * DlcApplier.deleteWithHelperFallback.
 */
package com.selladex.dlc_manager.core

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

class DlcApplierDeleteRecursiveClosure internal constructor() : SimpleFileVisitor<Path>() {

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        DlcApplier.deleteWithHelperFallback(file)
        return FileVisitResult.CONTINUE
    }

    /**
     * An entry that cannot be read is skipped, so the walk goes on instead of throwing; its parent
     * directory's deletion may then fail.
     */
    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
        return FileVisitResult.CONTINUE
    }

    override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
        DlcApplier.deleteWithHelperFallback(dir)
        return FileVisitResult.CONTINUE
    }
}
