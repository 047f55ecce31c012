/*
 * Saves a JSON object as a .dc config file without throwing. It writes a temp file beside the
 * target and then moves it over the target. It returns false on null input, an unconvertible path,
 * a failed write or an IOException. If DlcDcConfigIO.toDcPath gives a different path from the one
 * passed in, the original file is removed after the move. The finally block deletes any temp file
 * that was not moved.
 */
package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.google.gson.JsonObject
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

object DlcPackDcFiles {
    @JvmStatic
    fun writeAtomic(path: Path?, obj: JsonObject?): Boolean {
        if (path == null || obj == null) return false
        val target = DlcDcConfigIO.toDcPath(path) ?: return false
        val parent = target.parent
        var temp: Path? = null
        return try {
            if (parent != null) {
                Files.createDirectories(parent)
                // The temp file is created in the target's directory so the move stays on one
                // filesystem, where an atomic replace can work.
                temp = Files.createTempFile(parent, target.fileName.toString() + ".", ".dc")
            } else {
                temp = Files.createTempFile(target.fileName.toString() + ".", ".dc")
            }
            if (!DlcDcConfigIO.write(temp, obj, DlcDcConfigIO.Layout.GENERIC)) return false
            moveReplacing(temp, target)
            // Clearing temp tells the finally block that the file has already become the target
            // and must not be deleted.
            temp = null
            // Only the converted .dc file is left when the caller passed another path.
            if (target != path) Files.deleteIfExists(path)
            true
        } catch (ignored: IOException) {
            false
        } finally {
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp)
                } catch (ignored: IOException) {
                }
            }
        }
    }

    @Throws(IOException::class)
    private fun moveReplacing(source: Path, target: Path) {
        try {
            Files.move(
                source,
                target,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            )
        } catch (ignored: AtomicMoveNotSupportedException) {
            // If the filesystem refuses ATOMIC_MOVE, the code falls back to a plain replacing
            // move.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
