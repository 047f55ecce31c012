// Stand-in for Minecraft's net.minecraft.client.gui.widget.CheckboxWidget (yarn name), written from DLC Manager's callers.
// A 17-pixel box followed by the label; pressing it toggles the mark.
package net.minecraft;

public class class_4286 extends class_4264 {
    /**
     * Fixed at 17 here; Minecraft sizes the box as font height plus 8, which gives 17 with the
     * default font.
     */
    private static final int BOX_SIZE = 17;
    private boolean checked;

    private class_4286(int x, int y, int width, class_2561 message, boolean checked) {
        super(x, y, width, BOX_SIZE, message);
        this.checked = checked;
    }

    public static class_8929 method_54787(class_2561 message, class_327 textRenderer) {
        return new class_8929(message, textRenderer);
    }

    public boolean method_20372() {
        return checked;
    }

    @Override
    public void method_25306() {
        checked = !checked;
    }

    /** Draws nothing but the label right of the box (the draw context records it). */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        class_327 font = class_310.method_1551().field_1772;
        context.method_51439(font, method_25369(), method_46426() + BOX_SIZE + 4, method_46427() + (BOX_SIZE - 8) / 2, 0xE0E0E0, true);
    }

    public static class class_8929 {
        private final class_2561 message;
        private final class_327 textRenderer;
        private int maxWidth = Integer.MAX_VALUE;
        private int x;
        private int y;
        private boolean checked;

        class_8929(class_2561 message, class_327 textRenderer) {
            this.message = message;
            this.textRenderer = textRenderer;
        }

        public class_8929 method_54789(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public class_8929 method_54794(boolean checked) {
            this.checked = checked;
            return this;
        }

        public class_8929 method_61131(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public class_4286 method_54788() {
            int width = Math.min(maxWidth, BOX_SIZE + 4 + textRenderer.method_27525(message));
            return new class_4286(x, y, width, message, checked);
        }
    }
}
