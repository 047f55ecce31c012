// Stand-in for Fabric API's client command source (a FabricClientCommandSource), written from DLC Manager's callers:
// feedback and errors are printed to stdout and kept for the launcher.
package net.fabricmc.fabric.impl.command.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public class ClientCommandSourceImpl implements FabricClientCommandSource {
    private final class_310 client;
    private final int permissionLevel;
    private final List<String> feedback = new CopyOnWriteArrayList<>();
    private final List<String> errors = new CopyOnWriteArrayList<>();

    public ClientCommandSourceImpl(class_310 client, int permissionLevel) {
        this.client = client;
        this.permissionLevel = permissionLevel;
    }

    @Override
    public void sendFeedback(class_2561 message) {
        String text = message.getString();
        feedback.add(text);
        System.out.println("[Chat] " + text);
    }

    @Override
    public void sendError(class_2561 message) {
        String text = message.getString();
        errors.add(text);
        System.out.println("[Chat error] " + text);
    }

    @Override
    public class_310 getClient() {
        return client;
    }

    @Override
    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    /** Feedback lines sent to this source so far. */
    public List<String> feedback() {
        return feedback;
    }

    /** Error lines sent to this source so far. */
    public List<String> errors() {
        return errors;
    }
}
