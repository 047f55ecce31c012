// Stand-in for Fabric Loader's implementation (net.fabricmc.loader.impl.FabricLoaderImpl), written from DLC Manager's callers.
// The launcher calls setup(env, gameDir); mods are the fabric.mod.json files found on the class path.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class FabricLoaderImpl implements FabricLoader {
    private static volatile FabricLoaderImpl instance;

    private final EnvType envType;
    private final Path gameDir;
    private final Path configDir;
    /** Mod id (and every id it provides) to its container, in class-path order. */
    private final Map<String, ModContainerImpl> mods = new LinkedHashMap<>();

    private FabricLoaderImpl(EnvType envType, Path gameDir, ClassLoader classLoader) {
        this.envType = envType;
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.configDir = this.gameDir.resolve("config");
        try {
            Files.createDirectories(configDir);
            Enumeration<URL> urls = classLoader.getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    addMod(JsonParser.parseReader(reader).getAsJsonObject(), originOf(url));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Launcher plumbing: sets the environment and game folder (config folder = gameDir/config) and reads the mods. */
    public static synchronized FabricLoaderImpl setup(EnvType envType, Path gameDir) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        instance = new FabricLoaderImpl(envType, gameDir, loader != null ? loader : FabricLoaderImpl.class.getClassLoader());
        return instance;
    }

    /** The configured loader; a client in the working folder when the launcher has not called setup. */
    public static FabricLoaderImpl get() {
        FabricLoaderImpl current = instance;
        return current != null ? current : setup(EnvType.CLIENT, Path.of(""));
    }

    /** Launcher plumbing: class names of the entrypoints of this kind ("main", "client", "modmenu", ...) of every mod, in mod order. */
    public static List<String> getEntrypointClassNames(String key) {
        List<String> names = new ArrayList<>();
        for (ModContainer mod : get().getAllMods()) {
            names.addAll(((ModContainerImpl) mod).getEntrypoints(key));
        }
        return names;
    }

    private void addMod(JsonObject json, List<Path> origin) {
        String id = json.get("id").getAsString();
        if (mods.containsKey(id)) {
            return;
        }
        String version = json.has("version") ? json.get("version").getAsString() : "0.0.0";
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> kind : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> classes = new ArrayList<>();
                for (JsonElement entry : kind.getValue().getAsJsonArray()) {
                    classes.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
                }
                entrypoints.put(kind.getKey(), classes);
            }
        }
        ModContainerImpl mod = new ModContainerImpl(id, version, origin, entrypoints);
        mods.put(id, mod);
        if (json.has("provides")) {
            for (JsonElement provided : json.getAsJsonArray("provides")) {
                mods.putIfAbsent(provided.getAsString(), mod);
            }
        }
    }

    /** The jar holding a jar: URL's entry, or the folder holding a file: URL's file. */
    private static List<Path> originOf(URL url) {
        try {
            if ("jar".equals(url.getProtocol())) {
                String spec = url.getPath();
                return List.of(Path.of(new URI(spec.substring(0, spec.indexOf("!/")))));
            }
            if ("file".equals(url.getProtocol())) {
                return List.of(Path.of(url.toURI()).getParent());
            }
        } catch (URISyntaxException | IllegalArgumentException e) {
            // an origin that is no local path stays unknown
        }
        return List.of();
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        return configDir;
    }

    @Override
    public EnvType getEnvironmentType() {
        return envType;
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return new ArrayList<>(new LinkedHashSet<>(mods.values()));
    }
}
