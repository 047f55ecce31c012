// Stand-in for Fabric API's screen hooks (net.fabricmc.fabric.impl.client.screen), written from DLC Manager's callers:
// the per-screen events of ScreenEvents/ScreenMouseEvents, recreated by beforeInit (called by the Screen stand-in).
package net.fabricmc.fabric.impl.client.screen;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_437;

/**
 * Keeps one set of events per screen in a synchronized weak map, so a screen that nothing else
 * references can lose its entry. Each allow event returns false at the first listener that refuses
 * and skips the rest, and it allows when no listener has registered.
 */
public final class ScreenHooks {
    private static final Map<class_437, ScreenHooks> HOOKS = Collections.synchronizedMap(new WeakHashMap<>());

    public final Event<ScreenEvents.AfterRender> afterRender = EventFactory.createArrayBacked(ScreenEvents.AfterRender.class,
        listeners -> (screen, context, mouseX, mouseY, delta) -> {
            for (ScreenEvents.AfterRender listener : listeners) {
                listener.afterRender(screen, context, mouseX, mouseY, delta);
            }
        });

    public final Event<ScreenMouseEvents.AllowMouseClick> allowMouseClick = EventFactory.createArrayBacked(ScreenMouseEvents.AllowMouseClick.class,
        listeners -> (screen, mouseX, mouseY, button) -> {
            for (ScreenMouseEvents.AllowMouseClick listener : listeners) {
                if (!listener.allowMouseClick(screen, mouseX, mouseY, button)) {
                    return false;
                }
            }
            return true;
        });

    public final Event<ScreenMouseEvents.AllowMouseRelease> allowMouseRelease = EventFactory.createArrayBacked(ScreenMouseEvents.AllowMouseRelease.class,
        listeners -> (screen, mouseX, mouseY, button) -> {
            for (ScreenMouseEvents.AllowMouseRelease listener : listeners) {
                if (!listener.allowMouseRelease(screen, mouseX, mouseY, button)) {
                    return false;
                }
            }
            return true;
        });

    public final Event<ScreenMouseEvents.AllowMouseScroll> allowMouseScroll = EventFactory.createArrayBacked(ScreenMouseEvents.AllowMouseScroll.class,
        listeners -> (screen, mouseX, mouseY, horizontal, vertical) -> {
            for (ScreenMouseEvents.AllowMouseScroll listener : listeners) {
                if (!listener.allowMouseScroll(screen, mouseX, mouseY, horizontal, vertical)) {
                    return false;
                }
            }
            return true;
        });

    private ScreenHooks() {
    }

    /** Called by the Screen stand-in at the start of each init/resize: the screen's events start empty again. */
    public static void beforeInit(class_437 screen) {
        HOOKS.put(screen, new ScreenHooks());
    }

    /** The screen's events, created on first use. */
    public static ScreenHooks of(class_437 screen) {
        return HOOKS.computeIfAbsent(screen, s -> new ScreenHooks());
    }
}
