// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.widgets.WidgetListEntryBase, written from DLC Manager's callers.
// One row of a list widget: the entry it shows and that entry's index in the list.
package fi.dy.masa.malilib.gui.widgets;

public abstract class WidgetListEntryBase<TYPE> extends WidgetContainer {
    private final TYPE entry;
    private final int listIndex;

    public WidgetListEntryBase(int x, int y, int width, int height, TYPE entry, int listIndex) {
        super(x, y, width, height);
        this.entry = entry;
        this.listIndex = listIndex;
    }

    public TYPE getEntry() {
        return entry;
    }

    public int getListIndex() {
        return listIndex;
    }
}
