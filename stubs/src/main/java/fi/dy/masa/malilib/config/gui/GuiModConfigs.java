// Stand-in for MaLiLib's fi.dy.masa.malilib.config.gui.GuiModConfigs, written from DLC Manager's callers.
// A config screen showing a fixed list of config rows.
package fi.dy.masa.malilib.config.gui;

import fi.dy.masa.malilib.gui.GuiConfigsBase;
import java.util.List;

public class GuiModConfigs extends GuiConfigsBase {
    protected final List<ConfigOptionWrapper> configs;

    public GuiModConfigs(String modId, List<ConfigOptionWrapper> wrappers, boolean unused, String titleKey,
            Object... args) {
        super(10, 50, modId, null, titleKey, args);
        this.configs = wrappers;
    }

    @Override
    public List<ConfigOptionWrapper> getConfigs() {
        return configs;
    }
}
