// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptionsBase, written from DLC Manager's callers.
// A list of config rows that tracks whether any config was changed and applies the rows' pending text edits.
package fi.dy.masa.malilib.gui.widgets;

import java.util.ArrayList;

public abstract class WidgetListConfigOptionsBase<TYPE, WIDGET extends WidgetConfigOptionBase<TYPE>>
        extends WidgetListBase<TYPE, WIDGET> {
    protected int maxLabelWidth;
    protected int configWidth;
    private boolean configsModified;

    public WidgetListConfigOptionsBase(int x, int y, int width, int height, int configWidth) {
        super(x, y, width, height, null);
        this.configWidth = configWidth;
        this.browserEntryHeight = 22;
    }

    public boolean wereConfigsModified() {
        if (configsModified) {
            return true;
        }
        for (WIDGET widget : listWidgets) {
            if (widget.wasConfigModified() || widget.hasPendingModifications()) {
                return true;
            }
        }
        return false;
    }

    public void applyPendingModifications() {
        for (WIDGET widget : listWidgets) {
            if (widget.hasPendingModifications()) {
                widget.applyNewValueToConfig();
                configsModified = true;
            }
        }
    }

    public void markConfigsModified() {
        configsModified = true;
    }

    public void clearConfigsModifiedFlag() {
        configsModified = false;
    }

    /** Keeps the rows' edits (and the fact that something changed) before the rows are rebuilt. */
    @Override
    protected void reCreateListEntryWidgets() {
        if (wereConfigsModified()) {
            applyPendingModifications();
            configsModified = true;
        }
        super.reCreateListEntryWidgets();
    }

    @Override
    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        boolean handled = false;
        for (WIDGET widget : new ArrayList<>(listWidgets)) {
            handled |= widget.onTextFieldClicked(mouseX, mouseY, mouseButton);
        }
        return handled || super.onMouseClicked(mouseX, mouseY, mouseButton);
    }
}
