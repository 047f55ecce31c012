/*
 * Scans remote/redirect under a DLC root for config files and turns each usable one into a
 * DlcRedirectEntry. load walks the directory tree, and readEntry reads one file with the generic
 * layout and copies its fields into a new entry. readLocalized converts a language-keyed object
 * into strings under normalized keys. Entries come back in walk order, which is not sorted.
 */
package com.selladex.dlc_manager.client.remote

import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.google.gson.JsonObject
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

object DlcRedirectLoader {
    @JvmStatic
    fun load(dlcRoot: Path?): List<DlcRedirectEntry> {
        // A null root or a missing redirect directory gives an empty list rather than an error.
        if (dlcRoot == null) return emptyList()

        val redirectRoot = dlcRoot.resolve("remote").resolve("redirect")
        if (!Files.isDirectory(redirectRoot)) return emptyList()

        val entries = ArrayList<DlcRedirectEntry>()
        try {
            // use closes the walk stream. The walk descends into subdirectories, and the fileName
            // check drops paths that have no name element.
            Files.walk(redirectRoot).use { stream ->
                stream
                    .filter { path -> path.fileName != null && DlcDcConfigIO.isDc(path) }
                    .forEach { path ->
                        val entry = readEntry(path)
                        if (entry != null) {
                            entries.add(entry)
                        }
                    }
            }
        } catch (e: IOException) {
            // An IOException returns the entries gathered before it was thrown.
            return entries
        }
        return entries
    }

    private fun readEntry(path: Path): DlcRedirectEntry? {
        // A file that cannot be read yields null, and a file without a non-blank RedirectUrl is
        // skipped entirely.
        val obj = DlcDcConfigIO.read(path, DlcDcConfigIO.Layout.GENERIC) ?: return null
        val redirectUrl = DlcDcConfigIO.getStringIgnoreCase(obj, "RedirectUrl")
        if (redirectUrl.isNullOrBlank()) return null

        val entry = DlcRedirectEntry()
        entry.configPath = path
        entry.redirectUrl = redirectUrl
        entry.setAvailable(DlcDcConfigIO.getIgnoreCase(obj, "available"))
        val fileName = path.fileName?.toString() ?: ""
        // Example: "Shop.DC" gives the fallback name "Shop".
        entry.setFallbackName(stripConfigExtension(fileName))
        entry.displayNames.putAll(readLocalized(DlcDcConfigIO.getObjectIgnoreCase(obj, "DisplayName")))
        entry.notices.putAll(readLocalized(DlcDcConfigIO.getObjectIgnoreCase(obj, "notice")))
        entry.tips.putAll(readLocalized(DlcDcConfigIO.getObjectIgnoreCase(obj, "tip")))
        return entry
    }

    private fun readLocalized(obj: JsonObject?): Map<String, String> {
        val values = HashMap<String, String>()
        if (obj == null) return values

        // Non-primitive values are skipped. If two raw keys normalize to the same key, the one
        // iterated later overwrites the earlier.
        for (entry in obj.entrySet()) {
            val rawLang = entry.key
            val value = entry.value
            if (value.isJsonPrimitive) {
                val langKey = DlcDcConfigIO.normalizeLangKey(rawLang)
                if (langKey != null) {
                    values[langKey] = value.asString
                }
            }
        }
        return values
    }

    private fun stripConfigExtension(name: String): String {
        // The extension check runs on a lowercased copy, but the cut is taken from the original,
        // which keeps its case. "shop.dcx" is returned unchanged.
        val lowerCase = name.lowercase(Locale.ROOT)
        return if (lowerCase.endsWith(".dc")) name.substring(0, name.length - 3) else name
    }
}
