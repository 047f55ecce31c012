// Stand-in for Architectury's dev.architectury.event.events.common.CommandRegistrationEvent, written from DLC Manager's
// callers; fired by the CommandManager (class_2170) stand-in when a server builds its commands.
package dev.architectury.event.events.common;

import com.mojang.brigadier.CommandDispatcher;
import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_7157;

@FunctionalInterface
public interface CommandRegistrationEvent {
    Event<CommandRegistrationEvent> EVENT = EventFactory.of(listeners -> (dispatcher, registry, selection) -> {
        for (CommandRegistrationEvent listener : listeners) {
            listener.register(dispatcher, registry, selection);
        }
    });

    void register(CommandDispatcher<class_2168> dispatcher, class_7157 registry, class_2170.class_5364 selection);
}
