// Stand-in for Minecraft's net.minecraft.util.WorldSavePath (yarn name), written for the server side's world sync:
// a path inside the world folder (MinecraftServer.method_27050).
package net.minecraft;

public final class class_5218 {
    /** LEVEL_DAT */
    public static final class_5218 field_24184 = new class_5218("level.dat");
    /** DATAPACKS */
    public static final class_5218 field_24186 = new class_5218("datapacks");
    /** ROOT */
    public static final class_5218 field_24188 = new class_5218(".");

    private final String relativePath;

    private class_5218(String relativePath) {
        this.relativePath = relativePath;
    }

    /** getRelativePath */
    public String method_27423() {
        return relativePath;
    }
}
