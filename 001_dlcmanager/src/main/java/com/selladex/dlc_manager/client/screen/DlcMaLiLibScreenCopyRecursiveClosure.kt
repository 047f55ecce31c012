/*
 * Copies a directory tree when passed to a file walk: each directory visited is recreated under
 * target, and each file is copied over any existing one. Each path is relativized against source
 * and resolved against target, so the source root itself maps to target.
 */
package com.selladex.dlc_manager.client.screen

import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

/**
 * 把 [source] 目录树复制到 [target] 下，已存在的文件会被覆盖。
 */
class DlcMaLiLibScreenCopyRecursiveClosure internal constructor(
    private val source: Path,
    private val target: Path
) : SimpleFileVisitor<Path>() {
    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        val relative: Path? = source.relativize(dir)
        // Directories are created before their entries are visited, so visitFile has a parent to
        // copy into. createDirectories does nothing for a directory that already exists.
        Files.createDirectories(target.resolve(relative))
        return FileVisitResult.CONTINUE
    }

    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        val relative: Path? = source.relativize(file)
        val path: Path? = target.resolve(relative)
        Files.copy(file, path, StandardCopyOption.REPLACE_EXISTING)
        return FileVisitResult.CONTINUE
    }
}
