/*
 * Case-insensitive lookups on Gson JsonObjects. An exact key match is tried first, then the first
 * entry whose key matches when case is ignored. The typed getters build on getIgnoreCase and
 * return null, or a fallback, instead of throwing when a value is missing or of the wrong JSON
 * kind.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

public final class JsonCaseUtil {
    private JsonCaseUtil() {
    }

    public static JsonElement getIgnoreCase(JsonObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        // The direct get is a fast path, and it also lets an exact-case key win. With both "title"
        // and "Title" present, asking for "Title" returns that entry.
        JsonElement direct = obj.get(key);
        if (direct != null) {
            return direct;
        }
        // Entries are visited in insertion order, so among several case variants the earliest one
        // wins.
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            String candidate = entry.getKey();
            if (candidate != null && candidate.equalsIgnoreCase(key)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static boolean hasIgnoreCase(JsonObject obj, String key) {
        // A key mapped to JSON null still counts as present, because Gson stores it as JsonNull.
        return getIgnoreCase(obj, key) != null;
    }

    public static JsonObject getObjectIgnoreCase(JsonObject obj, String key) {
        JsonElement element = getIgnoreCase(obj, key);
        if (element == null || !element.isJsonObject()) {
            return null;
        }
        return element.getAsJsonObject();
    }

    public static JsonArray getArrayIgnoreCase(JsonObject obj, String key) {
        JsonElement element = getIgnoreCase(obj, key);
        if (element == null || !element.isJsonArray()) {
            return null;
        }
        return element.getAsJsonArray();
    }

    public static String getStringIgnoreCase(JsonObject obj, String key) {
        JsonElement element = getIgnoreCase(obj, key);
        // Numbers and booleans come back in string form. Objects, arrays and JSON null give null.
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        return element.getAsString();
    }

    public static Boolean getBooleanIgnoreCase(JsonObject obj, String key) {
        JsonElement element = getIgnoreCase(obj, key);
        // Only real JSON booleans count, so the string "true" gives null.
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            return null;
        }
        return element.getAsBoolean();
    }

    public static boolean getBooleanIgnoreCase(JsonObject obj, String key, boolean fallback) {
        Boolean value = getBooleanIgnoreCase(obj, key);
        return value == null ? fallback : value.booleanValue();
    }

    /**
     * Lowercases with the root locale so the result does not depend on the system language, e.g.
     * "EN_US" becomes "en_us".
     */
    public static String normalizeLangKey(String key) {
        if (key == null) {
            return null;
        }
        return key.toLowerCase(Locale.ROOT);
    }

    public static void removeIgnoreCase(JsonObject obj, String key) {
        if (obj == null || key == null) {
            return;
        }
        // Removes at most one entry: the exact key if it is present, otherwise the first
        // case-insensitive match. Any other variants stay.
        if (obj.has(key)) {
            obj.remove(key);
            return;
        }
        String matched = null;
        for (String candidate : obj.keySet()) {
            if (candidate != null && candidate.equalsIgnoreCase(key)) {
                matched = candidate;
                break;
            }
        }
        if (matched != null) {
            obj.remove(matched);
        }
    }
}
