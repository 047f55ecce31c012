/*
 * Turns a pack.dc config into an immutable DlcPackMetadata and offers the rule-matching helpers
 * that test a pack against the running environment. The read overloads check the identifier and
 * version first and stop at the first failure. They then build the metadata from the parsed
 * JsonObject, and any gameVersion, modLoader, modpack, base or dlc values that readSourceRules
 * finds in the raw text replace the parsed ones. Result carries either the metadata or an error
 * string. Localized names and descriptions are looked up per language when asked for and turned
 * into text components, while links are fixed to the runtime language at read time.
 */
package com.selladex.dlc_manager.client.pack

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer
import com.selladex.dlc_manager.client.core.DlcTextFormatter
import com.selladex.dlc_manager.core.DlcDcConfigIO
import com.selladex.dlc_manager.platform.CrossPlatformRuntime
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.util.Locale
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import net.minecraft.class_2561

/**
 * Built by read from a pack.dc, where the identifier and version have passed validation; read
 * always passes false for modpackAnyWildcard.
 */
public class DlcPackMetadata(
    @JvmField public val identifier: String,
    @JvmField public val version: String,
    @JvmField public val platform: String,
    @JvmField public val gameVersion: String,
    @JvmField public val modLoader: String,
    @JvmField public val authors: List<String>,
    @JvmField public val modpacks: List<String>,
    @JvmField public val modpackAnyWildcard: Boolean,
    @JvmField public val baseVersions: List<String>,
    @JvmField public val dlcVersions: List<String>,
    @JvmField public val displayNames: Map<String, String>,
    @JvmField public val descriptions: Map<String, String>,
    @JvmField public val links: Map<String, String>,
    @JvmField public val dependencies: List<String>,
    @JvmField public val conflicts: List<String>,
) {
    /**
     * Falls back to the identifier, so a pack without any DisplayName entries still shows a
     * non-empty name.
     */
    public fun resolveDisplayName(lang: String?): String = resolveLocalized(displayNames, lang, identifier)

    /**
     * Falls back to an empty string when no description has a non-blank value.
     */
    public fun resolveDescription(lang: String?): String = resolveLocalized(descriptions, lang, "")

    public fun displayNameComponent(lang: String?): class_2561 =
        DlcTextFormatter.parse(resolveDisplayName(lang))

    public fun descriptionComponent(lang: String?): class_2561 =
        DlcMarkdownRenderer.renderMarkdownComponent(resolveDescription(lang))

    /**
     * The private constructor limits creation to the two factories, so a Result holds metadata
     * with a null error, or a null metadata with an error.
     */
    public class Result private constructor(
        @JvmField public val valid: Boolean,
        @JvmField public val metadata: DlcPackMetadata?,
        @JvmField public val error: String?,
    ) {
        public companion object {
            @JvmStatic
            public fun valid(metadata: DlcPackMetadata): Result =
                Result(true, metadata, null)

            @JvmStatic
            public fun invalid(error: String): Result =
                Result(false, null, error)
        }
    }

    /**
     * A null field means the key was not found in the text, so the parsed JSON value is used. A
     * key whose value is unquoted still sets an empty string or list, and that empty value
     * overrides the JSON one because only null falls through the elvis operator.
     */
    private class SourceRules {
        var basicGameVersion: String? = null
        var basicModLoader: String? = null
        var modpack: List<String>? = null
        var base: List<String>? = null
        var dlc: List<String>? = null
    }

    public companion object {
        /**
         * Only these three link names are copied; any other key under links is ignored.
         */
        private val LINK_KEYS = setOf("homepage", "issue", "sponsor")
        /**
         * Accepts dotted numbers with an optional suffix after '-' or '+': "1.2.3-beta.1" matches,
         * while "v1.2" and "1..2" do not.
         */
        private val VERSION_PATTERN = Regex("^\\d+(?:\\.\\d+)*(?:[-+][A-Za-z0-9_.-]+)?$")
        /**
         * Path separators, wildcard and redirection characters and NUL; other control characters
         * below 0x20 are rejected separately in isValidIdentifier.
         */
        private val FORBIDDEN_IDENTIFIER_CHARS = setOf('/', '\\', ':', '*', '?', '"', '<', '>', '|', '\u0000')

        @JvmStatic
        public fun read(obj: JsonObject?): Result = read(obj, null)

        @JvmStatic
        public fun read(path: Path?): Result {
            if (path == null) {
                return Result.invalid("missing pack.dc")
            }
            val source = try {
                Files.readString(path)
            } catch (e: Exception) {
                null
            }
            return read(DlcDcConfigIO.read(path, DlcDcConfigIO.Layout.GENERIC), source)
        }

        @JvmStatic
        public fun read(obj: JsonObject?, sourceText: String?): Result {
            if (obj == null) {
                return Result.invalid("missing pack.dc")
            }

            val basic = DlcDcConfigIO.getObjectIgnoreCase(obj, "basic")
            val identifier = DlcDcConfigIO.getStringIgnoreCase(basic, "identifier")?.trim()
            if (!isValidIdentifier(identifier)) {
                return Result.invalid("invalid identifier")
            }

            val version = DlcDcConfigIO.getStringIgnoreCase(basic, "version")?.trim()
            if (!isValidVersion(version)) {
                return Result.invalid("invalid version")
            }

            val modpack = DlcDcConfigIO.getObjectIgnoreCase(obj, "modpack")
            // Rules found in the raw source text take precedence over the parsed values.
            val sourceRules = readSourceRules(sourceText)
            // isValidIdentifier and isValidVersion return false for null, so both non-null
            // assertions below hold.
            val metadata = DlcPackMetadata(
                identifier = identifier!!,
                version = version!!,
                platform = normalizePlatform(DlcDcConfigIO.getStringIgnoreCase(basic, "platform")),
                gameVersion = sourceRules?.basicGameVersion
                    ?: readRuleString(DlcDcConfigIO.getStringIgnoreCase(basic, "gameVersion")),
                modLoader = sourceRules?.basicModLoader
                    ?: readRuleString(DlcDcConfigIO.getStringIgnoreCase(basic, "modLoader")),
                authors = readStringList(DlcDcConfigIO.getIgnoreCase(basic, "author"))
                    .ifEmpty { listOf("Unknown Author") },
                modpacks = sourceRules?.modpack
                    ?: readRuleList(DlcDcConfigIO.getIgnoreCase(modpack, "modpack")),
                modpackAnyWildcard = false,
                baseVersions = sourceRules?.base
                    ?: readRuleList(DlcDcConfigIO.getIgnoreCase(modpack, "base")),
                dlcVersions = sourceRules?.dlc
                    ?: readRuleList(DlcDcConfigIO.getIgnoreCase(modpack, "dlc")),
                displayNames = readLocalized(DlcDcConfigIO.getObjectIgnoreCase(obj, "DisplayName")),
                descriptions = readLocalized(DlcDcConfigIO.getObjectIgnoreCase(obj, "description")),
                links = readLinks(obj),
                dependencies = readStringSection(DlcDcConfigIO.getIgnoreCase(obj, "dependencies")),
                conflicts = readStringSection(DlcDcConfigIO.getIgnoreCase(obj, "conflicts"))
            )
            return Result.valid(metadata)
        }

        @JvmStatic
        public fun isValidIdentifier(value: String?): Boolean {
            if (value.isNullOrBlank() || value != value.trim()) {
                return false
            }
            val hasForbiddenCharacter = value.any { char ->
                char.code < 0x20 || char in FORBIDDEN_IDENTIFIER_CHARS
            }
            if (hasForbiddenCharacter) {
                return false
            }
            return try {
                Path.of(value)
                true
            } catch (e: InvalidPathException) {
                false
            }
        }

        @JvmStatic
        public fun isValidVersion(value: String?): Boolean {
            return value != null && value.isNotBlank() && VERSION_PATTERN.matches(value.trim())
        }

        @JvmStatic
        public fun normalizePlatform(value: String?): String {
            val normalized = value?.trim().orEmpty()
            return if (normalized.isEmpty()) "universal" else normalized.lowercase(Locale.ROOT)
        }

        @JvmStatic
        public fun currentPlatform(): String =
            if (CrossPlatformRuntime.isDedicatedServer()) "server" else "client"

        @JvmStatic
        public fun platformMatches(rule: String?, current: String?): Boolean {
            val normalizedRule = normalizePlatform(rule)
            return normalizedRule == "universal" || normalizedRule == current?.trim()?.lowercase(Locale.ROOT)
        }

        // A rule is either an exact version, a prefix ending in ".x", or a "min~max" range.
        @JvmStatic
        public fun versionMatches(rule: String?, current: String?): Boolean {
            val normalizedRule = rule?.trim().orEmpty()
            if (normalizedRule.isEmpty()) {
                return true
            }
            val normalizedCurrent = current?.trim().orEmpty()
            if (normalizedCurrent.isEmpty()) {
                return false
            }
            if (normalizedRule.endsWith(".x", ignoreCase = true)) {
                val prefix = normalizedRule.substring(0, normalizedRule.length - 1)
                return normalizedCurrent.startsWith(prefix)
            }
            val range = normalizedRule.split("~", limit = 2)
            if (range.size == 2) {
                val min = range[0].trim()
                val max = range[1].trim()
                if (min.isNotEmpty() && compareVersions(normalizedCurrent, min) < 0) {
                    return false
                }
                if (max.isNotEmpty() && compareVersions(normalizedCurrent, max) > 0) {
                    return false
                }
                return true
            }
            return normalizedCurrent == normalizedRule
        }

        @JvmStatic
        public fun anyVersionMatches(rules: List<String>?, current: String?): Boolean {
            if (rules.isNullOrEmpty()) {
                return true
            }
            return rules.any { rule -> versionMatches(rule, current) }
        }

        @JvmStatic
        public fun anyStringMatches(rules: List<String>?, current: String?): Boolean =
            anyStringMatches(rules, current, true)

        @JvmStatic
        public fun anyStringMatches(rules: List<String>?, current: String?, allowAnyWildcard: Boolean): Boolean {
            if (rules.isNullOrEmpty()) {
                return true
            }
            val actual = current?.trim().orEmpty()
            if (actual.isEmpty()) {
                return false
            }
            return rules.any { rule ->
                val expected = rule.trim()
                expected.isEmpty() || actual.equals(expected, ignoreCase = true)
            }
        }

        @JvmStatic
        public fun stringRuleMatches(rule: String?, current: String?): Boolean {
            val expected = rule?.trim().orEmpty()
            if (expected.isEmpty()) {
                return true
            }
            val actual = current?.trim().orEmpty()
            return actual.isNotEmpty() && actual.equals(expected, ignoreCase = true)
        }

        @JvmStatic
        public fun compareVersionStrings(left: String?, right: String?): Int =
            compareVersions(left?.trim().orEmpty(), right?.trim().orEmpty())

        /**
         * Lookup order: the normalized requested language, then en_us, then the first non-blank
         * value in insertion order (readLocalized keeps file order), then the fallback; a blank
         * entry at any step is skipped.
         */
        private fun resolveLocalized(values: Map<String, String>, lang: String?, fallback: String): String {
            if (values.isEmpty()) {
                return fallback
            }
            val current = DlcDcConfigIO.normalizeLangKey(lang)
            if (!current.isNullOrBlank()) {
                values[current]?.takeIf { it.isNotBlank() }?.let { return it }
            }
            val english = values["en_us"]
            if (!english.isNullOrBlank()) {
                return english
            }
            return values.values.firstOrNull { it.isNotBlank() } ?: fallback
        }

        /**
         * Keys are passed through normalizeLangKey and skipped when it returns null, and
         * non-primitive values are dropped. trimEnd keeps leading spaces. If two raw keys
         * normalize to the same language, the later one wins.
         */
        private fun readLocalized(obj: JsonObject?): Map<String, String> {
            if (obj == null) {
                return emptyMap()
            }
            val out = LinkedHashMap<String, String>()
            for ((rawLang, value) in obj.entrySet()) {
                val lang = DlcDcConfigIO.normalizeLangKey(rawLang) ?: continue
                primitiveString(value)?.let { out[lang] = it.trimEnd() }
            }
            return out
        }

        /**
         * Top-level links are read first, and then a sub-object named after the runtime language
         * overrides them key by key; blank values never override.
         */
        private fun readLinks(root: JsonObject?): Map<String, String> {
            if (root == null) {
                return emptyMap()
            }
            val out = LinkedHashMap<String, String>()
            val links = DlcDcConfigIO.getObjectIgnoreCase(root, "links")
            readLinksInto(out, links)
            val lang = DlcDcConfigIO.normalizeLangKey(CrossPlatformRuntime.languageCode())
            if (!lang.isNullOrBlank()) {
                readLinksInto(out, DlcDcConfigIO.getObjectIgnoreCase(links, lang))
            }
            return out
        }

        private fun readLinksInto(out: MutableMap<String, String>?, obj: JsonObject?) {
            if (out == null || obj == null) {
                return
            }
            for (key in LINK_KEYS) {
                val value = DlcDcConfigIO.getStringIgnoreCase(obj, key)?.trim()
                if (!value.isNullOrEmpty()) {
                    out[key] = value
                }
            }
        }

        private fun readRuleString(value: String?): String = value?.trim().orEmpty()

        private fun readRuleList(element: JsonElement?): List<String> = readStringList(element)

        /**
         * An array yields its non-blank primitive items, and a single primitive yields one item.
         * An object or blank string yields nothing, so {"author": "A"} gives ["A"].
         */
        private fun readStringList(element: JsonElement?): List<String> {
            if (element == null || element.isJsonNull) {
                return emptyList()
            }
            if (element.isJsonArray) {
                return readStringArray(element.asJsonArray)
            }
            val value = primitiveString(element)?.trim()
            return if (value.isNullOrEmpty()) emptyList() else listOf(value)
        }

        /**
         * In object form, each entry contributes its own string list if it has one, otherwise its
         * object's identifier, otherwise its key. So {"x": ["a","b"]} gives a and b, {"y":
         * {"version": "1"}} gives y, and {"z": true} gives "true", because a boolean is a
         * primitive.
         */
        private fun readStringSection(element: JsonElement?): List<String> {
            if (element == null || element.isJsonNull) {
                return emptyList()
            }
            if (!element.isJsonObject) {
                return readStringList(element)
            }
            val out = ArrayList<String>()
            for ((key, value) in element.asJsonObject.entrySet()) {
                val values = readStringList(value)
                if (values.isNotEmpty()) {
                    out.addAll(values)
                } else if (value != null && value.isJsonObject) {
                    val identifier = DlcDcConfigIO.getStringIgnoreCase(value.asJsonObject, "identifier")?.trim()
                    if (!identifier.isNullOrEmpty()) {
                        out.add(identifier)
                    } else if (key.isNotBlank()) {
                        out.add(key.trim())
                    }
                } else if (key.isNotBlank()) {
                    out.add(key.trim())
                }
            }
            return out
        }

        /**
         * Nested arrays, objects, nulls and blank strings are skipped, so the list holds only
         * non-empty trimmed values.
         */
        private fun readStringArray(array: JsonArray): List<String> {
            val out = ArrayList<String>()
            for (element in array) {
                primitiveString(element)?.trim()?.takeIf { it.isNotEmpty() }?.let(out::add)
            }
            return out
        }

        /**
         * Reads the text line by line in a simple INI/TOML style. Section headers are tracked with
         * their quotes stripped, and each key=value line in basic or modpack is checked against
         * the known keys. A later assignment overwrites an earlier one, and a non-null SourceRules
         * is returned even when no key was found.
         */
        private fun readSourceRules(sourceText: String?): SourceRules? {
            if (sourceText.isNullOrBlank()) {
                return null
            }
            val rules = SourceRules()
            var section = ""
            for (rawLine in sourceText.lineSequence()) {
                val line = stripComment(rawLine).trim()
                if (line.isEmpty()) {
                    continue
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    // For example, [ "modpack" ] and ['basic'] give the section names modpack and
                    // basic.
                    section = line.substring(1, line.length - 1).trim().trim('"', '\'')
                    continue
                }
                val equalsIndex = line.indexOf('=')
                // Skips lines that have no '=' or that start with '=' and so have an empty key.
                if (equalsIndex <= 0) {
                    continue
                }
                val key = line.substring(0, equalsIndex).trim()
                val value = line.substring(equalsIndex + 1).trim()
                if (section.equals("basic", ignoreCase = true)) {
                    when {
                        key.equals("gameVersion", ignoreCase = true) -> rules.basicGameVersion = parseQuotedRule(value)
                        key.equals("modLoader", ignoreCase = true) -> rules.basicModLoader = parseQuotedRule(value)
                    }
                } else if (section.equals("modpack", ignoreCase = true)) {
                    // A multi-line array has no closing bracket on its first line, so it is left
                    // unset here and the parsed JSON value is used for it.
                    if (value.startsWith("[") && !value.endsWith("]")) {
                        continue
                    }
                    when {
                        key.equals("modpack", ignoreCase = true) -> rules.modpack = parseQuotedRuleList(value)
                        key.equals("base", ignoreCase = true) -> rules.base = parseQuotedRuleList(value)
                        key.equals("dlc", ignoreCase = true) -> rules.dlc = parseQuotedRuleList(value)
                    }
                }
            }
            return rules
        }

        /**
         * Only quoted values count: "1.20" and '1.20' give 1.20, while an unquoted 1.20 gives an
         * empty string.
         */
        private fun parseQuotedRule(raw: String): String {
            val value = raw.trim()
            return if (isQuoted(value)) unquote(value).trim() else ""
        }

        /**
         * A bracketed value is split into tokens, and unquoted or empty tokens are dropped, so
         * ["a", b, ''] gives [a]. Text without brackets is treated as one quoted rule.
         */
        private fun parseQuotedRuleList(raw: String): List<String> {
            val value = raw.trim()
            if (value.isEmpty()) {
                return emptyList()
            }
            if (value.startsWith("[") && value.endsWith("]")) {
                return splitArrayTokens(value.substring(1, value.length - 1))
                    .map(::parseQuotedRule)
                    .filter { it.isNotEmpty() }
            }
            val single = parseQuotedRule(value)
            return if (single.isEmpty()) emptyList() else listOf(single)
        }

        /**
         * Splits on commas outside quotes and keeps the quote characters in each token for
         * parseQuotedRule. A backslash escapes the next character only inside double quotes, and
         * the final token is always added. For example, "a", 'b,c' gives ["a"] and ['b,c'], and
         * empty input gives a single empty token.
         */
        private fun splitArrayTokens(text: String): List<String> {
            val out = ArrayList<String>()
            val current = StringBuilder()
            var quote = '\u0000'
            var escaping = false
            for (ch in text) {
                if (escaping) {
                    current.append(ch)
                    escaping = false
                    continue
                }
                if (quote != '\u0000') {
                    current.append(ch)
                    if (quote == '"' && ch == '\\') {
                        escaping = true
                    } else if (ch == quote) {
                        quote = '\u0000'
                    }
                    continue
                }
                when (ch) {
                    '"', '\'' -> {
                        quote = ch
                        current.append(ch)
                    }

                    ',' -> {
                        out.add(current.toString().trim())
                        current.setLength(0)
                    }

                    else -> current.append(ch)
                }
            }
            out.add(current.toString().trim())
            return out
        }

        /**
         * The length check stops a lone quote character from counting as both the opening and the
         * closing quote.
         */
        private fun isQuoted(value: String): Boolean =
            value.length >= 2 && (
                value.startsWith("\"") && value.endsWith("\"")
                    || value.startsWith("'") && value.endsWith("'")
                )

        /**
         * Single-quoted text is returned literally. Inside double quotes, \n, \r and \t become
         * control characters, any other escaped character stands for itself, and a trailing lone
         * backslash is kept.
         */
        private fun unquote(value: String): String {
            val inner = value.substring(1, value.length - 1)
            if (!value.startsWith("\"")) {
                return inner
            }
            val out = StringBuilder()
            var escaping = false
            for (ch in inner) {
                if (escaping) {
                    out.append(
                        when (ch) {
                            'n' -> '\n'
                            'r' -> '\r'
                            't' -> '\t'
                            else -> ch
                        }
                    )
                    escaping = false
                } else if (ch == '\\') {
                    escaping = true
                } else {
                    out.append(ch)
                }
            }
            if (escaping) {
                out.append('\\')
            }
            return out.toString()
        }

        /**
         * A '#' starts a comment only outside quotes, so base = "1.0#a" # note keeps "1.0#a".
         */
        private fun stripComment(line: String): String {
            var quote = '\u0000'
            var escaping = false
            for (index in line.indices) {
                val ch = line[index]
                if (escaping) {
                    escaping = false
                    continue
                }
                if (quote != '\u0000') {
                    if (quote == '"' && ch == '\\') {
                        escaping = true
                    } else if (ch == quote) {
                        quote = '\u0000'
                    }
                    continue
                }
                when (ch) {
                    '"', '\'' -> quote = ch
                    '#' -> return line.substring(0, index)
                }
            }
            return line
        }

        /**
         * Numbers and booleans come back in their string form; null, arrays and objects give null.
         */
        private fun primitiveString(element: JsonElement?): String? {
            if (element == null || !element.isJsonPrimitive) {
                return null
            }
            return try {
                element.asString
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Splits on . - + _ after lowercasing and pads the shorter side with "0". A part is
         * compared as a number only when both sides parse as Long, otherwise as text. So "1.20"
         * equals "1.20.0" and "1.9" is less than "1.10". Likewise "1.0-beta" ranks above "1.0",
         * because "beta" is compared as text against the padded "0".
         */
        private fun compareVersions(left: String, right: String): Int {
            val leftParts = left.lowercase(Locale.ROOT).split('.', '-', '+', '_')
            val rightParts = right.lowercase(Locale.ROOT).split('.', '-', '+', '_')
            val max = maxOf(leftParts.size, rightParts.size)
            for (index in 0 until max) {
                val leftPart = leftParts.getOrNull(index) ?: "0"
                val rightPart = rightParts.getOrNull(index) ?: "0"
                val leftNumber = leftPart.toLongOrNull()
                val rightNumber = rightPart.toLongOrNull()
                val comparison = if (leftNumber != null && rightNumber != null) {
                    leftNumber.compareTo(rightNumber)
                } else {
                    leftPart.compareTo(rightPart)
                }
                if (comparison != 0) {
                    return comparison
                }
            }
            return 0
        }
    }
}
