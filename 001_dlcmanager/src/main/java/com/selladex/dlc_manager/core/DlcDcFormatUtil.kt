/*
 * Converts a bracketed-section, indentation-sensitive text format into Gson JsonObjects and back,
 * in two flavours. The DLC flavour (read and write) builds a tree of DlcNode objects by walking
 * lines against a stack of Frames keyed by leading-space count, flattens each node to JSON, and
 * writes nodes back in a fixed section order with child nodes indented two spaces deeper. The
 * generic flavour (readGeneric and writeGeneric) maps any header to a nested JsonObject through a
 * GenericFrame stack, and treats dotted headers as paths from the root. Both readers share
 * stripComment, parseValue and parseScalar, and both writers share formatStringValue and
 * escapeString. File errors come back as null or false instead of being thrown.
 */
package com.selladex.dlc_manager.core

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.ArrayDeque
import java.util.Locale

/**
 * Holds no fields besides the constant and compactGson, so every method's result depends only on
 * its arguments and the file it touches.
 */
object DlcDcFormatUtil {
    const val DC_EXTENSION = ".dc"

    private val compactGson: Gson = GsonBuilder().disableHtmlEscaping().create()

    @JvmStatic
    fun isDcName(name: String?): Boolean {
        return name?.lowercase(Locale.ROOT)?.endsWith(DC_EXTENSION) == true
    }

    @JvmStatic
    fun toDcPath(path: Path?): Path? {
        if (path == null) return null
        val fileName = path.fileName?.toString() ?: path.toString()
        val base = stripConfigExtension(fileName)
        val parent = path.parent
        return if (parent == null) Path.of(base + DC_EXTENSION) else parent.resolve(base + DC_EXTENSION)
    }

    @JvmStatic
    fun resolveConfigPath(dir: Path?, baseName: String?): Path? {
        if (dir == null || baseName.isNullOrBlank()) return null
        return dir.resolve(baseName + DC_EXTENSION)
    }

    @JvmStatic
    fun stripConfigExtension(name: String?): String {
        if (name == null) return ""
        val lower = name.lowercase(Locale.ROOT)
        return if (lower.endsWith(DC_EXTENSION)) name.substring(0, name.length - DC_EXTENSION.length) else name
    }

    @JvmStatic
    fun read(path: Path?): JsonObject? {
        if (path == null || !Files.exists(path)) return null
        val lines: List<String>
        try {
            lines = Files.readAllLines(path)
        } catch (ignored: IOException) {
            return null
        }
        val root = DlcNode()
        val stack = ArrayDeque<Frame>()
        // The root frame has indent -1 and every pop is guarded by size > 1, so the root is never
        // removed and findNearestNode always finds a node during this loop.
        stack.push(Frame.root(root))

        var index = 0
        while (index < lines.size) {
            var raw = lines[index]
            // Drop a UTF-8 byte order mark on the first line
            if (index == 0 && raw.startsWith("\uFEFF")) raw = raw.substring(1)
            // Comments are cut before indentation is measured, so a line holding only a comment is
            // skipped like a blank one.
            val noComment = stripComment(raw)
            if (noComment.isBlank()) {
                index++
                continue
            }

            // Only spaces count as indentation; a tab-indented line is treated as column 0.
            val indent = countLeadingSpaces(noComment)
            val content = noComment.substring(indent).trim()
            if (content.isBlank()) {
                index++
                continue
            }

            // The length check leaves "[]" out of header handling; it then falls through and is
            // dropped because it has no "=".
            if (content.startsWith("[") && content.endsWith("]") && content.length >= 3) {
                val header = content.substring(1, content.length - 1).trim()
                // A header closes every open frame at the same or deeper indentation, so a header
                // at indent 2 ends the previous sibling block at indent 2 together with anything
                // nested inside it.
                while (stack.size > 1 && stack.peek().indent >= indent) {
                    stack.pop()
                }
                // Column-0 relation headers always belong to the root: after "[dependencies.x]" at
                // column 0, a following "[dependencies.y]" at column 0 must not attach y under x,
                // so the stack is reset to the root first.
                if (indent == 0 && (header == "dependencies" || header == "conflicts" || !isQuotedKey(header) && header.startsWith("dependencies."))) {
                    while (stack.size > 1) stack.pop()
                }
                // A dotted header creates or reuses the named child node and pushes it at the
                // header's own indentation; write places the child's sections two spaces deeper,
                // so they stack above this frame instead of popping it. Repeating the header
                // merges into the same node through computeIfAbsent.
                if (!isQuotedKey(header) && header.startsWith("dependencies.")) {
                    val parent = findNearestNode(stack)
                    val depKey = unquoteKey(header.substringAfter("dependencies."))
                    if (parent != null && depKey.isNotBlank()) {
                        val child = parent.dependencies.computeIfAbsent(depKey) { DlcNode() }
                        stack.push(Frame.node(indent, child))
                    }
                } else if (header == "dependencies") {
                    val parent = findNearestNode(stack)
                    if (parent != null) stack.push(Frame.relationContainer(indent, parent, "dependencies"))
                } else if (header == "conflicts") {
                    val parent = findNearestNode(stack)
                    if (parent != null) stack.push(Frame.relationContainer(indent, parent, "conflicts"))
                } else if (isSectionHeader(header)) {
                    val parent = findNearestNode(stack)
                    if (parent != null) stack.push(Frame.section(indent, parent, header))
                } else if (stack.peek().type == FrameType.RELATION_CONTAINER) {
                    val relation = stack.peek().section
                    val childToken = unquoteKey(header)
                    val parent = stack.peek().node
                    if (relation == "dependencies") {
                        val child = parent.dependencies.computeIfAbsent(childToken) { DlcNode() }
                        stack.push(Frame.node(indent, child))
                    } else if (relation == "conflicts") {
                        parent.conflictEntries.add(childToken)
                    }
                }
                index++
                continue
            }

            // A "name:" line opens a dependency node or records a conflict only when, after
            // indentation pops, the top frame is a relation container; otherwise it only closes
            // frames and is dropped.
            if (content.endsWith(":") && content.length >= 2 && !content.contains("=")) {
                while (stack.size > 1 && stack.peek().indent >= indent) stack.pop()
                if (stack.peek().type == FrameType.RELATION_CONTAINER) {
                    val depKey = unquoteKey(content.substring(0, content.length - 1).trim())
                    if (depKey.isNotBlank()) {
                        val parent = stack.peek().node
                        if (stack.peek().section == "dependencies") {
                            val child = parent.dependencies.computeIfAbsent(depKey) { DlcNode() }
                            stack.push(Frame.node(indent, child))
                        } else if (stack.peek().section == "conflicts") {
                            parent.conflictEntries.add(depKey)
                        }
                    }
                }
                index++
                continue
            }

            // Bare entry lines do not pop frames, so their indentation is irrelevant as long as
            // the container is still on top.
            if (stack.peek().type == FrameType.RELATION_CONTAINER && !content.contains("=")) {
                val relation = stack.peek().section
                val parent = stack.peek().node
                val entry = unquoteKey(content)
                if (entry.isNotBlank()) {
                    if (relation == "dependencies") parent.dependencyEntries.add(entry)
                    else if (relation == "conflicts") parent.conflictEntries.add(entry)
                }
                index++
                continue
            }

            val eq = content.indexOf('=')
            // Lines without "=" outside a relation container carry nothing and are skipped.
            if (eq < 0) {
                index++
                continue
            }
            val key = content.substring(0, eq).trim()
            val valueText = content.substring(eq + 1).trim()
            // parseValue may consume continuation lines and reports the last one it used, so the
            // loop resumes one line after that.
            val parsed = parseValue(lines, index, valueText)
            index = parsed.nextIndex + 1
            // Unlike the generic reader, the key is kept exactly as written, quotes included.
            assignValue(stack, key, parsed.value)
        }

        return root.toJsonObject()
    }

    @JvmStatic
    fun write(ordered: JsonObject?): String {
        if (ordered == null) return ""
        val out = StringBuilder(512)
        writeNode(out, ordered, 0, true)
        return out.toString()
    }

    @JvmStatic
    fun write(path: Path?, ordered: JsonObject?): Boolean {
        if (path == null || ordered == null) return false
        try {
            if (path.parent != null) Files.createDirectories(path.parent)
            Files.writeString(path, write(ordered))
            return true
        } catch (ignored: IOException) {
            return false
        }
    }

    @JvmStatic
    fun readGeneric(path: Path?): JsonObject? {
        if (path == null || !Files.exists(path)) return null
        val lines: List<String>
        try {
            lines = Files.readAllLines(path)
        } catch (ignored: IOException) {
            return null
        }
        return readGenericLines(lines)
    }

    @JvmStatic
    fun readElement(path: Path?): JsonElement? {
        if (path == null || !Files.exists(path)) return null
        if (isDcName(path.fileName?.toString())) return readGeneric(path)
        return null
    }

    @JvmStatic
    fun readObject(path: Path?): JsonObject? {
        val element = readElement(path)
        return if (element != null && element.isJsonObject) element.asJsonObject else null
    }

    @JvmStatic
    fun readGenericText(text: String?): JsonObject? {
        if (text == null) return null
        return readGenericLines(text.split("\\R".toRegex()))
    }

    @JvmStatic
    fun writeGeneric(obj: JsonObject?): String {
        if (obj == null) return ""
        val out = StringBuilder(512)
        writeGenericRoot(out, obj)
        return out.toString()
    }

    @JvmStatic
    fun writeGeneric(path: Path?, obj: JsonObject?): Boolean {
        if (path == null || obj == null) return false
        try {
            if (path.parent != null) Files.createDirectories(path.parent)
            Files.writeString(path, writeGeneric(obj))
            return true
        } catch (ignored: IOException) {
            return false
        }
    }

    /**
     * The root frame has indent -1 and no name, so it survives every indentation pop and is never
     * treated as a relation section.
     */
    private fun readGenericLines(lines: List<String>?): JsonObject? {
        if (lines == null) return null

        val root = JsonObject()
        val stack = ArrayDeque<GenericFrame>()
        stack.push(GenericFrame(-1, root, null))

        var index = 0
        while (index < lines.size) {
            var raw = lines[index]
            if (index == 0 && raw.startsWith("\uFEFF")) raw = raw.substring(1)
            val noComment = stripComment(raw)
            if (noComment.isBlank()) {
                index++
                continue
            }

            val indent = countLeadingSpaces(noComment)
            val content = noComment.substring(indent).trim()
            if (content.isBlank()) {
                index++
                continue
            }

            if (content.startsWith("[") && content.endsWith("]") && content.length >= 3) {
                val rawHeader = content.substring(1, content.length - 1).trim()
                val header = unquoteKey(rawHeader)
                // Dotted headers address a path from the root
                if (!isQuotedKey(rawHeader) && header.contains(".")) {
                    val target = ensureGenericPath(root, header)
                    stack.clear()
                    stack.push(GenericFrame(-1, root, null))
                    stack.push(GenericFrame(indent, target, header.substringAfterLast('.')))
                    index++
                    continue
                }

                // Reuses an existing object child so repeated headers merge; a non-object value
                // already under that key is replaced, because JsonObject.add overwrites.
                while (stack.size > 1 && stack.peek().indent >= indent) stack.pop()
                val parent = stack.peek().obj
                val childElement = parent.get(header)
                val child = if (childElement != null && childElement.isJsonObject)
                    childElement.asJsonObject
                else
                    JsonObject().also {
                        parent.add(header, it)
                    }
                stack.push(GenericFrame(indent, child, header))
                index++
                continue
            }

            // Inside a section named dependencies or conflicts (any case), a bare line becomes
            // name -> {}, the form writeGenericSection emits for empty relation objects.
            if (isGenericRelationSection(stack.peek().name) && !content.contains("=")) {
                val name = unquoteKey(content)
                if (name.isNotBlank()) stack.peek().obj.add(name, JsonObject())
                index++
                continue
            }

            val eq = content.indexOf('=')
            if (eq < 0) {
                index++
                continue
            }

            // Keys are unquoted here; a blank key drops the value, but its continuation lines are
            // still consumed.
            val key = unquoteKey(content.substring(0, eq).trim())
            val valueText = content.substring(eq + 1).trim()
            val parsed = parseValue(lines, index, valueText)
            index = parsed.nextIndex + 1
            if (key.isNotBlank()) {
                stack.peek().obj.add(key, parsed.value)
            }
        }
        return root
    }

    /**
     * Writes in two passes, top-level scalars first and then each object as a section. key = value
     * lines never pop frames in the reader, so a scalar written after a section would be read back
     * inside that section.
     */
    private fun writeGenericRoot(out: StringBuilder, obj: JsonObject) {
        var wroteAny = false
        for ((key, value) in obj.entrySet()) {
            if (value != null && value.isJsonObject) continue
            out.append(formatGenericKey(key)).append(" = ").append(formatGenericValue(key, value)).append('\n')
            wroteAny = true
        }
        for ((key, value) in obj.entrySet()) {
            if (value == null || !value.isJsonObject) continue
            if (wroteAny) out.append('\n')
            writeGenericSection(out, key, value.asJsonObject, 0)
            wroteAny = true
        }
    }

    /**
     * Follows the same scalars-before-subsections order as writeGenericRoot, and recurses with the
     * header two spaces deeper for each nested object.
     */
    private fun writeGenericSection(out: StringBuilder, name: String, obj: JsonObject, sectionIndent: Int) {
        indentLine(out, sectionIndent)
        out.append('[').append(formatGenericKey(name)).append(']').append('\n')

        val relationSection = isGenericRelationSection(name)
        val hasNestedSections = hasNestedGenericSections(obj)
        // A top-level section that has only scalars keeps its body at column 0. Otherwise the body
        // is indented two spaces past the header: [a] containing [b] writes a's body at 2, [b] at
        // 2 and b's body at 4.
        val bodyIndent = if (sectionIndent <= 0 && !hasNestedSections) 0 else sectionIndent + 2
        var wroteAny = false

        for ((key, value) in obj.entrySet()) {
            if (value != null && value.isJsonObject) continue
            indentLine(out, bodyIndent)
            // A string value equal to its key is written as a bare quoted name; readGenericLines
            // reads such a line back as name -> {}, not name -> "name".
            if (relationSection && isGenericRelationEntry(key, value)) {
                out.append(formatStringValue(key)).append('\n')
            } else {
                out.append(formatGenericKey(key)).append(" = ").append(formatGenericValue(key, value)).append('\n')
            }
            wroteAny = true
        }

        for ((key, value) in obj.entrySet()) {
            if (value == null || !value.isJsonObject) continue
            // Empty objects under a relation section are also written as bare names, matching how
            // the reader stores bare lines.
            if (relationSection && value.asJsonObject.entrySet().isEmpty()) {
                indentLine(out, bodyIndent)
                out.append(formatStringValue(key)).append('\n')
                wroteAny = true
                continue
            }
            // A blank line separates a subsection from anything written before it in this section.
            if (wroteAny) out.append('\n')
            writeGenericSection(out, key, value.asJsonObject, sectionIndent + 2)
            wroteAny = true
        }
    }

    /**
     * True when any direct child is an object; this decides whether the section body is indented.
     */
    private fun hasNestedGenericSections(obj: JsonObject?): Boolean {
        if (obj == null || obj.entrySet().isEmpty()) return false
        for ((_, value) in obj.entrySet()) {
            if (value != null && value.isJsonObject) return true
        }
        return false
    }

    private fun isGenericRelationSection(name: String?): Boolean {
        return name.equals("dependencies", true) || name.equals("conflicts", true)
    }

    /**
     * Matches only string primitives whose trimmed text equals the trimmed key, e.g. "modA" =
     * "modA".
     */
    private fun isGenericRelationEntry(key: String?, value: JsonElement?): Boolean {
        if (key.isNullOrBlank() || value == null || value.isJsonNull || !value.isJsonPrimitive) return false
        val primitive = value.asJsonPrimitive
        return primitive.isString && primitive.asString.trim() == key.trim()
    }

    /**
     * Blank segments are skipped, so "a..b" resolves like "a.b"; a non-object value on the path is
     * replaced by a new object.
     */
    private fun ensureGenericPath(root: JsonObject, header: String): JsonObject {
        var current = root
        for (rawPart in header.split(".")) {
            val part = rawPart.trim()
            if (part.isBlank()) continue
            val existing = current.get(part)
            current = if (existing != null && existing.isJsonObject) {
                existing.asJsonObject
            } else {
                JsonObject().also { current.add(part, it) }
            }
        }
        return current
    }

    /**
     * Requires matching quotes of one kind at both ends and at least two characters, so a lone "
     * is not quoted.
     */
    private fun isQuotedKey(text: String?): Boolean {
        if (text == null) return false
        val key = text.trim()
        return key.length >= 2 &&
            (key.startsWith("\"") && key.endsWith("\"") || key.startsWith("'") && key.endsWith("'"))
    }

    /**
     * Identifier-like keys stay bare; anything else is quoted and escaped: "my key" and "1abc" are
     * both written in quotes.
     */
    private fun formatGenericKey(key: String?): String {
        if (key == null) return "\"\""
        return if (key.matches(Regex("[A-Za-z_][A-Za-z0-9_-]*"))) key else "\"" + escapeString(key) + "\""
    }

    /**
     * A null or JsonNull value is written as bare null; parseScalar has no null case, so reading
     * it back yields the string "null".
     */
    private fun formatGenericValue(key: String?, value: JsonElement?): String {
        if (value == null || value.isJsonNull) return "null"
        if (value.isJsonPrimitive) {
            val primitive = value.asJsonPrimitive
            if (primitive.isBoolean) return if (primitive.asBoolean) "true" else "false"
            if (primitive.isNumber) return primitive.asNumber.toString()
            return formatStringValue(primitive.asString)
        }
        // Arrays under enable or conflicts are written one element per line through formatValue;
        // all other arrays and objects become one-line JSON.
        if (value.isJsonArray && isVerticalArrayKey(key)) {
            return formatValue(value)
        }
        return compactGson.toJson(value)
    }

    private fun isVerticalArrayKey(key: String?): Boolean {
        return key != null && (key.equals("enable", true) || key.equals("conflicts", true))
    }

    /**
     * Emits sections in a fixed order: [download] only when some download value is meaningful,
     * [basic] always, [dependencies] and [conflicts] only when non-empty, and [DisplayName] and
     * [tip] always. Blank separator lines are preceded by the indentation spaces, so nested blank
     * lines contain trailing spaces.
     */
    private fun writeNode(out: StringBuilder, node: JsonObject, indent: Int, root: Boolean) {
        val dependencies = node.get("dependencies")
        val depEntries = collectRelationEntries(dependencies)
        // Child nodes are stored as object values inside the dependencies object, while plain
        // names are primitives collected into depEntries.
        val hasNestedDeps = dependencies != null && dependencies.isJsonObject && dependencies.asJsonObject.entrySet().isNotEmpty()

        val conflictEntries = collectRelationEntries(node.get("conflicts"))
        val hasConflicts = conflictEntries.isNotEmpty()
        val hasDownload = hasDownloadSection(node)

        if (hasDownload) {
            if (!root) indentLine(out, indent)
            out.append("[download]").append('\n')
            // The header test needs a meaningful value, but writeDownload then prints every
            // present key, blank ones included.
            writeDownload(out, node, indent)
        }

        if (hasDownload) {
            indentLine(out, indent)
            out.append('\n')
        }
        indentLine(out, indent)
        out.append("[basic]").append('\n')
        writeBasic(out, node, indent)

        if (depEntries.isNotEmpty() || hasNestedDeps) {
            indentLine(out, indent)
            out.append('\n')
            indentLine(out, indent)
            out.append("[dependencies]").append('\n')
            for (entry in depEntries) {
                indentLine(out, indent)
                out.append(formatStringValue(entry)).append('\n')
            }

            if (dependencies != null && dependencies.isJsonObject) {
                for ((key, value) in dependencies.asJsonObject.entrySet()) {
                    // Primitive entries were already listed as names above, so only object entries
                    // become child blocks.
                    if (!value.isJsonObject) continue
                    indentLine(out, indent)
                    // The key is written unquoted; the header sits at this node's indentation and
                    // the child body two spaces deeper, which is what read expects for nesting.
                    out.append("[dependencies.").append(key).append("]").append('\n')
                    writeNode(out, value.asJsonObject, indent + 2, false)
                }
            }
        }

        if (hasConflicts) {
            indentLine(out, indent)
            out.append('\n')
            indentLine(out, indent)
            out.append("[conflicts]").append('\n')
            for (entry in conflictEntries) {
                indentLine(out, indent)
                out.append(formatStringValue(entry)).append('\n')
            }
        }

        indentLine(out, indent)
        out.append('\n')
        indentLine(out, indent)
        out.append("[DisplayName]").append('\n')
        for ((key, value) in asObject(node.get("DisplayName")).entrySet()) {
            // Entries are written at column 0 even inside nested nodes; the reader still assigns
            // them to the open section because key = value lines never pop frames.
            out.append(formatKeyValue(key, value)).append('\n')
        }

        indentLine(out, indent)
        out.append('\n')
        indentLine(out, indent)
        out.append("[tip]").append('\n')
        for ((key, value) in asObject(node.get("tip")).entrySet()) {
            out.append(formatKeyValue(key, value)).append('\n')
        }
    }

    /**
     * Writes download keys in a fixed order and skips only absent keys; a JSON null value is
     * written as an empty string.
     */
    private fun writeDownload(out: StringBuilder, node: JsonObject, indent: Int) {
        val keys = arrayOf(
            "modrinth_projectid",
            "modrinth_versionid",
            "curseforge_projectid",
            "curseforge_fileid",
            "directUrl",
            "priority"
        )
        for (key in keys) {
            val value = node.get(key) ?: continue
            indentLine(out, indent)
            out.append(formatKeyValue(key, value)).append('\n')
        }
    }

    private fun hasDownloadSection(node: JsonObject?): Boolean {
        if (node == null) return false
        return hasMeaningfulDownloadValue(node.get("modrinth_projectid")) ||
            hasMeaningfulDownloadValue(node.get("modrinth_versionid")) ||
            hasMeaningfulDownloadValue(node.get("curseforge_projectid")) ||
            hasMeaningfulDownloadValue(node.get("curseforge_fileid")) ||
            hasMeaningfulDownloadValue(node.get("directUrl")) ||
            hasMeaningfulDownloadValue(node.get("priority"))
    }

    /**
     * Blank strings, empty arrays and objects, and JSON null do not count; any number or boolean
     * counts, including 0 and false.
     */
    private fun hasMeaningfulDownloadValue(value: JsonElement?): Boolean {
        if (value == null || value.isJsonNull) return false
        if (value.isJsonPrimitive) {
            val primitive = value.asJsonPrimitive
            return if (primitive.isString) primitive.asString.isNotBlank() else true
        }
        if (value.isJsonArray) return !value.asJsonArray.isEmpty
        if (value.isJsonObject) return value.asJsonObject.entrySet().isNotEmpty()
        return false
    }

    /**
     * Writes the known keys in a fixed order first, then every other top-level key in insertion
     * order, except relation, text-section and download keys.
     */
    private fun writeBasic(out: StringBuilder, node: JsonObject, indent: Int) {
        val keys = arrayOf(
            "identifier",
            "type",
            "file_name",
            "appliedTarget",
            "isEnabled",
            "isHidden",
            "AllowEnableByAll",
            "alarm"
        )
        for (key in keys) {
            // Older files store the enabled flag as "isInList"
            if (key == "isEnabled" && !node.has(key) && node.has("isInList")) {
                indentLine(out, indent)
                out.append(formatKeyValue(key, node.get("isInList"))).append('\n')
                continue
            }
            if (!node.has(key)) continue
            indentLine(out, indent)
            out.append(formatKeyValue(key, node.get(key))).append('\n')
        }

        for ((key, value) in node.entrySet()) {
            if (key.isBlank() || key == "dependencies" || key == "conflicts" || key == "DisplayName" || key == "tip") continue
            if (isKnownBasicKey(key) || isDownloadKey(key)) continue
            indentLine(out, indent)
            out.append(formatKeyValue(key, value)).append('\n')
        }
    }

    private fun isKnownBasicKey(key: String): Boolean {
        return key == "identifier" || key == "type" || key == "file_name" || key == "appliedTarget" ||
            key == "isEnabled" || key == "isInList" || key == "isHidden" || key == "AllowEnableByAll" ||
            key == "alarm"
    }

    private fun isDownloadKey(key: String): Boolean {
        return key == "modrinth_projectid" || key == "modrinth_versionid" || key == "curseforge_projectid" ||
            key == "curseforge_fileid" || key == "directUrl" || key == "priority"
    }

    /**
     * Accepts a string, an array or an object form and returns de-duplicated names in first-seen
     * order: "a, b\nc" gives [a, b, c], and {"x": null, "y": "y"} gives [x, y].
     */
    private fun collectRelationEntries(element: JsonElement?): List<String> {
        val names = LinkedHashSet<String>()
        collectRelationEntries(element, names)
        return ArrayList(names)
    }

    private fun collectRelationEntries(element: JsonElement?, names: MutableSet<String>) {
        if (element == null || element.isJsonNull) return
        if (element.isJsonPrimitive || element.isJsonArray) {
            collectPrimitiveNames(element, names)
            return
        }
        if (!element.isJsonObject) return
        for ((key, value) in element.asJsonObject.entrySet()) {
            if (value == null || value.isJsonNull) {
                if (!key.isNullOrBlank()) names.add(key.trim())
            } else if (value.isJsonPrimitive || value.isJsonArray) {
                collectPrimitiveNames(value, names)
            }
        }
    }

    /**
     * Strings are split on commas and line breaks, numbers and booleans contribute their text
     * form, arrays are walked recursively, and objects add nothing.
     */
    private fun collectPrimitiveNames(element: JsonElement?, names: MutableSet<String>?) {
        if (element == null || names == null) return
        if (element.isJsonPrimitive) {
            val raw = element.asString
            for (part in raw.split("[,\\n\\r]+".toRegex())) {
                val trimmed = part.trim()
                if (trimmed.isNotEmpty()) names.add(trimmed)
            }
            return
        }
        if (element.isJsonArray) {
            for (child in element.asJsonArray) collectPrimitiveNames(child, names)
        }
    }

    /**
     * The key is written as-is with no quoting; only the generic writer quotes keys.
     */
    private fun formatKeyValue(key: String, value: JsonElement?): String {
        return key + " = " + formatValue(value)
    }

    /**
     * Null becomes an empty quoted string. Arrays are written one element per line with two
     * leading spaces and commas between elements, so [1, 2] prints as "[", "  1,", "  2", "]".
     * Objects collapse to "{}".
     */
    private fun formatValue(value: JsonElement?): String {
        if (value == null || value.isJsonNull) return "\"\""
        if (value.isJsonPrimitive) {
            val primitive = value.asJsonPrimitive
            if (primitive.isBoolean) return if (primitive.asBoolean) "true" else "false"
            if (primitive.isNumber) return primitive.asNumber.toString()
            return formatStringValue(primitive.asString)
        }
        if (value.isJsonArray) {
            val array = value.asJsonArray
            if (array.isEmpty) return "[]"
            val out = StringBuilder()
            out.append('[').append('\n')
            for (i in 0 until array.size()) {
                out.append("  ").append(formatValue(array.get(i)))
                if (i + 1 < array.size()) out.append(',')
                out.append('\n')
            }
            out.append(']')
            return out.toString()
        }
        return "{}"
    }

    /**
     * Single-line text is escaped inside double quotes. Multi-line text is normalized to \n and
     * wrapped raw in triple double quotes, or in ''' when the text contains """. When it contains
     * both, it falls back to one escaped line.
     */
    private fun formatStringValue(value: String?): String {
        if (value == null) return "\"\""
        if (value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            return "\"" + escapeString(value) + "\""
        }
        val normalized = value.replace("\r\n", "\n").replace('\r', '\n')
        var delimiter = "\"\"\""
        if (normalized.contains(delimiter)) {
            if (normalized.contains("'''")) {
                return "\"" + escapeString(value) + "\""
            }
            delimiter = "'''"
        }
        return delimiter + normalized + delimiter
    }

    /**
     * The backslash is replaced first so the backslashes added by later replacements are not
     * doubled; tabs are left as-is.
     */
    private fun escapeString(value: String): String {
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\r", "\\r")
            .replace("\n", "\\n")
    }

    /**
     * Routes by the nearest SECTION frame on the stack and defaults to basic when there is none,
     * so top-level pairs before any header land in basic.
     */
    private fun assignValue(stack: ArrayDeque<Frame>, key: String, value: JsonElement) {
        val node = findNearestNode(stack) ?: return
        if (key.isBlank()) return
        val section = findNearestSection(stack)?.section ?: "basic"
        when (section) {
            "download" -> node.download.add(key, value)
            "DisplayName" -> node.displayName.add(key, value)
            "tip" -> node.tip.add(key, value)
            "dependencies" -> collectPrimitiveNames(value, node.dependencyEntries)
            "conflicts" -> collectPrimitiveNames(value, node.conflictEntries)
            else -> node.basic.add(key, value)
        }
    }

    private fun isSectionHeader(header: String): Boolean {
        return header == "download" || header == "basic" || header == "DisplayName" || header == "tip"
    }

    /**
     * ArrayDeque iterates from the most recently pushed frame, so this finds the innermost node;
     * relation containers are skipped.
     */
    private fun findNearestNode(stack: ArrayDeque<Frame>): DlcNode? {
        for (frame in stack) {
            if (frame.type == FrameType.NODE || frame.type == FrameType.ROOT) return frame.node
        }
        return null
    }

    private fun findNearestSection(stack: ArrayDeque<Frame>): Frame? {
        for (frame in stack) {
            if (frame.type == FrameType.SECTION) return frame
        }
        return null
    }

    /**
     * Triple-quoted values are taken raw, with no unescaping and no comment stripping, and text
     * after the closing delimiter is dropped. An unclosed one runs to end of file. Example: 'a =
     * """x' followed by 'y"""' gives "x\ny" and reports the second line as consumed.
     */
    private fun parseValue(lines: List<String>, startIndex: Int, first: String?): ParseValue {
        val value = first?.trim().orEmpty()
        var index = startIndex
        if (value.startsWith("\"\"\"") || value.startsWith("'''")) {
            val delimiter = if (value.startsWith("\"\"\"")) "\"\"\"" else "'''"
            val text = StringBuilder()
            var remaining = value.substring(3)
            while (true) {
                val end = remaining.indexOf(delimiter)
                if (end >= 0) {
                    text.append(remaining, 0, end)
                    return ParseValue(JsonPrimitive(text.toString()), index)
                }
                text.append(remaining)
                if (index + 1 >= lines.size) {
                    return ParseValue(JsonPrimitive(text.toString()), index)
                }
                text.append('\n')
                index++
                remaining = lines[index]
            }
        }

        // Arrays and objects may span several lines until their brackets balance
        if (value.startsWith("[") || value.startsWith("{")) {
            val raw = StringBuilder(value)
            var delta = containerDelta(value)
            while (delta > 0 && index + 1 < lines.size) {
                val next = stripComment(lines[index + 1]).trim()
                index++
                if (next.isEmpty()) continue
                raw.append('\n').append(next)
                delta += containerDelta(next)
            }
            return ParseValue(parseScalar(raw.toString().trim()), index)
        }

        return ParseValue(parseScalar(value), index)
    }

    /**
     * Counts opening minus closing brackets and braces outside single- or double-quoted strings;
     * escape state restarts on each call, so a string cannot continue across lines.
     */
    private fun containerDelta(text: String): Int {
        var delta = 0
        var inString = false
        var quote: Char = '\u0000'
        var escaping = false
        for (c in text) {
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
            if (c == '"' || c == '\'') {
                inString = true
                quote = c
            } else if (c == '[' || c == '{') {
                delta++
            } else if (c == ']' || c == '}') {
                delta--
            }
        }
        return delta
    }

    /**
     * Tried in order: double-quoted with unescaping, single-quoted literal, true or false in any
     * case, empty containers, bracket arrays, brace objects through Gson, then numbers. Text
     * containing "." becomes a Double, else a Long; anything that fails stays a string, so "42"
     * gives 42, "1.5" gives 1.5 and "1e3" stays "1e3".
     */
    private fun parseScalar(raw: String?): JsonElement {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return JsonPrimitive("")
        if (value.startsWith("\"") && value.endsWith("\"") && value.length >= 2) {
            return JsonPrimitive(unescapeQuoted(value.substring(1, value.length - 1)))
        }
        if (value.startsWith("'") && value.endsWith("'") && value.length >= 2) {
            return JsonPrimitive(value.substring(1, value.length - 1))
        }
        if (value.equals("true", true)) return JsonPrimitive(true)
        if (value.equals("false", true)) return JsonPrimitive(false)
        if (value == "{}") return JsonObject()
        if (value == "[]") return JsonArray()
        if (value.startsWith("[") && value.endsWith("]")) {
            return parseArray(value.substring(1, value.length - 1))
        }
        if (value.startsWith("{") && value.endsWith("}")) {
            try {
                // A brace value Gson rejects falls through to the number attempts and ends up as
                // the raw string.
                return compactGson.fromJson(value, JsonObject::class.java)
            } catch (ignored: Exception) {
            }
        }
        try {
            if (value.contains(".")) return JsonPrimitive(value.toDouble())
            return JsonPrimitive(value.toLong())
        } catch (ignored: NumberFormatException) {
            return JsonPrimitive(value)
        }
    }

    /**
     * Empty tokens are dropped, so trailing commas are tolerated; each element is parsed by
     * parseScalar, so nested arrays recurse: [1, "a", [2, 3]] keeps its inner array.
     */
    private fun parseArray(inner: String): JsonArray {
        val result = JsonArray()
        for (token in splitArrayTokens(inner)) {
            val trimmed = token.trim()
            if (trimmed.isNotEmpty()) result.add(parseScalar(trimmed))
        }
        return result
    }

    /**
     * Commas and line breaks split only at depth 0 and outside quotes; depths are clamped at zero
     * so a stray closing bracket cannot go negative. Quote characters stay in the token so
     * parseScalar can recognise strings.
     */
    private fun splitArrayTokens(text: String): List<String> {
        val tokens = mutableListOf<String>()
        val current = StringBuilder()
        var inString = false
        var quote: Char = '\u0000'
        var escaping = false
        var bracketDepth = 0
        var braceDepth = 0

        for (c in text) {
            if (inString) {
                current.append(c)
                if (escaping) escaping = false
                else if (c == '\\') escaping = true
                else if (c == quote) inString = false
                continue
            }

            when {
                c == '"' || c == '\'' -> {
                    inString = true
                    quote = c
                    current.append(c)
                }
                c == '[' -> {
                    bracketDepth++
                    current.append(c)
                }
                c == ']' -> {
                    bracketDepth = maxOf(0, bracketDepth - 1)
                    current.append(c)
                }
                c == '{' -> {
                    braceDepth++
                    current.append(c)
                }
                c == '}' -> {
                    braceDepth = maxOf(0, braceDepth - 1)
                    current.append(c)
                }
                bracketDepth == 0 && braceDepth == 0 && (c == ',' || c == '\n' || c == '\r') -> {
                    val token = current.toString().trim()
                    if (token.isNotEmpty()) tokens.add(token)
                    current.setLength(0)
                }
                else -> current.append(c)
            }
        }

        val token = current.toString().trim()
        if (token.isNotEmpty()) tokens.add(token)
        return tokens
    }

    /**
     * Handles \n, \r, \t, \" and \\; other backslash sequences stay unchanged.
     */
    private fun unescapeQuoted(text: String): String {
        return text
            .replace("\\n", "\n")
            .replace("\\r", "\r")
            .replace("\\t", "\t")
            .replace("\\\"", "\"")
            .replace("\\\\", "\\")
    }

    // Cuts "#" and "//" comments that are not inside a quoted string
    private fun stripComment(line: String?): String {
        // An apostrophe opens a string just like a double quote, so in unquoted text such as don't
        // # note the # is kept. An unquoted value containing // or #, such as a bare URL, is cut
        // at that point and must be quoted.
        if (line.isNullOrEmpty()) return ""
        val out = StringBuilder(line.length)
        var inString = false
        var quote: Char = '\u0000'
        var escaping = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            if (inString) {
                out.append(c)
                if (escaping) escaping = false
                else if (c == '\\') escaping = true
                else if (c == quote) inString = false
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
            if (c == '#') break
            if (c == '/' && i + 1 < line.length && line[i + 1] == '/') break
            out.append(c)
            i++
        }
        return out.toString()
    }

    /**
     * Counts spaces only; tabs end the count.
     */
    private fun countLeadingSpaces(text: String): Int {
        var count = 0
        while (count < text.length && text[count] == ' ') count++
        return count
    }

    private fun indentLine(out: StringBuilder, indent: Int) {
        repeat(indent) { out.append(' ') }
    }

    /**
     * Non-object or missing values become an empty object, so DisplayName and tip headers are
     * written even when empty.
     */
    private fun asObject(element: JsonElement?): JsonObject {
        return if (element != null && element.isJsonObject) element.asJsonObject else JsonObject()
    }

    /**
     * Quoted keys are unwrapped and unescaped; unquoted ones are only trimmed.
     */
    private fun unquoteKey(text: String?): String {
        if (text == null) return ""
        val key = text.trim()
        return if (isQuotedKey(key)) unescapeQuoted(key.substring(1, key.length - 1)) else key
    }

    /**
     * ROOT and NODE frames supply the target node, RELATION_CONTAINER frames collect bare names,
     * and SECTION frames route key = value pairs.
     */
    private enum class FrameType {
        ROOT,
        NODE,
        RELATION_CONTAINER,
        SECTION
    }

    /**
     * The indent is the header's column, used to pop frames when a header at that column or
     * shallower appears; section holds the header name for containers and sections.
     */
    private data class Frame(val indent: Int, val type: FrameType, val node: DlcNode, val section: String?) {
        companion object {
            fun root(node: DlcNode): Frame = Frame(-1, FrameType.ROOT, node, null)
            fun node(indent: Int, node: DlcNode): Frame = Frame(indent, FrameType.NODE, node, null)
            fun relationContainer(indent: Int, node: DlcNode, section: String): Frame =
                Frame(indent, FrameType.RELATION_CONTAINER, node, section)

            fun section(indent: Int, node: DlcNode, section: String): Frame =
                Frame(indent, FrameType.SECTION, node, section)
        }
    }

    /**
     * nextIndex is the last line the value used, not the line after it.
     */
    private data class ParseValue(val value: JsonElement, val nextIndex: Int)

    /**
     * name is the header or last dotted segment and decides whether bare lines become relation
     * entries.
     */
    private data class GenericFrame(val indent: Int, val obj: JsonObject, val name: String?)

    /**
     * Insertion-ordered collections keep names and children in file order in the output.
     */
    private class DlcNode {
        val download = JsonObject()
        val basic = JsonObject()
        val displayName = JsonObject()
        val tip = JsonObject()
        val dependencyEntries: MutableSet<String> = LinkedHashSet<String>()
        val conflictEntries: MutableSet<String> = LinkedHashSet<String>()
        val dependencies: MutableMap<String, DlcNode> = LinkedHashMap<String, DlcNode>()

        /**
         * Download and basic keys are merged flat, download first, so sections only affect key
         * order. A dependencies or conflicts key found among them is split into names and removed.
         * Relations with no entries become empty strings; otherwise each name maps to itself and
         * children to nested objects, e.g. {"a": "a", "b": {...}}. DisplayName and tip are always
         * present.
         */
        fun toJsonObject(): JsonObject {
            val out = JsonObject()

            for ((key, value) in download.entrySet()) {
                out.add(key, value)
            }

            for ((key, value) in basic.entrySet()) {
                out.add(key, value)
            }

            val basicDeps = out.get("dependencies")
            if (basicDeps != null && !basicDeps.isJsonNull) {
                collectPrimitiveNames(basicDeps, dependencyEntries)
                out.remove("dependencies")
            }
            val basicConflicts = out.get("conflicts")
            if (basicConflicts != null && !basicConflicts.isJsonNull) {
                collectPrimitiveNames(basicConflicts, conflictEntries)
                out.remove("conflicts")
            }

            if (dependencyEntries.isEmpty() && dependencies.isEmpty()) {
                if (!out.has("dependencies")) out.addProperty("dependencies", "")
            } else {
                val deps = JsonObject()
                for (name in dependencyEntries) {
                    if (name.isNotBlank()) deps.add(name, JsonPrimitive(name))
                }
                for ((key, value) in dependencies) {
                    deps.add(key, value.toJsonObject())
                }
                out.add("dependencies", deps)
            }

            if (conflictEntries.isNotEmpty()) {
                val conflicts = JsonObject()
                for (name in conflictEntries) {
                    if (name.isNotBlank()) conflicts.add(name, JsonPrimitive(name))
                }
                out.add("conflicts", conflicts)
            } else if (!out.has("conflicts")) {
                out.addProperty("conflicts", "")
            }

            if (displayName.entrySet().isNotEmpty()) out.add("DisplayName", displayName)
            else if (!out.has("DisplayName")) out.add("DisplayName", JsonObject())

            if (tip.entrySet().isNotEmpty()) out.add("tip", tip)
            else if (!out.has("tip")) out.add("tip", JsonObject())

            return out
        }
    }
}
