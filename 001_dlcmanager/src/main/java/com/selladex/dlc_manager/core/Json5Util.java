/*
 * Reads configuration files that may end in .dc, .json5 or .json into Gson trees, and migrates
 * JSON-shaped content into .dc files. Reading tries a chain of parsers: the .dc generic text
 * format through DcFormatUtil, then the JSON5 parser converted to Gson, then lenient Gson, then
 * both again after escaping raw newlines inside quoted strings. Migration reads through that
 * chain, renames the legacy keys dlc_name and dlc_identifier at every depth, and writes the result
 * to the .dc sibling. The old file is deleted only after the write succeeds. Path helpers prefer
 * .dc, then .json5, then .json, and the only shared state is the two stateless parser instances.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import de.marhali.json5.Json5;
import de.marhali.json5.Json5Array;
import de.marhali.json5.Json5Element;
import de.marhali.json5.Json5Null;
import de.marhali.json5.Json5Object;
import de.marhali.json5.Json5Primitive;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * JSON5 读取与路径兼容辅助工具，统一管理 .dc/.json5/.json 三种配置后缀。
 */
public final class Json5Util {
    /**
     * Compared against lower-cased file names, so these constants must stay lower case.
     */
    public static final String DC_EXTENSION = ".dc";
    public static final String JSON5_EXTENSION = ".json5";
    public static final String JSON_EXTENSION = ".json";

    /**
     * Shared by every static read; each parse gets its own StringReader, so no per-call state
     * lives here.
     */
    private static final Json5 JSON5 = new Json5();
    /**
     * A default Gson; lenient parsing comes from the JsonReader set up in readElementLenient, not
     * from this instance.
     */
    private static final Gson LENIENT_GSON = new Gson();

    private Json5Util() {
    }

    /**
     * 判断文件名是否为支持的配置扩展名（大小写不敏感）。
     */
    public static boolean isJsonLikeName(String fileName) {
        if (fileName == null) {
            return false;
        }
        // Lower-casing makes CONFIG.JSON5 match as well. The suffixes cannot shadow each other,
        // because a name ending in .json5 does not end in .json.
        String lower = fileName.toLowerCase();
        return lower.endsWith(DC_EXTENSION) || lower.endsWith(JSON5_EXTENSION) || lower.endsWith(JSON_EXTENSION);
    }

    /**
     * 剥离末尾 .dc/.json5/.json 扩展名，例如 index.json5 -> index。
     */
    public static String stripJsonExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        // Only one suffix is removed and the original casing of the rest is kept, so a.JSON.dc
        // becomes a.JSON.
        String lower = fileName.toLowerCase();
        if (lower.endsWith(JSON5_EXTENSION)) {
            return fileName.substring(0, fileName.length() - JSON5_EXTENSION.length());
        }
        if (lower.endsWith(JSON_EXTENSION)) {
            return fileName.substring(0, fileName.length() - JSON_EXTENSION.length());
        }
        if (lower.endsWith(DC_EXTENSION)) {
            return fileName.substring(0, fileName.length() - DC_EXTENSION.length());
        }
        return fileName;
    }

    /**
     * 将任意 .json/.json5/.dc 路径规范为 .dc 目标路径。
     */
    public static Path toDcPath(Path path) {
        if (path == null) {
            return null;
        }
        // A root path has no file name, so the whole path string is used instead.
        String fileName = path.getFileName() == null ? path.toString() : path.getFileName().toString();
        if (fileName.toLowerCase().endsWith(DC_EXTENSION)) {
            return path;
        }
        String baseName = stripJsonExtension(fileName);
        // dir/cfg.json5 becomes dir/cfg.dc; a name with no known suffix gets .dc appended, so
        // notes becomes notes.dc.
        return path.getParent() == null ? Path.of(baseName + DC_EXTENSION) : path.getParent().resolve(baseName + DC_EXTENSION);
    }

    /**
     * 将传入路径规范为 .json5 目标路径（不负责 .dc 归一化）。
     * - 已是 .json5：原样返回
     * - 是 .json：改成同名 .json5（file.json -> file.json5）
     * - 是其他（含 .dc）：原样返回
     */
    public static Path toJson5Path(Path path) {
        if (path == null) {
            return null;
        }
        String fileName = path.getFileName() == null ? path.toString() : path.getFileName().toString();
        if (fileName.toLowerCase().endsWith(JSON5_EXTENSION)) {
            return path;
        }
        if (fileName.toLowerCase().endsWith(JSON_EXTENSION)) {
            // file.JSON becomes file.json5 because the base name is cut by length; .dc and other
            // names fall through unchanged.
            String baseName = fileName.substring(0, fileName.length() - JSON_EXTENSION.length());
            return path.getParent() == null ? Path.of(baseName + JSON5_EXTENSION) : path.getParent().resolve(baseName + JSON5_EXTENSION);
        }
        return path;
    }

    /**
     * 解析配置文件路径，统一优先查找 .dc，再回退 .json5，最后回退 .json。
     */
    public static Path resolveConfigPath(Path directory, String baseName) {
        if (directory == null || baseName == null || baseName.isBlank()) {
            return null;
        }
        Path dc = directory.resolve(baseName + DC_EXTENSION);
        if (Files.exists(dc)) {
            return dc;
        }
        Path json5 = directory.resolve(baseName + JSON5_EXTENSION);
        if (Files.exists(json5)) {
            return json5;
        }
        Path json = directory.resolve(baseName + JSON_EXTENSION);
        if (Files.exists(json)) {
            return json;
        }
        // When no candidate exists the .dc path is still returned as the target for a new file, so
        // callers must check whether it exists.
        return dc;
    }

    /**
     * 读取 JSON5 元素，兼容注释、尾逗号、多行字符串等 JSON5 语法。
     */
    public static JsonElement readElement(Path path) {
        // A missing or unreadable file yields null rather than an exception; any parse failure
        // later also ends in null.
        if (path == null || !Files.exists(path)) {
            return null;
        }
        String content;
        try {
            content = Files.readString(path);
        } catch (IOException ignored) {
            return null;
        }
        if (path.getFileName() != null && path.getFileName().toString().toLowerCase().endsWith(DC_EXTENSION)) {
            // A non-empty result from the generic text format wins at once. JSON parsing is only
            // tried when that result is empty or null.
            JsonObject generic = DcFormatUtil.readGenericText(content);
            if (generic != null && !generic.entrySet().isEmpty()) {
                return generic;
            }
            // Leading whitespace is stripped only for the shape check; the parsers still receive
            // the full content.
            String trimmed = content == null ? "" : content.stripLeading();
            if (isLikelyJsonContent(trimmed)) {
                JsonElement jsonLikeDcElement = readElementJson5(content);
                if (jsonLikeDcElement != null) {
                    return jsonLikeDcElement;
                }
                jsonLikeDcElement = readElementLenient(content);
                if (jsonLikeDcElement != null) {
                    return jsonLikeDcElement;
                }
            }
            // A .dc file whose generic parse returned an empty object ends here even when the JSON
            // attempts fail, so it reaches the general chain below only when readGenericText
            // returned null.
            if (generic != null) {
                return generic;
            }
        }

        JsonElement element = readElementJson5(content);
        if (element != null) {
            return element;
        }
        element = readElementLenient(content);
        if (element != null) {
            return element;
        }
        // If no quoted string held a raw line break, the sanitised text equals the input and
        // retrying would repeat the same failures. Empty content also stops here, because
        // sanitising returns an empty string.
        String sanitized = normalizeBareMultilineStrings(content);
        if (sanitized.equals(content)) {
            return null;
        }
        element = readElementJson5(sanitized);
        if (element != null) {
            return element;
        }
        return readElementLenient(sanitized);
    }

    /**
     * Parse errors surface as exceptions and are turned into null so the caller can fall back to
     * the next parser.
     */
    private static JsonElement readElementJson5(String content) {
        if (content == null) {
            return null;
        }
        try (Reader reader = new StringReader(content)) {
            Json5Element parsed = JSON5.parse(reader);
            return toGson(parsed);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static JsonElement readElementLenient(String content) {
        if (content == null) {
            return null;
        }
        try (Reader reader = new StringReader(content)) {
            JsonReader jsonReader = new JsonReader(reader);
            // Lenient mode accepts some non-standard syntax, such as comments and unquoted names,
            // that strict JSON rejects.
            jsonReader.setLenient(true);
            return LENIENT_GSON.fromJson(jsonReader, JsonElement.class);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * 将单引号或双引号字符串中的裸换行转义为 \n，避免 JSON5 解析器因控制字符失败。
     */
    private static String normalizeBareMultilineStrings(String content) {
        if (content == null || content.isEmpty()) {
            return "";
        }
        // Extra capacity is reserved because each line break becomes the two characters backslash
        // and n.
        StringBuilder out = new StringBuilder(content.length() + 32);
        // The opening quote character is remembered, so a single quote inside a double-quoted
        // string does not end it.
        boolean inString = false;
        char quote = 0;
        boolean escaping = false;

        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            // Outside a string, every character is copied unchanged and only a quote switches into
            // string mode.
            if (!inString) {
                if (ch == '"' || ch == '\'') {
                    inString = true;
                    quote = ch;
                    escaping = false;
                }
                out.append(ch);
                continue;
            }

            // The character after a backslash is copied verbatim, so a backslash followed by a
            // real newline stays a JSON5 line continuation.
            if (escaping) {
                out.append(ch);
                escaping = false;
                continue;
            }

            if (ch == '\\') {
                out.append(ch);
                escaping = true;
                continue;
            }

            if (ch == quote) {
                out.append(ch);
                inString = false;
                quote = 0;
                continue;
            }

            // CRLF collapses into one escape: "a", CR, LF, "b" inside quotes becomes a\nb rather
            // than a\n\nb.
            if (ch == '\r') {
                out.append("\\n");
                if (i + 1 < content.length() && content.charAt(i + 1) == '\n') {
                    i++;
                }
                continue;
            }
            if (ch == '\n') {
                out.append("\\n");
                continue;
            }
            out.append(ch);
        }
        return out.toString();
    }

    /**
     * 读取 JSON5 对象，若文件不存在或非对象返回 null。
     */
    public static JsonObject readObject(Path path) {
        // Arrays, primitives and unparseable files all yield null, so callers get either a JSON
        // object or null.
        JsonElement element = readElement(path);
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        return element.getAsJsonObject();
    }

    /**
     * 迁移旧文件格式（.json/.json5）到 .dc，.dc 已存在时直接返回 .dc 路径。
     */
    public static Path migrateLegacy(Path path, Gson gson) {
        if (path == null) {
            return null;
        }
        String fileName = path.getFileName() == null ? path.toString() : path.getFileName().toString();
        String lower = fileName.toLowerCase();
        // A .dc file is only rewritten in place when it still holds JSON-like text; the same path
        // is returned either way.
        if (lower.endsWith(DC_EXTENSION)) {
            migrateJsonLikeDcInPlace(path, gson);
            return path;
        }
        if (!isJsonLikeName(fileName)) {
            return path;
        }
        Path dcPath = toDcPath(path);
        // An existing .dc sibling wins: the legacy file is neither read nor deleted.
        if (dcPath != null && Files.exists(dcPath)) {
            return dcPath;
        }
        JsonElement element = readElement(path);
        // An unparseable source is left untouched and its own path is returned.
        if (element == null || dcPath == null) {
            return path;
        }
        try {
            if (dcPath.getParent() != null) {
                Files.createDirectories(dcPath.getParent());
            }
            JsonElement normalized = normalizeLegacyKeys(element);
            boolean writeSucceeded;
            // Object roots use the DcFormatUtil text format, except update.dc, which stays JSON.
            // Arrays and primitives are written as JSON through the given Gson.
            if (normalized != null && normalized.isJsonObject() && !isHotUpdateConfigPath(dcPath)) {
                writeSucceeded = DcFormatUtil.writeGeneric(dcPath, normalized.getAsJsonObject());
            } else {
                try (java.io.Writer writer = Files.newBufferedWriter(dcPath)) {
                    gson.toJson(normalized == null ? com.google.gson.JsonNull.INSTANCE : normalized, writer);
                }
                writeSucceeded = true;
            }
            // If the generic write fails, the legacy file is kept and still returned, so no data
            // is lost.
            if (!writeSucceeded) {
                return path;
            }
            if (!dcPath.equals(path)) {
                Files.deleteIfExists(path);
            }
            return dcPath;
        } catch (IOException ignored) {
            return path;
        }
    }

    /**
     * Rewrites a .dc file that still contains JSON text into the target format. Because toDcPath
     * returns the same path, nothing is deleted afterwards.
     */
    private static void migrateJsonLikeDcInPlace(Path path, Gson gson) {
        if (path == null || gson == null || !Files.exists(path)) {
            return;
        }
        String content;
        try {
            content = Files.readString(path);
        } catch (IOException ignored) {
            return;
        }
        if (content == null) {
            return;
        }
        String trimmed = content.stripLeading();
        if (!isLikelyJsonContent(trimmed)) {
            return;
        }
        // Unlike readElement, there is no retry with escaped newlines, so text that only parses
        // after sanitising is left as is.
        JsonElement element = readElementJson5(content);
        if (element == null) {
            element = readElementLenient(content);
        }
        if (element == null) {
            return;
        }
        JsonElement normalized = normalizeLegacyKeys(element);
        writeNormalizedToDc(path, normalized, gson);
    }

    /**
     * Tells a directory scan to ignore a legacy file when a preferred sibling exists. a.json is
     * skipped if a.dc or a.json5 exists; a.json5 is skipped only if a.dc exists; .dc files and
     * other names are never skipped.
     */
    public static boolean shouldSkipLegacy(Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        String name = path.getFileName().toString().toLowerCase();
        if (name.endsWith(DC_EXTENSION)) {
            return false;
        }
        if (!name.endsWith(JSON_EXTENSION) && !name.endsWith(JSON5_EXTENSION)) {
            return false;
        }
        Path dc = toDcPath(path);
        if (dc != null && Files.exists(dc)) {
            return true;
        }
        if (name.endsWith(JSON5_EXTENSION)) {
            return false;
        }
        // 同名 .json5 存在时跳过 .json
        Path json5 = toJson5Path(path);
        return json5 != null && Files.exists(json5);
    }

    /**
     * 迁移旧字段并写入新路径，成功后删除旧文件。
     */
    public static boolean normalizeLegacyKeys(Path path, Gson gson) {
        // Returns false without writing when no key was renamed or dropped, so unchanged files are
        // not touched.
        if (path == null || gson == null || !Files.exists(path)) {
            return false;
        }
        JsonElement element = readElement(path);
        if (element == null) {
            return false;
        }
        NormalizeResult normalized = normalizeLegacyKeysInternal(element);
        if (!normalized.changed) {
            return false;
        }
        try {
            Path parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // The result goes to the .dc sibling, so a changed .json or .json5 file is also moved
            // to .dc and its source deleted.
            return writeNormalizedToDc(path, normalized.element, gson);
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * 统一旧字段命名（dlc_name -> file_name, dlc_identifier -> identifier）。
     */
    public static JsonElement normalizeLegacyKeys(JsonElement element) {
        return normalizeLegacyKeysInternal(element).element;
    }

    /**
     * Pairs the rebuilt tree with a flag that is true when any key at any depth was renamed or
     * dropped.
     */
    private static final class NormalizeResult {
        private final JsonElement element;
        private final boolean changed;

        private NormalizeResult(JsonElement element, boolean changed) {
            this.element = element;
            this.changed = changed;
        }
    }

    /**
     * Always builds a new tree and never mutates the input; leaf values are deep-copied.
     */
    private static NormalizeResult normalizeLegacyKeysInternal(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            // A Java null and a JSON null both normalise to JsonNull and count as unchanged.
            return new NormalizeResult(com.google.gson.JsonNull.INSTANCE, false);
        }
        if (element.isJsonArray()) {
            JsonArray source = element.getAsJsonArray();
            JsonArray result = new JsonArray();
            boolean changed = false;
            for (JsonElement child : source) {
                NormalizeResult normalized = normalizeLegacyKeysInternal(child);
                result.add(normalized.element);
                changed = changed || normalized.changed;
            }
            return new NormalizeResult(result, changed);
        }
        if (!element.isJsonObject()) {
            return new NormalizeResult(element.deepCopy(), false);
        }
        JsonObject source = element.getAsJsonObject();
        JsonObject result = new JsonObject();
        boolean changed = false;
        for (java.util.Map.Entry<String, JsonElement> entry : source.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }
            String mappedKey = mapLegacyKey(key);
            if (!mappedKey.equals(key)) {
                changed = true;
            }
            NormalizeResult normalizedChild = normalizeLegacyKeysInternal(entry.getValue());
            // On a collision the first key in iteration order wins and the later one is dropped.
            // With {"file_name":"a","dlc_name":"b"}, "a" is kept and changed becomes true; with
            // the keys reversed, "b" is kept.
            if (result.has(mappedKey)) {
                changed = true;
                continue;
            }
            result.add(mappedKey, normalizedChild.element);
            changed = changed || normalizedChild.changed;
        }
        return new NormalizeResult(result, changed);
    }

    private static String mapLegacyKey(String key) {
        if (key == null) {
            return "";
        }
        // Matching ignores case, so DLC_NAME is renamed too; every other key passes through
        // unchanged.
        if ("dlc_name".equalsIgnoreCase(key)) {
            return "file_name";
        }
        if ("dlc_identifier".equalsIgnoreCase(key)) {
            return "identifier";
        }
        return key;
    }

    /**
     * 将已归一化的配置写入 .dc 并在必要时删除原 JSON 文件。
     */
    private static boolean writeNormalizedToDc(Path path, JsonElement element, Gson gson) {
        // Writes an already normalised tree to the .dc sibling of path, then deletes path if it
        // differs.
        if (path == null || gson == null) {
            return false;
        }
        Path dcPath = toDcPath(path);
        if (dcPath == null) {
            return false;
        }
        try {
            Path parent = dcPath.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            String targetName = dcPath.getFileName() == null ? "" : dcPath.getFileName().toString().toLowerCase();
            // Only object roots bound for a .dc file other than update.dc use the generic format,
            // and the source is deleted only if that write reports success.
            if (targetName.endsWith(DC_EXTENSION) && element != null && element.isJsonObject() && !isHotUpdateConfigPath(dcPath)) {
                boolean ok = DcFormatUtil.writeGeneric(dcPath, element.getAsJsonObject());
                if (ok) {
                    deleteLegacyIfMoved(path, dcPath);
                }
                return ok;
            }
            // Every other case is written as JSON through the given Gson, with a null element
            // stored as JSON null.
            try (Writer writer = Files.newBufferedWriter(dcPath)) {
                gson.toJson(element == null ? com.google.gson.JsonNull.INSTANCE : element, writer);
            }
            deleteLegacyIfMoved(path, dcPath);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * 判断目标路径是否为 update.dc（该文件保持 JSON 写入）。
     */
    private static boolean isHotUpdateConfigPath(Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        // Only the file name is compared, ignoring case, so update.dc in any directory keeps JSON
        // output.
        return "update.dc".equalsIgnoreCase(path.getFileName().toString());
    }

    /**
     * 当源路径与目标路径不同时，删除旧的 JSON 源文件。
     */
    private static void deleteLegacyIfMoved(Path source, Path target) {
        // Equal paths mean an in-place rewrite, so there is nothing to delete.
        if (source == null || target == null || source.equals(target)) {
            return;
        }
        try {
            Files.deleteIfExists(source);
        } catch (IOException ignored) {
            // Ignore cleanup failure.
        }
    }

    /**
     * 轻量判断文本是否像 JSON，避免将非 JSON 文本误当成可迁移内容。
     */
    private static boolean isLikelyJsonContent(String trimmed) {
        // A cheap shape check on text with leading whitespace already removed. An opening brace is
        // enough, but an opening bracket must be followed by a plausible first array value.
        if (trimmed == null || trimmed.isBlank()) {
            return false;
        }
        if (trimmed.startsWith("{")) {
            return true;
        }
        if (!trimmed.startsWith("[")) {
            return false;
        }

        int idx = 1;
        while (idx < trimmed.length() && Character.isWhitespace(trimmed.charAt(idx))) {
            idx++;
        }
        // A bracket followed only by whitespace counts as not JSON.
        if (idx >= trimmed.length()) {
            return false;
        }
        char next = trimmed.charAt(idx);
        // A closing bracket here accepts an empty array such as []; [section] is rejected because
        // s is not in this list and does not begin true, false or null.
        if (next == '"' || next == '\'' || next == '{' || next == '[' || next == ']' || next == '-' || Character.isDigit(next)) {
            return true;
        }
        return trimmed.startsWith("true", idx) || trimmed.startsWith("false", idx) || trimmed.startsWith("null", idx);
    }

    /**
     * Converts the JSON5 tree recursively. Null and unrecognised nodes become JsonNull, numbers
     * keep their Number value, and other primitives become strings.
     */
    private static JsonElement toGson(Json5Element element) {
        if (element == null || element instanceof Json5Null) {
            return com.google.gson.JsonNull.INSTANCE;
        }
        if (element instanceof Json5Object object) {
            JsonObject result = new JsonObject();
            // Keys are added in the order keySet yields them, and the JSON5 values are converted
            // rather than shared.
            for (String key : object.keySet()) {
                result.add(key, toGson(object.get(key)));
            }
            return result;
        }
        if (element instanceof Json5Array array) {
            JsonArray result = new JsonArray();
            for (Json5Element value : array) {
                result.add(toGson(value));
            }
            return result;
        }
        if (element instanceof Json5Primitive primitive) {
            if (primitive.isBoolean()) {
                return new JsonPrimitive(primitive.getAsBoolean());
            }
            if (primitive.isNumber()) {
                return new JsonPrimitive(primitive.getAsNumber());
            }
            return new JsonPrimitive(primitive.getAsString());
        }
        return com.google.gson.JsonNull.INSTANCE;
    }
}
