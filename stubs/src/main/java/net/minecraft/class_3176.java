// Stand-in for Minecraft's net.minecraft.server.dedicated.MinecraftDedicatedServer (yarn name), written for DLC Manager's
// server side: a dedicated server in a game folder, its world named by level-name in server.properties (default "world").
package net.minecraft;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import net.minecraft.server.MinecraftServer;

public class class_3176 extends MinecraftServer {
    /** Plumbing for the launcher: reads gameDir/server.properties when present. */
    public class_3176(Path gameDir) {
        super(gameDir, gameDir.resolve(readProperties(gameDir).getProperty("level-name", "world")), class_2170.class_5364.field_25420);
    }

    private static Properties readProperties(Path gameDir) {
        Properties properties = new Properties();
        Path file = gameDir.resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return properties;
    }

    @Override
    public boolean method_3816() {
        return true;
    }
}
