/*
 * Keeps a per-root list of part keys in a plain-text file named SKIP under the root's remote
 * subdirectory, one key per line. hasPartMarker reads that file and looks for a key.
 * writePartMarker adds a key and rewrites the file, and the two clearPartMarker forms delete
 * either the whole file or one key. Keys are trimmed and lowercased on both read and write, and
 * the writers swallow IO failures, so callers never see an exception.
 */
package com.selladex.dlc_manager.client.remote

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

object DlcRemoteMarker {

    const val SKIP_MARKER = "SKIP"
    const val PART_DLC = "dlc"
    const val PART_DLC_PACK = "dlcpack"

    @JvmStatic
    @JvmOverloads
    fun hasPartMarker(dlcRoot: Path?, key: String? = PART_DLC): Boolean {
        if (dlcRoot == null) {
            return false
        }
        val marker = resolveRemoteRoot(dlcRoot).resolve(SKIP_MARKER)
        if (!Files.exists(marker)) {
            return false
        }
        val normalized = normalizeKey(key) ?: return false
        return readPartKeys(marker).contains(normalized)
    }

    @JvmStatic
    @JvmOverloads
    fun writePartMarker(dlcRoot: Path?, key: String? = PART_DLC) {
        if (dlcRoot == null) {
            return
        }
        val normalized = normalizeKey(key) ?: return
        val remoteRoot = resolveRemoteRoot(dlcRoot)
        try {
            Files.createDirectories(remoteRoot)
            val marker = remoteRoot.resolve(SKIP_MARKER)
            val keys = readPartKeys(marker)
            keys.add(normalized)
            writePartKeys(marker, keys)
        } catch (_: IOException) {
        }
    }

    @JvmStatic
    fun clearPartMarker(dlcRoot: Path?) {
        if (dlcRoot == null) {
            return
        }
        val marker = resolveRemoteRoot(dlcRoot).resolve(SKIP_MARKER)
        try {
            Files.deleteIfExists(marker)
        } catch (_: IOException) {
        }
    }

    @JvmStatic
    fun clearPartMarker(dlcRoot: Path?, key: String?) {
        if (dlcRoot == null) {
            return
        }
        val normalized = normalizeKey(key) ?: return
        val marker = resolveRemoteRoot(dlcRoot).resolve(SKIP_MARKER)
        try {
            val keys = readPartKeys(marker)
            keys.remove(normalized)
            if (keys.isEmpty()) {
                Files.deleteIfExists(marker)
            } else {
                writePartKeys(marker, keys)
            }
        } catch (_: IOException) {
        }
    }

    @JvmStatic
    fun resolveRemoteRoot(dlcRoot: Path): Path {
        return dlcRoot.resolve("remote")
    }

    private fun normalizeKey(key: String?): String? {
        val normalized = key?.trim()?.lowercase()
        if (normalized.isNullOrBlank()) {
            return null
        }
        return normalized
    }

    /**
     * An unreadable file yields an empty set, so writePartMarker then starts a fresh list instead
     * of failing.
     */
    private fun readPartKeys(marker: Path): MutableSet<String> {
        if (!Files.exists(marker)) {
            return mutableSetOf()
        }
        return try {
            val lines = Files.readAllLines(marker)
            val keys = linkedSetOf<String>()
            for (line in lines) {
                val normalized = normalizeKey(line)
                if (normalized != null) {
                    keys.add(normalized)
                }
            }
            keys
        } catch (_: IOException) {
            mutableSetOf()
        }
    }

    private fun writePartKeys(marker: Path, keys: Set<String>) {
        Files.createDirectories(marker.parent)
        // Writing the keys sorted gives the same file content whatever order they were added in.
        Files.write(marker, keys.sorted())
    }
}
