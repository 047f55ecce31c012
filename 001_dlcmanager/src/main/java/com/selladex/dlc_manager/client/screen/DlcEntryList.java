/*
 * A list (a class_4280 subclass) shows three kinds of rows: path header labels, group header
 * labels, and DLC rows that pair a checkbox with a DlcItem's enabled flag. setEntries takes rows
 * already in display order and passes each one to method_25321. It also collects the DlcItems of
 * the DLC rows into items, and getItems hands that list out. DLC rows copy their checkbox state
 * into their DlcItem on every draw and after any click the checkbox accepts, so after the user
 * interacts, getItems reports the ticked state.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.core.DlcTextFormatter;
import com.selladex.dlc_manager.core.DlcItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_4280;
import net.minecraft.class_4286;

import org.jetbrains.annotations.Nullable;

/**
 * DLC 条目列表
 * <p>
 * 支持 pathHeader（完整路径，精确到单个文件/ZIP）、
 * groupHeader（同名分组）和 dlcEntry（具体 DLC 条目）三种层级。
 * </p>
 */
public class DlcEntryList extends class_4280<DlcEntryList.Entry> {
    /**
     * Holds only the DlcItems of DLC rows, in row order. getItems returns this same list rather
     * than a copy, so callers see it refilled by later setEntries calls.
     */
    private final List<DlcItem> items = new ArrayList<>();

    public DlcEntryList(class_310 minecraft, int width, int height, int top, int bottom, int entryHeight) {
        super(minecraft, width, height, top, entryHeight);
    }

    /**
     * Both the widget's rows and items start over from the given list. For example, [PathHeader,
     * GroupHeader, Item A, Item B] yields items [A, B], because headers add nothing.
     */
    public void setEntries(List<Entry> entries) {
        this.method_25339();
        this.items.clear();
        for (Entry entry : entries) {
            this.method_25321(entry);
            if (entry instanceof DlcItemEntry item) {
                this.items.add(item.getItem());
            }
        }
    }

    public List<DlcItem> getItems() {
        return this.items;
    }

    @Override
    protected int method_25329() {
        // Returns field_22758 minus 6; a field_22758 of 300 gives 294.
        return this.field_22758 - 6;
    }

    @Nullable
    public class_364 method_25399() {
        return super.method_25336();
    }

    public static abstract class Entry extends class_4280.class_4281<Entry> {
        /**
         * 旁白文本：始终为空
         */
        public class_2561 method_37006() {
            return class_2561.method_43473();
        }
    }

    /**
     * 路径标题条目：显示归属路径（精确到单个文件或ZIP）
     */
    public static class PathHeaderEntry extends Entry {
        private final class_2561 label;

        public PathHeaderEntry(class_2561 label) {
            this.label = label;
        }

        @Override
        public void method_25343(class_332 guiGraphics, int index, int y, int x, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int color = 0xFF9AA7B1; // #9AA7B1
            // Drawn at x + 14, further right than group headers at x + 4. DLC rows put their
            // checkbox at x + 6 and their name at x + 30.
            guiGraphics.method_51439(class_310.method_1551().field_1772, label, x + 14, y + 6, color, false);
        }
    }

    /**
     * 分组标题条目：显示同名文件分组提示
     */
    public static class GroupHeaderEntry extends Entry {
        private final class_2561 label;

        public GroupHeaderEntry(class_2561 label) {
            this.label = label;
        }

        @Override
        public void method_25343(class_332 guiGraphics, int index, int y, int x, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            int color = 0xFFD0D0D0; // #D0D0D0，比路径标题稍亮
            guiGraphics.method_51439(class_310.method_1551().field_1772, label, x + 4, y + 6, color, false);
        }
    }

    /**
     * DLC 条目：带 Checkbox 的实际 DLC 条目
     */
    public static class DlcItemEntry extends Entry {
        private final DlcItem item;
        private final class_4286 checkbox;

        public DlcItemEntry(DlcItem item) {
            this.item = item;
            // The checkbox has an empty label and starts ticked exactly when the item is enabled.
            // Its (0, 0) position is a placeholder, because method_25343 sets the real one on each
            // draw.
            this.checkbox = class_4286.method_54787(class_2561.method_43473(), class_310.method_1551().field_1772)
                    .method_54789(0, 0)
                    .method_54794(item.isEnabled())
                    .method_54788();
        }

        public DlcItem getItem() {
            return item;
        }

        @Override
        public void method_25343(class_332 guiGraphics, int index, int y, int x, int width, int height, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // The checkbox is repositioned from the x and y passed to every draw, so it follows
            // its row wherever the row is drawn.
            this.checkbox.method_46421(x + 6);
            this.checkbox.method_46419(y + 3);
            this.checkbox.method_25394(guiGraphics, mouseX, mouseY, partialTick);

            // 名称（支持 SGR 着色）—— 浅灰色 #E0E0E0
            int color = 0xFFE0E0E0;
            guiGraphics.method_51439(class_310.method_1551().field_1772, DlcTextFormatter.parse(item.getName()), x + 30, y + 7, color, false);

            // 悬浮时右侧显示类型（#7AA2FF）
            if (hovered) {
                int infoColor = 0xFF7AA2FF;
                // Placed 110 pixels left of the row's right edge: with x = 10 and width = 294 the
                // type text starts at 194. The text comes from the item type's getDisplayKey.
                guiGraphics.method_51439(class_310.method_1551().field_1772,
                        class_2561.method_43471(item.getType().getDisplayKey()),
                        x + width - 110, y + 7, infoColor, false);
            }

            // 同步勾选状态
            item.setEnabled(this.checkbox.method_20372());
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            // The checkbox sees the click first. If it accepts the click, the item is updated at
            // once rather than at the next draw; otherwise the click falls through to the base row
            // handling.
            if (this.checkbox.method_25402(mouseX, mouseY, button)) {
                item.setEnabled(this.checkbox.method_20372());
                return true;
            }
            return super.method_25402(mouseX, mouseY, button);
        }
    }
}
