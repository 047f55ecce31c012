// Stand-in for Minecraft's net.minecraft.client.resource.language.LanguageManager (yarn name), written from DLC Manager's callers.
package net.minecraft;

public class class_1076 {
    private String language;

    public class_1076() {
        this("en_us");
    }

    public class_1076(String language) {
        this.language = language;
    }

    /** getLanguage: the selected language code, e.g. "en_us". */
    public String method_4669() {
        return language;
    }

    /** setLanguage */
    public void method_4667(String language) {
        this.language = language;
    }
}
