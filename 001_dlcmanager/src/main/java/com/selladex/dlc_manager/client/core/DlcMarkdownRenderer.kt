/*
 * Turns Markdown text into one styled text component and helps lay out the wrapped lines.
 * renderMarkdown parses with a shared CommonMark parser that has strikethrough enabled.
 * appendBlock and appendListItem then emit each block's text, joined by newline components, and
 * renderInline maps inline nodes to style flags, passing plain text to DlcTextFormatter after
 * splitting out "++" underline runs. Headings and horizontal rules leave marker strings in the
 * style's insertion text. After wrapping, isHrLine, getHeadingScale and getLineHeight read those
 * markers back from each line to choose a scale and a height.
 */
package com.selladex.dlc_manager.client.core

import kotlin.math.max
import net.minecraft.class_124
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_327
import net.minecraft.class_5250
import net.minecraft.class_5481
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser

object DlcMarkdownRenderer {
    // Heading levels and horizontal rules are tagged via the style's insertion text
    private const val HEADING_MARKER = "__dlc_heading__:"
    /**
     * isHrLine compares this whole string for equality, so a rule's insertion must be exactly this
     * value.
     */
    private const val HR_MARKER = "__dlc_hr__"

    /**
     * Built once and reused by every render; the extension makes ~~text~~ parse as Strikethrough
     * nodes.
     */
    private val MARKDOWN_PARSER: Parser = Parser.builder()
        .extensions(listOf(StrikethroughExtension.create()))
        .build()

    @JvmStatic
    fun wrapMarkdown(font: class_327?, text: String?, maxWidth: Int): List<class_5481> {
        // A null font or blank text gives no lines at all.
        if (font == null || text.isNullOrBlank()) {
            return emptyList()
        }

        val markdown = renderMarkdownComponent(text)
        // The width is clamped to at least 1, so a zero or negative maxWidth still gives a usable
        // wrap width.
        return font.method_1728(markdown, max(1, maxWidth))
    }

    @JvmStatic
    fun renderMarkdownComponent(text: String?): class_2561 {
        if (text.isNullOrBlank()) {
            // Blank input skips parsing and returns an empty component.
            return class_2561.method_43473()
        }
        return renderMarkdown(text)
    }

    @JvmStatic
    fun isHrLine(line: class_5481?): Boolean {
        if (line == null) {
            return false
        }

        // Walks the line's styled pieces and stops at the first piece whose insertion equals
        // HR_MARKER.
        var found = false
        // Returning false from the visitor ends the walk early; returning true keeps scanning.
        line.accept { _, style, _ ->
            if (style != null && HR_MARKER == style.method_10955()) {
                found = true
                return@accept false
            }
            true
        }
        return found
    }

    @JvmStatic
    fun getHeadingScale(font: class_327?, line: class_5481?, markdownWidth: Int): Float {
        if (font == null || line == null) {
            return 1.0f
        }

        val headingLevel = extractHeadingLevel(line)
        // Level 0 means no heading marker was found on this line.
        if (headingLevel <= 0) {
            return 1.0f
        }

        val desired = headingScaleForLevel(headingLevel)
        val lineWidth = font.method_30880(line)
        // With no measurable width there is nothing to cap against, so the uncapped scale is used.
        if (lineWidth <= 0 || markdownWidth <= 0) {
            return desired
        }

        // The scale is capped so the scaled line still fits: at level 1 (1.35), a 200-wide line
        // and markdownWidth 240 give 1.2, so 1.2 is returned.
        val available = markdownWidth.toFloat() / lineWidth.toFloat()
        return minOf(desired, available)
    }

    @JvmStatic
    fun getLineHeight(font: class_327?, line: class_5481?, lineStep: Int, markdownWidth: Int): Int {
        val scale = getHeadingScale(font, line, markdownWidth)
        // Adds the extra height the scale implies, rounded: lineStep 9 at scale 1.35 gives 9 +
        // round(3.15) = 12, and non-heading lines keep lineStep.
        return lineStep + Math.round(lineStep * (scale - 1.0f))
    }

    private fun renderMarkdown(text: String): class_2561 {
        val document = MARKDOWN_PARSER.parse(text)
        val out = class_2561.method_43470("")

        var first = true
        var node: Node? = document.firstChild
        while (node != null) {
            // Top-level blocks are separated by a single newline component, with none before the
            // first block.
            if (!first) {
                out.method_10852(class_2561.method_43470("\n"))
            }
            appendBlock(out, node)
            first = false
            node = node.next
        }

        return out
    }

    /**
     * Appends one block's text to out. A quote's child paragraphs go through inline rendering, so
     * two paragraphs in one quote are joined with no newline between them.
     */
    private fun appendBlock(out: class_5250, node: Node) {
        when (node) {
            is Paragraph -> out.method_10852(renderInlineChildren(node, class_2583.field_24360))
            is Heading -> {
                // Heading text is bold and carries its level in the insertion, which later
                // per-line code reads to scale the line.
                var style = class_2583.field_24360.method_10982(true)
                style = style.method_10975(HEADING_MARKER + node.level)
                out.method_10852(renderInlineChildren(node, style))
            }
            is BlockQuote -> {
                // The prefix is its own component, so only "> " takes this formatting and the
                // quote's text does not.
                out.method_10852(class_2561.method_43470("> ").method_27692(class_124.field_1080))
                out.method_10852(renderInlineChildren(node, class_2583.field_24360))
            }
            is ThematicBreak -> {
                val hrStyle = class_2583.field_24360
                    .method_10975(HR_MARKER)
                    .method_10977(class_124.field_1063)
                // A rule is a lone space whose style carries HR_MARKER; isHrLine detects wrapped
                // lines that contain it.
                out.method_10852(class_2561.method_43470(" ").method_27696(hrStyle))
            }
            is BulletList -> {
                var first = true
                var child: Node? = node.firstChild
                while (child != null) {
                    // Only ListItem children are emitted; items are separated by newlines, with
                    // none before the first item.
                    if (child is ListItem) {
                        if (!first) {
                            out.method_10852(class_2561.method_43470("\n"))
                        }
                        out.method_10852(class_2561.method_43470("• "))
                        appendListItem(out, child)
                        first = false
                    }
                    child = child.next
                }
            }
            is OrderedList -> {
                // Numbering begins at the list's own start number, so a list written from "3."
                // counts 3, 4, 5; the number advances only for ListItem children.
                var number = node.startNumber
                var first = true
                var child: Node? = node.firstChild
                while (child != null) {
                    if (child is ListItem) {
                        if (!first) {
                            out.method_10852(class_2561.method_43470("\n"))
                        }
                        out.method_10852(class_2561.method_43470("$number. "))
                        appendListItem(out, child)
                        number++
                        first = false
                    }
                    child = child.next
                }
            }
            else -> out.method_10852(renderInlineChildren(node, class_2583.field_24360))
        }
    }

    /**
     * Renders an item's child blocks one per line. Paragraphs go straight to inline rendering in
     * the default style, while other blocks, such as nested lists, recurse into appendBlock, which
     * adds no indentation.
     */
    private fun appendListItem(out: class_5250, item: Node) {
        var first = true
        var child: Node? = item.firstChild
        while (child != null) {
            if (!first) {
                out.method_10852(class_2561.method_43470("\n"))
            }
            if (child is Paragraph) {
                out.method_10852(renderInlineChildren(child as Paragraph, class_2583.field_24360))
            } else {
                appendBlock(out, child)
            }
            first = false
            child = child.next
        }
    }

    /**
     * Concatenates the rendered children in order under one empty root and passes the same
     * inherited style to each.
     */
    private fun renderInlineChildren(parent: Node, style: class_2583): class_5250 {
        val result = class_2561.method_43470("")
        var child: Node? = parent.firstChild
        while (child != null) {
            result.method_10852(renderInline(child, style))
            child = child.next
        }
        return result
    }

    private fun renderInline(node: Node, style: class_2583): class_2561 {
        // Styles accumulate down the tree: each emphasis kind copies the incoming style with one
        // more flag set, so ***x*** is both bold and italic.
        return when (node) {
            is Text -> renderTextWithFormatting(node.literal, style)
            is Emphasis -> renderInlineChildren(node, style.method_10978(true))
            is StrongEmphasis -> renderInlineChildren(node, style.method_10982(true))
            is Strikethrough -> renderInlineChildren(node, style.method_36140(true))
            is Link -> {
                // Links are underlined, colored 0x4EA1FF and carry a click event that holds the
                // destination string.
                val linkStyle = style
                    .method_30938(true)
                    .method_36139(0x4EA1FF)
                    .method_10958(class_2558(class_2558.class_2559.field_11749, node.destination))
                renderInlineChildren(node, linkStyle)
            }
            is Code -> {
                // Inline code turns italic off and keeps its text verbatim, so "&", "§" and "++"
                // inside backticks are not interpreted.
                val codeStyle = style.method_10977(class_124.field_1080).method_10978(false)
                class_2561.method_43470(node.literal).method_27696(codeStyle)
            }
            is HardLineBreak, is SoftLineBreak -> class_2561.method_43470("\n").method_27696(style)
            else -> renderInlineChildren(node, style)
        }
    }

    // Text between "++" pairs is rendered underlined
    private fun renderTextWithFormatting(text: String?, baseStyle: class_2583): class_2561 {
        // Empty text yields an empty component.
        if (text.isNullOrEmpty()) {
            return class_2561.method_43473()
        }

        val marker = "++"
        val firstMarker = text.indexOf(marker)
        if (firstMarker < 0) {
            return DlcTextFormatter.parse(text, baseStyle)
        }

        val result = class_2561.method_43470("")
        var start = 0
        var inserted = false
        var markerAt = firstMarker
        // Each marker flips the underline state for the segment that follows it. "a++b++c" gives
        // "a" plain, "b" underlined and "c" plain, while an unmatched marker underlines the rest
        // of this text node.
        while (markerAt >= 0) {
            val segment = text.substring(start, markerAt)
            appendSegment(result, segment, baseStyle, inserted)
            inserted = !inserted
            start = markerAt + marker.length
            markerAt = text.indexOf(marker, start)
        }
        val tail = text.substring(start)
        appendSegment(result, tail, baseStyle, inserted)

        return result
    }

    private fun appendSegment(out: class_5250, segment: String, baseStyle: class_2583, insertedStyle: Boolean) {
        // Empty segments, from adjacent, leading or trailing markers, are skipped.
        if (segment.isEmpty()) {
            return
        }
        val style = if (insertedStyle) baseStyle.method_30938(true) else baseStyle
        // Segments still go through DlcTextFormatter, so color codes keep working inside
        // underlined text.
        out.method_10852(DlcTextFormatter.parse(segment, style))
    }

    private fun extractHeadingLevel(line: class_5481): Int {
        // Holds the level that the visitor lambda writes to.
        val level = intArrayOf(0)
        line.accept { _, style, _ ->
            val marker = style?.method_10955()
            if (marker != null && marker.startsWith(HEADING_MARKER)) {
                val raw = marker.substring(HEADING_MARKER.length)
                // A malformed suffix falls back to level 1, and a line with no heading marker
                // returns 0, which getHeadingScale treats as not a heading.
                level[0] = try {
                    raw.toInt()
                } catch (e: NumberFormatException) {
                    1
                }
                return@accept false
            }
            true
        }
        return level[0]
    }

    private fun headingScaleForLevel(level: Int): Float {
        // Levels 4 and above, and any other value, get no enlargement.
        return when (level) {
            1 -> 1.35f
            2 -> 1.20f
            3 -> 1.10f
            else -> 1.0f
        }
    }
}
