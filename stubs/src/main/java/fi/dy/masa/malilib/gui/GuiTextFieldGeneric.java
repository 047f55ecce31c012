// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.GuiTextFieldGeneric, written from DLC Manager's callers.
package fi.dy.masa.malilib.gui;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_342;

public class GuiTextFieldGeneric extends class_342 {
    public GuiTextFieldGeneric(int x, int y, int width, int height, class_327 textRenderer) {
        super(textRenderer, x, y, width, height, class_2561.method_43473());
    }
}
