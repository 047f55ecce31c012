// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.GuiBase, written from DLC Manager's callers.
// A Minecraft screen holding MaLiLib buttons, text fields and widgets in its own lists (not as screen children):
// init runs initGui, input goes to buttons first, ESC returns to the parent screen, render runs drawContents.
package fi.dy.masa.malilib.gui;

import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import fi.dy.masa.malilib.gui.interfaces.ITextFieldListener;
import fi.dy.masa.malilib.gui.widgets.WidgetBase;
import fi.dy.masa.malilib.gui.wrappers.TextFieldWrapper;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

public abstract class GuiBase extends class_437 {
    public final class_310 mc;
    public final class_327 textRenderer;
    protected boolean useTitleHierarchy = true;
    private final List<ButtonBase> buttons = new ArrayList<>();
    private final List<TextFieldWrapper<? extends GuiTextFieldGeneric>> textFields = new ArrayList<>();
    private final List<WidgetBase> widgets = new ArrayList<>();
    private class_437 parent;
    private String title = "";

    protected GuiBase() {
        super(class_2561.method_43473());
        this.mc = class_310.method_1551();
        this.textRenderer = mc.field_1772;
    }

    /** A parent of this screen's own class is ignored. */
    public GuiBase setParent(class_437 parent) {
        if (parent == null || parent.getClass() != getClass()) {
            this.parent = parent;
        }
        return this;
    }

    public class_437 getParent() {
        return parent;
    }

    public String getTitleString() {
        if (useTitleHierarchy && parent instanceof GuiBase gui) {
            return gui.getTitleString() + " => " + title;
        }
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<ButtonBase> getButtons() {
        return buttons;
    }

    public List<TextFieldWrapper<? extends GuiTextFieldGeneric>> getTextFields() {
        return textFields;
    }

    public List<WidgetBase> getWidgets() {
        return widgets;
    }

    public void initGui() {
        buttons.clear();
        textFields.clear();
        widgets.clear();
    }

    @Override
    protected void method_25426() {
        initGui();
    }

    protected void closeGui(boolean showParent) {
        mc.method_1507(showParent ? parent : null);
    }

    public <T extends ButtonBase> T addButton(T button, IButtonActionListener listener) {
        button.setActionListener(listener);
        buttons.add(button);
        return button;
    }

    protected void clearButtons() {
        buttons.clear();
    }

    public <T extends GuiTextFieldGeneric> TextFieldWrapper<T> addTextField(T textField, ITextFieldListener<T> listener) {
        TextFieldWrapper<T> wrapper = new TextFieldWrapper<>(textField, listener);
        textFields.add(wrapper);
        return wrapper;
    }

    public <T extends WidgetBase> T addWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public int getStringWidth(String text) {
        return textRenderer.method_1727(text);
    }

    public void drawString(class_332 ctx, String text, int x, int y, int color) {
        ctx.method_51433(textRenderer, text, x, y, color, false);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float partialTicks) {
        super.method_25394(ctx, mouseX, mouseY, partialTicks);
        drawContents(ctx, mouseX, mouseY, partialTicks);
        // No hover text is drawn for buttons, unlike MaLiLib's GuiBase, which draws a hovered
        // button's hover strings over the screen.
        for (ButtonBase button : new ArrayList<>(buttons)) {
            button.render(mouseX, mouseY, false, ctx);
        }
        for (TextFieldWrapper<? extends GuiTextFieldGeneric> wrapper : new ArrayList<>(textFields)) {
            wrapper.getTextField().method_25394(ctx, mouseX, mouseY, partialTicks);
        }
        for (WidgetBase widget : new ArrayList<>(widgets)) {
            widget.render(mouseX, mouseY, false, ctx);
        }
    }

    protected void drawContents(class_332 ctx, int mouseX, int mouseY, float partialTicks) {
    }

    @Override
    public void method_25410(class_310 client, int width, int height) {
        if (parent != null) {
            parent.method_25410(client, width, height);
        }
        super.method_25410(client, width, height);
    }

    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        for (ButtonBase button : new ArrayList<>(buttons)) {
            if (button.onMouseClicked(mouseX, mouseY, mouseButton)) {
                return true;
            }
        }
        boolean handled = false;
        for (TextFieldWrapper<? extends GuiTextFieldGeneric> wrapper : new ArrayList<>(textFields)) {
            handled |= wrapper.onMouseClicked(mouseX, mouseY, mouseButton);
        }
        for (WidgetBase widget : new ArrayList<>(widgets)) {
            if (!handled && widget.onMouseClicked(mouseX, mouseY, mouseButton)) {
                return true;
            }
        }
        return handled;
    }

    public boolean onMouseScrolled(int mouseX, int mouseY, double horizontal, double vertical) {
        for (ButtonBase button : new ArrayList<>(buttons)) {
            if (button.onMouseScrolled(mouseX, mouseY, horizontal, vertical)) {
                return true;
            }
        }
        for (WidgetBase widget : new ArrayList<>(widgets)) {
            if (widget.onMouseScrolled(mouseX, mouseY, horizontal, vertical)) {
                return true;
            }
        }
        return false;
    }

    /** ESC closes the screen (back to the parent, or to no screen with Shift); other keys go to the focused field. */
    public boolean onKeyTyped(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            closeGui((modifiers & 1) == 0);
            return true;
        }
        for (TextFieldWrapper<? extends GuiTextFieldGeneric> wrapper : new ArrayList<>(textFields)) {
            if (wrapper.onKeyTyped(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        for (WidgetBase widget : new ArrayList<>(widgets)) {
            if (widget.onKeyTyped(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        return false;
    }

    public boolean onCharTyped(char charIn, int modifiers) {
        for (TextFieldWrapper<? extends GuiTextFieldGeneric> wrapper : new ArrayList<>(textFields)) {
            if (wrapper.onCharTyped(charIn, modifiers)) {
                return true;
            }
        }
        for (WidgetBase widget : new ArrayList<>(widgets)) {
            if (widget.onCharTyped(charIn, modifiers)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return onMouseClicked((int) mouseX, (int) mouseY, button) || super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        return onMouseScrolled((int) mouseX, (int) mouseY, horizontal, vertical)
                || super.method_25401(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return onKeyTyped(keyCode, scanCode, modifiers) || super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return onCharTyped(chr, modifiers) || super.method_25400(chr, modifiers);
    }

    @Override
    public class_2561 method_25440() {
        return class_2561.method_43470(getTitleString());
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
