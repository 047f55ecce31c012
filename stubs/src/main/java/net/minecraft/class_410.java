// Stand-in for Minecraft's net.minecraft.client.gui.screen.ConfirmScreen (yarn name), written from DLC Manager's callers.
// Two buttons under the message call the callback with true (yes) or false (no); Escape answers false.
package net.minecraft;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

public class class_410 extends class_437 {
    protected final BooleanConsumer callback;
    private final class_2561 message;
    protected class_2561 yesText;
    protected class_2561 noText;

    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message) {
        this(callback, title, message, class_2561.method_43471("gui.yes"), class_2561.method_43471("gui.no"));
    }

    public class_410(BooleanConsumer callback, class_2561 title, class_2561 message, class_2561 yesText, class_2561 noText) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesText = yesText;
        this.noText = noText;
    }

    @Override
    protected void method_25426() {
        int lines = field_22793.method_1728(message, field_22789 - 50).size();
        int y = Math.max(field_22790 / 6 + 96, Math.min(90 + lines * field_22793.field_2000 + 20, field_22790 - 24));
        method_37063(class_4185.method_46430(yesText, button -> callback.accept(true))
            .method_46434(field_22789 / 2 - 155, y, 150, 20).method_46431());
        method_37063(class_4185.method_46430(noText, button -> callback.accept(false))
            .method_46434(field_22789 / 2 + 5, y, 150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 70, 0xFFFFFF);
        int y = 90;
        for (class_5481 line : field_22793.method_1728(message, field_22789 - 50)) {
            context.method_35719(field_22793, line, field_22789 / 2, y, 0xFFFFFF);
            y += field_22793.field_2000;
        }
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            callback.accept(false);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }
}
