// Stand-in for Minecraft's net.minecraft.client.gui.screen.GameMenuScreen (yarn name), written from DLC Manager's callers.
// Lays out the vanilla pause-menu buttons (the project finds them by their translation keys).
package net.minecraft;

public class class_433 extends class_437 {
    private final boolean showMenu;

    public class_433(boolean showMenu) {
        super(class_2561.method_43471(showMenu ? "menu.game" : "menu.paused"));
        this.showMenu = showMenu;
    }

    @Override
    protected void method_25426() {
        if (!showMenu) {
            return;
        }
        int left = field_22789 / 2 - 102;
        int right = field_22789 / 2 + 4;
        int y = field_22790 / 4 + 8;
        addButton("menu.returnToGame", left, y, 204, () -> field_22787.method_1507(null));
        addButton("gui.advancements", left, y + 24, 98, null);
        addButton("gui.stats", right, y + 24, 98, null);
        addButton("menu.sendFeedback", left, y + 48, 98, null);
        addButton("menu.reportBugs", right, y + 48, 98, null);
        addButton("menu.options", left, y + 72, 98, null);
        addButton(field_22787.method_1496() ? "menu.shareToLan" : "menu.playerReporting", right, y + 72, 98, null);
        addButton(field_22787.method_1496() ? "menu.returnToMenu" : "menu.disconnect", left, y + 96, 204, () -> {
            field_22787.leaveWorld();
            field_22787.method_1507(new class_442());
        });
    }

    /** A 20-high button; one without an action does nothing here (its screen is not part of the stand-in). */
    private void addButton(String key, int x, int y, int width, Runnable action) {
        method_37063(class_4185.method_46430(class_2561.method_43471(key), button -> {
            if (action != null) {
                action.run();
            }
        }).method_46434(x, y, width, 20).method_46431());
    }
}
