/*
 * Works out where backups of config files are kept and whether one already exists. Backups sit
 * under a "config_backup" directory resolved from the first DLC root, or from the game directory
 * when no root is configured, and they may be grouped by item id. Each backup name joins a SHA-1
 * of the target's absolute, normalized path with its sanitized file name, so equal names in
 * different folders do not collide. A sibling ".missing" marker also counts as an existing backup.
 */
package com.selladex.dlc_manager.core;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

public final class DlcConfigDlcSupport {
    private DlcConfigDlcSupport() {
    }

    /**
     * True only for items whose type is UNKNOWN that also report isConfigType.
     */
    public static boolean isConfigType(DlcItem item) {
        return item != null && item.getType() == DlcType.UNKNOWN && item.isConfigType();
    }

    public static Path backupRoot() {
        List<Path> roots = DlcPathConfig.getDlcRoots();
        Path base = roots.isEmpty() ? DlcPaths.gameDir() : roots.get(0);
        return DlcTmpPaths.resolve(base, "config_backup");
    }

    public static Path backupRootForItem(String itemId) {
        // A null or blank id shares the "unknown" folder. Other ids keep only letters, digits,
        // dot, underscore and hyphen.
        String key = (itemId == null || itemId.isBlank()) ? "unknown" : sanitizeFilePart(itemId);
        return backupRoot().resolve(key);
    }

    public static Path backupPathForItemTarget(String itemId, Path target) {
        Path normalized = target.toAbsolutePath().normalize();
        String digest = sha1(normalized.toString());
        // A filesystem root has no file name, so "root" is used instead, giving for example
        // "<digest>_root.bak".
        String leaf = normalized.getFileName() == null ? "root" : sanitizeFilePart(normalized.getFileName().toString());
        return backupRootForItem(itemId).resolve(digest + "_" + leaf + ".bak");
    }

    public static Path backupPathForTarget(Path target) {
        Path normalized = target.toAbsolutePath().normalize();
        String digest = sha1(normalized.toString());
        String leaf = normalized.getFileName() == null ? "root" : sanitizeFilePart(normalized.getFileName().toString());
        return backupRoot().resolve(digest + "_" + leaf + ".bak");
    }

    public static Path missingMarkerPath(Path backupPath) {
        return backupPath.resolveSibling(backupPath.getFileName().toString() + ".missing");
    }

    public static boolean hasBackupForItemTarget(String itemId, Path target) {
        Path backup = backupPathForItemTarget(itemId, target);
        return Files.exists(backup) || Files.exists(missingMarkerPath(backup));
    }

    public static boolean hasBackupForTarget(Path target) {
        Path backup = backupPathForTarget(target);
        return Files.exists(backup) || Files.exists(missingMarkerPath(backup));
    }

    private static String sha1(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (Exception ignored) {
            // If SHA-1 is unavailable, the hex of String.hashCode is used instead. Names stay
            // deterministic but are far more likely to collide.
            return Integer.toHexString(value.hashCode());
        }
    }

    private static String sanitizeFilePart(String raw) {
        // Each disallowed character becomes one underscore, e.g. "my file.json" becomes
        // "my_file.json".
        String cleaned = raw.replaceAll("[^a-zA-Z0-9._-]", "_");
        return cleaned.isBlank() ? "target" : cleaned;
    }
}
