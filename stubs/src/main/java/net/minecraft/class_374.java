// Stand-in for Minecraft's net.minecraft.client.toast.ToastManager (yarn name), written from DLC Manager's callers.
// Keeps every toast added; a frame draws the system toasts still on screen in the top-right corner.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_374 {
    private final List<class_368> toasts = new ArrayList<>();

    /** Plumbing: adds a toast. */
    public void add(class_368 toast) {
        toasts.add(toast);
    }

    /** Plumbing: the toasts added so far, oldest first. */
    public List<class_368> toasts() {
        return toasts;
    }

    /** Plumbing: draws the title and description of each system toast whose time on screen is not up, top to bottom. */
    public void draw(class_332 context, class_327 textRenderer, int screenWidth) {
        int y = 0;
        for (class_368 toast : toasts) {
            if (toast instanceof class_370 system && class_156.method_658() - system.shownAt() < system.type().displayDuration) {
                context.method_27535(textRenderer, system.title(), screenWidth - 160 + 18, y + 7, 0xFFFF00);
                if (system.description() != null && !system.description().getString().isEmpty()) {
                    context.method_27535(textRenderer, system.description(), screenWidth - 160 + 18, y + 18, 0xFFFFFF);
                }
                y += 32;
            }
        }
    }
}
