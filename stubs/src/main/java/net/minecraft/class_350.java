// Stand-in for Minecraft's net.minecraft.client.gui.widget.EntryListWidget (yarn name), written from DLC Manager's callers.
// Rows of itemHeight pixels, 220 wide and centred, starting 4 pixels below the top and moved up by the scroll amount.
// A click on a row that the entry accepts focuses and selects that entry.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out, hit-tests and scrolls fixed-height rows much as the game's list does. It draws only
 * the entries, without the background, the scrollbar or the outline around the selected entry.
 * Unlike the game's list, it does not scroll an entry focused by keyboard into view.
 */
public abstract class class_350<E extends class_350.class_351<E>> extends class_9017 {
    protected final class_310 field_22740;
    protected final int field_22741;
    private final List<E> entries = new ArrayList<>();
    private double scrollAmount;
    private E selected;

    public class_350(class_310 client, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, class_2561.method_43473());
        this.field_22740 = client;
        this.field_22741 = itemHeight;
    }

    @Override
    public List<E> method_25396() {
        return entries;
    }

    protected int method_25321(E entry) {
        entries.add(entry);
        entry.parentList = this;
        return entries.size() - 1;
    }

    protected void method_25339() {
        entries.clear();
        selected = null;
        method_25395(null);
        setScroll(scrollAmount);
    }

    public E method_25334() {
        return selected;
    }

    public void method_25313(E entry) {
        this.selected = entry;
    }

    @SuppressWarnings("unchecked")
    public E method_25336() {
        return (E) super.method_25399();
    }

    @Override
    public class_364 method_25399() {
        return method_25336();
    }

    @Override
    public void method_25395(class_364 focused) {
        super.method_25395(focused);
        int index = entries.indexOf(focused);
        if (index >= 0) {
            method_25313(entries.get(index));
        }
    }

    protected int method_25329() {
        return method_46426() + field_22758 / 2 + 124;
    }

    private int rowWidth() {
        return 220;
    }

    private int rowLeft() {
        return method_46426() + field_22758 / 2 - rowWidth() / 2 + 2;
    }

    private int rowTop(int index) {
        return method_46427() + 4 - (int) scrollAmount + index * field_22741;
    }

    private int maxScroll() {
        return Math.max(0, entries.size() * field_22741 + 4 - (field_22759 - 4));
    }

    private void setScroll(double amount) {
        scrollAmount = Math.max(0, Math.min(amount, maxScroll()));
    }

    private E entryAt(double mouseX, double mouseY) {
        int center = method_46426() + field_22758 / 2;
        int offset = (int) Math.floor(mouseY - method_46427()) + (int) scrollAmount - 4;
        int index = offset / Math.max(1, field_22741);
        boolean inRow = mouseX < method_25329() && mouseX >= center - rowWidth() / 2 && mouseX <= center + rowWidth() / 2;
        return inRow && offset >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        E hovered = method_25405(mouseX, mouseY) ? entryAt(mouseX, mouseY) : null;
        for (int i = 0; i < entries.size(); i++) {
            int top = rowTop(i);
            // Rows that cross the top or bottom edge are drawn whole. The game's list clips its
            // rows to its own area with a scissor rectangle.
            if (top + field_22741 >= method_46427() && top <= method_46427() + field_22759) {
                E entry = entries.get(i);
                entry.method_25343(context, i, top, rowLeft(), rowWidth(), field_22741 - 4, mouseX, mouseY, entry == hovered, delta);
            }
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!method_25405(mouseX, mouseY)) {
            return false;
        }
        E entry = entryAt(mouseX, mouseY);
        if (entry != null && entry.method_25402(mouseX, mouseY, button)) {
            method_25395(entry);
            method_25398(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        setScroll(scrollAmount - verticalAmount * field_22741 / 2.0);
        return true;
    }

    public abstract static class class_351<E extends class_351<E>> implements class_364 {
        class_350<E> parentList;

        public abstract void method_25343(class_332 context, int index, int y, int x, int entryWidth, int entryHeight,
                                          int mouseX, int mouseY, boolean hovered, float tickDelta);

        @Override
        public void method_25365(boolean focused) {
        }

        @Override
        public boolean method_25370() {
            return parentList != null && parentList.method_25336() == this;
        }

        @Override
        public boolean method_25405(double mouseX, double mouseY) {
            return parentList != null && parentList.entryAt(mouseX, mouseY) == this;
        }
    }
}
