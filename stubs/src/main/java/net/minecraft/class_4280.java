// Stand-in for Minecraft's net.minecraft.client.gui.widget.AlwaysSelectedEntryListWidget (yarn name), written from DLC Manager's callers.
package net.minecraft;

public abstract class class_4280<E extends class_4280.class_4281<E>> extends class_350<E> {
    public class_4280(class_310 client, int width, int height, int y, int itemHeight) {
        super(client, width, height, y, itemHeight);
    }

    public abstract static class class_4281<E extends class_4281<E>> extends class_350.class_351<E> implements class_6383 {
        public abstract class_2561 method_37006();
    }
}
