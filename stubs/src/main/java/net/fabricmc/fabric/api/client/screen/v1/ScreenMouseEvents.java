// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents, written from DLC Manager's callers.
// The Screen stand-in asks these before handing a click/release/scroll to the screen, and skips the screen when false.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.impl.client.screen.ScreenHooks;
import net.minecraft.class_437;

public final class ScreenMouseEvents {
    private ScreenMouseEvents() {
    }

    public static Event<AllowMouseClick> allowMouseClick(class_437 screen) {
        return ScreenHooks.of(screen).allowMouseClick;
    }

    public static Event<AllowMouseRelease> allowMouseRelease(class_437 screen) {
        return ScreenHooks.of(screen).allowMouseRelease;
    }

    public static Event<AllowMouseScroll> allowMouseScroll(class_437 screen) {
        return ScreenHooks.of(screen).allowMouseScroll;
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(class_437 screen, double mouseX, double mouseY, int button);
    }

    @FunctionalInterface
    public interface AllowMouseRelease {
        boolean allowMouseRelease(class_437 screen, double mouseX, double mouseY, int button);
    }

    @FunctionalInterface
    public interface AllowMouseScroll {
        boolean allowMouseScroll(class_437 screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount);
    }
}
