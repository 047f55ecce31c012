/*
 * Turns a JSON manifest into a list of project and file ID pairs. read(Path) parses the file and
 * hands a JSON object root to read(JsonObject), which walks the "files" array. A missing file, a
 * root that is not an object, or any IO or runtime failure gives an empty manifest instead of an
 * error.
 */
package com.selladex.dlc_manager.client.pack

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

class DlcPackManifest private constructor(
    @JvmField val files: List<FileRef>
) {
    class FileRef(
        @JvmField val projectId: String,
        @JvmField val fileId: String
    )

    companion object {

        @JvmStatic
        fun empty(): DlcPackManifest {
            return DlcPackManifest(emptyList())
        }

        @JvmStatic
        fun read(path: Path?): DlcPackManifest {
            // Directories and absent paths count as no manifest rather than as a failure.
            if (path == null || !Files.isRegularFile(path)) {
                return empty()
            }

            return try {
                Files.newBufferedReader(path).use { reader ->
                    val parsed = JsonParser.parseReader(reader)
                    if (parsed == null || !parsed.isJsonObject) {
                        return empty()
                    }
                    // Returning from inside use still closes the reader.
                    return read(parsed.asJsonObject)
                }
            } catch (ignored: IOException) {
                empty()
            } catch (ignored: RuntimeException) {
                empty()
            }
        }

        @JvmStatic
        fun read(obj: JsonObject?): DlcPackManifest {
            if (obj == null || !obj.has("files") || !obj.get("files").isJsonArray) {
                return empty()
            }

            val out = ArrayList<FileRef>()
            // Entries are kept in array order, and duplicates are not removed.
            for (element in obj.getAsJsonArray("files")) {
                if (element == null || !element.isJsonObject) {
                    continue
                }

                val file = element.asJsonObject
                val projectId = readId(file, "projectID")
                val fileId = readId(file, "fileID")
                // An entry missing either ID, or having a blank one, is dropped silently, so the
                // list can be shorter than the array.
                if (projectId != null && fileId != null) {
                    out.add(FileRef(projectId, fileId))
                }
            }

            return DlcPackManifest(out)
        }

        private fun readId(obj: JsonObject?, key: String): String? {
            if (obj == null || !obj.has(key) || !obj.get(key).isJsonPrimitive) {
                return null
            }

            return try {
                // Numeric IDs are accepted because asString renders a number primitive as text, so
                // 123 becomes "123" and "  42 " becomes "42".
                obj.get(key).asString?.trim()?.takeIf { it.isNotBlank() }
            } catch (ignored: RuntimeException) {
                null
            }
        }
    }
}
