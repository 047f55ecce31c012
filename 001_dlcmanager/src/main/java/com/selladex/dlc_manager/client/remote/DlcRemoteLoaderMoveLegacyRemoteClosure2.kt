/*
 * Walks a legacy directory tree and merges it into the remote root. Each file moves to the same
 * relative path under remoteRoot unless a file already exists there, in which case the legacy file
 * is deleted. Directories are removed after their contents have been visited.
 */
package com.selladex.dlc_manager.client.remote

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes

// Moves files from the legacy root into the remote root, dropping those already present there
class DlcRemoteLoaderMoveLegacyRemoteClosure2 internal constructor(private val legacyRoot: Path, private val remoteRoot: Path) :
    SimpleFileVisitor<Path>() {
    @Throws(IOException::class)
    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        val relative = legacyRoot.relativize(file)
        val target = remoteRoot.resolve(relative)
        if (!Files.exists(target)) {
            Files.createDirectories(target.parent)
            Files.move(file, target, StandardCopyOption.REPLACE_EXISTING)
        } else {
            Files.deleteIfExists(file)
        }
        return FileVisitResult.CONTINUE
    }

    @Throws(IOException::class)
    override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
        // Skipping legacyRoot keeps the walk's starting directory in place; deleteIfExists throws
        // if a subdirectory is still not empty.
        if (dir != legacyRoot) {
            Files.deleteIfExists(dir)
        }
        return FileVisitResult.CONTINUE
    }
}
