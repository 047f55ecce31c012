/*
 * Keeps a user-chosen order of pack keys as a plain text file with one key per line. Keys are
 * normalized to a slash-separated relative form on every read and write, and load also drops
 * repeated keys. normalizeOrder reconciles a saved order with the keys that exist now. save writes
 * through a temporary file that is then moved onto the target resolved by DlcDcConfigIO.toDcPath.
 */
package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.core.DlcDcConfigIO

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

object DlcPackOrder {
    @JvmStatic
    fun load(path: Path?): List<String> {
        if (path == null || !Files.exists(path)) {
            return emptyList()
        }

        val out = ArrayList<String>()
        try {
            // readAllLines fails before the loop runs, so an unreadable file or bad encoding
            // yields an empty list.
            for (line in Files.readAllLines(path)) {
                val value = normalize(line) ?: continue
                if (!out.contains(value)) {
                    out.add(value)
                }
            }
        } catch (ignored: IOException) {
        }
        return out
    }

    @JvmStatic
    fun save(path: Path?, order: Collection<String>?): Boolean {
        if (path == null) {
            return false
        }

        val lines = ArrayList<String>()
        if (order != null) {
            for (key in order) {
                val s = normalize(key) ?: continue
                // Duplicates are written as given; load removes them on the next read.
                lines.add(s)
            }
        }

        return writeAtomicLines(path, lines)
    }

    @JvmStatic
    fun normalizeOrder(savedOrder: Collection<String>?, currentKeys: Collection<String>?): List<String> {
        val out = ArrayList<String>()
        if (savedOrder != null) {
            for (key in savedOrder) {
                val value = normalize(key) ?: continue
                // Membership is tested with the normalized value against currentKeys exactly as
                // passed.
                if (currentKeys == null || !currentKeys.contains(value)) {
                    continue
                }

                if (!out.contains(value)) {
                    out.add(value)
                }
            }
        }

        if (currentKeys != null) {
            for (key in currentKeys) {
                val value = normalize(key) ?: continue
                if (!out.contains(value)) {
                    out.add(value)
                }
            }
        }

        return out
    }

    // Uses forward slashes without surrounding slashes and rejects parent-directory references
    private fun normalize(value: String?): String? {
        if (value == null) {
            return null
        }

        // For example, " \packs\foo/ " becomes "packs/foo".
        val s = value.trim()
            .replace('\\', '/')
            .trim('/')
        if (
            s.isBlank() || s.startsWith("../")
            || s == ".." || s.contains("/../")
        ) return null

        return s
    }

    private fun writeAtomicLines(path: Path, lines: List<String>): Boolean {
        try {
            val target = DlcDcConfigIO.toDcPath(path) ?: return false
            val parent = target.parent
            val temp = if (parent != null) {
                Files.createDirectories(parent)
                // Creating the temp file beside the target keeps the move on one file system,
                // which an atomic move needs.
                Files.createTempFile(
                    parent,
                    "${target.fileName}.",
                    ".tmp"
                )
            } else {
                Files.createTempFile(
                    "${target.fileName}.",
                    ".tmp"
                )
            }

            try {
                Files.write(temp, lines)
                try {
                    Files.move(
                        temp,
                        target,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                    )
                } catch (ignored: IOException) {
                    // Atomic move unsupported; fall back to a plain replace
                    Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
                }
                // When the resolved target differs from the given path, the file at the given path
                // is removed so only the resolved one remains.
                if (target != path) {
                    Files.deleteIfExists(path)
                }
                return true
            } finally {
                // After a successful move the temp file is gone and this does nothing; on failure
                // it removes the leftover file.
                Files.deleteIfExists(temp)
            }
        } catch (ignored: IOException) {
            return false
        }
    }
}
