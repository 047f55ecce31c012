/*
 * Holds the notice the manager shows: enable flags, how often to show it, and per-language title,
 * subhead, contents and optional content URLs. load looks for the notice config in the "info"
 * folder of the first DLC root. If none exists it first writes a disabled default file there, then
 * reads the file through DcConfigIO with the generic layout and case-insensitive keys. save writes
 * the state back to the same path, but only when load found the file. resolveContents prefers text
 * downloaded from the language's content URL, caching each URL's result for the life of the
 * object, and otherwise falls back to the stored contents.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DlcNoticeConfig {
    public enum ShowFrequency {
        PER_LAUNCH_GAME("perlaunchgame"),
        PER_GAME_SESSION("pergamesession"),
        PER_LAUNCH_MANAGER("perlaunchmanager"),
        ONCE("once");

        private final String key;

        ShowFrequency(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Matches the stored key ignoring case. Null or any unrecognised value, such as "daily",
         * falls back to PER_LAUNCH_MANAGER.
         */
        public static ShowFrequency fromString(String raw) {
            if (raw == null) {
                return PER_LAUNCH_MANAGER;
            }
            for (ShowFrequency value : values()) {
                if (value.key.equalsIgnoreCase(raw)) {
                    return value;
                }
            }
            return PER_LAUNCH_MANAGER;
        }
    }

    /**
     * resolve lowercases the requested language before lookup, so entries are only found under
     * lowercase keys. getValues exposes the live map, so changes made through it take effect
     * directly.
     */
    public static class LocalizedText {
        private final Map<String, String> values = new HashMap<>();

        /**
         * A null key or value is ignored, so this method never stores nulls.
         */
        public void put(String key, String value) {
            if (key == null || value == null) {
                return;
            }
            values.put(key, value);
        }

        public Map<String, String> getValues() {
            return values;
        }

        /**
         * Lookup order is the lowercased language, then "en_us", then whichever entry the HashMap
         * yields first. With {de_de, en_us}, "DE_DE" returns the de_de text; with only {fr_fr},
         * any language returns fr_fr. An empty map gives "", and a null lang skips straight to the
         * fallbacks.
         */
        public String resolve(String lang) {
            if (values.isEmpty()) {
                return "";
            }
            String key = JsonCaseUtil.normalizeLangKey(lang);
            if (key != null && values.containsKey(key)) {
                return values.get(key);
            }
            if (values.containsKey("en_us")) {
                return values.get("en_us");
            }
            return values.values().iterator().next();
        }
    }

    public static class Subhead {
        /**
         * Defaults to true, so a subhead object without "enabled" is shown.
         */
        public boolean enabled = true;
        public final LocalizedText text = new LocalizedText();
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private Path path;
    /**
     * Set by load only when the file was found. save does nothing while it is false, so it never
     * creates a file.
     */
    private boolean exists;
    private boolean noticeEnabled = true;
    private boolean neverShow = false;
    private ShowFrequency showFrequency = ShowFrequency.PER_LAUNCH_MANAGER;
    private final LocalizedText title = new LocalizedText();
    private final Subhead subhead = new Subhead();
    private final LocalizedText contents = new LocalizedText();
    private final LocalizedText contentUrls = new LocalizedText();
    /**
     * Records URLs already tried, including failed ones, so each URL is fetched at most once per
     * instance. transient keeps both caches out of Gson serialisation.
     */
    private final transient Set<String> contentUrlLoaded = new HashSet<>();
    /**
     * Downloaded text per URL, with null stored for a failed fetch.
     */
    private final transient Map<String, String> contentUrlText = new HashMap<>();

    public static DlcNoticeConfig load() {
        DlcNoticeConfig config = new DlcNoticeConfig();
        config.path = resolveNoticePath();
        // When no notice file is found, defaults are written and the path is resolved again before
        // giving up.
        if (config.path == null || !Files.exists(config.path)) {
            ensureNoticeFiles();
            config.path = resolveNoticePath();
        }
        // Still absent means there is no DLC root or creating the file failed. The notice is
        // disabled and exists stays false.
        if (config.path == null || !Files.exists(config.path)) {
            config.noticeEnabled = false;
            config.exists = false;
            return config;
        }
        config.exists = true;
        JsonObject obj = DcConfigIO.read(config.path, DcConfigIO.Layout.GENERIC);
        // An unreadable file disables the notice but leaves exists true, so save can still rewrite
        // the file.
        if (obj == null) {
            config.noticeEnabled = false;
            return config;
        }
        // Missing or non-boolean values fall back to the notice enabled and neverShow off.
        config.noticeEnabled = getBoolean(obj, "isNoticeEnabled", true);
        config.neverShow = getBoolean(obj, "neverShow", false);
        config.showFrequency = ShowFrequency.fromString(getString(obj, "ShowFrequency"));
        config.title.values.putAll(readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "Title")));
        JsonObject subheadObj = JsonCaseUtil.getObjectIgnoreCase(obj, "Subhead");
        if (subheadObj != null) {
            config.subhead.enabled = getBoolean(subheadObj, "enabled", true);
            config.subhead.text.values.putAll(readLocalized(subheadObj));
            // The "enabled" flag shares the object with the localized texts but is not one of them
            config.subhead.text.values.remove("enabled");
        }
        // ContentUrl may be one string, stored as en_us, or an object mapping languages to URLs.
        config.contentUrls.values.putAll(readLocalizedUrlValues(JsonCaseUtil.getIgnoreCase(obj, "ContentUrl")));
        config.contents.values.putAll(readLocalized(JsonCaseUtil.getObjectIgnoreCase(obj, "Contents")));
        config.ensureDefaults();
        return config;
    }

    /**
     * Uses the same key spellings that load reads. The result of DcConfigIO.write is ignored, so a
     * failed save is not reported.
     */
    public void save() {
        if (path == null || !exists) {
            return;
        }
        JsonObject obj = new JsonObject();
        obj.addProperty("isNoticeEnabled", noticeEnabled);
        obj.addProperty("neverShow", neverShow);
        obj.addProperty("ShowFrequency", showFrequency.getKey());
        obj.add("Title", writeLocalized(title));
        JsonObject subheadObj = new JsonObject();
        subheadObj.addProperty("enabled", subhead.enabled);
        JsonObject subheadText = writeLocalized(subhead.text);
        // Subhead language entries are written beside its "enabled" flag in one object, which load
        // separates again.
        for (Map.Entry<String, JsonElement> entry : subheadText.entrySet()) {
            subheadObj.add(entry.getKey(), entry.getValue());
        }
        obj.add("Subhead", subheadObj);
        // ContentUrl is left out entirely when no URLs are set, rather than written as an empty
        // object.
        if (!contentUrls.values.isEmpty()) {
            obj.add("ContentUrl", writeLocalized(contentUrls));
        }
        obj.add("Contents", writeLocalized(contents));
        DcConfigIO.write(path, obj, DcConfigIO.Layout.GENERIC);
    }

    public boolean isNoticeEnabled() {
        return noticeEnabled;
    }

    public boolean isNeverShow() {
        return neverShow;
    }

    public void setNeverShow(boolean neverShow) {
        this.neverShow = neverShow;
    }

    public ShowFrequency getShowFrequency() {
        return showFrequency;
    }

    public LocalizedText getTitle() {
        return title;
    }

    public Subhead getSubhead() {
        return subhead;
    }

    public LocalizedText getContents() {
        return contents;
    }

    public String getContentUrl() {
        return getContentUrl(null);
    }

    public String getContentUrl(String lang) {
        return normalizeUrl(contentUrls.resolve(lang));
    }

    /**
     * May block on a network call the first time a URL is used. A blank URL, a non-2xx status, an
     * error or an empty body all fall back to the local contents for lang.
     */
    public String resolveContents(String lang) {
        String url = getContentUrl(lang);
        if (url == null || url.isBlank()) {
            return contents.resolve(lang);
        }
        String remote = fetchContentUrlText(url);
        if (remote == null || remote.isBlank()) {
            return contents.resolve(lang);
        }
        return remote;
    }

    private static Path resolveNoticePath() {
        // Only the first configured DLC root is consulted.
        Path root = DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
        if (root == null) {
            return null;
        }
        Path infoDir = root.resolve("info");
        return DcFormatUtil.resolveConfigPath(infoDir, "notice");
    }

    private static void ensureNoticeFiles() {
        Path root = DlcPathConfig.getDlcRoots().isEmpty() ? null : DlcPathConfig.getDlcRoots().get(0);
        // Nothing is created unless the root directory itself exists. Only its "info" subfolder
        // may be created.
        if (root == null || !Files.exists(root)) {
            return;
        }
        Path infoDir = root.resolve("info");
        Path noticePath = DcFormatUtil.resolveConfigPath(infoDir, "notice");
        if (Files.exists(noticePath)) {
            return;
        }
        // The default file has the notice and subhead disabled, so nothing is shown until the file
        // is edited.
        JsonObject obj = new JsonObject();
        obj.addProperty("isNoticeEnabled", false);
        obj.addProperty("neverShow", false);
        obj.addProperty("ShowFrequency", ShowFrequency.PER_LAUNCH_MANAGER.getKey());
        JsonObject title = new JsonObject();
        title.addProperty("en_us", "Title");
        obj.add("Title", title);
        JsonObject subhead = new JsonObject();
        subhead.addProperty("enabled", false);
        subhead.addProperty("en_us", "Subhead");
        obj.add("Subhead", subhead);
        JsonObject contents = new JsonObject();
        contents.addProperty("en_us", "Contents");
        obj.add("Contents", contents);
        try {
            // A createDirectories failure is swallowed. A write failure comes back as false from
            // DcConfigIO.write and is ignored here too.
            Files.createDirectories(noticePath.getParent());
            DcConfigIO.write(noticePath, obj, DcConfigIO.Layout.GENERIC);
        } catch (IOException ignored) {
        }
    }

    private static Map<String, String> readLocalized(JsonObject obj) {
        Map<String, String> values = new HashMap<>();
        if (obj == null) {
            return values;
        }
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            // Only primitive values are kept, so nested objects, arrays and JSON null are skipped.
            // Numbers and booleans become their string form. Keys are lowercased so "EN_US"
            // matches resolve.
            if (entry.getValue().isJsonPrimitive()) {
                values.put(JsonCaseUtil.normalizeLangKey(entry.getKey()), entry.getValue().getAsString());
            }
        }
        return values;
    }

    private static Map<String, String> readLocalizedUrlValues(JsonElement element) {
        Map<String, String> values = new HashMap<>();
        if (element == null) {
            return values;
        }
        // A bare string becomes the en_us URL after trimming, and a blank one is dropped.
        if (element.isJsonPrimitive()) {
            String url = normalizeUrl(element.getAsString());
            if (!url.isBlank()) {
                values.put("en_us", url);
            }
            return values;
        }
        if (!element.isJsonObject()) {
            return values;
        }
        JsonObject obj = element.getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            if (entry.getValue().isJsonPrimitive()) {
                String url = normalizeUrl(entry.getValue().getAsString());
                if (!url.isBlank()) {
                    values.put(JsonCaseUtil.normalizeLangKey(entry.getKey()), url);
                }
            }
        }
        return values;
    }

    private static JsonObject writeLocalized(LocalizedText text) {
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, String> entry : text.getValues().entrySet()) {
            obj.addProperty(entry.getKey(), entry.getValue());
        }
        return obj;
    }

    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        return JsonCaseUtil.getBooleanIgnoreCase(obj, key, fallback);
    }

    private static String getString(JsonObject obj, String key) {
        return JsonCaseUtil.getStringIgnoreCase(obj, key);
    }

    /**
     * Synchronized so that concurrent callers share one cache and one download per URL. The URL is
     * marked as tried before connecting, so a failure is never retried for this instance.
     */
    private synchronized String fetchContentUrlText(String contentUrl) {
        String normalizedUrl = normalizeUrl(contentUrl);
        if (normalizedUrl.isBlank()) {
            return null;
        }
        if (contentUrlLoaded.contains(normalizedUrl)) {
            return contentUrlText.get(normalizedUrl);
        }
        contentUrlLoaded.add(normalizedUrl);

        HttpURLConnection connection = null;
        try {
            URL url = new URL(normalizedUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Waits are capped at 5 s to connect and 10 s per read.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "DLC-Manager-Notice/1.0");
            int code = connection.getResponseCode();
            // A non-2xx status caches null, so later calls return the fallback without
            // reconnecting.
            if (code < 200 || code >= 300) {
                contentUrlText.put(normalizedUrl, null);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] bytes = in.readAllBytes();
                String text = new String(bytes, StandardCharsets.UTF_8);
                // The body is always decoded as UTF-8, and a leading byte-order mark is removed so
                // it does not appear in the text.
                if (text.startsWith("\uFEFF")) {
                    text = text.substring(1);
                }
                contentUrlText.put(normalizedUrl, text);
                return text;
            }
        } catch (Exception ignored) {
            contentUrlText.put(normalizedUrl, null);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Never returns null: null becomes "" and anything else is trimmed.
     */
    private static String normalizeUrl(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.trim();
    }

    /**
     * Placeholder en_us texts stop resolve from returning "" when a section is missing or empty in
     * the file.
     */
    private void ensureDefaults() {
        if (title.values.isEmpty()) {
            title.put("en_us", "Title");
        }
        if (subhead.text.values.isEmpty()) {
            subhead.text.put("en_us", "Subhead");
        }
        if (contents.values.isEmpty()) {
            contents.put("en_us", "Contents");
        }
    }
}
