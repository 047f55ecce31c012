// Stand-in for Minecraft's net.minecraft.client.gui.screen.Screen (yarn name), written from DLC Manager's callers.
// init/resize fire the Fabric screen hooks (ScreenHooks.beforeInit, ScreenEvents.AFTER_INIT); the client's input
// plumbing asks the Fabric allow-events before calling the handlers here.
package net.minecraft;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.impl.client.screen.ScreenHooks;

/**
 * Holds a screen's children and drawables and passes input to them much like the game's screen.
 * Its focus movement and link handling, noted below, do less than the game's.
 */
public abstract class class_437 extends class_362 implements class_4068 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    @Override
    public List<? extends class_364> method_25396() {
        return children;
    }

    public final void method_25423(class_310 client, int width, int height) {
        initScreen(client, width, height);
    }

    public void method_25410(class_310 client, int width, int height) {
        initScreen(client, width, height);
    }

    private void initScreen(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_37067();
        method_25395(null);
        ScreenHooks.beforeInit(this);
        method_25426();
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    protected void method_25426() {
    }

    public void method_25393() {
    }

    /** Called when another screen (or none) replaces this one. */
    public void method_25432() {
    }

    public boolean method_25421() {
        return true;
    }

    public boolean method_25422() {
        return true;
    }

    public void method_25419() {
        (field_22787 != null ? field_22787 : class_310.method_1551()).method_1507(null);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4068 drawable : List.copyOf(drawables)) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    public <T extends class_364 & class_4068 & class_6379> T method_37063(T child) {
        drawables.add(child);
        children.add(child);
        return child;
    }

    protected <T extends class_364 & class_6379> T method_25429(T child) {
        children.add(child);
        return child;
    }

    public void method_37066(class_364 child) {
        if (child instanceof class_4068 drawable) {
            drawables.remove(drawable);
        }
        children.remove(child);
    }

    protected void method_37067() {
        drawables.clear();
        children.clear();
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        if (super.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        // Only Tab moves focus here, through visible, active widgets in the order they were added,
        // wrapping at either end. For example, Shift+Tab from the first of three goes to (0 + 2) %
        // 3 = 2. The game's screen also moves focus with the arrow keys.
        return keyCode == 258 && moveFocus((modifiers & 1) == 0);
    }

    /** Tab / Shift+Tab: focus the next / previous visible, active widget. */
    private boolean moveFocus(boolean forward) {
        List<class_364> candidates = new ArrayList<>();
        for (class_364 child : children) {
            if (child instanceof class_339 widget && widget.field_22764 && widget.field_22763) {
                candidates.add(child);
            }
        }
        if (candidates.isEmpty()) {
            return false;
        }
        int index = candidates.indexOf(method_25399());
        int size = candidates.size();
        int next = index < 0 ? (forward ? 0 : size - 1) : (index + (forward ? 1 : size - 1)) % size;
        method_25395(candidates.get(next));
        return true;
    }

    /** A click on styled text: an OPEN_URL link asks for confirmation, then opens the (http/https) address. */
    public boolean method_25430(class_2583 style) {
        if (style == null || style.method_10970() == null) {
            return false;
        }
        class_2558 click = style.method_10970();
        // Only links are acted on. The game's screen also handles other click actions, such as
        // copying to the clipboard or running a command.
        if (click.method_10845() != class_2558.class_2559.field_11749) {
            return false;
        }
        String url = click.method_10844();
        try {
            String scheme = new URI(url).getScheme();
            if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                return true;
            }
        } catch (Exception e) {
            return true;
        }
        class_310 client = field_22787 != null ? field_22787 : class_310.method_1551();
        // The confirmation is always asked for. The game's screen first checks the player's
        // chat-link settings, which can turn links off or skip the prompt.
        client.method_1507(new class_410(confirmed -> {
            if (confirmed) {
                class_156.method_668().method_670(url);
            }
            client.method_1507(this);
        }, class_2561.method_43471("chat.link.confirm"), class_2561.method_43470(url),
            class_2561.method_43471("chat.link.open"), class_2561.method_43471("gui.cancel")));
        return true;
    }
}
