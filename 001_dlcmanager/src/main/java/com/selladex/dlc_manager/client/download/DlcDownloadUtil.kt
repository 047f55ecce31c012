/*
 * Derives file names from URLs or header values, makes them usable on disk, and computes file
 * digests for comparison with hashes cleaned by normalizeHash. No member keeps state, and each one
 * answers null or false instead of throwing on null, blank or unreadable input.
 */
package com.selladex.dlc_manager.client.download

import java.io.InputStream
import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale

/**
 * 下载相关的文件名与校验工具。
 */
object DlcDownloadUtil {
    /**
     * Matches path separators, the characters : * ? " < > | and control characters.
     */
    private val ILLEGAL_CHARS = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")
    /**
     * The name must not start with '.' and must end in a dot plus 1 to 8 ASCII letters or digits,
     * so "pack.zip" matches while ".zip" and "README" do not.
     */
    private val EXTENSION = Regex("^[^.].*\\.[A-Za-z0-9]{1,8}$")
    /**
     * A leading algorithm label such as "sha1:", "SHA-256 = " or "md5=", ignoring case.
     */
    private val HASH_PREFIX = Regex("^(?i)(sha-?1|sha-?256|sha-?512|md5)\\s*[:=]\\s*")

    /**
     * 清理文件名：去掉查询串与路径部分，替换非法字符；为空时返回 null。
     */
    @JvmStatic
    fun sanitizeFileName(name: String?): String? {
        var value = stripQuery(name) ?: return null
        // Only the part after the last '/' or '\' is kept, so "a/b\c.zip?x=1" gives "c.zip".
        val slash = maxOf(value.lastIndexOf('/'), value.lastIndexOf('\\'))
        if (slash >= 0) {
            value = value.substring(slash + 1)
        }
        // Trailing dots and spaces are trimmed after replacement, so "bad:name. " gives
        // "bad_name".
        value = value.replace(ILLEGAL_CHARS, "_").trim().trimEnd('.', ' ')
        return if (value.isBlank()) null else value
    }

    /**
     * 从 URL 路径中取最后一段作为文件名（已解码，不含查询串）。
     */
    @JvmStatic
    fun extractFileNameFromUrl(url: String?): String? {
        if (url.isNullOrBlank()) {
            return null
        }
        val path = try {
            // rawPath keeps percent escapes, and they are decoded per segment below, so an encoded
            // "%2F" cannot split a segment. An unparsable URL falls back to the whole string
            // without its query.
            URI(url.trim()).rawPath
        } catch (_: URISyntaxException) {
            stripQuery(url)
        } ?: return null
        // The last non-blank segment is used, so a trailing slash is ignored: ".../a.zip/" gives
        // "a.zip".
        val segment = path.split('/').lastOrNull { it.isNotBlank() } ?: return null
        val decoded = decodeUrlPathSegment(segment).trim()
        return if (decoded.isEmpty()) null else decoded
    }

    /**
     * 判断是否像一个带扩展名的文件名（否则需要从响应头获取）。
     */
    @JvmStatic
    fun isLikelyFileName(name: String?): Boolean {
        if (name.isNullOrBlank()) {
            return false
        }
        val value = name.trim()
        // Any path, query or fragment character means the value is not a bare file name.
        if (value.any { it == '/' || it == '\\' || it == '?' || it == '#' }) {
            return false
        }
        return EXTENSION.matches(value)
    }

    @JvmStatic
    fun stripQuery(value: String?): String? {
        if (value == null) {
            return null
        }
        // Cuts at the first '?' or '#' and trims the result.
        val cut = value.indexOfFirst { it == '?' || it == '#' }
        return (if (cut >= 0) value.substring(0, cut) else value).trim()
    }

    /**
     * 百分号解码，但保留 '+'（路径中的 '+' 不是空格）。
     */
    @JvmStatic
    fun decodeUrlPathSegment(segment: String): String {
        return try {
            // '+' is first escaped as %2B so it survives decoding: "a+b%20c" gives "a+b c". A
            // malformed escape returns the segment undecoded.
            URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8)
        } catch (_: IllegalArgumentException) {
            segment
        }
    }

    /**
     * 规范化哈希值：去掉 "sha1:" / "md5=" 等前缀与空白；保留大小写（Content-MD5 为 base64）。
     */
    @JvmStatic
    fun normalizeHash(value: String?): String? {
        if (value == null) {
            return null
        }
        // Only one leading label is removed, then all whitespace; letter case is kept.
        return value.trim().replaceFirst(HASH_PREFIX, "").filterNot { it.isWhitespace() }
    }

    @JvmStatic
    fun computeHashHex(path: Path?, algorithm: String?): String? {
        val digest = digest(path, algorithm) ?: return null
        val builder = StringBuilder(digest.size * 2)
        for (b in digest) {
            // Two lowercase hex digits per byte.
            builder.append(String.format(Locale.ROOT, "%02x", b.toInt() and 0xff))
        }
        return builder.toString()
    }

    @JvmStatic
    fun computeMd5Base64(path: Path?): String? {
        val digest = digest(path, "MD5") ?: return null
        // Base64 form, for comparison with header-style MD5 values.
        return Base64.getEncoder().encodeToString(digest)
    }

    private fun digest(path: Path?, algorithm: String?): ByteArray? {
        // Gives null for a null path, a blank algorithm or a path that is not a regular file.
        if (path == null || algorithm.isNullOrBlank() || !Files.isRegularFile(path)) {
            return null
        }
        return try {
            // An unsupported algorithm name or a read error is caught and gives null.
            val md = MessageDigest.getInstance(jcaName(algorithm))
            Files.newInputStream(path).use { input: InputStream ->
                val buffer = ByteArray(8192)
                var read = input.read(buffer)
                while (read >= 0) {
                    md.update(buffer, 0, read)
                    read = input.read(buffer)
                }
            }
            md.digest()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Accepts names with or without the hyphen, in any case; other names pass through trimmed.
     */
    private fun jcaName(algorithm: String): String {
        return when (algorithm.trim().lowercase(Locale.ROOT)) {
            "sha1", "sha-1" -> "SHA-1"
            "sha256", "sha-256" -> "SHA-256"
            "sha512", "sha-512" -> "SHA-512"
            "md5" -> "MD5"
            else -> algorithm.trim()
        }
    }
}
