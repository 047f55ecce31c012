/*
 * Extracts a download's file name from an HTTP Content-Disposition header.
 * extractFileNameFromHeaders reads the header from a connection and hands it to
 * parseContentDisposition. That method cuts out the filename parameter, drops double quotes,
 * decodes the extended filename* form through decodeFilenameStar and passes the result through
 * DlcDownloadUtil.stripQuery. A null connection or a blank header gives null.
 */
package com.selladex.dlc_manager.client.download

import java.net.HttpURLConnection
import java.net.URLDecoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.Locale

object DlcDownloadHeaderUtil {
    @JvmStatic
    fun extractFileNameFromHeaders(connection: HttpURLConnection?): String? {
        if (connection == null) {
            return null
        }
        return parseContentDisposition(connection.getHeaderField("Content-Disposition"))
    }

    @JvmStatic
    fun parseContentDisposition(disposition: String?): String? {
        if (disposition.isNullOrBlank()) {
            return null
        }
        val lower = disposition.lowercase(Locale.ROOT)
        // The plain filename= parameter is searched first, so it wins when a header carries both
        // forms. filename*= is used only when no plain one exists, because the asterisk sits
        // between "filename" and "=".
        var idx = lower.indexOf("filename=")
        var isStar = false
        if (idx < 0) {
            idx = lower.indexOf("filename*=")
            isStar = idx >= 0
        }
        if (idx < 0) {
            return null
        }
        var value = disposition.substring(idx)
        val equals = value.indexOf('=')
        if (equals >= 0) {
            value = value.substring(equals + 1).trim()
        }
        val semi = value.indexOf(';')
        if (semi >= 0) {
            value = value.substring(0, semi).trim()
        }
        value = value.replace("\"", "")
        if (isStar) {
            value = decodeFilenameStar(value)
        }
        return DlcDownloadUtil.stripQuery(value)
    }

    // Extended value form: charset'language'percent-encoded-name
    private fun decodeFilenameStar(value: String): String {
        val trimmed = value.trim()
        var data = trimmed
        var charset: Charset = StandardCharsets.UTF_8
        val first = trimmed.indexOf('\'')
        val second = if (first >= 0) trimmed.indexOf('\'', first + 1) else -1
        // first > 0 requires a non-empty charset segment; otherwise the whole trimmed value is
        // decoded as UTF-8. For "UTF-8''a%20b.zip" the charset is UTF-8 and data becomes
        // "a%20b.zip", which decodes to "a b.zip". An unknown charset name keeps UTF-8, and
        // malformed escapes return data undecoded.
        if (first > 0 && second > first) {
            val charsetName = trimmed.substring(0, first).trim()
            data = trimmed.substring(second + 1)
            if (charsetName.isNotBlank()) {
                try {
                    charset = Charset.forName(charsetName)
                } catch (_: Exception) {
                }
            }
        }
        return try {
            URLDecoder.decode(data, charset)
        } catch (_: IllegalArgumentException) {
            data
        }
    }
}
