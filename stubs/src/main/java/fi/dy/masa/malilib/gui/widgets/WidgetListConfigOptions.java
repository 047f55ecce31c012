// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptions, written from DLC Manager's callers.
// The list of a config screen: its rows are the screen's configs, labels as wide as the widest name.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.gui.GuiConfigsBase;
import fi.dy.masa.malilib.gui.GuiConfigsBase.ConfigOptionWrapper;
import fi.dy.masa.malilib.util.StringUtils;
import java.util.Collection;
import java.util.List;

public class WidgetListConfigOptions extends WidgetListConfigOptionsBase<ConfigOptionWrapper, WidgetConfigOption> {
    protected final GuiConfigsBase parent;

    /**
     * zLevel and useKeybindSearch are ignored, so this list has no search bar at all, whereas
     * MaLiLib's list builds one and uses useKeybindSearch to choose a keybind-aware search bar.
     */
    public WidgetListConfigOptions(int x, int y, int width, int height, int configWidth, float zLevel,
            boolean useKeybindSearch, GuiConfigsBase parent) {
        super(x, y, width, height, configWidth);
        this.parent = parent;
    }

    @Override
    protected Collection<ConfigOptionWrapper> getAllEntries() {
        return parent.getConfigs();
    }

    public int getMaxNameLengthWrapped(List<ConfigOptionWrapper> wrappers) {
        int max = 0;
        for (ConfigOptionWrapper wrapper : wrappers) {
            String name = wrapper.getType() == ConfigOptionWrapper.Type.CONFIG
                    ? wrapper.getConfig().getConfigGuiDisplayName() : wrapper.getLabel();
            if (name != null) {
                max = Math.max(max, StringUtils.getStringWidth(name));
            }
        }
        return max;
    }

    @Override
    protected void reCreateListEntryWidgets() {
        maxLabelWidth = getMaxNameLengthWrapped(listContents);
        super.reCreateListEntryWidgets();
    }

    @Override
    protected WidgetConfigOption createListEntryWidget(int x, int y, int listIndex, boolean isOdd,
            ConfigOptionWrapper wrapper) {
        return new WidgetConfigOption(x, y, browserEntryWidth, browserEntryHeight, maxLabelWidth, configWidth, wrapper,
                listIndex, parent, this);
    }
}
