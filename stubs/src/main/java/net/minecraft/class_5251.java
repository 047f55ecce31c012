// Stand-in for Minecraft's net.minecraft.text.TextColor (yarn name), written from DLC Manager's callers.
package net.minecraft;

public final class class_5251 {
    private final int rgb;

    private class_5251(int rgb) {
        this.rgb = rgb & 0xFFFFFF;
    }

    /** fromRgb */
    public static class_5251 method_27717(int rgb) {
        return new class_5251(rgb);
    }

    /** fromFormatting: null for a formatting that is no colour. */
    public static class_5251 method_27718(class_124 formatting) {
        Integer rgb = formatting.method_532();
        return rgb == null ? null : new class_5251(rgb);
    }

    /** getRgb */
    public int method_27716() {
        return rgb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5251 other && other.rgb == rgb;
    }

    @Override
    public int hashCode() {
        return rgb;
    }

    @Override
    public String toString() {
        return String.format("#%06X", rgb);
    }
}
