// Stand-in for Fabric API's client command internals (net.fabricmc.fabric.impl.command.client), written from DLC Manager's
// callers: builds the client command dispatcher (firing ClientCommandRegistrationCallback) and runs typed commands.
package net.fabricmc.fabric.impl.command.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

public final class ClientCommandInternals {
    private static volatile CommandDispatcher<FabricClientCommandSource> activeDispatcher;

    private ClientCommandInternals() {
    }

    public static CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
        return activeDispatcher;
    }

    /** Launcher plumbing (joining a world): a fresh dispatcher, filled by every ClientCommandRegistrationCallback listener. */
    public static CommandDispatcher<FabricClientCommandSource> setupDispatcher() {
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        activeDispatcher = dispatcher;
        return dispatcher;
    }

    /**
     * Launcher plumbing: runs a typed command line (leading '/' optional) through the active dispatcher, set up first if
     * needed. A syntax error goes to the source's sendError; returns the command's result, 0 on error.
     */
    public static int execute(String line, FabricClientCommandSource source) {
        CommandDispatcher<FabricClientCommandSource> dispatcher = activeDispatcher != null ? activeDispatcher : setupDispatcher();
        try {
            return dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException e) {
            source.sendError(class_2561.method_43470(e.getMessage()));
            return 0;
        }
    }
}
