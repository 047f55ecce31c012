// Stand-in for Minecraft's net.minecraft.client.gui.screen.TitleScreen (yarn name), written from DLC Manager's callers.
// Lays out the vanilla main-menu buttons (the project finds them by their translation keys and moves them).
package net.minecraft;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43471("narrator.screen.title"));
    }

    @Override
    protected void method_25426() {
        int x = field_22789 / 2 - 100;
        int y = field_22790 / 4 + 48;
        addButton("menu.singleplayer", x, y, 200, null);
        addButton("menu.multiplayer", x, y + 24, 200, null);
        addButton("menu.online", x, y + 48, 200, null);
        int row = y + 72 + 12;
        addButton("options.language", x - 24, row, 20, null);
        addButton("menu.options", x, row, 98, null);
        addButton("menu.quit", field_22789 / 2 + 2, row, 98, () -> field_22787.method_1592());
        addButton("options.accessibility", field_22789 / 2 + 104, row, 20, null);
    }

    /** A 20-high button; one without an action does nothing here (its screen is not part of the stand-in). */
    private void addButton(String key, int x, int y, int width, Runnable action) {
        method_37063(class_4185.method_46430(class_2561.method_43471(key), button -> {
            if (action != null) {
                action.run();
            }
        }).method_46434(x, y, width, 20).method_46431());
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean method_25422() {
        return false;
    }
}
