/*
 * Converts strings that contain legacy formatting codes into styled text components. parse scans
 * one character at a time, collecting plain text in a buffer while tracking the active color and
 * extra flags. Whenever a code changes that state, appendCurrent first flushes the buffer as a
 * component in the old style, and only then is the state updated. Both '§' and '&' start a code,
 * and '#' followed by six hex digits sets an RGB color. splitMultiline breaks text on line
 * terminators, parses each line and wraps it to a width.
 */
package com.selladex.dlc_manager.client.core

import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_327
import net.minecraft.class_5250
import net.minecraft.class_5251
import net.minecraft.class_5481

object DlcTextFormatter {
    @JvmStatic
    fun parse(text: String?): class_2561 {
        // Uses the empty style as the base, so only codes in the text add formatting.
        return parse(text, class_2583.field_24360)
    }

    @JvmStatic
    fun parse(text: String?, baseStyle: class_2583): class_2561 {
        // Null or empty text gives an empty component.
        if (text.isNullOrEmpty()) {
            return class_2561.method_43473()
        }

        val out = class_2561.method_43470("")
        val current = StringBuilder()

        // This state applies to the next flush; the flags are "extra" because they add to
        // baseStyle rather than replace it.
        var currentColor: class_5251? = null
        var extraBold = false
        var extraItalic = false
        var extraUnderline = false
        var extraStrikethrough = false
        var extraObfuscated = false
        // The reset code clears this, and from then on later segments in this call start from the
        // empty style instead of baseStyle.
        var inheritBaseStyle = true

        var i = 0
        while (i < text.length) {
            val c = text[i]
            // A code character in the last position has no code letter after it, so it is kept as
            // literal text.
            if ((c == '§' || c == '&') && i + 1 < text.length) {
                val code = text[i + 1]

                // i + 7 < length ensures all six digits exist: "&#FF8800x" sets color 0xFF8800,
                // and scanning resumes at "x".
                if (code == '#' && i + 7 < text.length && isHexColor(text, i + 2)) {
                    appendCurrent(
                        out,
                        current,
                        baseStyle,
                        inheritBaseStyle,
                        currentColor,
                        extraBold,
                        extraItalic,
                        extraUnderline,
                        extraStrikethrough,
                        extraObfuscated
                    )
                    // A hex color, like a named color code, drops any bold, italic or other flags
                    // set before it.
                    currentColor = class_5251.method_27717(text.substring(i + 2, i + 8).toInt(16))
                    extraBold = false
                    extraItalic = false
                    extraUnderline = false
                    extraStrikethrough = false
                    extraObfuscated = false
                    i += 8
                    continue
                }

                // Code letters match case-insensitively; an unknown letter leaves both characters
                // as ordinary text.
                val formatting = class_124.method_544(code.lowercaseChar())
                if (formatting != null) {
                    appendCurrent(
                        out,
                        current,
                        baseStyle,
                        inheritBaseStyle,
                        currentColor,
                        extraBold,
                        extraItalic,
                        extraUnderline,
                        extraStrikethrough,
                        extraObfuscated
                    )

                    when {
                        formatting == class_124.field_1070 -> {
                            // Reset clears the color and every flag, and also stops inheriting
                            // baseStyle.
                            inheritBaseStyle = false
                            currentColor = null
                            extraBold = false
                            extraItalic = false
                            extraUnderline = false
                            extraStrikethrough = false
                            extraObfuscated = false
                        }

                        // Formats in this branch replace the color and clear the flags, so a style
                        // code must follow its color code to take effect: with a color code such
                        // as c, "&l&cX" is not bold but "&c&lX" is.
                        formatting.method_543() -> {
                            val rgb = formatting.method_532()
                            currentColor = if (rgb != null) class_5251.method_27717(rgb) else null
                            extraBold = false
                            extraItalic = false
                            extraUnderline = false
                            extraStrikethrough = false
                            extraObfuscated = false
                        }

                        // Each remaining format switches on one flag, which stays on until the
                        // next color or reset code; a format matching no branch is consumed and
                        // changes nothing.
                        formatting == class_124.field_1067 -> extraBold = true
                        formatting == class_124.field_1056 -> extraItalic = true
                        formatting == class_124.field_1073 -> extraUnderline = true
                        formatting == class_124.field_1055 -> extraStrikethrough = true
                        formatting == class_124.field_1051 -> extraObfuscated = true
                    }

                    i += 2
                    continue
                }
            }

            current.append(c)
            i++
        }

        // Flushes the text that follows the last code.
        appendCurrent(out, current, baseStyle, inheritBaseStyle, currentColor, extraBold, extraItalic, extraUnderline, extraStrikethrough, extraObfuscated)
        return out
    }

    @JvmStatic
    fun splitMultiline(font: class_327?, text: String?, maxWidth: Int): List<class_5481> {
        val lines = ArrayList<class_5481>()
        if (font == null || text.isNullOrBlank()) {
            return lines
        }

        // Each source line is parsed on its own, so codes do not carry across line breaks, and an
        // empty source line becomes one blank entry.
        for (rawLine in text.split(Regex("\\R"))) {
            if (rawLine.isEmpty()) {
                lines.add(class_5481.field_26385)
            } else {
                // The wrap width is clamped to at least 1.
                lines.addAll(font.method_1728(parse(rawLine), maxOf(1, maxWidth)))
            }
        }

        return lines
    }

    private fun isHexColor(text: String, start: Int): Boolean {
        // Guards against reading past the end when fewer than six characters remain.
        if (start + 6 > text.length) {
            return false
        }

        for (i in start until start + 6) {
            val c = text[i]
            val hex = (c in '0'..'9') || (c in 'a'..'f') || (c in 'A'..'F')
            if (!hex) {
                return false
            }
        }

        return true
    }

    /**
     * Builds the style afresh on each flush, from either the base or the empty style, then the
     * color, then each set flag, so flags only add formatting and never remove the base style's
     * formatting.
     */
    private fun appendCurrent(
        out: class_5250,
        current: StringBuilder,
        baseStyle: class_2583,
        inheritBaseStyle: Boolean,
        currentColor: class_5251?,
        extraBold: Boolean,
        extraItalic: Boolean,
        extraUnderline: Boolean,
        extraStrikethrough: Boolean,
        extraObfuscated: Boolean
    ) {
        // Nothing is emitted when codes are adjacent or start the text.
        if (current.isEmpty()) {
            return
        }

        var style = if (inheritBaseStyle) baseStyle else class_2583.field_24360
        if (currentColor != null) {
            style = style.method_27703(currentColor)
        }
        if (extraBold) {
            style = style.method_10982(true)
        }
        if (extraItalic) {
            style = style.method_10978(true)
        }
        if (extraUnderline) {
            style = style.method_30938(true)
        }
        if (extraStrikethrough) {
            style = style.method_36140(true)
        }
        if (extraObfuscated) {
            style = style.method_36141(true)
        }

        out.method_10852(class_2561.method_43470(current.toString()).method_27696(style))
        // Clearing the buffer ensures each run of text is emitted only once.
        current.setLength(0)
    }
}
