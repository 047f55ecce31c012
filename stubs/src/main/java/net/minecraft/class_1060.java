// Stand-in for Minecraft's net.minecraft.client.texture.TextureManager (yarn name), written from DLC Manager's callers.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** Keeps the registered textures by identifier; uploads nothing. */
public class class_1060 implements AutoCloseable {
    private final Map<class_2960, class_1044> textures = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    public class_1060() {
    }

    /** registerDynamicTexture: registers under a new id {@code minecraft:dynamic/<prefix>_<n>}. */
    public class_2960 method_4617(String prefix, class_1043 texture) {
        int n = counters.merge(prefix, 1, Integer::sum);
        class_2960 id = class_2960.method_60656("dynamic/" + prefix + "_" + n);
        textures.put(id, texture);
        return id;
    }

    /** getTexture: the texture registered under the id, or null. */
    public class_1044 method_4619(class_2960 id) {
        // Unknown ids give null here; Minecraft instead loads a resource texture for them.
        return textures.get(id);
    }

    /** destroyTexture: unregisters and closes it. */
    public void method_4615(class_2960 id) {
        class_1044 texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    @Override
    public void close() {
        textures.values().forEach(class_1044::close);
        textures.clear();
    }
}
