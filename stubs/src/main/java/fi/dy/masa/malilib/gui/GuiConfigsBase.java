// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.GuiConfigsBase, written from DLC Manager's callers.
// A list screen whose rows are config options (or labels), with a title drawn above the list.
package fi.dy.masa.malilib.gui;

import fi.dy.masa.malilib.config.IConfigBase;
import fi.dy.masa.malilib.gui.widgets.WidgetConfigOption;
import fi.dy.masa.malilib.gui.widgets.WidgetListConfigOptions;
import fi.dy.masa.malilib.util.StringUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.class_332;
import net.minecraft.class_437;

public abstract class GuiConfigsBase extends GuiListBase<GuiConfigsBase.ConfigOptionWrapper, WidgetConfigOption, WidgetListConfigOptions> {
    private int configWidth = 204;

    public GuiConfigsBase(int listX, int listY, String modId, class_437 parent, String titleKey, Object... args) {
        // The modId argument is ignored here; MaLiLib's GuiConfigsBase keeps it to save the mod's
        // configs when a screen with modified configs closes.
        super(listX, listY);
        setParent(parent);
        setTitle(StringUtils.translate(titleKey, args));
    }

    public abstract List<ConfigOptionWrapper> getConfigs();

    @Override
    protected int getBrowserWidth() {
        return field_22789 - 20;
    }

    @Override
    protected int getBrowserHeight() {
        return field_22790 - 80;
    }

    protected boolean useKeybindSearch() {
        return false;
    }

    protected int getConfigWidth() {
        return configWidth;
    }

    public GuiConfigsBase setConfigWidth(int configWidth) {
        this.configWidth = configWidth;
        return this;
    }

    @Override
    protected WidgetListConfigOptions createListWidget(int listX, int listY) {
        return new WidgetListConfigOptions(listX, listY, getBrowserWidth(), getBrowserHeight(), getConfigWidth(), 0f,
                useKeybindSearch(), this);
    }

    protected void drawTitle(class_332 ctx, int mouseX, int mouseY, float partialTicks) {
        drawString(ctx, getTitleString(), 10, 10, 0xFFFFFFFF);
    }

    @Override
    public void drawContents(class_332 ctx, int mouseX, int mouseY, float partialTicks) {
        drawTitle(ctx, mouseX, mouseY, partialTicks);
        super.drawContents(ctx, mouseX, mouseY, partialTicks);
    }

    /** One row of a config screen: a config option, or a plain label. */
    public static class ConfigOptionWrapper {
        public enum Type {
            CONFIG,
            LABEL
        }

        private final Type type;
        private final IConfigBase config;
        private final String label;

        public ConfigOptionWrapper(IConfigBase config) {
            this.type = Type.CONFIG;
            this.config = config;
            this.label = null;
        }

        public ConfigOptionWrapper(String label) {
            this.type = Type.LABEL;
            this.config = null;
            this.label = label;
        }

        public Type getType() {
            return type;
        }

        public IConfigBase getConfig() {
            return config;
        }

        public String getLabel() {
            return label;
        }

        public static List<ConfigOptionWrapper> createFor(Collection<? extends IConfigBase> configs) {
            List<ConfigOptionWrapper> wrappers = new ArrayList<>();
            for (IConfigBase config : configs) {
                wrappers.add(new ConfigOptionWrapper(config));
            }
            return wrappers;
        }
    }
}
