// Stand-in for Minecraft's net.minecraft.client.resource.language.I18n (yarn name), written from DLC Manager's callers.
package net.minecraft;

import java.util.IllegalFormatException;

public class class_1074 {
    private class_1074() {
    }

    /** translate: the key's translation with %s / %1$s filled in; the key itself when unknown. */
    public static String method_4662(String key, Object... args) {
        String template = class_2477.method_10517().method_48307(key);
        try {
            return String.format(template, args);
        } catch (IllegalFormatException e) {
            // Returns the bare template; Minecraft prefixes it with "Format error: ".
            return template;
        }
    }
}
