// Stand-in for Minecraft's net.minecraft.client.MinecraftClient (yarn name), written from DLC Manager's callers.
// Headless: the launcher builds it with the game folder and drives it through the public plumbing below
// (runTick, renderFrame, input delivery, joinWorld/leaveWorld, resizeWindow, isRunning).
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;

public class class_310 extends class_4093<Runnable> implements class_3678 {
    private static volatile class_310 instance;

    public final File field_1697;
    public final class_315 field_1690;
    public final class_327 field_1772;
    public final class_309 field_1774;
    public class_437 field_1755;
    public class_746 field_1724;
    public class_638 field_1687;

    private final Path resourcePackDir;
    private final class_3283 resourcePackManager;
    private final class_374 toastManager = new class_374();
    private final class_1076 languageManager;
    private final class_1060 textureManager;
    private class_642 currentServerEntry;
    private boolean integratedServerRunning;
    private volatile boolean running = true;
    /** The 854x480 window at GUI scale 2. */
    private int scaledWidth = 427;
    private int scaledHeight = 240;
    private double mouseX;
    private double mouseY;

    /** Plumbing: the client of the game in runDir (the same folder as FabricLoader's game dir); becomes the instance. */
    public class_310(Path runDir) {
        super("Client");
        instance = this;
        this.field_1697 = runDir.toFile();
        this.field_1690 = new class_315(field_1697);
        this.field_1772 = new class_327();
        this.field_1774 = new class_309();
        this.languageManager = new class_1076(field_1690.field_1883);
        this.textureManager = new class_1060();
        this.resourcePackDir = runDir.resolve("resourcepacks");
        this.resourcePackManager = new class_3283(resourcePackDir);
        resourcePackManager.method_14447(field_1690.field_1887);
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** The old screen is told it is removed; with no screen and no world the title screen opens. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        if (screen == null && field_1687 == null) {
            screen = new class_442();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, scaledWidth, scaledHeight);
        }
    }

    public Path method_1479() {
        return resourcePackDir;
    }

    public boolean method_1496() {
        return integratedServerRunning;
    }

    public class_3283 method_1520() {
        return resourcePackManager;
    }

    /** Rescans the resource packs on the next tick; the future completes then. */
    public CompletableFuture<Void> method_1521() {
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> {
            resourcePackManager.method_14445();
            done.complete(null);
        });
        return done;
    }

    public class_1076 method_1526() {
        return languageManager;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_642 method_1558() {
        return currentServerEntry;
    }

    public class_374 method_1566() {
        return toastManager;
    }

    public void method_1592() {
        running = false;
    }

    /** Plumbing: false once the game was asked to quit. */
    public boolean isRunning() {
        return running;
    }

    /** Plumbing: one client tick: queued tasks, the screen's tick, then Fabric's END_CLIENT_TICK. */
    public void runTick() {
        runQueuedTasks();
        if (field_1755 != null) {
            field_1755.method_25393();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** Plumbing: renders the current screen (then Fabric's afterRender) at the last mouse position, then the toasts;
     *  returns what was drawn. */
    public class_332 renderFrame() {
        class_332 context = new class_332();
        class_437 screen = field_1755;
        if (screen != null) {
            screen.method_25394(context, (int) mouseX, (int) mouseY, 0.0F);
            ScreenEvents.afterRender(screen).invoker().afterRender(screen, context, (int) mouseX, (int) mouseY, 0.0F);
        }
        toastManager.draw(context, field_1772, scaledWidth);
        return context;
    }

    /** Plumbing: moves the pointer (scaled GUI coordinates). */
    public void mouseMove(double x, double y) {
        this.mouseX = x;
        this.mouseY = y;
    }

    /** Plumbing: a button press at (x, y); Fabric's allowMouseClick may veto it. Returns whether the screen used it. */
    public boolean mouseClick(double x, double y, int button) {
        mouseMove(x, y);
        class_437 screen = field_1755;
        return screen != null && ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, x, y, button)
            && screen.method_25402(x, y, button);
    }

    /** Plumbing: a button release at (x, y); Fabric's allowMouseRelease may veto it. */
    public boolean mouseRelease(double x, double y, int button) {
        mouseMove(x, y);
        class_437 screen = field_1755;
        return screen != null && ScreenMouseEvents.allowMouseRelease(screen).invoker().allowMouseRelease(screen, x, y, button)
            && screen.method_25406(x, y, button);
    }

    /** Plumbing: the pointer moved to (x, y) by (deltaX, deltaY) with the button held. */
    public boolean mouseDrag(double x, double y, int button, double deltaX, double deltaY) {
        mouseMove(x, y);
        class_437 screen = field_1755;
        return screen != null && screen.method_25403(x, y, button, deltaX, deltaY);
    }

    /** Plumbing: a wheel turn at (x, y); Fabric's allowMouseScroll may veto it. */
    public boolean mouseScroll(double x, double y, double horizontal, double vertical) {
        mouseMove(x, y);
        class_437 screen = field_1755;
        return screen != null && ScreenMouseEvents.allowMouseScroll(screen).invoker().allowMouseScroll(screen, x, y, horizontal, vertical)
            && screen.method_25401(x, y, horizontal, vertical);
    }

    /** Plumbing: a key press (GLFW key code; modifiers 1 = shift, 2 = control). */
    public boolean keyPress(int keyCode, int scanCode, int modifiers) {
        class_437 screen = field_1755;
        return screen != null && screen.method_25404(keyCode, scanCode, modifiers);
    }

    /** Plumbing: a typed character. */
    public boolean charType(char chr, int modifiers) {
        class_437 screen = field_1755;
        return screen != null && screen.method_25400(chr, modifiers);
    }

    /** Plumbing: the window's scaled size changed; the current screen is resized. */
    public void resizeWindow(int scaledWidth, int scaledHeight) {
        this.scaledWidth = scaledWidth;
        this.scaledHeight = scaledHeight;
        if (field_1755 != null) {
            field_1755.method_25410(this, scaledWidth, scaledHeight);
        }
    }

    /**
     * Plumbing: joins a world as the named player with the given operator level: a multiplayer server when
     * server is given, else a singleplayer world (integrated server). The screen closes (in game).
     */
    public void joinWorld(String playerName, UUID uuid, int permissionLevel, class_642 server) {
        this.field_1687 = new class_638(server != null ? server.field_3761 : "singleplayer");
        this.field_1724 = new class_746(field_1687, new GameProfile(uuid, playerName), permissionLevel);
        this.currentServerEntry = server;
        this.integratedServerRunning = server == null;
        method_1507(null);
    }

    /** Plumbing: leaves the world (no player, world or server entry); the caller picks the next screen. */
    public void leaveWorld() {
        this.field_1724 = null;
        this.field_1687 = null;
        this.currentServerEntry = null;
        this.integratedServerRunning = false;
    }
}
