// Stand-in for Minecraft's net.minecraft.resource.ResourcePackProfile (yarn name), written from DLC Manager's callers.
package net.minecraft;

import java.nio.file.Path;

public class class_3288 {
    /** Plumbing: the pack id ("vanilla", "file/<name>") and its file or folder (null for the built-in pack). */
    public final String id;
    public final Path path;

    public class_3288(String id, Path path) {
        this.id = id;
        this.path = path;
    }
}
