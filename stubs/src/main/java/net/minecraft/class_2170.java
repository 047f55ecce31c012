// Stand-in for Minecraft's net.minecraft.server.command.CommandManager (yarn name), written from DLC Manager's callers:
// the server's command dispatcher, filled through Architectury's CommandRegistrationEvent when it is created.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import dev.architectury.event.events.common.CommandRegistrationEvent;

public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_2170(class_5364 environment, class_7157 registryAccess) {
        CommandRegistrationEvent.EVENT.invoker().register(dispatcher, registryAccess, environment);
    }

    /** literal */
    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /** getDispatcher */
    public CommandDispatcher<class_2168> method_9235() {
        return dispatcher;
    }

    /** Plumbing: runs a command line (leading '/' optional); a syntax error goes to the source's sendError and gives 0. */
    public int execute(class_2168 source, String command) {
        try {
            return dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
            return 0;
        }
    }

    /** RegistrationEnvironment */
    public enum class_5364 {
        /** ALL */
        field_25419,
        /** DEDICATED */
        field_25420,
        /** INTEGRATED */
        field_25421
    }
}
