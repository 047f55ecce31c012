/*
 * Wraps an update zip whose manifest, update.dc or update.json, is found and parsed by fromZip
 * before the package is built. fromZip takes the package name from the file name and the content
 * root from the folder holding the manifest. extractTo unpacks the archive under the "_staging"
 * temp path of a DLC root and points stagingRoot at that content root when it stays inside the
 * extraction. Further extractTo calls return the same root until cleanupStaging deletes the
 * extracted tree and clears both roots, so callers extract, use stagingRoot, then clean up.
 */
package com.selladex.dlc_manager.client.update

import com.selladex.dlc_manager.client.core.DlcZipUtil
import com.selladex.dlc_manager.core.DlcDcFormatUtil
import com.selladex.dlc_manager.core.DlcTmpPaths
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

class DlcUpdatePackage private constructor(
    val archivePath: Path,
    val name: String,
    val manifest: DlcUpdateManifest,
    private val contentRoot: String?
) {
    /**
     * Top of the extracted tree, which sits above stagingRoot when the manifest was in a
     * subfolder; cleanup deletes from here so those parent folders go too.
     */
    private var extractionRoot: Path? = null
    var stagingRoot: Path? = null
        private set

    /**
     * Returns null for a null root, an unresolvable temp path or a failure creating or extracting.
     * A partly extracted directory is deleted before returning null.
     */
    fun extractTo(dlcRoot: Path?): Path? {
        if (stagingRoot != null) {
            return stagingRoot
        }
        if (dlcRoot == null) {
            return null
        }
        val tmpRoot = DlcTmpPaths.resolve(dlcRoot, "_staging") ?: return null
        val tempRoot: Path
        try {
            // The directory name is derived from the package name by createUniqueDir under the
            // staging temp path.
            tempRoot = DlcZipUtil.createUniqueDir(tmpRoot, name)
        } catch (ignored: IOException) {
            return null
        }
        try {
            DlcZipUtil.extractZip(archivePath, tempRoot)
        } catch (ignored: IOException) {
            DlcZipUtil.deleteRecursive(tempRoot)
            return null
        }

        extractionRoot = tempRoot
        var base = tempRoot
        if (!contentRoot.isNullOrBlank()) {
            // Only accept a content root that stays inside the extracted directory
            val contentPath = tempRoot.resolve(contentRoot).normalize()
            // Example: contentRoot "pkg/v2" gives stagingRoot tempRoot/pkg/v2, while "../x"
            // normalizes outside tempRoot, so stagingRoot stays at tempRoot.
            if (contentPath.startsWith(tempRoot)) {
                base = contentPath
            }
        }
        stagingRoot = base
        return stagingRoot
    }

    fun cleanupStaging() {
        // Does nothing if nothing was extracted, and resets both roots so a later extractTo
        // unpacks again.
        val root = extractionRoot ?: stagingRoot ?: return
        DlcZipUtil.deleteRecursive(root)
        extractionRoot = null
        stagingRoot = null
    }

    companion object {
        private val GSON: Gson = GsonBuilder().create()

        /**
         * Returns null for a null or missing path, an unreadable zip or no parseable manifest.
         */
        @JvmStatic
        fun fromZip(zipPath: Path?): DlcUpdatePackage? {
            if (zipPath == null || !Files.exists(zipPath)) {
                return null
            }
            val info = readManifest(zipPath)
            if (info?.manifest == null) {
                return null
            }
            val fileName = zipPath.fileName?.toString() ?: "update"
            // Example: "pack-1.2.zip" gives name "pack-1.2"; only a lowercase ".zip" suffix is
            // stripped, so "PACK.ZIP" keeps its extension.
            val baseName = if (fileName.endsWith(".zip")) {
                fileName.substring(0, fileName.length - 4)
            } else {
                fileName
            }
            return DlcUpdatePackage(zipPath, baseName, info.manifest, info.contentRoot)
        }

        private fun readManifest(zipPath: Path): ManifestInfo? {
            try {
                // Looks up update.dc, then update.json, at the archive top, each with and without
                // a leading "./"; these exact-name lookups are case-sensitive.
                ZipFile(zipPath.toFile()).use { zipFile ->
                    var entry: ZipEntry? = zipFile.getEntry("update.dc")
                    if (entry == null) {
                        entry = zipFile.getEntry("./update.dc")
                    }
                    if (entry == null) {
                        entry = zipFile.getEntry("update.json")
                        if (entry == null) {
                            entry = zipFile.getEntry("./update.json")
                        }
                    }
                    if (entry == null) {
                        // Fall back to a manifest nested in a subdirectory
                        val entries = zipFile.entries()
                        // Scans in the zip's entry order, and the first name ending in update.dc
                        // or update.json, ignoring case, wins. A name like "old_update.json" also
                        // matches, and .dc is not preferred over .json here.
                        while (entries.hasMoreElements()) {
                            val e = entries.nextElement()
                            if (e == null) {
                                continue
                            }
                            val name = e.name.lowercase(Locale.ROOT)
                            if (name.endsWith("update.dc") || name.endsWith("update.json")) {
                                entry = e
                                break
                            }
                        }
                    }
                    val manifestEntry = entry ?: return null
                    // Example: "./pkg/v2/update.dc" becomes "pkg/v2/update.dc" with root "pkg/v2",
                    // and a top-level manifest gives root "". Backslashes are turned into slashes
                    // first so such names also yield a root.
                    var name = manifestEntry.name?.replace('\\', '/') ?: ""
                    if (name.startsWith("./")) {
                        name = name.substring(2)
                    }
                    var root = ""
                    val idx = name.lastIndexOf('/')
                    if (idx > 0) {
                        root = name.substring(0, idx)
                    }

                    var json: JsonObject? = null
                    zipFile.getInputStream(manifestEntry).use { inStream ->
                        val text = String(inStream.readAllBytes(), StandardCharsets.UTF_8)
                        // A .dc manifest whose text starts with "{" after leading whitespace is
                        // read as JSON. Otherwise DlcUpdateDcParser is tried, and readGenericText
                        // is used if that yields null or an empty object.
                        if (name.lowercase(Locale.ROOT).endsWith(".dc")) {
                            val trimmed = text.trimStart()
                            json = if (trimmed.startsWith("{")) {
                                GSON.fromJson(trimmed, JsonObject::class.java)
                            } else {
                                var parsed = DlcUpdateDcParser.parse(text)
                                if (parsed == null || parsed.entrySet().isEmpty()) {
                                    parsed = readGenericText(text)
                                }
                                parsed
                            }
                        }
                        // Handles .json manifests, and is a last attempt when .dc parsing still
                        // produced null.
                        if (json == null) {
                            json = GSON.fromJson(text, JsonObject::class.java)
                        }
                    }

                    val parsed = json ?: return null
                    val manifest = DlcUpdateManifest.fromJsonObject(parsed)
                    return ManifestInfo(manifest, root)
                }
            } catch (ignored: Exception) {
                // Any exception, whether from a bad zip, IO or JSON syntax, makes the whole read
                // return null, which fromZip treats as no package.
                return null
            }
        }

        private fun readGenericText(text: String?): JsonObject? {
            if (text == null) {
                return null
            }
            return DlcDcFormatUtil.readGenericText(text)
        }
    }

    /**
     * A null contentRoot becomes "", which extractTo treats as the top of the extracted archive.
     */
    private class ManifestInfo(
        val manifest: DlcUpdateManifest?,
        contentRoot: String?
    ) {
        val contentRoot: String = contentRoot ?: ""
    }
}
