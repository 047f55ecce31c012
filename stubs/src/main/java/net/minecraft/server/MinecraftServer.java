// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (same name in intermediary), written from DLC Manager's
// callers. No game runs: it has a run folder, a world folder, a command manager, a running flag and a task queue, and fires
// Fabric's server lifecycle events. The launcher uses class_3176 (dedicated server) and the plumbing methods below.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_2165;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3738;
import net.minecraft.class_4093;
import net.minecraft.class_5218;

public abstract class MinecraftServer extends class_4093<class_3738> implements class_2165, AutoCloseable {
    private final Path runDir;
    private final Path worldDir;
    private final class_2170 commandManager;
    private final class_2168 console;
    private volatile boolean running;
    private boolean stopped;

    /** Plumbing: the command manager is created here, so the mods' "main" entrypoints must have run before. */
    protected MinecraftServer(Path runDir, Path worldDir, class_2170.class_5364 environment) {
        super("Server");
        this.runDir = runDir.toAbsolutePath().normalize();
        this.worldDir = worldDir.toAbsolutePath().normalize();
        this.commandManager = new class_2170(environment, null);
        this.console = new class_2168(this, 4, this);
    }

    /** isDedicated */
    public abstract boolean method_3816();

    /** isRunning */
    public boolean method_3806() {
        return running;
    }

    /** getRunDirectory */
    public Path method_3831() {
        return runDir;
    }

    /** getSavePath: a path inside the world folder. */
    public Path method_27050(class_5218 path) {
        return worldDir.resolve(path.method_27423()).normalize();
    }

    /** getCommandManager */
    public class_2170 method_3734() {
        return commandManager;
    }

    /** getCommandSource: the console, permission level 4 (one source, so its feedback()/errors() collect every answer). */
    public class_2168 method_3739() {
        return console;
    }

    /** sendMessage: the console prints what commands answer. */
    @Override
    public void method_43496(class_2561 message) {
        System.out.println("[Server] " + message.getString());
    }

    /** Plumbing: creates the world folder, fires SERVER_STARTING, marks the server running and fires SERVER_STARTED. */
    public void start() {
        try {
            Files.createDirectories(worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        running = true;
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** Plumbing: the server loop; runs queued tasks every 50 ms (one tick) until stopped. */
    public void runUntilStopped() throws InterruptedException {
        while (running) {
            runQueuedTasks();
            Thread.sleep(50);
        }
    }

    /** Plumbing: runs a command line as the console; the answer is printed, the result returned (0 on error). */
    public int executeCommand(String command) {
        return commandManager.execute(method_3739(), command);
    }

    /** stop: clears the running flag and fires SERVER_STOPPING (once). */
    public void method_3747(boolean waitForShutdown) {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        running = false;
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    }

    @Override
    public void close() {
        method_3747(false);
    }
}
