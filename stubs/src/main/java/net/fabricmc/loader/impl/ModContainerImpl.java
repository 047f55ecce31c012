// Stand-in for Fabric Loader's mod container implementation, written from DLC Manager's callers:
// one mod read from a fabric.mod.json (id, version, entrypoints) and the jar or folder holding it.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class ModContainerImpl implements ModContainer, ModMetadata, ModOrigin {
    private final String id;
    private final String version;
    private final List<Path> paths;
    private final Map<String, List<String>> entrypoints;

    ModContainerImpl(String id, String version, List<Path> paths, Map<String, List<String>> entrypoints) {
        this.id = id;
        this.version = version;
        this.paths = paths;
        this.entrypoints = entrypoints;
    }

    @Override
    public ModMetadata getMetadata() {
        return this;
    }

    @Override
    public ModOrigin getOrigin() {
        return this;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Version getVersion() {
        return () -> version;
    }

    @Override
    public List<Path> getPaths() {
        return paths;
    }

    /** Launcher plumbing: the entrypoint class names of one kind ("main", "client", "modmenu"). */
    public List<String> getEntrypoints(String key) {
        return entrypoints.getOrDefault(key, List.of());
    }
}
