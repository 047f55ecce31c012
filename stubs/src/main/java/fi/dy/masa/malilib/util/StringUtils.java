// Stand-in for MaLiLib's fi.dy.masa.malilib.util.StringUtils, written from DLC Manager's callers.
package fi.dy.masa.malilib.util;

import net.minecraft.class_1074;
import net.minecraft.class_310;

public class StringUtils {
    /** Translates through the game's language table (the key itself when unknown), filling in the arguments. */
    public static String translate(String key, Object... args) {
        return class_1074.method_4662(key, args);
    }

    public static int getStringWidth(String text) {
        return class_310.method_1551().field_1772.method_1727(text);
    }
}
