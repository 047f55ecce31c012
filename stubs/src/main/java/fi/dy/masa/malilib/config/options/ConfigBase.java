// Stand-in for MaLiLib's fi.dy.masa.malilib.config.options.ConfigBase, written from DLC Manager's callers.
package fi.dy.masa.malilib.config.options;

import fi.dy.masa.malilib.config.IConfigBase;

public abstract class ConfigBase implements IConfigBase {
    private final String name;
    private final String comment;
    private final String prettyName;

    public ConfigBase(String name, String comment, String prettyName) {
        this.name = name;
        this.comment = comment;
        this.prettyName = prettyName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getComment() {
        return comment;
    }

    @Override
    public String getPrettyName() {
        return prettyName;
    }
}
