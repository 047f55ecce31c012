/*
 * Turns an indentation-based text format into a Gson JsonObject tree, one line at a time. Each
 * line is cleaned by stripComment and measured by countLeadingSpaces. A stack of Frame entries
 * then decides which object or array the line belongs to. "[name]" headers and "key:" lines push
 * containers, while "key = value" lines and array items go through parseValue. parseValue may read
 * further lines for triple-quoted or bracketed values, and parseScalar gives the text its JSON
 * type.
 */
package com.selladex.dlc_manager.client.update

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.util.ArrayDeque
import kotlin.jvm.JvmStatic

object DlcUpdateDcParser {

    private val gson: Gson = GsonBuilder().create()

    /**
     * One open container on the parse stack; each factory sets exactly one of obj or array.
     * sectionObject marks the root and "[name]" objects, which, unlike "key:" objects, are not
     * closed by a following line at their own indent. The root's indent of -1 sits below that of
     * any real line.
     */
    private data class Frame(
        val indent: Int,
        val obj: JsonObject?,
        val array: JsonArray?,
        val parentObject: JsonObject?,
        val keyInParent: String?,
        val sectionObject: Boolean
    ) {
        companion object {
            fun root(root: JsonObject): Frame {
                return Frame(-1, root, null, null, null, true)
            }

            fun obj(indent: Int, obj: JsonObject, parent: JsonObject, keyInParent: String): Frame {
                return Frame(indent, obj, null, parent, keyInParent, false)
            }

            fun sectionObject(indent: Int, obj: JsonObject, parent: JsonObject, keyInParent: String): Frame {
                return Frame(indent, obj, null, parent, keyInParent, true)
            }

            fun array(indent: Int, array: JsonArray): Frame {
                return Frame(indent, null, array, null, null, false)
            }
        }
    }

    /**
     * nextIndex is the last line the value used, not the next line to read, so callers add 1.
     */
    private data class ParseValue(val value: JsonElement, val nextIndex: Int)

    @JvmStatic
    fun parse(text: String?): JsonObject? {
        /**
         * A null text gives null; any other text gives a root object, which is empty if no line
         * matches a known form.
         */
        if (text == null) return null

        val lines = text.split(Regex("\\R")).toMutableList()
        val root = JsonObject()
        val stack = ArrayDeque<Frame>()
        stack.push(Frame.root(root))

        var i = 0
        while (i < lines.size) {
            var rawLine = lines[i]
            // Without this, a byte order mark would stay in front of the first line's content and
            // become part of its key.
            if (i == 0 && rawLine.startsWith("\ufeff")) {
                rawLine = rawLine.substring(1)
            }

            val withoutComment = stripComment(rawLine)
            if (withoutComment.isBlank()) {
                i++
                continue
            }

            // Only spaces count, so a tab-indented line measures 0 here; its tabs are removed by
            // trim instead.
            val indent = countLeadingSpaces(withoutComment)
            val content = withoutComment.substring(indent).trim()
            if (content.isBlank()) {
                i++
                continue
            }

            // The length check needs at least one character between the brackets, so "[]" is not a
            // header.
            val isSectionHeader = content.startsWith("[") && content.endsWith("]") && content.length >= 3
            // Pops frames until the top one can hold this line; the root is never popped. A header
            // closes every frame at its indent or deeper. Other lines close deeper frames and a
            // "key:" object at the same indent. Example: with "[a]" at 0 and "x = 1" at 0, x stays
            // in a, and a later "[b]" at 0 pops a.
            while (stack.size > 1) {
                val top = stack.peek()
                val shouldPop = when {
                    isSectionHeader -> indent <= top.indent
                    indent < top.indent -> true
                    indent == top.indent && top.obj != null && !top.sectionObject -> {
                        true
                    }
                    else -> false
                }
                if (!shouldPop) {
                    break
                }
                stack.pop()
            }

            val current = stack.peek()

            if (isSectionHeader) {
                val header = content.substring(1, content.length - 1).trim()
                // A header directly under a "[del]" array has no object to attach to, so it is
                // dropped.
                if (header.isBlank() || current.obj == null) {
                    i++
                    continue
                }

                // A "[del]" section holds a list of items rather than key/value pairs
                if (header.equals("del", ignoreCase = true)) {
                    // Reusing an existing array or object lets a repeated header add to its
                    // earlier entries. The key keeps the header's own case.
                    val arr = getOrCreateArray(current.obj, header)
                    stack.push(Frame.array(indent, arr))
                } else {
                    val child = getOrCreateObject(current.obj, header)
                    stack.push(Frame.sectionObject(indent, child, current.obj, header))
                }
                i++
                continue
            }

            // Inside an array every line is an item, even one shaped like a key; one trailing
            // comma is removed first.
            if (current.array != null) {
                var item = content
                if (item.endsWith(",")) {
                    item = item.substring(0, item.length - 1).trim()
                }
                if (item.isBlank()) {
                    i++
                    continue
                }

                val parsed = parseValue(lines, i, item)
                current.array.add(parsed.value)
                i = parsed.nextIndex + 1
                continue
            }

            // A "key:" line with no "=" opens a nested object for the deeper-indented lines that
            // follow; a blank key pushes nothing.
            if (content.endsWith(":") && !content.contains("=") && current.obj != null) {
                val key = unquoteKey(content.substring(0, content.length - 1).trim())
                if (key.isNotBlank()) {
                    val child = getOrCreateObject(current.obj, key)
                    stack.push(Frame.obj(indent, child, current.obj, key))
                }
                i++
                continue
            }

            // Only the first "=" splits, so the value may itself contain "=". Lines that match no
            // form, or have a blank key, are ignored.
            val eq = content.indexOf('=')
            if (eq >= 0 && current.obj != null) {
                val key = unquoteKey(content.substring(0, eq).trim())
                val valueText = content.substring(eq + 1).trim()
                if (key.isNotBlank()) {
                    val parsed = parseValue(lines, i, valueText)
                    current.obj.add(key, parsed.value)
                    i = parsed.nextIndex + 1
                    continue
                }
            }

            i++
        }

        return root
    }

    /**
     * A key holding a non-object value is replaced by a new empty object; getOrCreateArray does
     * the same for arrays.
     */
    private fun getOrCreateObject(parent: JsonObject, key: String): JsonObject {
        val existing = parent.get(key)
        if (existing != null && existing.isJsonObject) {
            return existing.asJsonObject
        }
        val child = JsonObject()
        parent.add(key, child)
        return child
    }

    private fun getOrCreateArray(parent: JsonObject, key: String): JsonArray {
        val existing = parent.get(key)
        if (existing != null && existing.isJsonArray) {
            return existing.asJsonArray
        }
        val arr = JsonArray()
        parent.add(key, arr)
        return arr
    }

    /**
     * Strips one pair of matching outer quotes without unescaping; a null key becomes empty, which
     * callers treat as blank.
     */
    private fun unquoteKey(key: String?): String {
        if (key == null) return ""
        val trimmed = key.trim()
        if (trimmed.length >= 2 && ((trimmed.startsWith("\"") && trimmed.endsWith("\"")) || (trimmed.startsWith("'") && trimmed.endsWith("'")))) {
            return trimmed.substring(1, trimmed.length - 1)
        }
        return trimmed
    }

    private fun parseValue(lines: List<String>, startIndex: Int, first: String?): ParseValue {
        val value = first?.trim() ?: ""

        // Later lines are taken raw, untrimmed and with comments kept, and are joined by newlines
        // up to the closing delimiter. Text after the delimiter is dropped, and an unclosed block
        // runs to the last line. Example: 'a = """x' then 'y"""' gives "x\ny" and ends on the
        // second line.
        if (value.startsWith("\"\"\"") || value.startsWith("'''")) {
            val delimiter = if (value.startsWith("\"\"\"")) "\"\"\"" else "'''"
            val text = StringBuilder()
            var index = startIndex
            var remaining = value.substring(3)

            while (true) {
                val end = remaining.indexOf(delimiter)
                if (end >= 0) {
                    text.append(remaining, 0, end)
                    break
                }

                text.append(remaining)
                if (index + 1 >= lines.size) {
                    break
                }
                text.append('\n')
                index++
                remaining = lines[index]
            }

            return ParseValue(JsonPrimitive(text.toString()), index)
        }

        // Further lines are comment-stripped and trimmed, then appended until the count from
        // containerDelta reaches zero or the text ends; blank lines are skipped but still
        // consumed. Example: '[', '1,', '2]' give depths 1, 1, 0 and the text "[\n1,\n2]".
        if (value.startsWith("[") || value.startsWith("{")) {
            val raw = StringBuilder(value)
            var depth = containerDelta(value)
            var index = startIndex
            while (depth > 0 && index + 1 < lines.size) {
                index++
                val line = stripComment(lines[index]).trim()
                if (line.isEmpty()) continue
                raw.append('\n').append(line)
                depth += containerDelta(line)
            }
            return ParseValue(parseScalar(raw.toString().trim()), index)
        }

        return ParseValue(parseScalar(value), startIndex)
    }

    /**
     * Counts opening minus closing brackets and braces outside single- or double-quoted strings,
     * where a backslash escapes the next character. Quote state starts fresh on each call, so each
     * line is counted on its own.
     */
    private fun containerDelta(text: String): Int {
        var delta = 0
        var inString = false
        var quote = '\u0000'
        var escaping = false

        for (i in text.indices) {
            val c = text[i]
            if (inString) {
                if (escaping) {
                    escaping = false
                } else if (c == '\\') {
                    escaping = true
                } else if (c == quote) {
                    inString = false
                }
                continue
            }

            when (c) {
                '"', '\'' -> {
                    inString = true
                    quote = c
                }
                '[', '{' -> delta++
                ']', '}' -> delta--
            }
        }
        return delta
    }

    /**
     * Checks run in this order: quoted strings, then true/false/null in any case, then empty
     * containers, then Gson for bracketed text, then numbers. Anything else stays as the trimmed
     * text.
     */
    private fun parseScalar(raw: String?): JsonElement {
        val value = raw?.trim() ?: ""
        if (value.isEmpty()) return JsonPrimitive("")

        if (value.startsWith("\"") && value.endsWith("\"") && value.length >= 2) {
            return JsonPrimitive(unescapeQuoted(value.substring(1, value.length - 1)))
        }

        if (value.startsWith("'") && value.endsWith("'") && value.length >= 2) {
            return JsonPrimitive(value.substring(1, value.length - 1))
        }

        if (value.equals("true", ignoreCase = true)) return JsonPrimitive(true)
        if (value.equals("false", ignoreCase = true)) return JsonPrimitive(false)
        if (value.equals("null", ignoreCase = true)) return JsonNull.INSTANCE

        if (value == "{}") return JsonObject()
        if (value == "[]") return JsonArray()

        // Any exception from Gson is swallowed, and the text falls through to number parsing and
        // then to a plain string.
        if ((value.startsWith("[") && value.endsWith("]")) || (value.startsWith("{") && value.endsWith("}"))) {
            try {
                val parsed: JsonElement? = gson.fromJson(value, JsonElement::class.java)
                if (parsed != null) {
                    return parsed
                }
            } catch (ignored: Exception) {
            }
        }

        try {
            // A dot selects Double, otherwise Long: "1.5" gives 1.5 and "42" gives 42. Text such
            // as "1e3" or "v1.2" fails to parse and stays a string.
            return if (value.contains(".")) {
                JsonPrimitive(value.toDouble())
            } else {
                JsonPrimitive(value.toLong())
            }
        } catch (ignored: NumberFormatException) {
            return JsonPrimitive(value)
        }
    }

    /**
     * Handles only \n, \r, \t, \" and \\ by plain text replacement; any other backslash sequence
     * is kept as written.
     */
    private fun unescapeQuoted(text: String): String {
        return text
            .replace("\\n", "\n")
            .replace("\\r", "\r")
            .replace("\\t", "\t")
            .replace("\\\"", "\"")
            .replace("\\\\", "\\")
    }

    /**
     * Cuts the line at the first "#" or "//" outside quotes and keeps quoted text with its quote
     * marks. For example, 'a = "x#y" # note' becomes 'a = "x#y" '.
     */
    private fun stripComment(line: String?): String {
        val text = line ?: return ""
        val out = StringBuilder(text.length)
        var inString = false
        var quote = '\u0000'
        var escaping = false
        var i = 0

        while (i < text.length) {
            val c = text[i]
            if (inString) {
                out.append(c)
                if (escaping) {
                    escaping = false
                } else if (c == '\\') {
                    escaping = true
                } else if (c == quote) {
                    inString = false
                }
                i++
                continue
            }

            if (c == '"' || c == '\'') {
                inString = true
                quote = c
                out.append(c)
                i++
                continue
            }

            if (c == '#' || (c == '/' && i + 1 < text.length && text[i + 1] == '/')) {
                break
            }

            out.append(c)
            i++
        }
        return out.toString()
    }

    private fun countLeadingSpaces(text: String): Int {
        var i = 0
        while (i < text.length && text[i] == ' ') {
            i++
        }
        return i
    }
}
