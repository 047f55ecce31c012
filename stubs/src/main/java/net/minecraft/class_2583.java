// Stand-in for Minecraft's net.minecraft.text.Style (yarn name), written from DLC Manager's callers.
package net.minecraft;

import java.util.Objects;

/** Immutable; every withX returns a copy. A null value means "not set here" (inherited from the parent). */
public class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null, null);

    /**
     * This stub keeps only these eight properties, so no hover event or font can be set, inherited
     * or compared, unlike Minecraft's Style, which carries both.
     */
    private final class_5251 color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final class_2558 clickEvent;
    private final String insertion;

    private class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                       Boolean obfuscated, class_2558 clickEvent, String insertion) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.insertion = insertion;
    }

    /** getColor */
    public class_5251 method_10973() {
        return color;
    }

    /** isBold */
    public boolean method_10984() {
        return bold == Boolean.TRUE;
    }

    /** isItalic */
    public boolean method_10966() {
        return italic == Boolean.TRUE;
    }

    /** isUnderlined */
    public boolean method_10965() {
        return underlined == Boolean.TRUE;
    }

    /** isStrikethrough */
    public boolean method_10986() {
        return strikethrough == Boolean.TRUE;
    }

    /** isObfuscated */
    public boolean method_10987() {
        return obfuscated == Boolean.TRUE;
    }

    /** getClickEvent */
    public class_2558 method_10970() {
        return clickEvent;
    }

    /** getInsertion */
    public String method_10955() {
        return insertion;
    }

    /** isEmpty */
    public boolean method_10967() {
        // This stub returns true for any style equal to field_24360, including one rebuilt with
        // every property set back to null, whereas Minecraft's isEmpty is true only for the empty
        // style instance itself.
        return this.equals(field_24360);
    }

    /** withColor(TextColor) */
    public class_2583 method_27703(class_5251 color) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, insertion);
    }

    /** withColor(Formatting) */
    public class_2583 method_10977(class_124 color) {
        return method_27703(color == null ? null : class_5251.method_27718(color));
    }

    /** withColor(int rgb) */
    public class_2583 method_36139(int rgbColor) {
        return method_27703(class_5251.method_27717(rgbColor));
    }

    /** withBold */
    public class_2583 method_10982(Boolean bold) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, insertion);
    }

    /** withItalic */
    public class_2583 method_10978(Boolean italic) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, insertion);
    }

    /** withUnderline */
    public class_2583 method_30938(Boolean underline) {
        return new class_2583(color, bold, italic, underline, strikethrough, obfuscated, clickEvent, insertion);
    }

    /** withStrikethrough */
    public class_2583 method_36140(Boolean strikethrough) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, insertion);
    }

    /** withObfuscated */
    public class_2583 method_36141(Boolean obfuscated) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, insertion);
    }

    /** withClickEvent */
    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, insertion);
    }

    /** withInsertion */
    public class_2583 method_10975(String insertion) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, insertion);
    }

    /** withFormatting: a colour code sets the colour, a modifier turns its flag on, RESET clears everything. */
    public class_2583 method_27706(class_124 formatting) {
        switch (formatting) {
            case field_1051: return method_36141(true);
            case field_1067: return method_10982(true);
            case field_1055: return method_36140(true);
            case field_1073: return method_30938(true);
            case field_1056: return method_10978(true);
            case field_1070: return field_24360;
            default: return method_10977(formatting);
        }
    }

    /** withParent: values not set here are taken from {@code parent}. */
    public class_2583 method_27702(class_2583 parent) {
        if (this == field_24360) {
            return parent;
        }
        if (parent == field_24360) {
            return this;
        }
        return new class_2583(
            color != null ? color : parent.color,
            bold != null ? bold : parent.bold,
            italic != null ? italic : parent.italic,
            underlined != null ? underlined : parent.underlined,
            strikethrough != null ? strikethrough : parent.strikethrough,
            obfuscated != null ? obfuscated : parent.obfuscated,
            clickEvent != null ? clickEvent : parent.clickEvent,
            insertion != null ? insertion : parent.insertion);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2583 s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
            && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
            && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
            && Objects.equals(clickEvent, s.clickEvent) && Objects.equals(insertion, s.insertion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, insertion);
    }
}
