/*
 * Shows native file, folder and save dialogs and returns the chosen path, or null when the user
 * cancels or no dialog can be shown. Each public picker first tries LWJGL's TinyFileDialogs,
 * reached wholly by reflection, so a missing LWJGL only makes that route unavailable. On macOS it
 * then falls back to an osascript dialog. Helpers report one of three outcomes through PickResult:
 * picked, canceled or unavailable. Only unavailable lets the next route run, so a cancel in the
 * first dialog never opens a second one. The update-zip picker also opens the update folder in the
 * system file manager when no dialog could be shown.
 */
package com.selladex.dlc_manager.client.update;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DlcUpdateFilePicker {

    /**
     * Static-only utility; the private constructor blocks instantiation.
     */
    private DlcUpdateFilePicker() {}

    /**
     * Returns the chosen zip path, or null on cancel, when no dialog was available, or on any
     * throwable. The tinyfd route starts in the update directory with a *.zip filter.
     */
    public static Path pickUpdateZip(String title) {
        try {
            // os.name is lowercased so the substring checks match values such as "Mac OS X".
            String os = System.getProperty("os.name", "").toLowerCase();

            PickResult tiny = tryTinyFileDialog(title);
            // A cancel ends the pick at once; only an unavailable result falls through to the next
            // route.
            if (tiny.canceled) return null;
            if (tiny.path != null) return tiny.path;

            if (os.contains("mac")) {
                PickResult apple = tryAppleScriptFileDialog(title);
                if (apple.canceled) return null;
                if (apple.path != null) return apple.path;

                if (tiny.available || apple.available) {
                    return null;
                }

                // Reached only when both routes were unavailable, since an available route has
                // already returned either its path or null on cancel; the user then gets the
                // folder to drop the zip into.
                openUpdateDir();
                return null;
            }

            // Windows/Linux fallback: if no picker is available, open the update folder instead.
            if (!tiny.available) {
                openUpdateDir();
                return null;
            }

            if (tiny.canceled) return null;

            openUpdateDir();
            return null;
        } catch (Throwable ignored) {
        }
        // Any throwable, including Errors from native code, ends in null rather than propagating
        // to the caller.
        return null;
    }

    /**
     * Unfiltered open dialog with no start directory. Outside macOS an unavailable tinyfd yields
     * null, with no folder fallback as in pickUpdateZip.
     */
    public static Path pickAnyFile(String title) {
        try {
            String os = System.getProperty("os.name", "").toLowerCase();

            PickResult tiny = tryTinyFileDialogAny(title, "");
            if (tiny.canceled) return null;
            if (tiny.path != null) return tiny.path;

            if (!os.contains("mac")) {
                return null;
            }

            PickResult apple = tryAppleScriptFileDialogAny(title, null);
            if (apple.canceled) return null;
            if (apple.path != null) return apple.path;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Same as the one-argument overload but starts in defaultDir. tinyfd gets the directory with a
     * trailing separator appended, e.g. /home/u/dlc becomes /home/u/dlc/, while AppleScript
     * receives the plain path.
     */
    public static Path pickAnyFile(Path defaultDir, String title) {
        try {
            String os = System.getProperty("os.name", "").toLowerCase();
            String defaultPath = defaultDir == null ? "" : (defaultDir.toString() + File.separator);

            PickResult tiny = tryTinyFileDialogAny(title, defaultPath);
            if (tiny.canceled) return null;
            if (tiny.path != null) return tiny.path;

            if (!os.contains("mac")) {
                return null;
            }

            PickResult apple = tryAppleScriptFileDialogAny(title, defaultDir);
            if (apple.canceled) return null;
            if (apple.path != null) return apple.path;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * suggestedName is passed as tinyfd's default path and as AppleScript's default name; the same
     * cancel/unavailable cascade applies.
     */
    public static Path pickSaveFile(String title, String suggestedName) {
        try {
            String os = System.getProperty("os.name", "").toLowerCase();

            PickResult tiny = tryTinySaveDialog(title, suggestedName);
            if (tiny.canceled) return null;
            if (tiny.path != null) return tiny.path;

            if (!os.contains("mac")) {
                return null;
            }

            PickResult apple = tryAppleScriptSaveDialog(title, suggestedName);
            if (apple.canceled) return null;
            if (apple.path != null) return apple.path;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Folder chooser with no start directory, following the same cascade as the other pickers.
     */
    public static Path pickFolder(String title) {
        try {
            String os = System.getProperty("os.name", "").toLowerCase();

            PickResult tiny = tryTinyFolderDialog(title);
            if (tiny.canceled) return null;
            if (tiny.path != null) return tiny.path;

            if (!os.contains("mac")) {
                return null;
            }

            PickResult apple = tryAppleScriptFolderDialog(title);
            if (apple.canceled) return null;
            if (apple.path != null) return apple.path;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Runs the tinyfd open dialog with a *.zip filter in the update directory, creating that
     * directory first so the dialog can start there. Any failure, from a missing LWJGL class to a
     * reflective call error, maps to unavailable.
     */
    private static PickResult tryTinyFileDialog(String title) {
        try {
            Path dir = DlcUpdateService.getUpdateDir();
            if (dir != null) {
                Files.createDirectories(dir);
            }
            String defaultPath = dir == null ? "" : (dir.toString() + File.separator);

            // Loaded by name so this class needs LWJGL only at run time; a ClassNotFoundException
            // here means unavailable.
            Class<?> stackClass = Class.forName("org.lwjgl.system.MemoryStack");
            Class<?> memUtilClass = Class.forName("org.lwjgl.system.MemoryUtil");
            Class<?> ptrBufClass = Class.forName("org.lwjgl.PointerBuffer");
            Class<?> tinyClass = Class.forName("org.lwjgl.util.tinyfd.TinyFileDialogs");

            // The filter string lives in MemoryStack memory, so the frame is pushed before
            // allocating it and popped only in the finally block after the dialog returns; popping
            // earlier would leave the native pointer aimed at released stack memory.
            Object stack = stackClass.getMethod("stackPush").invoke(null);
            try {
                // A one-entry pointer buffer holds the address of the encoded "*.zip" string, the
                // form tinyfd takes for its filter pattern array.
                Object patterns = stackClass.getMethod("mallocPointer", int.class).invoke(stack, 1);
                Object utf8 = stackClass.getMethod("UTF8", CharSequence.class).invoke(stack, "*.zip");
                long addr = (long) memUtilClass.getMethod("memAddress", Buffer.class).invoke(null, utf8);
                ptrBufClass.getMethod("put", long.class).invoke(patterns, addr);
                // flip sets position 0 and limit 1, so the callee sees exactly the one pattern
                // just written.
                ptrBufClass.getMethod("flip").invoke(patterns);

                // The overload is found by shape rather than by a fixed signature: five
                // parameters, with title, default path, a slot accepting a PointerBuffer and a
                // CharSequence description; the first match wins.
                Method openDialog = null;
                for (Method m : tinyClass.getMethods()) {
                    if (!"tinyfd_openFileDialog".equals(m.getName())) continue;
                    Class<?>[] pt = m.getParameterTypes();
                    if (pt.length != 5) continue;
                    if (!CharSequence.class.isAssignableFrom(pt[0])) continue;
                    if (!CharSequence.class.isAssignableFrom(pt[1])) continue;
                    if (!pt[2].isAssignableFrom(ptrBufClass)) continue;
                    if (!CharSequence.class.isAssignableFrom(pt[3])) continue;
                    openDialog = m;
                    break;
                }
                if (openDialog == null) {
                    return PickResult.unavailable();
                }

                // The last parameter's type decides how single selection is boxed, false for a
                // boolean parameter and 0 for an int one, so Method.invoke can unbox it.
                Class<?> allowType = openDialog.getParameterTypes()[4];
                Object allowMultiple = 0;
                if (allowType == boolean.class || allowType == Boolean.class) {
                    allowMultiple = false;
                } else if (allowType == int.class || allowType == Integer.class) {
                    allowMultiple = 0;
                }

                Object res = openDialog.invoke(null,
                        title == null ? "" : title,
                        defaultPath,
                        patterns,
                        "zip",
                        allowMultiple
                );
                // A null or blank return is taken as a cancel, since the dialog did open.
                if (res instanceof String s && !s.isBlank()) {
                    return PickResult.picked(Path.of(s));
                }
                return PickResult.canceled();
            } finally {
                // MemoryStack is closed through AutoCloseable when possible, with a reflective
                // close otherwise; either pops the frame pushed above.
                if (stack instanceof AutoCloseable ac) {
                    ac.close();
                } else {
                    stackClass.getMethod("close").invoke(stack);
                }
            }
        } catch (Throwable ignored) {
            return PickResult.unavailable();
        }
    }

    /**
     * Unfiltered variant: passes null patterns and a null description, so nothing is allocated on
     * the pushed frame, which is still popped in finally. A null defaultPath becomes empty.
     */
    private static PickResult tryTinyFileDialogAny(String title, String defaultPath) {
        try {
            Class<?> stackClass = Class.forName("org.lwjgl.system.MemoryStack");
            Class<?> ptrBufClass = Class.forName("org.lwjgl.PointerBuffer");
            Class<?> tinyClass = Class.forName("org.lwjgl.util.tinyfd.TinyFileDialogs");

            Object stack = stackClass.getMethod("stackPush").invoke(null);
            try {
                Method openDialog = null;
                for (Method m : tinyClass.getMethods()) {
                    if (!"tinyfd_openFileDialog".equals(m.getName())) continue;
                    Class<?>[] pt = m.getParameterTypes();
                    if (pt.length != 5) continue;
                    if (!CharSequence.class.isAssignableFrom(pt[0])) continue;
                    if (!CharSequence.class.isAssignableFrom(pt[1])) continue;
                    if (!pt[2].isAssignableFrom(ptrBufClass)) continue;
                    if (!CharSequence.class.isAssignableFrom(pt[3])) continue;
                    openDialog = m;
                    break;
                }
                if (openDialog == null) {
                    return PickResult.unavailable();
                }

                Class<?> allowType = openDialog.getParameterTypes()[4];
                Object allowMultiple = 0;
                if (allowType == boolean.class || allowType == Boolean.class) {
                    allowMultiple = false;
                } else if (allowType == int.class || allowType == Integer.class) {
                    allowMultiple = 0;
                }

                Object res = openDialog.invoke(null,
                        title == null ? "" : title,
                        defaultPath == null ? "" : defaultPath,
                        null,
                        null,
                        allowMultiple
                );
                if (res instanceof String s && !s.isBlank()) {
                    return PickResult.picked(Path.of(s));
                }
                return PickResult.canceled();
            } finally {
                if (stack instanceof AutoCloseable ac) {
                    ac.close();
                } else {
                    stackClass.getMethod("close").invoke(stack);
                }
            }
        } catch (Throwable ignored) {
            return PickResult.unavailable();
        }
    }

    /**
     * Looks for the four-parameter tinyfd_saveFileDialog with the same shape test; suggestedName
     * is the default path and no filter is given.
     */
    private static PickResult tryTinySaveDialog(String title, String suggestedName) {
        try {
            String defaultPath = suggestedName == null ? "" : suggestedName;
            Class<?> stackClass = Class.forName("org.lwjgl.system.MemoryStack");
            Class<?> ptrBufClass = Class.forName("org.lwjgl.PointerBuffer");
            Class<?> tinyClass = Class.forName("org.lwjgl.util.tinyfd.TinyFileDialogs");

            Object stack = stackClass.getMethod("stackPush").invoke(null);
            try {
                Method saveDialog = null;
                for (Method m : tinyClass.getMethods()) {
                    if (!"tinyfd_saveFileDialog".equals(m.getName())) continue;
                    Class<?>[] pt = m.getParameterTypes();
                    if (pt.length != 4) continue;
                    if (!CharSequence.class.isAssignableFrom(pt[0])) continue;
                    if (!CharSequence.class.isAssignableFrom(pt[1])) continue;
                    if (!pt[2].isAssignableFrom(ptrBufClass)) continue;
                    if (!CharSequence.class.isAssignableFrom(pt[3])) continue;
                    saveDialog = m;
                    break;
                }
                if (saveDialog == null) {
                    return PickResult.unavailable();
                }

                Object res = saveDialog.invoke(null,
                        title == null ? "" : title,
                        defaultPath,
                        null,
                        null
                );
                if (res instanceof String s && !s.isBlank()) {
                    return PickResult.picked(Path.of(s));
                }
                return PickResult.canceled();
            } finally {
                if (stack instanceof AutoCloseable ac) {
                    ac.close();
                } else {
                    stackClass.getMethod("close").invoke(stack);
                }
            }
        } catch (Throwable ignored) {
            return PickResult.unavailable();
        }
    }

    /**
     * Folder dialogs take only strings, so no MemoryStack frame is pushed; the start path is
     * empty.
     */
    private static PickResult tryTinyFolderDialog(String title) {
        try {
            Class<?> tinyClass = Class.forName("org.lwjgl.util.tinyfd.TinyFileDialogs");
            Method selectFolder = null;
            for (Method m : tinyClass.getMethods()) {
                if (!"tinyfd_selectFolderDialog".equals(m.getName())) continue;
                Class<?>[] pt = m.getParameterTypes();
                if (pt.length != 2) continue;
                if (!CharSequence.class.isAssignableFrom(pt[0])) continue;
                if (!CharSequence.class.isAssignableFrom(pt[1])) continue;
                selectFolder = m;
                break;
            }
            if (selectFolder == null) {
                return PickResult.unavailable();
            }

            Object res = selectFolder.invoke(null,
                    title == null ? "" : title,
                    ""
            );
            if (res instanceof String s && !s.isBlank()) {
                return PickResult.picked(Path.of(s));
            }
            return PickResult.canceled();
        } catch (Throwable ignored) {
            return PickResult.unavailable();
        }
    }

    /**
     * Runs osascript with a choose-file script limited to zip files, starting in the update
     * directory when one is known; POSIX path of turns the chosen item into a slash-separated path
     * printed on one line. A null title becomes "Import Update".
     */
    private static PickResult tryAppleScriptFileDialog(String title) {
        try {
            Path dir = DlcUpdateService.getUpdateDir();
            String defaultLoc = dir == null ? "" : dir.toString();
            String prompt = escapeAppleScript(title == null ? "Import Update" : title);
            String loc = escapeAppleScript(defaultLoc);
            String script;
            // With no known directory the default location clause is left out entirely rather than
            // given an empty path.
            if (loc.isBlank()) {
                script = "POSIX path of (choose file of type {\"zip\"} with prompt \"" + prompt + "\")";
            } else {
                script = "POSIX path of (choose file of type {\"zip\"} with prompt \"" + prompt + "\" default location POSIX file \"" + loc + "\")";
            }

            // stderr is merged into stdout so one reader drains both; an error line is then
            // rejected by the exit code check below.
            Process p = new ProcessBuilder("/usr/bin/osascript", "-e", script)
                    .redirectErrorStream(true)
                    .start();

            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                // Only the first output line is read, then waitFor collects the exit code. A
                // non-zero exit, which covers the user pressing Cancel, and missing or blank
                // output all count as canceled; a failure to start osascript lands in the catch as
                // unavailable.
                String line = r.readLine();
                int code = p.waitFor();
                if (code != 0 || line == null || line.isBlank()) {
                    return PickResult.canceled();
                }
                return PickResult.picked(Path.of(line.trim()));
            }
        } catch (Throwable ignored) {
            return PickResult.unavailable();
        }
    }

    /**
     * Same osascript flow without a type filter; defaultDir, when given, becomes the default
     * location.
     */
    private static PickResult tryAppleScriptFileDialogAny(String title, Path defaultDir) {
        try {
            String defaultLoc = defaultDir == null ? "" : defaultDir.toString();
            String prompt = escapeAppleScript(title == null ? "Select File" : title);
            String loc = escapeAppleScript(defaultLoc);
            String script;
            if (loc.isBlank()) {
                script = "POSIX path of (choose file with prompt \"" + prompt + "\")";
            } else {
                script = "POSIX path of (choose file with prompt \"" + prompt + "\" default location POSIX file \"" + loc + "\")";
            }

            Process p = new ProcessBuilder("/usr/bin/osascript", "-e", script)
                    .redirectErrorStream(true)
                    .start();

            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = r.readLine();
                int code = p.waitFor();
                if (code != 0 || line == null || line.isBlank()) {
                    return PickResult.canceled();
                }
                return PickResult.picked(Path.of(line.trim()));
            }
        } catch (Throwable ignored) {
            return PickResult.unavailable();
        }
    }

    /**
     * Uses choose file name, which asks for a new file name; suggestedName fills default name when
     * it is not blank.
     */
    private static PickResult tryAppleScriptSaveDialog(String title, String suggestedName) {
        try {
            String prompt = escapeAppleScript(title == null ? "Save File" : title);
            String name = escapeAppleScript(suggestedName == null ? "" : suggestedName);
            String script;
            if (name.isBlank()) {
                script = "POSIX path of (choose file name with prompt \"" + prompt + "\")";
            } else {
                script = "POSIX path of (choose file name with prompt \"" + prompt + "\" default name \"" + name + "\")";
            }

            Process p = new ProcessBuilder("/usr/bin/osascript", "-e", script)
                    .redirectErrorStream(true)
                    .start();

            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = r.readLine();
                int code = p.waitFor();
                if (code != 0 || line == null || line.isBlank()) {
                    return PickResult.canceled();
                }
                return PickResult.picked(Path.of(line.trim()));
            }
        } catch (Throwable ignored) {
            return PickResult.unavailable();
        }
    }

    /**
     * Folder variant of the same osascript flow, with no default location.
     */
    private static PickResult tryAppleScriptFolderDialog(String title) {
        try {
            String prompt = escapeAppleScript(title == null ? "Select Folder" : title);
            String script = "POSIX path of (choose folder with prompt \"" + prompt + "\")";

            Process p = new ProcessBuilder("/usr/bin/osascript", "-e", script)
                    .redirectErrorStream(true)
                    .start();

            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line = r.readLine();
                int code = p.waitFor();
                if (code != 0 || line == null || line.isBlank()) {
                    return PickResult.canceled();
                }
                return PickResult.picked(Path.of(line.trim()));
            }
        } catch (Throwable ignored) {
            return PickResult.unavailable();
        }
    }

    /**
     * Escapes a string for an AppleScript double-quoted literal. Backslashes are doubled before
     * quotes are escaped. Example: a"b becomes a\"b. In the reverse order the backslash added for
     * the quote would itself be doubled, giving a\\"b, which ends the literal early.
     */
    private static String escapeAppleScript(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Opens the update directory in the platform file manager, creating it first. The launched
     * process is not waited on, any failure is ignored and a null directory does nothing.
     */
    private static void openUpdateDir() {
        Path dir = DlcUpdateService.getUpdateDir();
        try {
            if (dir == null) return;
            Files.createDirectories(dir);
            String os = System.getProperty("os.name", "").toLowerCase();
            if (os.contains("mac")) {
                new ProcessBuilder("/usr/bin/open", dir.toString()).start();
            } else if (os.contains("win")) {
                new ProcessBuilder("explorer", dir.toString()).start();
            } else {
                new ProcessBuilder("xdg-open", dir.toString()).start();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Outcome of one dialog attempt. picked carries a path, canceled means a dialog was shown and
     * dismissed, and unavailable means no dialog could be shown, which is the only state that lets
     * a caller try another route.
     */
    private static final class PickResult {
        private final Path path;
        private final boolean canceled;
        private final boolean available;

        private PickResult(Path path, boolean canceled, boolean available) {
            this.path = path;
            this.canceled = canceled;
            this.available = available;
        }

        private static PickResult picked(Path p) {
            return new PickResult(p, false, true);
        }

        private static PickResult canceled() {
            return new PickResult(null, true, true);
        }

        private static PickResult unavailable() {
            return new PickResult(null, false, false);
        }
    }
}
