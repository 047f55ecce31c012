// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.GuiListBase, written from DLC Manager's callers.
// A screen with one list widget, created on first use; init sizes and refreshes it, drawing and input reach it.
package fi.dy.masa.malilib.gui;

import fi.dy.masa.malilib.gui.widgets.WidgetListBase;
import fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase;
import net.minecraft.class_332;

public abstract class GuiListBase<TYPE, WIDGET extends WidgetListEntryBase<TYPE>, WIDGETLIST extends WidgetListBase<TYPE, WIDGET>>
        extends GuiBase {
    private WIDGETLIST widget;
    private int listX;
    private int listY;

    protected GuiListBase(int listX, int listY) {
        this.listX = listX;
        this.listY = listY;
    }

    protected void setListPosition(int listX, int listY) {
        this.listX = listX;
        this.listY = listY;
    }

    protected abstract WIDGETLIST createListWidget(int listX, int listY);

    protected abstract int getBrowserWidth();

    protected abstract int getBrowserHeight();

    /** The list widget (created on the first call). */
    public WIDGETLIST getListWidget() {
        if (widget == null) {
            widget = createListWidget(listX, listY);
        }
        return widget;
    }

    protected void reCreateListWidget() {
        widget = createListWidget(listX, listY);
    }

    @Override
    public void initGui() {
        super.initGui();
        WIDGETLIST list = getListWidget();
        if (list != null) {
            list.setSize(getBrowserWidth(), getBrowserHeight());
            list.initGui();
        }
    }

    @Override
    public void drawContents(class_332 ctx, int mouseX, int mouseY, float partialTicks) {
        if (widget != null) {
            widget.drawContents(ctx, mouseX, mouseY, partialTicks);
        }
    }

    @Override
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        return super.onMouseClicked(mouseX, mouseY, mouseButton)
                || (widget != null && widget.onMouseClicked(mouseX, mouseY, mouseButton));
    }

    @Override
    public boolean onMouseScrolled(int mouseX, int mouseY, double horizontal, double vertical) {
        return super.onMouseScrolled(mouseX, mouseY, horizontal, vertical)
                || (widget != null && widget.onMouseScrolled(mouseX, mouseY, horizontal, vertical));
    }

    @Override
    public boolean onKeyTyped(int keyCode, int scanCode, int modifiers) {
        return (widget != null && widget.onKeyTyped(keyCode, scanCode, modifiers))
                || super.onKeyTyped(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean onCharTyped(char charIn, int modifiers) {
        return (widget != null && widget.onCharTyped(charIn, modifiers)) || super.onCharTyped(charIn, modifiers);
    }
}
