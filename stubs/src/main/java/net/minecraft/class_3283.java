// Stand-in for Minecraft's net.minecraft.resource.ResourcePackManager (yarn name), written from DLC Manager's callers.
// Knows the built-in "vanilla" pack (always enabled) and the folders and .zip files in <game>/resourcepacks ("file/<name>").
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class class_3283 {
    private final Path packDir;
    private final Map<String, class_3288> profiles = new LinkedHashMap<>();
    private final List<String> enabled = new ArrayList<>();

    /** Plumbing: the manager of the packs in packDir; starts scanned, with only "vanilla" enabled. */
    public class_3283(Path packDir) {
        this.packDir = packDir;
        method_14445();
        enabled.add("vanilla");
    }

    /** Re-reads the pack folder; enabled packs that vanished are dropped. */
    public void method_14445() {
        profiles.clear();
        profiles.put("vanilla", new class_3288("vanilla", null));
        try {
            Files.createDirectories(packDir);
            try (Stream<Path> files = Files.list(packDir)) {
                files.sorted().forEach(path -> {
                    String name = path.getFileName().toString();
                    if (Files.isDirectory(path) || (Files.isRegularFile(path) && name.endsWith(".zip"))) {
                        profiles.put("file/" + name, new class_3288("file/" + name, path));
                    }
                });
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        enabled.removeIf(id -> !profiles.containsKey(id));
    }

    /** Enables the given known packs in the given order; "vanilla" is always enabled, at the bottom (first). */
    public void method_14447(Collection<String> ids) {
        enabled.clear();
        for (String id : ids) {
            if (profiles.containsKey(id) && !enabled.contains(id)) {
                enabled.add(id);
            }
        }
        if (!enabled.contains("vanilla")) {
            enabled.add(0, "vanilla");
        }
    }

    public class_3288 method_14449(String id) {
        return profiles.get(id);
    }

    public Collection<String> method_29206() {
        return new ArrayList<>(profiles.keySet());
    }

    public boolean method_29207(String id) {
        return profiles.containsKey(id);
    }

    public Collection<String> method_29210() {
        return new ArrayList<>(enabled);
    }
}
