// Stand-in for Minecraft's net.minecraft.client.toast.ToastManager (yarn name), written from DLC Manager's callers.
// Keeps every toast added (nothing is drawn, so none expires).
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
}
