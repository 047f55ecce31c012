// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.widgets.WidgetContainer, written from DLC Manager's callers.
// A widget holding buttons and sub-widgets: input is offered to them, and rendering renders them.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.gui.button.ButtonBase;
import fi.dy.masa.malilib.gui.button.IButtonActionListener;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_332;

public abstract class WidgetContainer extends WidgetBase {
    private final List<ButtonBase> buttons = new ArrayList<>();
    private final List<WidgetBase> subWidgets = new ArrayList<>();

    public WidgetContainer(int x, int y, int width, int height) {
        super(x, y, width, height);
    }

    protected <T extends ButtonBase> T addButton(T button, IButtonActionListener listener) {
        button.setActionListener(listener);
        buttons.add(button);
        return button;
    }

    protected <T extends WidgetBase> T addWidget(T widget) {
        subWidgets.add(widget);
        return widget;
    }

    public List<ButtonBase> getButtons() {
        return buttons;
    }

    public List<WidgetBase> getSubWidgets() {
        return subWidgets;
    }

    @Override
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        for (ButtonBase button : new ArrayList<>(buttons)) {
            if (button.onMouseClicked(mouseX, mouseY, mouseButton)) {
                return true;
            }
        }
        for (WidgetBase widget : new ArrayList<>(subWidgets)) {
            if (widget.onMouseClicked(mouseX, mouseY, mouseButton)) {
                return true;
            }
        }
        return super.onMouseClicked(mouseX, mouseY, mouseButton);
    }

    @Override
    public boolean onMouseScrolled(int mouseX, int mouseY, double horizontal, double vertical) {
        for (ButtonBase button : new ArrayList<>(buttons)) {
            if (button.onMouseScrolled(mouseX, mouseY, horizontal, vertical)) {
                return true;
            }
        }
        for (WidgetBase widget : new ArrayList<>(subWidgets)) {
            if (widget.onMouseScrolled(mouseX, mouseY, horizontal, vertical)) {
                return true;
            }
        }
        return super.onMouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean onKeyTyped(int keyCode, int scanCode, int modifiers) {
        for (WidgetBase widget : new ArrayList<>(subWidgets)) {
            if (widget.onKeyTyped(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCharTyped(char charIn, int modifiers) {
        for (WidgetBase widget : new ArrayList<>(subWidgets)) {
            if (widget.onCharTyped(charIn, modifiers)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void render(int mouseX, int mouseY, boolean selected, class_332 ctx) {
        for (ButtonBase button : new ArrayList<>(buttons)) {
            button.render(mouseX, mouseY, false, ctx);
        }
        for (WidgetBase widget : new ArrayList<>(subWidgets)) {
            widget.render(mouseX, mouseY, false, ctx);
        }
    }
}
