// Stand-in for Fabric API's net.fabricmc.fabric.api.client.screen.v1.Screens, written from DLC Manager's callers.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;

/**
 * Rebuilds the widget list from the screen's children on every get and size call, so the view
 * follows later changes.
 */
public final class Screens {
    private Screens() {
    }

    /** A live view of the screen's children that are widgets; adding one adds it as drawable, selectable child. */
    public static List<class_339> getButtons(class_437 screen) {
        return new AbstractList<>() {
            private List<class_339> current() {
                List<class_339> buttons = new ArrayList<>();
                for (class_364 child : screen.method_25396()) {
                    if (child instanceof class_339 widget) {
                        buttons.add(widget);
                    }
                }
                return buttons;
            }

            @Override
            public class_339 get(int index) {
                return current().get(index);
            }

            @Override
            public int size() {
                return current().size();
            }

            @Override
            public void add(int index, class_339 widget) {
                // The index is ignored, so the screen's add call alone decides where the widget
                // goes.
                screen.method_37063(widget);
            }

            @Override
            public class_339 remove(int index) {
                class_339 widget = get(index);
                screen.method_37066(widget);
                return widget;
            }
        };
    }
}
