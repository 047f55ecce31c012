/*
 * Shows native open, save and folder dialogs and returns the chosen path, or null when the user
 * cancels or nothing could be shown. Each public picker first tries LWJGL's TinyFileDialogs,
 * reached only through reflection, so a missing class, method or native library ends in an
 * unavailable result instead of a link error. On macOS it then falls back to an AppleScript run
 * through osascript. Every attempt yields a PickResult in one of three states: a cancel stops the
 * chain at once, and only the unavailable state lets the next mechanism run. All public methods
 * catch Throwable and return null, and the zip picker opens the game directory from DlcPaths when
 * no dialog produced a path or a cancel.
 */
package com.selladex.dlc_manager.client.core

import com.selladex.dlc_manager.core.DlcPaths
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.lang.reflect.Method
import java.nio.file.Path
import kotlin.jvm.JvmStatic

object DlcFilePicker {

    /**
     * Tries TinyFileDialogs with a single "*.zip" pattern, then on macOS an AppleScript chooser
     * limited to zip files. A cancel from either returns null immediately. When neither gives a
     * path or a cancel, the game directory is opened in the system file browser and null is
     * returned.
     */
    @JvmStatic
    fun pickUpdateZip(title: String?): Path? = try {
        // Lowercased so the contains checks match regardless of case, e.g. "Mac OS X" becomes "mac
        // os x".
        val os = System.getProperty("os.name", "").lowercase()

        val tiny = tryTinyFileDialog(title)
        if (tiny.canceled) {
            null
        } else if (tiny.path != null) {
            tiny.path
        } else if (os.contains("mac")) {
            val mac = tryAppleScriptFileDialog(title)
            // Here both mechanisms are unavailable and neither result is canceled, so both
            // branches below reach openGameDir.
            if (mac.canceled) null else if (mac.path != null) mac.path else {
                if (!tiny.available && !mac.available) {
                    openGameDir()
                } else if (!tiny.canceled && !mac.canceled) {
                    openGameDir()
                }
                null
            }
        } else {
            // tiny is unavailable here, so the game directory is opened.
            if (!tiny.available) {
                openGameDir()
            } else if (!tiny.canceled) {
                openGameDir()
            }
            null
        }

    } catch (ignored: Throwable) {
        // Any failure, including an exception from DlcPaths.gameDir() inside openGameDir, yields
        // null instead of propagating.
        null
    }

    /**
     * Same cascade as pickUpdateZip but with no type filter and no game-directory fallback:
     * TinyFileDialogs gets an empty default path, and the AppleScript chooser gets no default
     * location. On non-mac systems an unavailable TinyFileDialogs simply gives null.
     */
    @JvmStatic
    fun pickAnyFile(title: String?): Path? = try {
        val os = System.getProperty("os.name", "").lowercase()

        val tiny = tryTinyFileDialogAny(title, "")
        if (tiny.canceled) {
            null
        } else if (tiny.path != null) {
            tiny.path
        } else if (os.contains("mac")) {
            val mac = tryAppleScriptFileDialogAny(title, null)
            if (mac.canceled) null else mac.path
        } else {
            null
        }
    } catch (ignored: Throwable) {
        null
    }

    @JvmStatic
    fun pickAnyFile(defaultDir: Path?, title: String?): Path? = try {
        val os = System.getProperty("os.name", "").lowercase()
        // The trailing separator is added only for TinyFileDialogs; the AppleScript fallback
        // receives defaultDir as is. Example: /home/u/saves becomes "/home/u/saves/", and a null
        // defaultDir becomes "".
        val defaultPath = if (defaultDir == null) "" else defaultDir.toString() + File.separator

        val tiny = tryTinyFileDialogAny(title, defaultPath)
        if (tiny.canceled) {
            null
        } else if (tiny.path != null) {
            tiny.path
        } else if (os.contains("mac")) {
            val mac = tryAppleScriptFileDialogAny(title, defaultDir)
            if (mac.canceled) null else mac.path
        } else {
            null
        }
    } catch (ignored: Throwable) {
        null
    }

    /**
     * suggestedName serves as TinyFileDialogs' default path and as AppleScript's default name; the
     * path is only returned, nothing is written here.
     */
    @JvmStatic
    fun pickSaveFile(title: String?, suggestedName: String?): Path? = try {
        val os = System.getProperty("os.name", "").lowercase()

        val tiny = tryTinySaveDialog(title, suggestedName)
        if (tiny.canceled) {
            null
        } else if (tiny.path != null) {
            tiny.path
        } else if (os.contains("mac")) {
            val mac = tryAppleScriptSaveDialog(title, suggestedName)
            if (mac.canceled) null else mac.path
        } else {
            null
        }
    } catch (ignored: Throwable) {
        null
    }

    /**
     * Folder picker with the same order: a cancel stops, an unavailable TinyFileDialogs falls
     * through to AppleScript on macOS.
     */
    @JvmStatic
    fun pickFolder(title: String?): Path? = try {
        val os = System.getProperty("os.name", "").lowercase()

        val tiny = tryTinyFolderDialog(title)
        if (tiny.canceled) {
            null
        } else if (tiny.path != null) {
            tiny.path
        } else if (os.contains("mac")) {
            val mac = tryAppleScriptFolderDialog(title)
            if (mac.canceled) null else mac.path
        } else {
            null
        }
    } catch (ignored: Throwable) {
        null
    }

    /**
     * Opens TinyFileDialogs' open dialog filtered to "*.zip" and starting in the game directory. A
     * null, blank or non-String result counts as canceled; any thrown exception counts as
     * unavailable.
     */
    private fun tryTinyFileDialog(title: String?): PickResult {
        return try {
            val dlcDir = DlcPaths.gameDir()
            val defaultPath = dlcDir.toString() + File.separator
            val memoryStackClass = Class.forName("org.lwjgl.system.MemoryStack")
            val memoryUtilClass = Class.forName("org.lwjgl.system.MemoryUtil")
            val pointerBufferClass = Class.forName("org.lwjgl.PointerBuffer")
            val tinyFdClass = Class.forName("org.lwjgl.util.tinyfd.TinyFileDialogs")
            val stackPushMethod = memoryStackClass.getMethod("stackPush")
            // The frame pushed here holds the filter buffer and the encoded pattern, so it must
            // stay open until the dialog returns; closing happens in finally after the invoke.
            val stack = stackPushMethod.invoke(null)
            try {
                val mallocPointerMethod = memoryStackClass.getMethod("mallocPointer", Int::class.javaPrimitiveType)
                // Room for exactly one address, since the filter list has one pattern.
                val filters = mallocPointerMethod.invoke(stack, 1)
                val utf8Method = memoryStackClass.getMethod("UTF8", CharSequence::class.java)
                // The pattern is encoded into stack memory; memAddress then yields its native
                // address, which is what the pointer buffer stores.
                val extStr = utf8Method.invoke(stack, "*.zip")
                val memAddressMethod = memoryUtilClass.getMethod("memAddress", java.nio.Buffer::class.java)
                val extAddress = memAddressMethod.invoke(null, extStr) as Long
                val putMethod = pointerBufferClass.getMethod("put", java.lang.Long.TYPE)
                putMethod.invoke(filters, extAddress)
                val flipMethod = pointerBufferClass.getMethod("flip")
                // flip sets the limit to the one written entry and rewinds to 0, so the buffer
                // reports one remaining pattern.
                flipMethod.invoke(filters)
                // Returning unavailable from here still runs the finally block, so the frame is
                // popped.
                val openDialog = findOpenFileDialog(tinyFdClass, pointerBufferClass)
                    ?: return PickResult.unavailable()
                // findOpenFileDialog leaves the fifth parameter's type unchecked, so the
                // multi-select value is built to fit the found signature.
                val allowMultiples = allowMultiValue(openDialog.parameterTypes[4])
                // Arguments: title (blank if null), default path, filter buffer, the description
                // "zip", and multi-select off.
                val openResult = openDialog.invoke(null, title ?: "", defaultPath, filters, "zip", allowMultiples)
                if (openResult is String && !openResult.isNullOrBlank()) {
                    PickResult.picked(Path.of(openResult))
                } else {
                    PickResult.canceled()
                }
            } finally {
                closeStack(memoryStackClass, stack)
            }
        } catch (ignored: Throwable) {
            PickResult.unavailable()
        }
    }

    /**
     * Same open dialog as the zip variant, but filters and description are null, so no type
     * restriction is passed; defaultPath falls back to "".
     */
    private fun tryTinyFileDialogAny(title: String?, defaultPath: String?): PickResult {
        return try {
            val memoryStackClass = Class.forName("org.lwjgl.system.MemoryStack")
            val pointerBufferClass = Class.forName("org.lwjgl.PointerBuffer")
            val tinyFdClass = Class.forName("org.lwjgl.util.tinyfd.TinyFileDialogs")
            val stackPushMethod = memoryStackClass.getMethod("stackPush")
            val stack = stackPushMethod.invoke(null)
            try {
                val openDialog = findOpenFileDialog(tinyFdClass, pointerBufferClass)
                    ?: return PickResult.unavailable()
                val allowMultiples = allowMultiValue(openDialog.parameterTypes[4])
                val openResult = openDialog.invoke(null, title ?: "", defaultPath ?: "", null, null, allowMultiples)
                if (openResult is String && !openResult.isNullOrBlank()) {
                    PickResult.picked(Path.of(openResult))
                } else {
                    PickResult.canceled()
                }
            } finally {
                closeStack(memoryStackClass, stack)
            }
        } catch (ignored: Throwable) {
            PickResult.unavailable()
        }
    }

    /**
     * Save dialog through TinyFileDialogs with suggestedName (empty if null) as the default path
     * and null filters and description.
     */
    private fun tryTinySaveDialog(title: String?, suggestedName: String?): PickResult {
        return try {
            val defaultPath = suggestedName ?: ""
            val memoryStackClass = Class.forName("org.lwjgl.system.MemoryStack")
            val pointerBufferClass = Class.forName("org.lwjgl.PointerBuffer")
            val tinyFdClass = Class.forName("org.lwjgl.util.tinyfd.TinyFileDialogs")
            val stackPushMethod = memoryStackClass.getMethod("stackPush")
            val stack = stackPushMethod.invoke(null)
            try {
                val saveDialog = findSaveFileDialog(tinyFdClass, pointerBufferClass)
                    ?: return PickResult.unavailable()
                val saveResult = saveDialog.invoke(null, title ?: "", defaultPath, null, null)
                if (saveResult is String && !saveResult.isNullOrBlank()) {
                    PickResult.picked(Path.of(saveResult))
                } else {
                    PickResult.canceled()
                }
            } finally {
                closeStack(memoryStackClass, stack)
            }
        } catch (ignored: Throwable) {
            PickResult.unavailable()
        }
    }

    /**
     * Searches for the tinyfd_selectFolderDialog overload whose two parameters both accept
     * CharSequence, so plain Strings can be passed; any other overload of that name is skipped. No
     * MemoryStack is pushed here.
     */
    private fun tryTinyFolderDialog(title: String?): PickResult {
        return try {
            val tinyFdClass = Class.forName("org.lwjgl.util.tinyfd.TinyFileDialogs")
            var dialog: Method? = null
            for (method in tinyFdClass.methods) {
                if (method.name != "tinyfd_selectFolderDialog") {
                    continue
                }
                val params = method.parameterTypes
                if (params.size != 2) {
                    continue
                }
                if (CharSequence::class.java.isAssignableFrom(params[0]) && CharSequence::class.java.isAssignableFrom(params[1])) {
                    dialog = method
                    break
                }
            }
            if (dialog == null) {
                return PickResult.unavailable()
            }
            // Called with an empty default path; a null or blank result counts as canceled.
            val folderResult = dialog.invoke(null, title ?: "", "")
            if (folderResult is String && !folderResult.isNullOrBlank()) {
                PickResult.picked(Path.of(folderResult))
            } else {
                PickResult.canceled()
            }
        } catch (ignored: Throwable) {
            PickResult.unavailable()
        }
    }

    /**
     * Runs osascript with a "choose file of type zip" script that starts in the game directory and
     * prints the POSIX path of the chosen file. A nonzero exit or empty output becomes canceled
     * rather than unavailable, so pickUpdateZip does not open the game directory in that case;
     * only a thrown exception yields unavailable.
     */
    private fun tryAppleScriptFileDialog(title: String?): PickResult {
        return try {
            val dlcDir = DlcPaths.gameDir().toString()
            val promptTitle = title ?: "Import Update"
            // Both values are spliced into AppleScript string literals, so quotes and backslashes
            // must be escaped first.
            val safeTitle = escapeAppleScript(promptTitle)
            val safePath = escapeAppleScript(dlcDir)
            // With a blank path the default location clause is left out.
            val script = if (safePath.isBlank()) {
                "POSIX path of (choose file of type {\"zip\"} with prompt \"$safeTitle\")"
            } else {
                "POSIX path of (choose file of type {\"zip\"} with prompt \"$safeTitle\" default location POSIX file \"$safePath\")"
            }
            // stderr is merged into stdout, so both come through the one stream that is read
            // below.
            val process = ProcessBuilder("/usr/bin/osascript", "-e", script)
                .redirectErrorStream(true)
                .start()
            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                val line = reader.readLine()
                // The first output line is read before waitFor; the early return from inside use
                // still closes the reader.
                val code = process.waitFor()
                if (code != 0) {
                    return PickResult.canceled()
                }
                if (line.isNullOrBlank()) {
                    PickResult.canceled()
                } else {
                    // trim removes surrounding whitespace from the printed path before it is
                    // parsed.
                    PickResult.picked(Path.of(line.trim()))
                }
            }
        } catch (ignored: Throwable) {
            PickResult.unavailable()
        }
    }

    /**
     * Like the zip chooser but without a type restriction; a non-null defaultDir becomes the
     * default location, otherwise the clause is omitted.
     */
    private fun tryAppleScriptFileDialogAny(title: String?, defaultDir: Path?): PickResult {
        return try {
            val defaultPath = if (defaultDir == null) "" else defaultDir.toString()
            val promptTitle = title ?: "Select File"
            val safeTitle = escapeAppleScript(promptTitle)
            val safePath = escapeAppleScript(defaultPath)
            val script = if (safePath.isBlank()) {
                "POSIX path of (choose file with prompt \"$safeTitle\")"
            } else {
                "POSIX path of (choose file with prompt \"$safeTitle\" default location POSIX file \"$safePath\")"
            }
            val process = ProcessBuilder("/usr/bin/osascript", "-e", script)
                .redirectErrorStream(true)
                .start()
            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                val line = reader.readLine()
                val code = process.waitFor()
                if (code != 0) {
                    return PickResult.canceled()
                }
                if (line.isNullOrBlank()) {
                    PickResult.canceled()
                } else {
                    PickResult.picked(Path.of(line.trim()))
                }
            }
        } catch (ignored: Throwable) {
            PickResult.unavailable()
        }
    }

    /**
     * Uses "choose file name", which returns a path for a file that need not exist yet; a
     * non-blank suggestedName becomes the default name.
     */
    private fun tryAppleScriptSaveDialog(title: String?, suggestedName: String?): PickResult {
        return try {
            val promptTitle = title ?: "Save File"
            val safeTitle = escapeAppleScript(promptTitle)
            val safeName = escapeAppleScript(suggestedName ?: "")
            val script = if (safeName.isBlank()) {
                "POSIX path of (choose file name with prompt \"$safeTitle\")"
            } else {
                "POSIX path of (choose file name with prompt \"$safeTitle\" default name \"$safeName\")"
            }
            val process = ProcessBuilder("/usr/bin/osascript", "-e", script)
                .redirectErrorStream(true)
                .start()
            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                val line = reader.readLine()
                // Exit code and output are checked in one expression with the same canceled rule
                // as the other choosers.
                if (process.waitFor() != 0 || line.isNullOrBlank()) PickResult.canceled() else PickResult.picked(Path.of(line.trim()))
            }
        } catch (ignored: Throwable) {
            PickResult.unavailable()
        }
    }

    /**
     * Folder chooser with no default location; process handling matches the file choosers.
     */
    private fun tryAppleScriptFolderDialog(title: String?): PickResult {
        return try {
            val promptTitle = title ?: "Select Folder"
            val safeTitle = escapeAppleScript(promptTitle)
            val script = "POSIX path of (choose folder with prompt \"$safeTitle\")"
            val process = ProcessBuilder("/usr/bin/osascript", "-e", script)
                .redirectErrorStream(true)
                .start()
            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                val line = reader.readLine()
                val code = process.waitFor()
                if (code != 0) {
                    return PickResult.canceled()
                }
                if (line.isNullOrBlank()) {
                    PickResult.canceled()
                } else {
                    PickResult.picked(Path.of(line.trim()))
                }
            }
        } catch (ignored: Throwable) {
            PickResult.unavailable()
        }
    }

    /**
     * Returns the first public tinyfd_openFileDialog whose first five parameters are CharSequence,
     * CharSequence, a type that accepts a PointerBuffer, and CharSequence, with a fifth of any
     * type. Overloads with a different count or a non-CharSequence text parameter are skipped.
     * Null means no match, which callers report as unavailable.
     */
    private fun findOpenFileDialog(tinyFdClass: Class<*>, pointerBufferClass: Class<*>): Method? {
        for (method in tinyFdClass.methods) {
            if (method.name != "tinyfd_openFileDialog") {
                continue
            }
            val params = method.parameterTypes
            if (params.size != 5) {
                continue
            }
            if (CharSequence::class.java.isAssignableFrom(params[0])
                && CharSequence::class.java.isAssignableFrom(params[1])
                && params[2].isAssignableFrom(pointerBufferClass)
                && CharSequence::class.java.isAssignableFrom(params[3])
            ) {
                return method
            }
        }
        return null
    }

    /**
     * Same matching for tinyfd_saveFileDialog with four parameters: title, default path, filter
     * buffer, description.
     */
    private fun findSaveFileDialog(tinyFdClass: Class<*>, pointerBufferClass: Class<*>): Method? {
        for (method in tinyFdClass.methods) {
            if (method.name != "tinyfd_saveFileDialog") {
                continue
            }
            val params = method.parameterTypes
            if (params.size != 4) {
                continue
            }
            if (CharSequence::class.java.isAssignableFrom(params[0])
                && CharSequence::class.java.isAssignableFrom(params[1])
                && params[2].isAssignableFrom(pointerBufferClass)
                && CharSequence::class.java.isAssignableFrom(params[3])
            ) {
                return method
            }
        }
        return null
    }

    /**
     * Returns a value Method.invoke can unbox into the found parameter: false for boolean or
     * Boolean, otherwise the Int 0, e.g. an int parameter receives 0.
     */
    private fun allowMultiValue(allowType: Class<*>): Any {
        return if (allowType == Boolean::class.javaPrimitiveType || allowType == Boolean::class.java) {
            false
        } else {
            0
        }
    }

    /**
     * Pops the frame pushed by stackPush, directly when the object is AutoCloseable, otherwise
     * through a reflective close(); a null stack is left alone. An exception thrown here leaves
     * the finally block and is caught by the caller's catch, giving unavailable.
     */
    private fun closeStack(memoryStackClass: Class<*>, stack: Any?) {
        if (stack is AutoCloseable) {
            stack.close()
        } else if (stack != null) {
            val closeMethod = memoryStackClass.getMethod("close")
            closeMethod.invoke(stack)
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the other order the backslash added
     * before a quote would itself be doubled. Example: a"b\c becomes a\"b\\c, whereas quote-first
     * would give a\\"b\\c.
     */
    private fun escapeAppleScript(value: String?): String {
        if (value == null) {
            return ""
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
    }

    /**
     * Opens the game directory with the platform browser command: open on macOS, explorer on
     * Windows, xdg-open otherwise. The process is started and not waited for, and launch failures
     * are ignored. DlcPaths.gameDir() runs before the try, so an exception from it reaches the
     * caller.
     */
    private fun openGameDir() {
        val dir = DlcPaths.gameDir()
        try {
            val os = System.getProperty("os.name", "").lowercase()
            if (os.contains("mac")) {
                ProcessBuilder("/usr/bin/open", dir.toString()).start()
                return
            }
            if (os.contains("win")) {
                ProcessBuilder("explorer", dir.toString()).start()
                return
            }
            ProcessBuilder("xdg-open", dir.toString()).start()
        } catch (ignored: Throwable) {
            // No-op.
        }
    }

    /**
     * Three states: picked has a path and is available, canceled has no path and the canceled
     * flag, unavailable has neither flag. The private constructor keeps the path non-null only for
     * picked, which the public pickers rely on when they test canceled, then path, and treat the
     * rest as unavailable.
     */
    private class PickResult private constructor(val path: Path?, val canceled: Boolean, val available: Boolean) {
        companion object {
            fun picked(path: Path): PickResult {
                return PickResult(path, false, true)
            }

            fun canceled(): PickResult {
                return PickResult(null, true, true)
            }

            fun unavailable(): PickResult {
                return PickResult(null, false, false)
            }
        }
    }
}
