// Stand-in for the DLC FileOps helper mod's com.selladex.dlc_fileops_helper.api.FileOpsHelperApi (source not available),
// written from DLC Manager's caller (client/helper/DlcFileOpsHelperClient.kt): a queue of copy/move/delete/write operations
// on files that cannot be changed while the game runs; FileOpsHelperBootstrap's shutdown hook runs it (runPending).
// Replies are maps: {ok, message}, {ok, operations}, {ok, removedCount}.
package com.selladex.dlc_fileops_helper.api;

import com.selladex.dlc_fileops_helper.FileOpsHelperBootstrap;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class FileOpsHelperApi {
    private static final List<Map<String, Object>> QUEUE = new ArrayList<>();

    private FileOpsHelperApi() {
    }

    public static boolean isSupported() {
        return true;
    }

    public static Map<String, Object> scheduleDelete(List<String> paths) {
        List<Map<String, Object>> ops = new ArrayList<>();
        try {
            for (String path : paths) {
                Map<String, Object> op = operation("delete");
                op.put("path", normalize(path));
                ops.add(op);
            }
        } catch (InvalidPathException e) {
            return reply(false, "invalid path: " + e.getMessage());
        }
        return enqueue(ops);
    }

    public static Map<String, Object> scheduleCopy(String source, String target, boolean replaceExisting) {
        return scheduleTransfer("copy", source, target, replaceExisting);
    }

    public static Map<String, Object> scheduleMove(String source, String target, boolean replaceExisting) {
        return scheduleTransfer("move", source, target, replaceExisting);
    }

    public static Map<String, Object> scheduleWriteText(String target, String content) {
        Map<String, Object> op = operation("write");
        try {
            op.put("target", normalize(target));
        } catch (InvalidPathException e) {
            return reply(false, "invalid path: " + e.getMessage());
        }
        op.put("content", content);
        return enqueue(List.of(op));
    }

    public static synchronized Map<String, Object> getPendingOperations() {
        List<Map<String, Object>> operations = new ArrayList<>();
        for (Map<String, Object> op : QUEUE) {
            operations.add(new LinkedHashMap<>(op));
        }
        Map<String, Object> reply = reply(true, "");
        reply.put("operations", operations);
        return reply;
    }

    /** Removes the queued operations whose path, source or target is one of the given paths. */
    public static synchronized Map<String, Object> cancelPendingOperationsByTarget(List<String> targets) {
        List<String> normalized = new ArrayList<>();
        for (String target : targets) {
            try {
                normalized.add(normalize(target));
            } catch (InvalidPathException e) {
                // a path that cannot exist matches nothing
            }
        }
        int before = QUEUE.size();
        QUEUE.removeIf(op -> normalized.contains(op.get("path")) || normalized.contains(op.get("source"))
            || normalized.contains(op.get("target")));
        Map<String, Object> reply = reply(true, "");
        reply.put("removedCount", before - QUEUE.size());
        return reply;
    }

    /** Carries out the queued operations in order (run when the game exits); a failed one is reported and skipped. */
    public static synchronized void runPending() {
        for (Map<String, Object> op : QUEUE) {
            try {
                run(op);
            } catch (IOException | RuntimeException e) {
                System.err.println("[FileOps helper] " + op.get("type") + " failed: " + e);
            }
        }
        QUEUE.clear();
    }

    private static void run(Map<String, Object> op) throws IOException {
        String type = (String) op.get("type");
        if (type.equals("delete")) {
            deleteTree(Path.of((String) op.get("path")));
            return;
        }
        Path target = Path.of((String) op.get("target"));
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        if (type.equals("write")) {
            Files.writeString(target, (String) op.get("content"));
            return;
        }
        Path source = Path.of((String) op.get("source"));
        boolean replace = (Boolean) op.get("replaceExisting");
        if (!replace && Files.exists(target)) {
            return;
        }
        if (type.equals("move")) {
            if (replace) {
                deleteTree(target);
            }
            Files.move(source, target);
        } else {
            copyTree(source, target);
        }
    }

    private static void copyTree(Path source, Path target) throws IOException {
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = target.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> files = Files.walk(path)) {
            for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(file);
            }
        }
    }

    private static Map<String, Object> scheduleTransfer(String type, String source, String target, boolean replaceExisting) {
        Map<String, Object> op = operation(type);
        try {
            op.put("source", normalize(source));
            op.put("target", normalize(target));
        } catch (InvalidPathException e) {
            return reply(false, "invalid path: " + e.getMessage());
        }
        op.put("replaceExisting", replaceExisting);
        return enqueue(List.of(op));
    }

    private static synchronized Map<String, Object> enqueue(List<Map<String, Object>> ops) {
        QUEUE.addAll(ops);
        return reply(true, "");
    }

    private static Map<String, Object> operation(String type) {
        Map<String, Object> op = new LinkedHashMap<>();
        op.put("type", type);
        return op;
    }

    /** Absolute normalised form; relative paths are taken from the game folder. */
    private static String normalize(String path) {
        if (path == null || path.isBlank()) {
            throw new InvalidPathException(String.valueOf(path), "blank path");
        }
        Path raw = Path.of(path);
        Path resolved = raw.isAbsolute() ? raw : FileOpsHelperBootstrap.gameDir().resolve(raw);
        return resolved.toAbsolutePath().normalize().toString();
    }

    private static Map<String, Object> reply(boolean ok, String message) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("ok", ok);
        reply.put("message", message);
        return reply;
    }
}
