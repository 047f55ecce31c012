/*
 * Parses a notice's Markdown with the CommonMark parser and the GFM strikethrough extension, walks
 * the node tree into one Minecraft text component, and wraps it to a pixel width with the game
 * font. Top-level blocks are joined with newlines, while inline nodes pass an accumulating Style
 * down the tree. Headings and thematic breaks leave no visible markup; they tag their text with a
 * Style insertion string that survives wrapping. Callers then ask each wrapped line whether it is
 * a rule, how far to scale it and how tall it is.
 */
package com.selladex.dlc_manager.client.notice;

import com.selladex.dlc_manager.client.text.DlcTextFormatter;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.commonmark.ext.gfm.strikethrough.Strikethrough;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.Emphasis;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.Link;
import org.commonmark.node.ListItem;
import org.commonmark.node.Node;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;

/**
 * 公告的 Markdown 渲染器：把 CommonMark/GFM 语义映射为 Minecraft 文本 Style。
 */
public final class DlcNoticeMarkdownRenderer {

    /**
     * Insertion prefix for heading text; the level is appended, e.g. "__dlc_heading__:2", and read
     * back by extractHeadingLevel.
     */
    private static final String HEADING_MARKER = "__dlc_heading__:";
    /**
     * Insertion on the single space that stands for a thematic break; isHrLine looks for exactly
     * this value.
     */
    private static final String HR_MARKER = "__dlc_hr__";
    /**
     * Built once and shared; the strikethrough extension makes ~~text~~ produce Strikethrough
     * nodes.
     */
    private static final Parser MARKDOWN_PARSER = Parser.builder()
            .extensions(List.of(StrikethroughExtension.create()))
            .build();

    private DlcNoticeMarkdownRenderer() {
    }

    public static List<FormattedCharSequence> wrapMarkdown(Font font, String markdown, int maxWidth) {
        // A null font or null or blank text yields an empty list rather than a single empty line.
        if (font == null || markdown == null || markdown.isBlank()) {
            return List.of();
        }
        Component rendered = renderMarkdown(markdown);
        int width = maxWidth;
        // Clamped to at least 1 so a zero or negative width still gives split a positive limit.
        return font.split(rendered, Math.max(1, width));
    }

    public static boolean isHrLine(FormattedCharSequence line) {
        if (line == null) {
            return false;
        }
        // A one-element array lets the lambda set the result; returning false stops the scan at
        // the first marked code point.
        final boolean[] isHr = {false};
        line.accept((index, style, codePoint) -> {
            if (style != null && HR_MARKER.equals(style.getInsertion())) {
                isHr[0] = true;
                return false;
            }
            return true;
        });
        return isHr[0];
    }

    public static float getHeadingScale(Font font, FormattedCharSequence line, int markdownWidth) {
        if (font == null || line == null) {
            return 1.0F;
        }
        int level = extractHeadingLevel(line);
        if (level <= 0) {
            return 1.0F;
        }
        // The level's scale is capped so the scaled line still fits: level 1 wants 1.25, but a 200
        // px line in a 220 px area gives fit 1.1, so 1.1 is returned. Without a positive base
        // width or area width the desired scale is returned as is.
        float desired = headingScaleForLevel(level);
        int base = font.width(line);
        if (base > 0 && markdownWidth > 0) {
            float fit = (float) markdownWidth / base;
            return Math.min(desired, fit);
        }
        return desired;
    }

    public static int getLineHeight(Font font, FormattedCharSequence line, int lineStep, int markdownWidth) {
        float scale = getHeadingScale(font, line, markdownWidth);
        // Adds the rounded extra fraction of a step: lineStep 9 at scale 1.25 gives 9 +
        // round(2.25) = 11; unscaled lines keep lineStep.
        return lineStep + Math.round((float) lineStep * (scale - 1.0F));
    }

    private static Component renderMarkdown(String markdown) {
        Node document = MARKDOWN_PARSER.parse(markdown);
        MutableComponent out = Component.literal("");
        boolean first = true;

        // Exactly one newline separates top-level blocks, so paragraphs get no blank line between
        // them.
        for (Node node = document.getFirstChild(); node != null; node = node.getNext()) {
            if (!first) {
                out.append(Component.literal("\n"));
            }
            appendBlock(out, node);
            first = false;
        }

        return out;
    }

    private static void appendBlock(MutableComponent out, Node node) {
        if (node instanceof Paragraph) {
            out.append(renderInlineChildren(node, Style.EMPTY));
            return;
        }

        if (node instanceof Heading heading) {
            // The insertion goes on every inline child because the style is passed down, so each
            // wrapped piece of a long heading still carries its level.
            Style headingStyle = Style.EMPTY
                    .withBold(true)
                    .withInsertion(HEADING_MARKER + heading.getLevel());
            out.append(renderInlineChildren(heading, headingStyle));
            return;
        }

        if (node instanceof BlockQuote) {
            out.append(Component.literal("> ").withStyle(ChatFormatting.GRAY));
            // The quote's children are block nodes; renderInline's fallback flattens them, so
            // their text follows the gray prefix with no separator added between them.
            out.append(renderInlineChildren(node, Style.EMPTY));
            return;
        }

        if (node instanceof ThematicBreak) {
            // One space stands in for the rule; the insertion lets the caller find this line after
            // wrapping and draw it.
            out.append(Component.literal(" ").withStyle(
                    Style.EMPTY
                            .withInsertion(HR_MARKER)
                            .withColor(ChatFormatting.DARK_GRAY)));
            return;
        }

        if (node instanceof BulletList) {
            boolean first = true;
            for (Node item = node.getFirstChild(); item != null; item = item.getNext()) {
                // Only ListItem children get a bullet, and items after the first start on a new
                // line.
                if (item instanceof ListItem) {
                    if (!first) {
                        out.append(Component.literal("\n"));
                    }
                    out.append(Component.literal("• "));
                    appendListItem(out, item);
                    first = false;
                }
            }
            return;
        }

        if (node instanceof OrderedList ordered) {
            // Numbering starts from the list's own start number, so a list written from "3."
            // renders 3., 4., 5.
            int index = ordered.getStartNumber();
            boolean first = true;
            for (Node item = node.getFirstChild(); item != null; item = item.getNext()) {
                if (item instanceof ListItem) {
                    if (!first) {
                        out.append(Component.literal("\n"));
                    }
                    out.append(Component.literal(index + ". "));
                    appendListItem(out, item);
                    index++;
                    first = false;
                }
            }
            return;
        }

        // Any other block type renders its child nodes as inline content with no prefix.
        out.append(renderInlineChildren(node, Style.EMPTY));
    }

    /**
     * A list item's child blocks go on separate lines; paragraphs render directly, and nested
     * lists recurse through appendBlock without extra indentation.
     */
    private static void appendListItem(MutableComponent out, Node item) {
        boolean first = true;
        for (Node child = item.getFirstChild(); child != null; child = child.getNext()) {
            if (!first) {
                out.append(Component.literal("\n"));
            }
            if (child instanceof Paragraph) {
                out.append(renderInlineChildren(child, Style.EMPTY));
            } else {
                appendBlock(out, child);
            }
            first = false;
        }
    }

    /**
     * Every child receives the same inherited style; each child's own additions apply only to its
     * subtree.
     */
    private static MutableComponent renderInlineChildren(Node parent, Style style) {
        MutableComponent result = Component.literal("");
        for (Node child = parent.getFirstChild(); child != null; child = child.getNext()) {
            result.append(renderInline(child, style));
        }
        return result;
    }

    private static Component renderInline(Node node, Style style) {
        if (node instanceof Text text) {
            return renderTextWithFormatting(text.getLiteral(), style);
        }

        if (node instanceof Emphasis) {
            // Style flags accumulate through nesting, so emphasis inside strong text ends up both
            // bold and italic.
            return renderInlineChildren(node, style.withItalic(true));
        }

        if (node instanceof StrongEmphasis) {
            return renderInlineChildren(node, style.withBold(true));
        }

        if (node instanceof Strikethrough) {
            return renderInlineChildren(node, style.withStrikethrough(true));
        }

        if (node instanceof Link link) {
            // Clicking opens the link's destination URL; the colour is given as a packed RGB
            // integer.
            Style linkStyle = style
                    .withUnderlined(true)
                    .withColor(0x4EA1FF)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, link.getDestination()));
            return renderInlineChildren(link, linkStyle);
        }

        if (node instanceof Code code) {
            // Code text is appended literally, bypassing the "++" handling and DlcTextFormatter,
            // and italic is forced off even inside emphasis.
            Style codeStyle = style
                    .withColor(ChatFormatting.GRAY)
                    .withItalic(false);
            return Component.literal(code.getLiteral()).withStyle(codeStyle);
        }

        // Both soft and hard breaks become real newlines, so a source line break inside a
        // paragraph still starts a new line.
        if (node instanceof SoftLineBreak || node instanceof HardLineBreak) {
            return Component.literal("\n").withStyle(style);
        }

        // Unhandled inline nodes render their children with the unchanged style.
        return renderInlineChildren(node, style);
    }

    /**
     * Each "++" toggles underline: "a++b++c" gives "a" plain, "b" underlined, "c" plain, and an
     * unmatched "++" underlines the rest. Empty chunks are skipped, so "++x++" yields only an
     * underlined "x". Every chunk still goes through DlcTextFormatter.parse with the chosen style.
     */
    private static Component renderTextWithFormatting(String text, Style style) {
        if (text == null || text.isEmpty()) {
            return Component.empty();
        }
        String marker = "++";
        int index = text.indexOf(marker);
        if (index < 0) {
            return DlcTextFormatter.parse(text, style);
        }

        MutableComponent result = Component.literal("");
        boolean underline = false;
        int pos = 0;
        while (index >= 0) {
            String chunk = text.substring(pos, index);
            if (!chunk.isEmpty()) {
                result.append(DlcTextFormatter.parse(chunk, underline ? style.withUnderlined(true) : style));
            }
            underline = !underline;
            pos = index + marker.length();
            index = text.indexOf(marker, pos);
        }
        String tail = text.substring(pos);
        if (!tail.isEmpty()) {
            result.append(DlcTextFormatter.parse(tail, underline ? style.withUnderlined(true) : style));
        }
        return result;
    }

    /**
     * Returns 0 when no code point carries the heading prefix; a suffix that does not parse as an
     * integer counts as level 1.
     */
    private static int extractHeadingLevel(FormattedCharSequence line) {
        final int[] level = {0};
        line.accept((index, style, codePoint) -> {
            if (style != null) {
                String marker = style.getInsertion();
                if (marker != null && marker.startsWith(HEADING_MARKER)) {
                    String raw = marker.substring(HEADING_MARKER.length());
                    try {
                        level[0] = Integer.parseInt(raw);
                    } catch (NumberFormatException ignored) {
                        level[0] = 1;
                    }
                    return false;
                }
            }
            return true;
        });
        return level[0];
    }

    private static float headingScaleForLevel(int level) {
        // Levels 1 to 3 are enlarged; level 4 and deeper stay at normal size and are set apart
        // only by bold.
        return switch (level) {
            case 1 -> 1.25F;
            case 2 -> 1.15F;
            case 3 -> 1.08F;
            default -> 1.0F;
        };
    }
}
