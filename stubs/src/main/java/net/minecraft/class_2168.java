// Stand-in for Minecraft's net.minecraft.server.command.ServerCommandSource (yarn name), written from DLC Manager's callers:
// a permission level, feedback and errors handed to its output (the server console prints them) and kept for tests.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 implements class_8839<class_2168>, class_2172 {
    private final class_2165 output;
    private final int level;
    private final MinecraftServer server;
    private final List<String> feedback = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();

    /** Plumbing: a source with permission {@code level} (4 = console, 0 = plain player) answering to {@code output}. */
    public class_2168(class_2165 output, int level, MinecraftServer server) {
        this.output = output;
        this.level = level;
        this.server = server;
    }

    /** hasPermissionLevel */
    @Override
    public boolean method_9259(int level) {
        return this.level >= level;
    }

    /** getServer */
    public MinecraftServer method_9211() {
        return server;
    }

    /** sendFeedback */
    public void method_9226(Supplier<class_2561> feedbackSupplier, boolean broadcastToOps) {
        class_2561 message = feedbackSupplier.get();
        feedback.add(message.getString());
        output.method_43496(message);
    }

    /** sendError */
    public void method_9213(class_2561 message) {
        errors.add(message.getString());
        output.method_43496(message);
    }

    /** Plumbing: feedback lines sent to this source so far. */
    public List<String> feedback() {
        return feedback;
    }

    /** Plumbing: error lines sent to this source so far. */
    public List<String> errors() {
        return errors;
    }
}
