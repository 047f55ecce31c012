// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.widgets.WidgetListBase, written from DLC Manager's callers.
// A scrolling list: it asks its owner for the entries, builds one entry widget per entry that fits from the
// scroll position on, scrolls by 3 entries per wheel step, and passes clicks to the entry under the pointer.
package fi.dy.masa.malilib.gui.widgets;

import fi.dy.masa.malilib.gui.GuiScrollBar;
import fi.dy.masa.malilib.gui.interfaces.ISelectionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import net.minecraft.class_332;

public abstract class WidgetListBase<TYPE, WIDGET extends WidgetListEntryBase<TYPE>> {
    protected final List<TYPE> listContents = new ArrayList<>();
    protected final List<WIDGET> listWidgets = new ArrayList<>();
    protected final GuiScrollBar scrollBar = new GuiScrollBar();
    protected final ISelectionListener<TYPE> selectionListener;
    protected int posX;
    protected int posY;
    protected int totalWidth;
    protected int totalHeight;
    protected int browserWidth;
    protected int browserHeight;
    protected int browserEntryWidth;
    protected int browserEntryHeight = 14;
    protected int browserEntriesOffsetY;
    protected int browserPaddingX;
    protected int browserPaddingY;
    protected boolean allowMultiSelection;
    protected boolean shouldSortList;
    protected TYPE lastSelectedEntry;
    protected int lastSelectedEntryIndex = -1;
    private int lastScrollbarPosition = -1;

    public WidgetListBase(int x, int y, int width, int height, ISelectionListener<TYPE> selectionListener) {
        this.posX = x;
        this.posY = y;
        this.selectionListener = selectionListener;
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        this.totalWidth = width;
        this.totalHeight = height;
        this.browserWidth = width - 14;
        this.browserHeight = height;
        this.browserPaddingX = 3;
        this.browserPaddingY = 4;
        this.browserEntryWidth = browserWidth - 14;
    }

    public void initGui() {
        refreshEntries();
    }

    public GuiScrollBar getScrollbar() {
        return scrollBar;
    }

    /** The entry widgets currently built (the visible rows). */
    public List<WIDGET> getListWidgets() {
        return listWidgets;
    }

    protected Collection<TYPE> getAllEntries() {
        return Collections.emptyList();
    }

    protected abstract WIDGET createListEntryWidget(int x, int y, int listIndex, boolean isOdd, TYPE entry);

    protected int getBrowserEntryHeightFor(TYPE entry) {
        return browserEntryHeight;
    }

    /** The strings a search filter would match an entry by. */
    protected List<String> getEntryStringsForFilter(TYPE entry) {
        return Collections.emptyList();
    }

    /**
     * Entries are copied in the order given, with no search-bar filtering through
     * getEntryStringsForFilter and no sorting even when shouldSortList is set, whereas MaLiLib's
     * list applies both before building the rows.
     */
    public void refreshEntries() {
        listContents.clear();
        listContents.addAll(getAllEntries());
        reCreateListEntryWidgets();
    }

    protected void reCreateListEntryWidgets() {
        listWidgets.clear();
        int room = browserHeight - browserPaddingY - browserEntriesOffsetY;
        int fitFromEnd = 0;
        for (int i = listContents.size() - 1, used = 0; i >= 0; i--, fitFromEnd++) {
            used += getBrowserEntryHeightFor(listContents.get(i));
            if (used > room) {
                break;
            }
        }
        scrollBar.setMaxValue(listContents.size() - fitFromEnd);
        int x = posX + browserPaddingX;
        int y = posY + browserPaddingY + browserEntriesOffsetY;
        int used = 0;
        for (int i = scrollBar.getValue(); i < listContents.size(); i++) {
            TYPE entry = listContents.get(i);
            int h = getBrowserEntryHeightFor(entry);
            if (used + h > room) {
                break;
            }
            listWidgets.add(createListEntryWidget(x, y + used, i, (i & 1) != 0, entry));
            used += h;
        }
        lastScrollbarPosition = scrollBar.getValue();
    }

    public boolean isMouseOver(int mouseX, int mouseY) {
        return mouseX >= posX && mouseX < posX + totalWidth && mouseY >= posY && mouseY < posY + totalHeight;
    }

    public boolean onMouseClicked(int mouseX, int mouseY, int mouseButton) {
        if (!isMouseOver(mouseX, mouseY)) {
            return false;
        }
        for (WIDGET widget : new ArrayList<>(listWidgets)) {
            if (widget.isMouseOver(mouseX, mouseY)) {
                if (widget.canSelectAt(mouseX, mouseY, mouseButton)) {
                    setLastSelectedEntry(widget.getEntry(), widget.getListIndex());
                }
                return widget.onMouseClicked(mouseX, mouseY, mouseButton);
            }
        }
        return false;
    }

    public boolean onMouseScrolled(int mouseX, int mouseY, double horizontal, double vertical) {
        if (vertical == 0 || !isMouseOver(mouseX, mouseY)) {
            return false;
        }
        offsetSelectionOrScrollbar(vertical < 0 ? 3 : -3);
        return true;
    }

    protected void offsetSelectionOrScrollbar(int amount) {
        scrollBar.offsetValue(amount);
        reCreateListEntryWidgets();
    }

    public boolean onKeyTyped(int keyCode, int scanCode, int modifiers) {
        for (WIDGET widget : new ArrayList<>(listWidgets)) {
            if (widget.onKeyTyped(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        return false;
    }

    public boolean onCharTyped(char charIn, int modifiers) {
        for (WIDGET widget : new ArrayList<>(listWidgets)) {
            if (widget.onCharTyped(charIn, modifiers)) {
                return true;
            }
        }
        return false;
    }

    public void setLastSelectedEntry(TYPE entry, int index) {
        lastSelectedEntry = entry;
        lastSelectedEntryIndex = index;
        if (selectionListener != null) {
            selectionListener.onSelectionChange(entry);
        }
    }

    /** Rebuilds the rows if the scroll position moved, then renders each row (which updates its buttons). */
    public void drawContents(class_332 ctx, int mouseX, int mouseY, float partialTicks) {
        // Only the rows are rendered here, while MaLiLib's drawContents also renders the scroll
        // bar, which this stub never draws.
        if (scrollBar.getValue() != lastScrollbarPosition) {
            reCreateListEntryWidgets();
        }
        for (WIDGET widget : new ArrayList<>(listWidgets)) {
            TYPE entry = widget.getEntry();
            widget.render(mouseX, mouseY, entry != null && entry == lastSelectedEntry, ctx);
        }
    }
}
