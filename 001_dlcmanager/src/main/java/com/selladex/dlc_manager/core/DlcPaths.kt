/*
 * Builds the DLC manager's standard locations from the game directory and DlcConfig, and turns
 * path strings stored in install records into normalized absolute paths. Parsing is lenient: if
 * Path.of rejects a string, it is retried once after control characters are turned back into
 * backslash escapes. Blank input or input that is still invalid yields null.
 * isAppliedTargetDirectory then decides whether such a target counts as a directory.
 */
package com.selladex.dlc_manager.core

import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path

object DlcPaths {
    @JvmStatic fun gameDir(): Path = CrossPlatformRuntime.gameDir()
    @JvmStatic fun dlcRoot(): Path = DlcConfig.getDlcRoot()
    @JvmStatic fun tmpRoot(): Path = dlcRoot().resolve("tmp")
    @JvmStatic fun modsDir(): Path = gameDir().resolve("mods")
    @JvmStatic fun resourcePacksDir(): Path = DlcConfig.getResourcepackRoot()
    @JvmStatic fun taczDir(): Path = gameDir().resolve("tacz")
    @JvmStatic fun datapackStagingDir(): Path = DlcConfig.getDatapackRoot()

    /**
     * 解析安装记录中的目标路径：相对路径以游戏根目录为基准，结果已规范化
     */
    @JvmStatic fun resolveAppliedTarget(raw: String?): Path? {
        val candidate = parsePathLenient(raw) ?: return null
        // A relative entry such as "mods/x.jar" becomes gameDir/mods/x.jar; normalize() then
        // collapses any "." or ".." segments.
        val absolute = if (candidate.isAbsolute) candidate else gameDir().resolve(candidate)
        return absolute.normalize()
    }

    @JvmStatic fun resolveAgainstGameDir(raw: String?): Path? {
        val candidate = parsePathLenient(raw) ?: return null
        val absolute = if (candidate.isAbsolute) candidate else gameDir().resolve(candidate)
        return absolute.normalize()
    }

    // 解析失败时，把误被反转义的控制字符还原为反斜杠序列后再试一次
    @JvmStatic fun parsePathLenient(raw: String?): Path? {
        if (raw == null || raw.isBlank()) return null
        return try {
            Path.of(raw)
        } catch (_: InvalidPathException) {
            val repaired = repairEscapedControlChars(raw)
            // An unchanged string would fail in exactly the same way, so the method gives up
            // instead of parsing it again.
            if (repaired == raw || repaired.isBlank()) return null
            try {
                Path.of(repaired)
            } catch (_: InvalidPathException) {
                null
            }
        }
    }

    @JvmStatic fun isAppliedTargetDirectory(raw: String?, resolved: Path?, source: Path?): Boolean {
        // A trailing separator marks a directory even when nothing exists on disk yet.
        if (raw != null && (raw.endsWith("/") || raw.endsWith("\\"))) return true
        if (source != null && Files.isDirectory(source)) return true
        // A target that does not exist yet counts as a directory; a null resolved path counts as a
        // file.
        return resolved?. let { !Files.exists(it) || Files.isDirectory(it) } ?: false
    }

    /**
     * For example, "C:<tab>mp" becomes "C:\tmp", restoring the backslash that was read as a tab
     * escape.
     */
    private fun repairEscapedControlChars(raw: String): String {
        val out = StringBuilder(raw.length + 8)
        var repaired = false
        for (ch in raw) {
            when (ch) {
                '\n' -> { out.append("\\n"); repaired = true }
                '\r' -> { out.append("\\r"); repaired = true }
                '\t' -> { out.append("\\t"); repaired = true }
                '\b' -> { out.append("\\b"); repaired = true }
                '\u000C' -> { out.append("\\f"); repaired = true }
                else -> out.append(ch)
            }
        }
        // Returns the same instance when nothing was replaced, which lets parsePathLenient detect
        // "no repair" by comparison.
        return if (repaired) out.toString() else raw
    }
}
