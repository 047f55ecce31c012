/*
 * Converts a line-based config text to and from Gson JsonObject trees. The text uses [section]
 * headers, key = value lines, nesting by indentation, '#' and '//' comments, triple-quoted
 * multi-line strings and bracketed arrays that may span lines. Two dialects share the low-level
 * helpers. read/write map one entry's download, basic, dependencies, DisplayName and tip sections,
 * with dependency entries nested recursively, onto a flat JsonObject; readGeneric/writeGeneric map
 * any header to a nested JsonObject. Both readers walk the lines once with a stack of frames keyed
 * by indentation and hand each value to parseValue, which may consume further lines and reports
 * the last line it used.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stateless holder of static helpers; the only shared state is the immutable extension constant
 * and the Gson instance, so the methods can be called from any thread.
 */
public final class DcFormatUtil {
    /**
     * Appended as written when building paths, but matched without regard to case in isDcName and
     * stripConfigExtension.
     */
    public static final String DC_EXTENSION = ".dc";
    /**
     * HTML escaping is off, so characters such as '<', '>', '&' and '=' stay literal in the
     * single-line JSON used for objects and for arrays written in compact form.
     */
    private static final Gson COMPACT_GSON = new GsonBuilder().disableHtmlEscaping().create();

    private DcFormatUtil() {}

    /**
     * Case-insensitive suffix test, so "Pack.DC" and "pack.dc" both match; null yields false.
     */
    public static boolean isDcName(String name) {
        if (name == null) return false;
        return name.toLowerCase(Locale.ROOT).endsWith(DC_EXTENSION);
    }

    /**
     * Swaps a trailing .dc of any case for the lowercase one and appends .dc to any other name, so
     * "dir/pack.DC" becomes "dir/pack.dc" and "dir/pack.txt" becomes "dir/pack.txt.dc". A path
     * with no file name component, such as a filesystem root, falls back to its whole string form.
     */
    public static Path toDcPath(Path path) {
        if (path == null) return null;
        String fileName = path.getFileName() == null ? path.toString() : path.getFileName().toString();
        String base = stripConfigExtension(fileName);
        Path parent = path.getParent();
        if (parent == null) return Path.of(base + DC_EXTENSION);
        return parent.resolve(base + DC_EXTENSION);
    }

    /**
     * The base name is used as given with no stripping, so "pack" gives dir/pack.dc while
     * "pack.dc" gives dir/pack.dc.dc; a null or blank name yields null instead of a path.
     */
    public static Path resolveConfigPath(Path dir, String baseName) {
        if (dir == null || baseName == null || baseName.isBlank()) return null;
        return dir.resolve(baseName + DC_EXTENSION);
    }

    /**
     * Only the .dc suffix is removed and the rest keeps its case, e.g. "Pack.DC" becomes "Pack";
     * null becomes an empty string rather than null.
     */
    public static String stripConfigExtension(String name) {
        if (name == null) return "";
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(DC_EXTENSION)) {
            return name.substring(0, name.length() - DC_EXTENSION.length());
        }
        return name;
    }

    /**
     * Entry-dialect reader; a missing file, an unreadable file or bytes that are not valid UTF-8
     * (which readAllLines reports as an IOException) all give null rather than an exception.
     */
    public static JsonObject read(Path path) {
        if (path == null || !Files.exists(path)) return null;
        List<String> lines;
        try {
            // readAllLines decodes as UTF-8 and splits on \n, \r or \r\n, so the parsers never see
            // line terminators.
            lines = Files.readAllLines(path);
        } catch (IOException ignored) {
            return null;
        }
        return parse(lines);
    }

    /**
     * Null input gives an empty string; otherwise the whole entry, including its nested dependency
     * entries, is rendered by writeNode starting at indent 0.
     */
    public static String write(JsonObject ordered) {
        if (ordered == null) return "";
        StringBuilder out = new StringBuilder(512);
        writeNode(out, ordered, 0, true);
        return out.toString();
    }

    /**
     * Parent directories are created first so a new subfolder target works; any IOException from
     * either step is reported only as false, and the text is written as UTF-8.
     */
    public static boolean write(Path path, JsonObject ordered) {
        if (path == null || ordered == null) return false;
        try {
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            Files.writeString(path, write(ordered));
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Unlike readElement, no file-name check is made, so any existing readable file is parsed in
     * the generic dialect.
     */
    public static JsonObject readGeneric(Path path) {
        if (path == null || !Files.exists(path)) return null;
        List<String> lines;
        try {
            lines = Files.readAllLines(path);
        } catch (IOException ignored) {
            return null;
        }
        return readGenericLines(lines);
    }

    /**
     * Gatekeeper for callers holding arbitrary paths: only a name ending in .dc (any case) is
     * parsed, and it is always parsed in the generic dialect, not the entry dialect of read.
     */
    public static JsonElement readElement(Path path) {
        if (path == null || !Files.exists(path)) {
            return null;
        }
        String fileName = path.getFileName() == null ? null : path.getFileName().toString();
        if (!isDcName(fileName)) {
            return null;
        }
        return readGeneric(path);
    }

    public static JsonObject readObject(Path path) {
        JsonElement element = readElement(path);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * The \R pattern treats \r\n as a single break, and the -1 limit keeps trailing empty strings;
     * blank lines are skipped by the parser anyway, so they change nothing.
     */
    public static JsonObject readGenericText(String text) {
        if (text == null) return null;
        String[] raw = text.split("\\R", -1);
        List<String> lines = new ArrayList<>(raw.length);
        for (String line : raw) {
            lines.add(line);
        }
        return readGenericLines(lines);
    }

    /**
     * The root frame sits at indent -1 and is never popped, because each pop loop stops when one
     * frame remains; each header pushes a frame holding its own indent and its JsonObject.
     */
    private static JsonObject readGenericLines(List<String> lines) {
        if (lines == null) return null;
        JsonObject root = new JsonObject();
        ArrayDeque<GenericFrame> stack = new ArrayDeque<>();
        stack.push(new GenericFrame(-1, root));

        for (int i = 0; i < lines.size(); i++) {
            String raw = lines.get(i);
            if (raw == null) continue;
            // Only the first line can carry a byte-order mark, which would otherwise stop a
            // leading header from being seen as starting with '['.
            if (i == 0 && raw.startsWith("\uFEFF")) {
                raw = raw.substring(1);
            }
            String noComment = stripComment(raw);
            if (noComment.isBlank()) continue;

            // Only spaces count, so a tab-indented header is treated as indent 0 while its content
            // is still trimmed and parsed.
            int indent = countLeadingSpaces(noComment);
            String content = noComment.substring(indent).trim();
            if (content.isBlank()) continue;

            // The length test means "[]" alone is not a header; a key line whose value starts with
            // '[' is never caught here, since its content starts with the key.
            if (content.startsWith("[") && content.endsWith("]") && content.length() >= 3) {
                String header = content.substring(1, content.length() - 1).trim();
                // Dotted headers address a path from the root
                if (header.contains(".")) {
                    JsonObject child = ensureGenericPath(root, header);
                    // A dotted header resets nesting: the stack becomes root plus the addressed
                    // object, so a later plain header at a deeper indent nests under it and one at
                    // the same or a lower indent goes back to the root.
                    stack.clear();
                    stack.push(new GenericFrame(-1, root));
                    stack.push(new GenericFrame(indent, child));
                    continue;
                }
                // Frames at the same or deeper indent are closed. With "[a]" at 0 and "  [b]" at
                // 2, b nests in a; a following "[c]" at 0 pops both and lands at the root.
                while (stack.size() > 1 && stack.peek().indent >= indent) {
                    stack.pop();
                }
                JsonObject parent = stack.peek().obj;
                JsonElement existing = parent.get(header);
                JsonObject child;
                // Reusing an existing object merges a repeated header into one section; a
                // non-object value under the same name is replaced by a fresh object.
                if (existing != null && existing.isJsonObject()) {
                    child = existing.getAsJsonObject();
                } else {
                    child = new JsonObject();
                    parent.add(header, child);
                }
                stack.push(new GenericFrame(indent, child));
                continue;
            }

            // Lines with neither a header nor '=' are dropped. Key lines never pop the stack, so a
            // key written less indented after a nested header still belongs to that nested
            // section.
            int eq = content.indexOf('=');
            if (eq < 0) continue;
            String key = content.substring(0, eq).trim();
            String valueText = content.substring(eq + 1).trim();
            // parseValue returns the index of the last line it consumed; storing it in i lets the
            // loop's increment resume on the first line after a multi-line value.
            ParseValue parsed = parseValue(lines, i, valueText);
            i = parsed.nextIndex;
            // A blank key drops its value, but the lines that value spans are still consumed so
            // they are not misread as new entries.
            if (!key.isBlank()) {
                stack.peek().obj.add(key, parsed.value);
            }
        }
        return root;
    }

    /**
     * Null gives an empty string, matching write(JsonObject), so callers can always write the
     * result.
     */
    public static String writeGeneric(JsonObject obj) {
        if (obj == null) return "";
        StringBuilder out = new StringBuilder(512);
        writeGenericRoot(out, obj);
        return out.toString();
    }

    /**
     * Same directory creation and false-on-IOException contract as write(Path, JsonObject), but
     * with the generic layout.
     */
    public static boolean writeGeneric(Path path, JsonObject obj) {
        if (path == null || obj == null) return false;
        try {
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            Files.writeString(path, writeGeneric(obj));
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Two passes over the same entries: plain values first, then object values as sections. The
     * order is required because once a section header appears the reader puts every later key line
     * into that section, so a root key written after a section would be read back into it.
     */
    private static void writeGenericRoot(StringBuilder out, JsonObject obj) {
        boolean wroteAny = false;
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            JsonElement value = entry.getValue();
            if (value != null && value.isJsonObject()) {
                continue;
            }
            out.append(entry.getKey()).append(" = ").append(formatGenericValue(entry.getKey(), value)).append('\n');
            wroteAny = true;
        }
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            JsonElement value = entry.getValue();
            if (value != null && value.isJsonObject()) {
                // The blank separator line is only a visual break; the reader skips blank lines.
                if (wroteAny) {
                    out.append('\n');
                }
                writeGenericSection(out, entry.getKey(), value.getAsJsonObject(), 0);
                wroteAny = true;
            }
        }
    }

    /**
     * Keys are written before sub-sections for the same reason as at the root. Keys of a top-level
     * section without sub-sections sit at column 0; otherwise they are indented two spaces past
     * the header. For example [a] holding x and child b gives "[a]", "  x = ...", a blank line,
     * then "  [b]" with its keys at four spaces.
     */
    private static void writeGenericSection(StringBuilder out, String name, JsonObject obj, int sectionIndent) {
        indentLine(out, sectionIndent);
        out.append('[').append(name).append(']').append('\n');
        boolean hasNestedSections = hasNestedGenericSections(obj);
        int bodyIndent = sectionIndent <= 0 && !hasNestedSections ? 0 : sectionIndent + 2;
        boolean wroteAny = false;
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            JsonElement value = entry.getValue();
            if (value != null && value.isJsonObject()) {
                continue;
            }
            indentLine(out, bodyIndent);
            out.append(entry.getKey()).append(" = ").append(formatGenericValue(entry.getKey(), value)).append('\n');
            wroteAny = true;
        }
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            JsonElement value = entry.getValue();
            if (value != null && value.isJsonObject()) {
                if (wroteAny) {
                    out.append('\n');
                }
                // The child header is indented two more spaces than this one, which is what makes
                // the reader's indent comparison nest it inside this section.
                writeGenericSection(out, entry.getKey(), value.getAsJsonObject(), sectionIndent + 2);
                wroteAny = true;
            }
        }
    }

    private static boolean hasNestedGenericSections(JsonObject obj) {
        if (obj == null || obj.entrySet().isEmpty()) {
            return false;
        }
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            JsonElement value = entry.getValue();
            if (value != null && value.isJsonObject()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks "a.b.c" from the root, creating missing objects; blank parts are skipped, so "a..b"
     * addresses the same object as "a.b", and a header of only dots returns the root itself. A
     * non-object value in the way is replaced by an object.
     */
    private static JsonObject ensureGenericPath(JsonObject root, String header) {
        JsonObject current = root;
        String[] parts = header.split("\\.");
        for (String rawPart : parts) {
            String part = rawPart == null ? "" : rawPart.trim();
            if (part.isBlank()) continue;
            JsonElement existing = current.get(part);
            if (existing != null && existing.isJsonObject()) {
                current = existing.getAsJsonObject();
                continue;
            }
            JsonObject child = new JsonObject();
            current.add(part, child);
            current = child;
        }
        return current;
    }

    /**
     * Primitives are written in a form parseScalar turns back into the same type; arrays under the
     * enable or conflicts keys get the one-item-per-line layout, and all other arrays and objects
     * become single-line compact JSON.
     */
    private static String formatGenericValue(String key, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return "null";
        }
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean() ? "true" : "false";
            }
            if (primitive.isNumber()) {
                // Number.toString keeps a decimal point for doubles, e.g. 1.0 stays "1.0", so
                // parseScalar reads it back as a double and reads 5 back as a long.
                return primitive.getAsNumber().toString();
            }
            return formatStringValue(primitive.getAsString());
        }
        if (value.isJsonArray() && isVerticalArrayKey(key)) {
            return formatValue(value);
        }
        return COMPACT_GSON.toJson(value);
    }

    /**
     * Matched without regard to case, so "Enable" and "CONFLICTS" also get the vertical layout.
     */
    private static boolean isVerticalArrayKey(String key) {
        if (key == null) return false;
        return "enable".equalsIgnoreCase(key) || "conflicts".equalsIgnoreCase(key);
    }

    /**
     * Emission order is an optional [download], then [basic], then an optional [dependencies]
     * block, then [DisplayName] and [tip]. Each child under [dependencies] gets a header at
     * indent+2 and its own sections at indent+4 through recursion, and the reader uses these
     * growing indents to tell nested entries from the parent's sections. The basic section also
     * carries a flattened name list of the dependencies, which the reader merges back in.
     */
    private static void writeNode(StringBuilder out, JsonObject node, int indent, boolean root) {
        JsonElement depsElement = node.get("dependencies");
        JsonElement basicDependencies = buildBasicDependenciesValue(depsElement);
        // An empty dependencies object gets no [dependencies] block, and
        // buildBasicDependenciesValue returns null for it, so no dependencies key is written
        // either.
        boolean hasNestedDependencies = depsElement != null && depsElement.isJsonObject()
                && !depsElement.getAsJsonObject().entrySet().isEmpty();
        boolean hasDownloadSection = hasDownloadSection(node);

        if (hasDownloadSection) {
            if (!root) {
                indentLine(out, indent);
                out.append("[download]\n");
            } else {
                out.append("[download]\n");
            }
            writeDownload(out, node, indent);
        }

        if (hasDownloadSection) {
            indentLine(out, indent);
            // The whitespace-only separator lines are skipped by the reader as blank.
            out.append("\n");
        }
        indentLine(out, indent);
        out.append("[basic]\n");
        writeBasic(out, node, indent, basicDependencies);

        if (hasNestedDependencies) {
            indentLine(out, indent);
            out.append("\n");
            indentLine(out, indent);
            out.append("[dependencies]\n");
            for (Map.Entry<String, JsonElement> entry : depsElement.getAsJsonObject().entrySet()) {
                // Only object-valued dependency entries get a nested block; names given as strings
                // or arrays appear only in the basic dependencies value.
                if (!entry.getValue().isJsonObject()) continue;
                indentLine(out, indent + 2);
                out.append("[").append(entry.getKey()).append("]\n");
                writeNode(out, entry.getValue().getAsJsonObject(), indent + 4, false);
            }
        }

        indentLine(out, indent);
        out.append("\n");
        indentLine(out, indent);
        out.append("[DisplayName]\n");
        JsonObject display = asObject(node.get("DisplayName"));
        // Entries here are written without indentation even in nested entries; this is still read
        // back correctly because key lines are assigned to the innermost open section, not matched
        // by indent.
        for (Map.Entry<String, JsonElement> entry : display.entrySet()) {
            out.append(formatKeyValue(entry.getKey(), entry.getValue())).append('\n');
        }

        indentLine(out, indent);
        out.append("\n");
        indentLine(out, indent);
        out.append("[tip]\n");
        // asObject supplies an empty object when tip is missing or not an object, so the header is
        // always written even with nothing under it.
        JsonObject tip = asObject(node.get("tip"));
        for (Map.Entry<String, JsonElement> entry : tip.entrySet()) {
            out.append(formatKeyValue(entry.getKey(), entry.getValue())).append('\n');
        }
    }

    /**
     * Keys come out in this fixed order, and each present key is written even if its own value is
     * blank, as long as hasDownloadSection found at least one non-blank one.
     */
    private static void writeDownload(StringBuilder out, JsonObject node, int indent) {
        String[] keys = {
            "modrinth_projectid",
            "modrinth_versionid",
            "curseforge_projectid",
            "curseforge_fileid",
            "directUrl",
            "priority"
        };
        for (String key : keys) {
            JsonElement value = node.get(key);
            if (value == null) continue;
            indentLine(out, indent);
            out.append(formatKeyValue(key, value)).append('\n');
        }
    }

    /**
     * The section is written when any one of the six keys holds a value accepted by
     * hasMeaningfulDownloadValue.
     */
    private static boolean hasDownloadSection(JsonObject node) {
        if (node == null) return false;
        return hasMeaningfulDownloadValue(node.get("modrinth_projectid"))
            || hasMeaningfulDownloadValue(node.get("modrinth_versionid"))
            || hasMeaningfulDownloadValue(node.get("curseforge_projectid"))
            || hasMeaningfulDownloadValue(node.get("curseforge_fileid"))
            || hasMeaningfulDownloadValue(node.get("directUrl"))
            || hasMeaningfulDownloadValue(node.get("priority"));
    }

    /**
     * Accepted values are non-blank strings, any number or boolean, and non-empty arrays or
     * objects; JSON null, "" and "   " do not count.
     */
    private static boolean hasMeaningfulDownloadValue(JsonElement value) {
        if (value == null || value.isJsonNull()) return false;
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isString()) {
                String text = primitive.getAsString();
                return text != null && !text.isBlank();
            }
            return true;
        }
        if (value.isJsonArray()) {
            return !value.getAsJsonArray().isEmpty();
        }
        if (value.isJsonObject()) {
            return !value.getAsJsonObject().entrySet().isEmpty();
        }
        return false;
    }

    /**
     * Output order is the eight known keys in fixed order, then every other key in insertion
     * order, then the summarised dependencies, then conflicts last. Because download keys are
     * always excluded here, a download key whose value is blank is written nowhere when no
     * [download] section is produced.
     */
    private static void writeBasic(StringBuilder out, JsonObject node, int indent, JsonElement dependenciesValue) {
        String[] keys = {
            "identifier",
            "type",
            "file_name",
            "appliedTarget",
            "isInList",
            "isHidden",
            "AllowEnableByAll",
            "alarm"
        };
        for (String key : keys) {
            // A key present with a JSON null value still passes has() and is written as "" by
            // formatValue, so it reads back as an empty string.
            if (!node.has(key)) continue;
            indentLine(out, indent);
            out.append(formatKeyValue(key, node.get(key))).append('\n');
        }

        for (Map.Entry<String, JsonElement> entry : node.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank()) continue;
            // These four keys are written separately: dependencies as the summarised value,
            // conflicts after it, DisplayName and tip as sections of their own.
            if ("dependencies".equals(key) || "conflicts".equals(key)
                || "DisplayName".equals(key) || "tip".equals(key)) {
                continue;
            }
            if (isKnownBasicKey(key)) {
                continue;
            }
            if (isDownloadKey(key)) {
                continue;
            }
            indentLine(out, indent);
            out.append(formatKeyValue(key, entry.getValue())).append('\n');
        }

        if (dependenciesValue != null && !dependenciesValue.isJsonNull()) {
            indentLine(out, indent);
            out.append(formatKeyValue("dependencies", dependenciesValue)).append('\n');
        }

        if (node.has("conflicts")) {
            indentLine(out, indent);
            out.append(formatKeyValue("conflicts", node.get("conflicts"))).append('\n');
        }
    }

    /**
     * Must list the same keys as the array in writeBasic; a key added there but not here would be
     * written twice.
     */
    private static boolean isKnownBasicKey(String key) {
        return "identifier".equals(key)
            || "type".equals(key)
            || "file_name".equals(key)
            || "appliedTarget".equals(key)
            || "isInList".equals(key)
            || "isHidden".equals(key)
            || "AllowEnableByAll".equals(key)
            || "alarm".equals(key);
    }

    /**
     * Must list the same keys as writeDownload and hasDownloadSection, or a download key would
     * also be repeated in [basic].
     */
    private static boolean isDownloadKey(String key) {
        return "modrinth_projectid".equals(key)
            || "modrinth_versionid".equals(key)
            || "curseforge_projectid".equals(key)
            || "curseforge_fileid".equals(key)
            || "directUrl".equals(key)
            || "priority".equals(key);
    }

    /**
     * Primitives and arrays are copied unchanged. An object becomes the ordered, de-duplicated set
     * of its names: an object entry gives its identifier via readIdentifier, a string entry gives
     * its text, an array entry gives its split names and also the entry's key, and anything else
     * falls back to the key. For {"a":{"identifier":"x"},"b":"y"} this gives ["x","y"]; a single
     * name is returned as a plain string and no names give null.
     */
    private static JsonElement buildBasicDependenciesValue(JsonElement deps) {
        if (deps == null || deps.isJsonNull()) {
            return null;
        }
        if (deps.isJsonPrimitive()) {
            return deps.deepCopy();
        }
        if (deps.isJsonArray()) {
            return deps.deepCopy();
        }
        if (!deps.isJsonObject()) {
            return null;
        }

        LinkedHashSet<String> names = new LinkedHashSet<>();
        JsonObject obj = deps.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            String identifier = null;
            if (value != null && value.isJsonObject()) {
                JsonObject depObj = value.getAsJsonObject();
                identifier = readIdentifier(depObj);
            } else if (value != null && value.isJsonPrimitive()) {
                identifier = value.getAsString();
            } else if (value != null && value.isJsonArray()) {
                collectPrimitiveNames(value, names);
            }
            // JSON null entries and object entries with no identifier fields reach this fallback,
            // so the map key itself becomes the name.
            if (identifier == null || identifier.isBlank()) {
                identifier = key;
            }
            if (identifier != null && !identifier.isBlank()) {
                // Names are trimmed before insertion, so " a" and "a" count as one entry in the
                // LinkedHashSet.
                names.add(identifier.trim());
            }
        }

        if (names.isEmpty()) {
            return null;
        }
        if (names.size() == 1) {
            return new JsonPrimitive(names.iterator().next());
        }
        JsonArray array = new JsonArray();
        for (String name : names) {
            array.add(new JsonPrimitive(name));
        }
        return array;
    }

    /**
     * Fields are tried in the order identifier, dlc_identifier, file_name, dlc_name; the first
     * primitive with non-blank text wins, and null means none was usable.
     */
    private static String readIdentifier(JsonObject obj) {
        if (obj == null) return null;
        JsonElement id = obj.get("identifier");
        if (id != null && id.isJsonPrimitive()) {
            String value = id.getAsString();
            if (value != null && !value.isBlank()) return value;
        }
        JsonElement legacyId = obj.get("dlc_identifier");
        if (legacyId != null && legacyId.isJsonPrimitive()) {
            String value = legacyId.getAsString();
            if (value != null && !value.isBlank()) return value;
        }
        JsonElement fileName = obj.get("file_name");
        if (fileName != null && fileName.isJsonPrimitive()) {
            String value = fileName.getAsString();
            if (value != null && !value.isBlank()) return value;
        }
        JsonElement legacyName = obj.get("dlc_name");
        if (legacyName != null && legacyName.isJsonPrimitive()) {
            String value = legacyName.getAsString();
            if (value != null && !value.isBlank()) return value;
        }
        return null;
    }

    /**
     * Strings are split on commas and line breaks, so "a, b\nc" adds a, b and c; arrays are walked
     * recursively, while objects and JSON nulls add nothing.
     */
    private static void collectPrimitiveNames(JsonElement element, Set<String> names) {
        if (element == null || names == null) return;
        if (element.isJsonPrimitive()) {
            String raw = element.getAsString();
            if (raw == null) return;
            for (String part : raw.split("[,\\n\\r]+")) {
                String trimmed = part == null ? "" : part.trim();
                if (!trimmed.isEmpty()) {
                    names.add(trimmed);
                }
            }
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectPrimitiveNames(child, names);
            }
        }
    }

    private static String formatKeyValue(String key, JsonElement value) {
        return key + " = " + formatValue(value);
    }

    /**
     * Null becomes "" rather than the word null, unlike formatGenericValue. A non-empty array is
     * written as "[" then one element per line indented two spaces with commas between them, then
     * "]" at column 0; parseValue joins those lines back together because the opening bracket
     * leaves the bracket count above zero.
     */
    private static String formatValue(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return "\"\"";
        }
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean() ? "true" : "false";
            }
            if (primitive.isNumber()) {
                return primitive.getAsNumber().toString();
            }
            return formatStringValue(primitive.getAsString());
        }
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            if (array.isEmpty()) {
                return "[]";
            }
            StringBuilder out = new StringBuilder();
            out.append("[\n");
            for (int i = 0; i < array.size(); i++) {
                JsonElement element = array.get(i);
                // Elements are formatted recursively, so nested arrays also span lines; objects
                // inside arrays fall through to compact JSON.
                out.append("  ").append(formatValue(element));
                if (i + 1 < array.size()) {
                    out.append(',');
                }
                out.append('\n');
            }
            out.append("]");
            return out.toString();
        }
        return COMPACT_GSON.toJson(value);
    }

    /**
     * Single-line text is double-quoted with escapes. Text with line breaks has CR and CRLF turned
     * into LF and is wrapped in """ delimiters, or in ''' if the text contains """; if it contains
     * both, it falls back to one escaped quoted line. For "a\nb" the output is """a, a line break,
     * then b""", which parseValue reads back as "a\nb".
     */
    private static String formatStringValue(String value) {
        if (value == null) return "\"\"";
        if (value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            return "\"" + escapeString(value) + "\"";
        }
        // Multi-line text uses a triple-quoted block whose delimiter does not occur in the text
        String normalized = value.replace("\r\n", "\n").replace('\r', '\n');
        String delimiter = "\"\"\"";
        if (normalized.contains(delimiter)) {
            if (normalized.contains("'''")) {
                return "\"" + escapeString(value) + "\"";
            }
            delimiter = "'''";
        }
        return delimiter + normalized + delimiter;
    }

    /**
     * Backslashes are doubled first so that the backslashes added by the later replacements are
     * not doubled again; unescapeQuoted reverses all four escapes.
     */
    private static String escapeString(String value) {
        return value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\r", "\\r")
            .replace("\n", "\\n");
    }

    /**
     * Entry-dialect reader. A header first pops frames at the same or deeper indent, then
     * [dependencies] opens a container on the nearest entry, a known section name opens that
     * section, and any other name opens a child entry only when a container is on top; other
     * headers are ignored after the pop. Example: "[dependencies]" at 0, "  [x]" at 2 and "
     * [basic]" at 4 put later keys into x's basic; a later "[tip]" at 0 pops back to the root
     * entry.
     */
    private static JsonObject parse(List<String> lines) {
        DlcNode root = new DlcNode();
        ArrayDeque<Frame> stack = new ArrayDeque<>();
        stack.push(Frame.root(root));

        for (int i = 0; i < lines.size(); i++) {
            String raw = lines.get(i);
            if (raw == null) continue;
            if (i == 0 && raw.startsWith("\uFEFF")) {
                raw = raw.substring(1);
            }
            String noComment = stripComment(raw);
            if (noComment.isBlank()) continue;

            int indent = countLeadingSpaces(noComment);
            String content = noComment.substring(indent).trim();
            if (content.isBlank()) continue;

            if (content.startsWith("[") && content.endsWith("]") && content.length() >= 3) {
                String header = content.substring(1, content.length() - 1).trim();
                while (stack.size() > 1 && stack.peek().indent >= indent) {
                    stack.pop();
                }
                if (header.equals("dependencies")) {
                    DlcNode node = findNearestNode(stack);
                    if (node != null) {
                        stack.push(Frame.depContainer(indent, node));
                    }
                } else if (isSectionHeader(header)) {
                    DlcNode node = findNearestNode(stack);
                    if (node != null) {
                        stack.push(Frame.section(indent, node, header));
                    }
                } else if (stack.peek().type == FrameType.DEP_CONTAINER) {
                    header = unquoteKey(header);
                    DlcNode parent = stack.peek().node;
                    DlcNode child = parent.dependencies.computeIfAbsent(header, k -> new DlcNode());
                    stack.push(Frame.node(indent, child));
                }
                continue;
            }

            // "name:" inside a [dependencies] block opens a nested dependency node
            if (content.endsWith(":") && content.length() >= 2 && !content.contains("=")) {
                while (stack.size() > 1 && stack.peek().indent >= indent) {
                    stack.pop();
                }
                if (stack.peek().type == FrameType.DEP_CONTAINER) {
                    String rawKey = content.substring(0, content.length() - 1).trim();
                    String depKey = unquoteKey(rawKey);
                    if (!depKey.isBlank()) {
                        DlcNode parent = stack.peek().node;
                        DlcNode child = parent.dependencies.computeIfAbsent(depKey, k -> new DlcNode());
                        stack.push(Frame.node(indent, child));
                    }
                }
                continue;
            }

            int eq = content.indexOf('=');
            if (eq < 0) continue;
            String key = content.substring(0, eq).trim();
            String valueText = content.substring(eq + 1).trim();
            // As in the generic reader, i jumps to the last line of a multi-line value so those
            // lines are not parsed again.
            ParseValue parsed = parseValue(lines, i, valueText);
            i = parsed.nextIndex;

            assignValue(stack, key, parsed.value);
        }

        return root.toJsonObject();
    }

    /**
     * The target entry is the nearest entry frame, and the bucket is taken from the nearest
     * section frame anywhere in the stack, even one opened for an enclosing entry; with no section
     * open the key goes to basic. A repeated key replaces the earlier value through
     * JsonObject.add.
     */
    private static void assignValue(ArrayDeque<Frame> stack, String key, JsonElement value) {
        DlcNode node = findNearestNode(stack);
        if (node == null || key == null || key.isBlank()) return;

        Frame section = findNearestSection(stack);
        String sectionName = section == null ? "basic" : section.section;

        switch (sectionName) {
            case "download" -> node.download.add(key, value);
            case "DisplayName" -> node.displayName.add(key, value);
            case "tip" -> node.tip.add(key, value);
            case "basic", "dependencies" -> node.basic.add(key, value);
            default -> node.basic.add(key, value);
        }
    }

    private static boolean isSectionHeader(String header) {
        return "download".equals(header)
            || "basic".equals(header)
            || "DisplayName".equals(header)
            || "tip".equals(header);
    }

    /**
     * ArrayDeque.push adds at the head and iteration starts there, so this finds the most recently
     * opened entry and skips container and section frames.
     */
    private static DlcNode findNearestNode(ArrayDeque<Frame> stack) {
        for (Frame frame : stack) {
            if (frame.type == FrameType.NODE || frame.type == FrameType.ROOT) {
                return frame.node;
            }
        }
        return null;
    }

    /**
     * Searches newest-first like findNearestNode; null means no section is open, which assignValue
     * treats as basic.
     */
    private static Frame findNearestSection(ArrayDeque<Frame> stack) {
        for (Frame frame : stack) {
            if (frame.type == FrameType.SECTION) {
                return frame;
            }
        }
        return null;
    }

    // Parses a value that may span following lines (triple-quoted text or open brackets)
    private static ParseValue parseValue(List<String> lines, int startIndex, String first) {
        String value = first == null ? "" : first.trim();
        int index = startIndex;

        // Text begins right after the opening delimiter; if the closing one is on the same line,
        // anything after it is dropped. Otherwise later lines are appended raw, with indentation
        // kept and no comment stripping, joined by \n, until a line containing the delimiter or
        // the end of input. For desc = """one followed by two""", the result is "one\ntwo" and the
        // returned index is the second line.
        if (value.startsWith("\"\"\"") || value.startsWith("'''")) {
            String delimiter = value.startsWith("\"\"\"") ? "\"\"\"" : "'''";
            StringBuilder text = new StringBuilder();
            String remaining = value.substring(3);
            while (true) {
                int end = remaining.indexOf(delimiter);
                if (end >= 0) {
                    text.append(remaining, 0, end);
                    break;
                }
                text.append(remaining);
                if (index + 1 >= lines.size()) {
                    break;
                }
                text.append('\n');
                index++;
                remaining = lines.get(index);
            }
            return new ParseValue(new JsonPrimitive(text.toString()), index);
        }

        // Continuation lines are comment-stripped and trimmed, blank ones are skipped, and lines
        // are added while the running bracket count stays positive. "[" then "\"a\"," then "]"
        // counts 1, 1, 0 and stops; an unclosed bracket consumes the rest of the input.
        if (value.startsWith("[") || value.startsWith("{")) {
            StringBuilder raw = new StringBuilder(value);
            int delta = containerDelta(value);
            while (delta > 0 && index + 1 < lines.size()) {
                index++;
                String next = stripComment(lines.get(index)).trim();
                if (next.isEmpty()) continue;
                raw.append('\n').append(next);
                delta += containerDelta(next);
            }
            return new ParseValue(parseScalar(raw.toString().trim()), index);
        }

        return new ParseValue(parseScalar(value), index);
    }

    /**
     * Counts opening minus closing square brackets and braces outside quoted strings; both quote
     * characters and backslash escapes are honoured, but quote state does not carry over from one
     * line to the next.
     */
    private static int containerDelta(String text) {
        int delta = 0;
        boolean inString = false;
        char quote = 0;
        boolean escaping = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (escaping) {
                    escaping = false;
                } else if (c == '\\') {
                    escaping = true;
                } else if (c == quote) {
                    inString = false;
                }
                continue;
            }
            if (c == '"' || c == '\'') {
                inString = true;
                quote = c;
                continue;
            }
            if (c == '[' || c == '{') {
                delta++;
            } else if (c == ']' || c == '}') {
                delta--;
            }
        }
        return delta;
    }

    private static JsonElement parseScalar(String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) {
            return new JsonPrimitive("");
        }

        // Quoted forms are checked first so "\"true\"" and "\"42\"" stay strings; double quotes
        // are unescaped, while single quotes are taken literally.
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
            return new JsonPrimitive(unescapeQuoted(value.substring(1, value.length() - 1)));
        }
        if (value.startsWith("'") && value.endsWith("'") && value.length() >= 2) {
            return new JsonPrimitive(value.substring(1, value.length() - 1));
        }

        if ("true".equalsIgnoreCase(value)) return new JsonPrimitive(true);
        if ("false".equalsIgnoreCase(value)) return new JsonPrimitive(false);
        if ("{}".equals(value)) return new JsonObject();
        if ("[]".equals(value)) return new JsonArray();

        if (value.startsWith("[") && value.endsWith("]")) {
            return parseArray(value.substring(1, value.length() - 1));
        }

        // An invalid object such as {a b} falls through: it fails the number parse too and is kept
        // as its raw text.
        if (value.startsWith("{") && value.endsWith("}")) {
            try {
                return COMPACT_GSON.fromJson(value, JsonObject.class);
            } catch (Exception ignored) {
            }
        }

        // A '.' selects double and anything else long, so "3.0" gives 3.0, "7" gives 7L, and "1e5"
        // or "1.2.3" fail and stay strings, as does any other unquoted word.
        try {
            if (value.contains(".")) {
                return new JsonPrimitive(Double.parseDouble(value));
            }
            return new JsonPrimitive(Long.parseLong(value));
        } catch (NumberFormatException e) {
            return new JsonPrimitive(value);
        }
    }

    /**
     * Each token is parsed by parseScalar, so nested arrays, objects, quoted strings and numbers
     * keep their types; empty tokens are skipped, so "a,,b," gives two elements.
     */
    private static JsonArray parseArray(String inner) {
        JsonArray result = new JsonArray();
        List<String> tokens = splitArrayTokens(inner);
        for (String token : tokens) {
            String trimmed = token.trim();
            if (trimmed.isEmpty()) continue;
            result.add(parseScalar(trimmed));
        }
        return result;
    }

    /**
     * Splits only at commas and line breaks that are outside quotes and at bracket and brace depth
     * 0; quotes stay in the token so parseScalar can unquote it. Example: "\"a\", [1, 2], {\"k\":
     * 3}" gives three tokens. Depths are clamped at 0, so a stray closing bracket cannot push
     * later separators out of the top level.
     */
    private static List<String> splitArrayTokens(String text) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inString = false;
        char quote = 0;
        boolean escaping = false;
        int bracketDepth = 0;
        int braceDepth = 0;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                current.append(c);
                if (escaping) {
                    escaping = false;
                } else if (c == '\\') {
                    escaping = true;
                } else if (c == quote) {
                    inString = false;
                }
                continue;
            }

            if (c == '"' || c == '\'') {
                inString = true;
                quote = c;
                current.append(c);
                continue;
            }

            if (c == '[') {
                bracketDepth++;
                current.append(c);
                continue;
            }
            if (c == ']') {
                bracketDepth = Math.max(0, bracketDepth - 1);
                current.append(c);
                continue;
            }
            if (c == '{') {
                braceDepth++;
                current.append(c);
                continue;
            }
            if (c == '}') {
                braceDepth = Math.max(0, braceDepth - 1);
                current.append(c);
                continue;
            }

            if (bracketDepth == 0 && braceDepth == 0 && (c == ',' || c == '\n' || c == '\r')) {
                String token = current.toString().trim();
                if (!token.isEmpty()) {
                    tokens.add(token);
                }
                current.setLength(0);
                continue;
            }

            current.append(c);
        }

        String token = current.toString().trim();
        if (!token.isEmpty()) {
            tokens.add(token);
        }
        return tokens;
    }

    /**
     * Recognises \n, \r, \t, \" and \\; any other escape such as \x or \' is kept as both
     * characters, and a lone trailing backslash is kept.
     */
    private static String unescapeQuoted(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 >= text.length()) {
                out.append(c);
                continue;
            }
            char next = text.charAt(++i);
            switch (next) {
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case '"' -> out.append('"');
                case '\\' -> out.append('\\');
                default -> out.append(c).append(next);
            }
        }
        return out.toString();
    }

    // Removes '#' and '//' comments that are outside quoted strings
    private static String stripComment(String line) {
        // Quote tracking means a '#' or '//' inside quotes is kept, while an unquoted value such
        // as a URL is cut at its "//"; values containing these markers must therefore be quoted.
        // An unclosed quote keeps the rest of the line.
        if (line == null || line.isEmpty()) return "";
        StringBuilder out = new StringBuilder(line.length());
        boolean inString = false;
        char quote = 0;
        boolean escaping = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inString) {
                out.append(c);
                if (escaping) {
                    escaping = false;
                } else if (c == '\\') {
                    escaping = true;
                } else if (c == quote) {
                    inString = false;
                }
                continue;
            }

            if (c == '"' || c == '\'') {
                inString = true;
                quote = c;
                out.append(c);
                continue;
            }

            if (c == '#' || (c == '/' && i + 1 < line.length() && line.charAt(i + 1) == '/')) {
                break;
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * Counts only ' ' characters; the result is the indent that the readers compare between header
     * lines.
     */
    private static int countLeadingSpaces(String text) {
        int count = 0;
        while (count < text.length() && text.charAt(count) == ' ') {
            count++;
        }
        return count;
    }

    private static void indentLine(StringBuilder out, int indent) {
        for (int i = 0; i < indent; i++) out.append(' ');
    }

    /**
     * Always returns an object, never null, so callers can iterate the result without checks.
     */
    private static JsonObject asObject(JsonElement element) {
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        return new JsonObject();
    }

    /**
     * Strips one matching pair of surrounding quotes, so "\"my dep\"" gives my dep; null gives an
     * empty string.
     */
    private static String unquoteKey(String text) {
        if (text == null) return "";
        String key = text.trim();
        if (key.length() >= 2 && ((key.startsWith("\"") && key.endsWith("\"")) || (key.startsWith("'") && key.endsWith("'")))) {
            return key.substring(1, key.length() - 1);
        }
        return key;
    }

    /**
     * nextIndex is the index of the last line the value used, not the next line to read; callers
     * rely on their loop increment to move past it.
     */
    private static final class ParseValue {
        final JsonElement value;
        final int nextIndex;

        private ParseValue(JsonElement value, int nextIndex) {
            this.value = value;
            this.nextIndex = nextIndex;
        }
    }

    /**
     * indent is the column of the header that opened the frame; the root uses -1 so that any real
     * header, at indent 0 or more, can never pop it.
     */
    private static final class GenericFrame {
        final int indent;
        final JsonObject obj;

        private GenericFrame(int indent, JsonObject obj) {
            this.indent = indent;
            this.obj = obj;
        }
    }

    /**
     * ROOT and NODE frames own a DlcNode that receives keys, DEP_CONTAINER marks an open
     * [dependencies] block, and SECTION names the bucket used for keys.
     */
    private enum FrameType {
        ROOT,
        NODE,
        DEP_CONTAINER,
        SECTION
    }

    /**
     * For SECTION and DEP_CONTAINER frames, node is the entry the block belongs to; section is set
     * only on SECTION frames.
     */
    private static final class Frame {
        final int indent;
        final FrameType type;
        final DlcNode node;
        final String section;

        private Frame(int indent, FrameType type, DlcNode node, String section) {
            this.indent = indent;
            this.type = type;
            this.node = node;
            this.section = section;
        }

        static Frame root(DlcNode node) {
            return new Frame(-1, FrameType.ROOT, node, null);
        }

        static Frame node(int indent, DlcNode node) {
            return new Frame(indent, FrameType.NODE, node, null);
        }

        static Frame depContainer(int indent, DlcNode node) {
            return new Frame(indent, FrameType.DEP_CONTAINER, node, null);
        }

        static Frame section(int indent, DlcNode node, String section) {
            return new Frame(indent, FrameType.SECTION, node, section);
        }
    }

    /**
     * Collects one entry's keys by section while parsing; dependencies keeps child entries in file
     * order through the LinkedHashMap.
     */
    private static final class DlcNode {
        final JsonObject download = new JsonObject();
        final JsonObject basic = new JsonObject();
        final JsonObject displayName = new JsonObject();
        final JsonObject tip = new JsonObject();
        final Map<String, DlcNode> dependencies = new LinkedHashMap<>();

        /**
         * Flattens the buckets into one object: download keys, then basic keys (a basic key with
         * the same name replaces the download value), then dependencies, conflicts, DisplayName
         * and tip. Defaults are added when absent: "" for dependencies and conflicts and {} for
         * the two sections, and every nested entry receives the same defaults.
         */
        JsonObject toJsonObject() {
            JsonObject out = new JsonObject();

            for (Map.Entry<String, JsonElement> entry : download.entrySet()) {
                out.add(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, JsonElement> entry : basic.entrySet()) {
                out.add(entry.getKey(), entry.getValue());
            }

            if (!dependencies.isEmpty()) {
                JsonObject deps = new JsonObject();
                for (Map.Entry<String, DlcNode> entry : dependencies.entrySet()) {
                    deps.add(entry.getKey(), entry.getValue().toJsonObject());
                }
                // Names listed only in the basic "dependencies" value become identifier-only entries
                JsonElement basicDeps = out.get("dependencies");
                // Merges the flattened name list written by writeBasic: with child x parsed and a
                // basic value of ["x","y"], the result is {x:{...}, y:{"identifier":"y"}}, and
                // existing children are never overwritten.
                if (basicDeps != null && !basicDeps.isJsonNull()) {
                    LinkedHashSet<String> names = new LinkedHashSet<>();
                    collectPrimitiveNames(basicDeps, names);
                    for (String name : names) {
                        if (name == null || name.isBlank()) continue;
                        if (!deps.has(name)) {
                            JsonObject idOnly = new JsonObject();
                            idOnly.addProperty("identifier", name);
                            deps.add(name, idOnly);
                        }
                    }
                }
                out.add("dependencies", deps);
            } else if (!out.has("dependencies")) {
                out.addProperty("dependencies", "");
            }

            if (!out.has("conflicts")) {
                out.addProperty("conflicts", "");
            }

            // A non-empty section wins; otherwise a DisplayName value written as a basic key, such
            // as an inline JSON object, is kept, and only when both are missing is an empty object
            // added.
            if (!displayName.entrySet().isEmpty()) {
                out.add("DisplayName", displayName);
            } else if (!out.has("DisplayName")) {
                out.add("DisplayName", new JsonObject());
            }

            if (!tip.entrySet().isEmpty()) {
                out.add("tip", tip);
            } else if (!out.has("tip")) {
                out.add("tip", new JsonObject());
            }

            return out;
        }
    }
}
