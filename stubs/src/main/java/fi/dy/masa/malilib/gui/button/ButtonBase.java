// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.button.ButtonBase, written from DLC Manager's callers.
// A button holds a label, position, size, enabled and visible state; a click (or a scroll, which counts as a
// left click upwards and a right click downwards) on an enabled, visible button calls its action listener.
package fi.dy.masa.malilib.gui.button;

import fi.dy.masa.malilib.gui.widgets.WidgetBase;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.class_332;

public abstract class ButtonBase extends WidgetBase {
    protected String displayString;
    protected final List<String> hoverStrings = new ArrayList<>();
    protected boolean enabled = true;
    protected boolean visible = true;
    protected boolean hovered;
    protected IButtonActionListener actionListener;

    public ButtonBase(int x, int y, int width, int height, String text, String... hoverStrings) {
        super(x, y, width, height);
        this.displayString = text;
        this.hoverStrings.addAll(Arrays.asList(hoverStrings));
    }

    public ButtonBase setActionListener(IButtonActionListener listener) {
        this.actionListener = listener;
        return this;
    }

    public IButtonActionListener getActionListener() {
        return actionListener;
    }

    public String getDisplayString() {
        return displayString;
    }

    public void setDisplayString(String text) {
        this.displayString = text;
    }

    /** Re-reads the label from whatever the button shows; plain buttons keep theirs. */
    public void updateDisplayString() {
    }

    public List<String> getHoverStrings() {
        return hoverStrings;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isHovered() {
        return hovered;
    }

    @Override
    public boolean isMouseOver(int mouseX, int mouseY) {
        return enabled && visible && super.isMouseOver(mouseX, mouseY);
    }

    @Override
    protected boolean onMouseClickedImpl(int mouseX, int mouseY, int mouseButton) {
        if (actionListener != null) {
            actionListener.actionPerformedWithButton(this, mouseButton);
        }
        return true;
    }

    @Override
    protected boolean onMouseScrolledImpl(int mouseX, int mouseY, double horizontal, double vertical) {
        return vertical != 0 && onMouseClickedImpl(mouseX, mouseY, vertical < 0 ? 1 : 0);
    }

    @Override
    public void render(int mouseX, int mouseY, boolean selected, class_332 ctx) {
        hovered = isMouseOver(mouseX, mouseY);
    }
}
