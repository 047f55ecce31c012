// Stand-in for Minecraft's net.minecraft.client.option.GameOptions (yarn name), written from DLC Manager's callers.
// Kept in <game>/options.txt as "key:value" lines; lines of other options are kept as they are.
package net.minecraft;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_315 {
    private static final Gson GSON = new Gson();

    public String field_1883 = "en_us";
    public List<String> field_1887 = new ArrayList<>();

    private final File optionsFile;
    private final Map<String, String> lines = new LinkedHashMap<>();

    /** Plumbing: options of the game in runDir, read from its options.txt when present. */
    public class_315(File runDir) {
        this.optionsFile = new File(runDir, "options.txt");
        if (!optionsFile.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(optionsFile.toPath(), StandardCharsets.UTF_8)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    lines.put(line.substring(0, colon), line.substring(colon + 1));
                }
            }
        } catch (IOException e) {
            // Throws here; Minecraft logs a failed read and keeps the defaults.
            throw new UncheckedIOException(e);
        }
        field_1883 = lines.getOrDefault("lang", field_1883);
        String packs = lines.get("resourcePacks");
        if (packs != null) {
            List<String> list = GSON.fromJson(packs, new TypeToken<List<String>>() { }.getType());
            if (list != null) {
                field_1887 = new ArrayList<>(list);
            }
        }
    }

    public void method_1640() {
        lines.put("lang", field_1883);
        lines.put("resourcePacks", GSON.toJson(field_1887));
        List<String> out = new ArrayList<>();
        lines.forEach((key, value) -> out.add(key + ":" + value));
        try {
            Files.createDirectories(optionsFile.getAbsoluteFile().getParentFile().toPath());
            Files.write(optionsFile.toPath(), out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Throws here; Minecraft only logs a failed save.
            throw new UncheckedIOException(e);
        }
    }
}
