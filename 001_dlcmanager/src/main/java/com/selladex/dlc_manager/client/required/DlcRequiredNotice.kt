/*
 * Reads two localized descriptions, one for downloading and one for managing, from
 * required/notice.dc under the first configured DLC root. It then picks the entry that matches the
 * current language. load fills the maps once, and the resolve methods only look values up in them.
 * If there is no DLC root, the file can't be created or read, or a section is absent, the maps
 * stay empty and resolving returns "".
 */
package com.selladex.dlc_manager.client.required

import com.selladex.dlc_manager.core.DlcConfig
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.nio.file.Files
import java.nio.file.Path

class DlcRequiredNotice private constructor(
    private val downloadDesc: MutableMap<String, String>,
    private val manageDesc: MutableMap<String, String>
) {
    fun resolveDownloadDesc(): String {
        return resolveLocalized(this.downloadDesc)
    }

    fun resolveManageDesc(): String {
        return resolveLocalized(this.manageDesc)
    }

    companion object {
        private val GSON: Gson =
            GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

        @JvmStatic
        fun load(): DlcRequiredNotice {
            val download: MutableMap<String, String> = HashMap<String, String>()
            val manage: MutableMap<String, String> = HashMap<String, String>()

            val firstDlcRoot = firstDlcRoot()
            if (firstDlcRoot == null) return DlcRequiredNotice(download, manage)

            val requiredDir = firstDlcRoot.resolve("required")
            val noticePath = requiredDir.resolve("notice.dc")
            // Runs before the existence check, so on a first run the template is created and then
            // read back, which gives empty en_us strings.
            ensureNoticeFile(noticePath)

            // Creation errors are swallowed inside ensureNoticeFile, so the file can still be
            // missing at this point.
            if (!Files.exists(noticePath)) return DlcRequiredNotice(download, manage)

            val obj: JsonObject? = DlcDcConfigIO.read(noticePath, DlcDcConfigIO.Layout.GENERIC)
            if (obj == null) return DlcRequiredNotice(download, manage)
            readLocalized(DlcDcConfigIO.getObjectIgnoreCase(obj, "download_desc"), download)
            readLocalized(DlcDcConfigIO.getObjectIgnoreCase(obj, "manage_desc"), manage)

            return DlcRequiredNotice(download, manage)
        }

        /**
         * Non-primitive values such as nested objects or arrays are skipped, and keys that
         * normalizeLangKey rejects are dropped. When two keys normalize to the same code, the
         * later one in iteration order replaces the earlier one.
         */
        private fun readLocalized(`in`: JsonObject?, out: MutableMap<String, String>) {
            if (`in` == null) return
            for (entry in `in`.entrySet()) {
                val key = entry.key
                val value = entry.value ?: continue
                if (!value.isJsonPrimitive) continue
                val code = DlcDcConfigIO.normalizeLangKey(key)
                if (code == null) continue
                out.put(code, value.asString)
            }
        }

        /**
         * Falls back from the current language to en_us, then to whichever value the HashMap
         * yields first, which need not be first in the file. For example, if the language resolves
         * to a code absent from the map and en_us is present, the en_us text is returned.
         */
        private fun resolveLocalized(values: Map<String, String>): String {
            if (values.isEmpty()) return ""
            val current =
                DlcDcConfigIO.normalizeLangKey(CrossPlatformRuntime.languageCode())
            if (current != null && values.containsKey(current)) return values.get(current) ?: ""
            if (values.containsKey("en_us")) return values.get("en_us") ?: ""
            return values.values.firstOrNull() ?: ""
        }

        // Writes an empty notice template so it can be filled in later.
        private fun ensureNoticeFile(noticePath: Path?) {
            if (noticePath == null || Files.exists(noticePath)) return
            val obj = JsonObject()
            val download = JsonObject()
            download.addProperty("en_us", "")
            obj.add("download_desc", download)
            val manage = JsonObject()
            manage.addProperty("en_us", "")
            obj.add("manage_desc", manage)
            try {
                Files.createDirectories(noticePath.getParent())
                DlcDcConfigIO.write(noticePath, obj, DlcDcConfigIO.Layout.GENERIC)
            } catch (_: Exception) {
            }
        }

        private fun firstDlcRoot(): Path? {
            val roots = DlcConfig.getDlcRoots()
            return roots.firstOrNull()
        }
    }
}
