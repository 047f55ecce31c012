// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.interfaces.ISelectionListener, written from DLC Manager's callers.
package fi.dy.masa.malilib.gui.interfaces;

public interface ISelectionListener<T> {
    void onSelectionChange(T entry);
}
