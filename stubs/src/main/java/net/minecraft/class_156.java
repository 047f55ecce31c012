// Stand-in for Minecraft's net.minecraft.util.Util (yarn name), written from DLC Manager's callers.
package net.minecraft;

import java.util.Locale;

public class class_156 {
    private class_156() {
    }

    /** getMeasuringTimeMs: a monotonic clock in milliseconds. */
    public static long method_658() {
        return System.nanoTime() / 1_000_000L;
    }

    /** getOperatingSystem */
    public static class_158 method_668() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return class_158.WINDOWS;
        }
        if (name.contains("mac")) {
            return class_158.OSX;
        }
        if (name.contains("solaris") || name.contains("sunos")) {
            return class_158.SOLARIS;
        }
        if (name.contains("linux") || name.contains("unix")) {
            return class_158.LINUX;
        }
        return class_158.UNKNOWN;
    }

    /** Util.OperatingSystem (the project never names a constant). */
    public enum class_158 {
        LINUX, SOLARIS, WINDOWS, OSX, UNKNOWN;

        /** open: prints the URL or path instead of starting a browser or file manager. */
        public void method_670(String uri) {
            System.out.println("Opening " + uri);
        }
    }
}
