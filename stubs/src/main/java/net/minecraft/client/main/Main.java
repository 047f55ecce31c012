// Stand-in for Minecraft's client launcher net.minecraft.client.main.Main, written to run DLC Manager without the game:
// it sets up the Fabric Loader stand-in, creates the client stand-in (class_310) in --gameDir, calls the mods' "main"
// then "client" entrypoints, shows the title screen and then plays the player from standard input, one command a line:
// /COMMAND, screen, click N|LABEL|X Y, type TEXT, key escape|enter|tab|backspace|up|down, scroll N, wait SECONDS,
// join [HOST:PORT], leave, pause, quit (or end of input). Each command is followed by one tick and one render.
package net.minecraft.client.main;

import fi.dy.masa.malilib.gui.GuiBase;
import fi.dy.masa.malilib.gui.GuiListBase;
import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.widgets.WidgetBase;
import fi.dy.masa.malilib.gui.widgets.WidgetConfigOptionBase;
import fi.dy.masa.malilib.gui.widgets.WidgetContainer;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.fabricmc.fabric.impl.command.client.ClientCommandSourceImpl;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2170;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_350;
import net.minecraft.class_364;
import net.minecraft.class_4264;
import net.minecraft.class_4286;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_642;
import net.minecraft.server.MinecraftServer;

/**
 * Drives the client from a script of player commands instead of opening a window. The arguments
 * are passed only to net.minecraft.server.Main.gameDir. Ticks and frames happen only when start, a
 * command or wait calls tick. The game's launcher, by contrast, parses its own options and runs a
 * continuous render loop.
 */
public final class Main {
    private static final Map<String, Integer> KEYS =
        Map.of("escape", 256, "enter", 257, "tab", 258, "backspace", 259, "up", 265, "down", 264);
    private static class_310 client;
    private static Path gameDir;
    private static class_332 lastFrame = new class_332();
    private static MinecraftServer integratedServer;
    private static ClientCommandSourceImpl source;

    /** One widget as `screen` lists it and `click` presses it (at its centre). */
    private record Widget(String kind, String label, boolean active, String text, boolean focused, int x, int y) {
    }

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        start(net.minecraft.server.Main.gameDir(args));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // readLine blocks, so nothing ticks or renders between commands, and an empty line
        // triggers no tick at all. The game keeps ticking and drawing on its own.
        for (String line; client.isRunning() && (line = in.readLine()) != null; ) {
            command(line);
        }
        if (client.field_1687 != null) {
            leave();
        }
        client.method_1592();
        if (client.field_1755 != null) {
            client.field_1755.method_25432();
        }
        System.exit(0);
    }

    /** Starts the client in that game folder, as the game does, and shows the title screen. */
    public static class_310 start(Path dir) throws Exception {
        gameDir = dir;
        FabricLoaderImpl.setup(EnvType.CLIENT, gameDir);
        client = new class_310(gameDir); // as in the game, the mods initialise while the client is being created
        net.minecraft.server.Main.invokeEntrypoints("main", ModInitializer.class, ModInitializer::onInitialize);
        net.minecraft.server.Main.invokeEntrypoints("client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
        client.method_1507(new class_442());
        tick();
        printScreenName();
        source = new ClientCommandSourceImpl(client, 4);
        return client;
    }

    /** Runs one command line as the player (see the top of this file), then one tick and render. */
    public static void command(String line) {
        line = line.strip();
        if (line.isEmpty()) {
            return;
        }
        class_437 before = client.field_1755;
        try {
            run(line, source);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        if (client.field_1755 != before) {
            printScreenName();
        }
    }

    private static void run(String line, ClientCommandSourceImpl source) throws InterruptedException {
        String command = line.split(" ", 2)[0];
        String argument = line.substring(command.length()).strip();
        class_437 screen = client.field_1755;
        switch (command) {
            case "screen" -> printScreen();
            case "click" -> click(argument);
            case "type" -> argument.chars().forEach(c -> client.charType((char) c, 0));
            case "key" -> {
                if (KEYS.containsKey(argument)) {
                    client.keyPress(KEYS.get(argument), 0, 0);
                } else {
                    System.out.println("Unknown key: " + argument + " (keys: " + KEYS.keySet() + ")");
                }
            }
            case "scroll" -> {
                if (screen != null) {
                    client.mouseScroll(screen.field_22789 / 2.0, screen.field_22790 / 2.0, 0, Double.parseDouble(argument));
                }
            }
            case "wait" -> {
                // Sleeping 50 ms after each tick gives at most 20 ticks a second, the game's rate.
                // Each tick here also renders one frame, whereas the game renders frames
                // independently of its ticks.
                long end = System.nanoTime() + (long) (Double.parseDouble(argument) * 1e9);
                while (System.nanoTime() < end) {
                    tick();
                    Thread.sleep(50);
                }
            }
            case "join" -> join(argument);
            case "leave" -> leave();
            case "pause" -> client.method_1507(new class_433(true));
            case "quit" -> client.method_1592();
            default -> {
                if (line.startsWith("/")) {
                    ClientCommandInternals.execute(line, source);
                } else {
                    System.out.println("Unknown command: " + line);
                }
            }
        }
        tick();
    }

    /** One client tick (and the integrated server's queued tasks), then a render of the current screen. */
    private static void tick() {
        client.runTick();
        if (integratedServer != null) {
            integratedServer.runQueuedTasks();
        }
        lastFrame = client.renderFrame();
    }

    /** A single-player world (its integrated server started) or a multiplayer server entry, as "Player" with level 4. */
    private static void join(String address) {
        if (client.field_1687 != null) {
            leave();
        }
        class_642 entry = address.isEmpty() ? null : new class_642("Minecraft Server", address);
        if (entry == null) {
            integratedServer = new MinecraftServer(gameDir, gameDir.resolve("saves").resolve("New World"), class_2170.class_5364.field_25421) {
                @Override
                public boolean method_3816() {
                    return false;
                }
            };
            integratedServer.start();
        }
        // A name-based UUID of "OfflinePlayer:" plus the name is how offline-mode servers derive a
        // player's id. The game's client instead uses the signed-in account's id.
        UUID uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes(StandardCharsets.UTF_8));
        client.joinWorld("Player", uuid, 4, entry);
        ClientCommandInternals.setupDispatcher();
        System.out.println("Joined " + (entry == null ? "a single-player world" : "the server " + address) + " as Player");
    }

    /** Leaves the world (stopping the integrated server) for the title screen. */
    private static void leave() {
        if (client.field_1687 == null) {
            System.out.println("Not in a world");
            return;
        }
        client.leaveWorld();
        if (integratedServer != null) {
            integratedServer.method_3747(false);
            integratedServer = null;
        }
        client.method_1507(null);
        System.out.println("Left the world");
    }

    private static void printScreenName() {
        class_437 screen = client.field_1755;
        System.out.println(screen == null ? "Screen: none (in game)"
            : "Screen: " + screen.getClass().getName() + " \"" + plain(screen.method_25440().getString()) + "\"");
    }

    private static void printScreen() {
        printScreenName();
        List<Widget> widgets = widgets();
        for (int i = 0; i < widgets.size(); i++) {
            System.out.println(describe(i + 1, widgets.get(i)));
        }
        System.out.println("Drawn texts:");
        for (class_332.DrawnText text : lastFrame.drawn()) {
            System.out.printf("%9s | %s%n", text.x() + "," + text.y(), plain(text.text()));
        }
    }

    private static String describe(int number, Widget widget) {
        String text = widget.text() == null ? "" : " text=\"" + widget.text() + "\"" + (widget.focused() ? " focused" : "");
        return String.format("%4d. %s \"%s\" %s%s", number, widget.kind(), widget.label(), widget.active() ? "active" : "inactive", text);
    }

    /** Presses the widget numbered N, or the first whose label is LABEL (else contains it), ignoring case, or the point X Y. */
    private static void click(String which) {
        if (which.matches("-?[\\d.]+ -?[\\d.]+")) {
            String[] point = which.split(" ");
            client.mouseClick(Double.parseDouble(point[0]), Double.parseDouble(point[1]), 0);
            client.mouseRelease(Double.parseDouble(point[0]), Double.parseDouble(point[1]), 0);
            return;
        }
        List<Widget> widgets = widgets();
        int index = -1;
        if (which.matches("\\d+")) {
            index = Integer.parseInt(which) - 1;
        } else {
            for (int i = 0; i < widgets.size() && index < 0; i++) {
                index = widgets.get(i).label().equalsIgnoreCase(which) ? i : -1;
            }
            for (int i = 0; i < widgets.size() && index < 0; i++) {
                index = widgets.get(i).label().toLowerCase().contains(which.toLowerCase()) ? i : -1;
            }
        }
        if (index < 0 || index >= widgets.size()) {
            System.out.println("No widget " + which);
            return;
        }
        Widget widget = widgets.get(index);
        System.out.println("Click " + describe(index + 1, widget).strip());
        client.mouseClick(widget.x(), widget.y(), 0);
        client.mouseRelease(widget.x(), widget.y(), 0);
    }

    /** The current screen's visible widgets: its children, then MaLiLib's buttons, text fields, widgets and list rows. */
    private static List<Widget> widgets() {
        List<Widget> widgets = new ArrayList<>();
        class_437 screen = client.field_1755;
        if (screen == null) {
            return widgets;
        }
        for (class_364 child : List.copyOf(screen.method_25396())) {
            if (child instanceof class_339 widget) {
                addWidget(widgets, widget);
            }
        }
        if (screen instanceof GuiBase gui) {
            gui.getButtons().forEach(button -> addWidget(widgets, button, "button"));
            gui.getTextFields().forEach(field -> addWidget(widgets, field.getTextField()));
            gui.getWidgets().forEach(widget -> addWidget(widgets, widget, "widget"));
            if (gui instanceof GuiListBase<?, ?, ?> list && list.getListWidget() != null) {
                list.getListWidget().getListWidgets().forEach(row -> addWidget(widgets, row, "row"));
            }
        }
        return widgets;
    }

    private static void addWidget(List<Widget> widgets, class_339 widget) {
        if (!widget.field_22764) {
            return;
        }
        String kind = widget instanceof class_342 ? "text field"
            : widget instanceof class_4286 box ? (box.method_20372() ? "checkbox [x]" : "checkbox [ ]")
            : widget instanceof class_4264 ? "button" : widget instanceof class_350<?> ? "list" : "widget";
        String text = widget instanceof class_342 field ? field.method_1882() : null;
        widgets.add(new Widget(kind, plain(widget.method_25369().getString()), widget.field_22763, text, widget.method_25370(),
            widget.method_46426() + widget.method_25368() / 2, widget.method_46427() + widget.method_25364() / 2));
    }

    /** A MaLiLib widget; other than a button, its label is what it draws, and the buttons and fields inside follow it. */
    private static void addWidget(List<Widget> widgets, WidgetBase widget, String kind) {
        int x = widget.getX() + widget.getWidth() / 2;
        int y = widget.getY() + widget.getHeight() / 2;
        if (widget instanceof ButtonBase button) {
            if (button.isVisible() && button.getWidth() > 0) {
                widgets.add(new Widget("button", plain(button.getDisplayString()), button.isEnabled(), null, false, x, y));
            }
            return;
        }
        class_332 context = new class_332();
        widget.render(-1, -1, false, context);
        widgets.add(new Widget(kind, plain(String.join(" ", context.drawnTexts())), true, null, false, x, y));
        if (widget instanceof WidgetContainer container) {
            container.getButtons().forEach(button -> addWidget(widgets, button, "button"));
            container.getSubWidgets().forEach(sub -> addWidget(widgets, sub, "widget"));
        }
        if (widget instanceof WidgetConfigOptionBase<?> option && option.getTextField() != null) {
            addWidget(widgets, option.getTextField());
        }
    }

    /** Without formatting codes. */
    private static String plain(String text) {
        return text == null ? "" : text.replaceAll("§.", "");
    }
}
