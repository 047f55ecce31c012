// Stand-in for MaLiLib's fi.dy.masa.malilib.gui.interfaces.ITextFieldListener, written from DLC Manager's callers.
package fi.dy.masa.malilib.gui.interfaces;

import fi.dy.masa.malilib.gui.GuiTextFieldGeneric;

public interface ITextFieldListener<T extends GuiTextFieldGeneric> {
    /** Called after the user changed the text of the field. */
    boolean onTextChange(T textField);
}
