// Stand-in for Minecraft's net.minecraft.util.Language (yarn name), written from DLC Manager's callers.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/** The en_us translations of every {@code assets/<namespace>/lang/en_us.json} on the class path, read once. */
public class class_2477 {
    private static final String FILE = "lang/en_us.json";
    private static class_2477 instance;

    private final Map<String, String> translations;

    private class_2477(Map<String, String> translations) {
        this.translations = translations;
    }

    /** getInstance */
    public static synchronized class_2477 method_10517() {
        if (instance == null) {
            instance = new class_2477(load());
        }
        return instance;
    }

    /** get: the translation, or the key itself when none has it. */
    public String method_48307(String key) {
        return translations.getOrDefault(key, key);
    }

    /** hasTranslation */
    public boolean method_4678(String key) {
        return translations.containsKey(key);
    }

    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>();
        for (URL url : findFiles()) {
            try (InputStream in = url.openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    // Values are stored exactly as written. Minecraft's loader rewrites %d and %f
                    // style format tokens to %s, and fails on a value that is not a string, where
                    // this stub skips it.
                    if (entry.getValue().isJsonPrimitive()) {
                        map.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            } catch (Exception e) {
                System.err.println("Could not read language file " + url + ": " + e);
            }
        }
        return map;
    }

    /** Lists the language files under every "assets" folder of the class path (directories and jars). */
    private static Set<URL> findFiles() {
        Set<URL> files = new LinkedHashSet<>();
        try {
            ClassLoader loader = class_2477.class.getClassLoader();
            Set<String> roots = new LinkedHashSet<>();
            for (Enumeration<URL> e = loader.getResources("assets"); e.hasMoreElements(); ) {
                URL url = e.nextElement();
                URLConnection connection = url.openConnection();
                if (connection instanceof JarURLConnection jar) {
                    roots.add(new File(jar.getJarFileURL().toURI()).getPath());
                } else if ("file".equals(url.getProtocol())) {
                    roots.add(Paths.get(url.toURI()).getParent().toString());
                }
            }
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (!entry.isEmpty()) {
                    roots.add(entry);
                }
            }
            for (String root : roots) {
                collect(Paths.get(root), files);
            }
        } catch (Exception e) {
            System.err.println("Could not list language files: " + e);
        }
        return files;
    }

    private static void collect(Path root, Set<URL> files) throws IOException {
        if (Files.isDirectory(root)) {
            Path assets = root.resolve("assets");
            if (!Files.isDirectory(assets)) {
                return;
            }
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path namespace : (Iterable<Path>) namespaces::iterator) {
                    Path file = namespace.resolve(FILE);
                    if (Files.isRegularFile(file)) {
                        files.add(file.toUri().toURL());
                    }
                }
            }
        } else if (Files.isRegularFile(root)) {
            try (JarFile jar = new JarFile(root.toFile())) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    String name = e.nextElement().getName();
                    if (name.startsWith("assets/") && name.endsWith("/" + FILE)
                            && name.indexOf('/', "assets/".length()) == name.length() - FILE.length() - 1) {
                        files.add(new URL("jar:" + root.toUri().toURL() + "!/" + name));
                    }
                }
            }
        }
    }
}
