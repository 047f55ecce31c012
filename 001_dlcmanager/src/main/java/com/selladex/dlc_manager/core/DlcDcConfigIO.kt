/*
 * Reads and writes .dc config files as Gson JsonObjects and hands the format work to
 * DlcDcFormatUtil through a private bridge. The Layout argument picks the structured or the
 * generic codec, except that files whose base name is notice always use the generic one. A write
 * first converts the path to its .dc form. It drops download keys from structured files under an
 * info directory, and it deletes the original file once the .dc write succeeds. Case-insensitive
 * JSON accessors let callers find keys whatever their capitalization.
 */
package com.selladex.dlc_manager.core

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/**
 * Unified .dc read/write; non-.dc paths are not read.
 */
object DlcDcConfigIO {
    /**
     * DLC_STRUCTURED routes to the structured codec, and GENERIC to the generic one.
     */
    enum class Layout {
        DLC_STRUCTURED,
        GENERIC
    }

    @JvmStatic
    fun toDcPath(path: Path?): Path? = DcFormatBridge.toDcPath(path)

    @JvmStatic
    fun isDc(path: Path?): Boolean {
        // A root path has no file name and so is never treated as .dc.
        return path != null && path.fileName != null && DcFormatBridge.isDcName(path.fileName.toString())
    }

    @JvmStatic
    fun read(path: Path?, layout: Layout): JsonObject? {
        // A missing file and a non-.dc file both return null; neither one is converted.
        if (path == null || !Files.exists(path)) return null
        if (!isDc(path)) return null
        // A notice file overrides the requested layout and is always read generically.
        return if (layout == Layout.DLC_STRUCTURED && !isNoticeConfigPath(path)) {
            DcFormatBridge.read(path)
        } else {
            DcFormatBridge.readGeneric(path)
        }
    }

    @JvmStatic
    fun write(originalPath: Path?, obj: JsonObject?, layout: Layout): Boolean {
        if (originalPath == null || obj == null) return false
        // If no .dc form can be derived, the write fails without touching anything.
        val target = DcFormatBridge.toDcPath(originalPath) ?: return false
        var source: JsonObject? = obj
        // The info check runs on the converted .dc target, and only for the structured layout.
        if (layout == Layout.DLC_STRUCTURED && isInfoPath(target)) {
            source = stripDownloadKeys(obj)
        }
        val ok = if (layout == Layout.DLC_STRUCTURED && !isNoticeConfigPath(target)) {
            DcFormatBridge.write(target, source)
        } else {
            DcFormatBridge.writeGeneric(target, source)
        }
        if (!ok) return false
        // The original file is deleted only after the .dc write has succeeded, so a failed write
        // leaves it in place. A failed deletion is ignored and the result is still true.
        if (target != originalPath) {
            try {
                Files.deleteIfExists(originalPath)
            } catch (_: IOException) {
            }
        }
        return true
    }

    @JvmStatic
    fun getIgnoreCase(obj: JsonObject?, key: String?): JsonElement? {
        if (obj == null || key == null) return null
        // An exact key match is tried first. Otherwise the scan returns the first case-insensitive
        // match in entry order, so when keys differ only in case, the earliest one wins.
        val direct = obj.get(key)
        if (direct != null) return direct
        for ((k, v) in obj.entrySet()) {
            if (k != null && k.equals(key, ignoreCase = true)) return v
        }
        return null
    }

    @JvmStatic
    fun hasIgnoreCase(obj: JsonObject?, key: String?): Boolean {
        return getIgnoreCase(obj, key) != null
    }

    @JvmStatic
    fun getObjectIgnoreCase(obj: JsonObject?, key: String?): JsonObject? {
        val el = getIgnoreCase(obj, key)
        return if (el != null && el.isJsonObject) el.asJsonObject else null
    }

    @JvmStatic
    fun getArrayIgnoreCase(obj: JsonObject?, key: String?): JsonArray? {
        val el = getIgnoreCase(obj, key)
        return if (el != null && el.isJsonArray) el.asJsonArray else null
    }

    @JvmStatic
    fun getStringIgnoreCase(obj: JsonObject?, key: String?): String? {
        val el = getIgnoreCase(obj, key)
        // asString turns numbers and booleans into text; JsonNull is not a primitive and gives
        // null.
        return if (el != null && el.isJsonPrimitive) el.asString else null
    }

    @JvmStatic
    fun getBooleanIgnoreCase(obj: JsonObject?, key: String?): Boolean? {
        val el = getIgnoreCase(obj, key)
        // Only real JSON booleans count, so the string "true" yields null.
        return if (el != null && el.isJsonPrimitive && el.asJsonPrimitive.isBoolean) el.asBoolean else null
    }

    @JvmStatic
    fun getBooleanIgnoreCase(obj: JsonObject?, key: String?, fallback: Boolean): Boolean {
        // The fallback applies both when the key is absent and when its value is not a boolean.
        return getBooleanIgnoreCase(obj, key) ?: fallback
    }

    @JvmStatic
    fun normalizeLangKey(key: String?): String? {
        // Locale.ROOT keeps the lowercasing independent of the default locale, for example Turkish
        // dotted and dotless i.
        return key?.lowercase(Locale.ROOT)
    }

    @JvmStatic
    fun removeIgnoreCase(obj: JsonObject?, key: String?) {
        if (obj == null || key == null) return
        // An exact key is removed first; otherwise only the first case-insensitive match goes,
        // even if other case variants remain.
        if (obj.has(key)) {
            obj.remove(key)
            return
        }
        var matched: String? = null
        for (k in obj.keySet()) {
            if (k != null && k.equals(key, ignoreCase = true)) {
                matched = k
                break
            }
        }
        if (matched != null) obj.remove(matched)
    }

    /**
     * Thin forwarding layer, so every format call in this object goes through one place.
     */
    private object DcFormatBridge {
        fun read(path: Path): JsonObject? = DlcDcFormatUtil.read(path)
        fun readGeneric(path: Path): JsonObject? = DlcDcFormatUtil.readGeneric(path)
        fun write(path: Path, obj: JsonObject?): Boolean = DlcDcFormatUtil.write(path, obj)
        fun writeGeneric(path: Path, obj: JsonObject?): Boolean = DlcDcFormatUtil.writeGeneric(path, obj)
        fun toDcPath(path: Path?): Path? = DlcDcFormatUtil.toDcPath(path)
        fun isDcName(name: String): Boolean = DlcDcFormatUtil.isDcName(name)
        fun stripConfigExtension(name: String): String? = DlcDcFormatUtil.stripConfigExtension(name)
    }

    private fun isInfoPath(path: Path?): Boolean {
        if (path == null) return false
        // Backslashes become slashes so that Windows paths match too. Because the pattern is
        // /info/, a path such as dlc/Info/a.dc matches, while a relative info/a.dc with no leading
        // segment does not.
        val normalized = path.toString().replace('\\', '/').lowercase(Locale.ROOT)
        return normalized.contains("/info/")
    }

    private fun isNoticeConfigPath(path: Path?): Boolean {
        if (path == null || path.fileName == null) return false
        // Notice.dc gives the base Notice, which matches; a null base compares false.
        val base = DcFormatBridge.stripConfigExtension(path.fileName.toString())
        return "notice".equals(base, ignoreCase = true)
    }

    private fun stripDownloadKeys(input: JsonObject?): JsonObject? {
        if (input == null) return null
        // Building a new object leaves the caller's object with all its keys.
        val out = JsonObject()
        for ((key, value) in input.entrySet()) {
            if (key == null) continue
            // The six keys are matched ignoring case, so DirectURL or PRIORITY is dropped as well.
            if (key.equals("modrinth_projectid", ignoreCase = true) ||
                key.equals("modrinth_versionid", ignoreCase = true) ||
                key.equals("curseforge_projectid", ignoreCase = true) ||
                key.equals("curseforge_fileid", ignoreCase = true) ||
                key.equals("directUrl", ignoreCase = true) ||
                key.equals("priority", ignoreCase = true)
            ) {
                continue
            }
            out.add(key, value)
        }
        return out
    }
}
