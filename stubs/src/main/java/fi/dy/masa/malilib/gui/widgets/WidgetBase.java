// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.widgets.WidgetBase, written from DLC Manager's callers.
// A rectangle that takes mouse and key input; it draws nothing of its own.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.util.StringUtils;
import net.minecraft.class_310;
import net.minecraft.class_332;

public abstract class WidgetBase {
    protected int x;
    protected int y;
    protected int width;
    protected int height;

    public WidgetBase(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isMouseOver(int mouseX, int mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        return isMouseOver(mouseX, mouseY) && onMouseClickedImpl(mouseX, mouseY, mouseButton);
    }

    protected boolean onMouseClickedImpl(int mouseX, int mouseY, int mouseButton) {
        return false;
    }

    public boolean onMouseScrolled(int mouseX, int mouseY, double horizontal, double vertical) {
        return isMouseOver(mouseX, mouseY) && onMouseScrolledImpl(mouseX, mouseY, horizontal, vertical);
    }

    protected boolean onMouseScrolledImpl(int mouseX, int mouseY, double horizontal, double vertical) {
        return false;
    }

    public boolean onKeyTyped(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    public boolean onCharTyped(char charIn, int modifiers) {
        return false;
    }

    public boolean canSelectAt(int mouseX, int mouseY, int mouseButton) {
        return true;
    }

    public void render(int mouseX, int mouseY, boolean selected, class_332 ctx) {
    }

    public int getStringWidth(String text) {
        return StringUtils.getStringWidth(text);
    }

    public void drawString(int x, int y, int color, String text, class_332 ctx) {
        if (text != null) {
            ctx.method_51433(class_310.method_1551().field_1772, text, x, y, color, false);
        }
    }

    public void drawStringWithShadow(int x, int y, int color, String text, class_332 ctx) {
        if (text != null) {
            ctx.method_51433(class_310.method_1551().field_1772, text, x, y, color, true);
        }
    }
}
