/*
 * Reads and writes JSON config objects through DcFormatUtil, choosing between its structured and
 * generic routines. A read returns null unless the path exists and its file name passes isDc.
 * Under the structured layout the structured routines are used, except for a file whose base name
 * is "notice", which always goes through the generic ones. A write goes to the path that toDcPath
 * produces. Once that write succeeds, an original file under a different path is deleted, so the
 * config moves to the converted path on its first save.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

public final class DcConfigIO {
    public enum Layout {
        DLC_STRUCTURED,
        GENERIC
    }

    private DcConfigIO() {
    }

    public static JsonObject read(Path path, Layout layout) {
        if (path == null || !Files.exists(path)) {
            return null;
        }
        if (!isDc(path)) {
            return null;
        }
        // A notice config falls through to the generic reader even under the structured layout,
        // the same split that write uses.
        if (layout == Layout.DLC_STRUCTURED && !isNoticeConfigPath(path)) {
            return DcFormatUtil.read(path);
        }
        return DcFormatUtil.readGeneric(path);
    }

    public static boolean write(Path originalPath, JsonObject obj, Layout layout) {
        if (originalPath == null || obj == null) {
            return false;
        }
        Path target = DcFormatUtil.toDcPath(originalPath);
        if (target == null) {
            return false;
        }
        JsonObject source = obj;
        // Download-source keys are dropped only under the structured layout and only inside an
        // "info" directory. A new object is built for this, so the caller's object is not changed.
        if (layout == Layout.DLC_STRUCTURED && isInfoPath(target)) {
            source = stripDownloadKeys(obj);
        }
        boolean written;
        if (layout == Layout.DLC_STRUCTURED && !isNoticeConfigPath(target)) {
            written = DcFormatUtil.write(target, source);
        } else {
            written = DcFormatUtil.writeGeneric(target, source);
        }
        if (!written) {
            return false;
        }
        // The original is deleted only after a successful write, so a failed write leaves the old
        // file in place. A failed delete is ignored and still reports success.
        if (!target.equals(originalPath)) {
            try {
                Files.deleteIfExists(originalPath);
            } catch (IOException ignored) {
            }
        }
        return true;
    }

    public static Path toDcPath(Path path) {
        return DcFormatUtil.toDcPath(path);
    }

    public static boolean isDc(Path path) {
        return path != null && path.getFileName() != null
                && DcFormatUtil.isDcName(path.getFileName().toString());
    }

    private static boolean isInfoPath(Path path) {
        if (path == null) {
            return false;
        }
        // Backslashes become slashes and case is folded, so "C:\DLC\Info\x" matches. The name must
        // sit between two separators to count.
        String normalized = path.toString().replace('\\', '/').toLowerCase(Locale.ROOT);
        return normalized.contains("/info/");
    }

    private static boolean isNoticeConfigPath(Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        String name = path.getFileName().toString();
        String base = DcFormatUtil.stripConfigExtension(name);
        return "notice".equalsIgnoreCase(base);
    }

    private static JsonObject stripDownloadKeys(JsonObject input) {
        if (input == null) {
            return null;
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : input.entrySet()) {
            String key = entry.getKey();
            if (key == null) {
                continue;
            }
            // Keys are matched ignoring case, so "DirectURL" is dropped too. Every other entry is
            // added in its original order.
            if ("modrinth_projectid".equalsIgnoreCase(key)
                    || "modrinth_versionid".equalsIgnoreCase(key)
                    || "curseforge_projectid".equalsIgnoreCase(key)
                    || "curseforge_fileid".equalsIgnoreCase(key)
                    || "directUrl".equalsIgnoreCase(key)
                    || "priority".equalsIgnoreCase(key)) {
                continue;
            }
            out.add(key, entry.getValue());
        }
        return out;
    }
}
