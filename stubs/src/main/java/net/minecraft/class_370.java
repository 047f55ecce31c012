// Stand-in for Minecraft's net.minecraft.client.toast.SystemToast (yarn name), written from DLC Manager's callers.
package net.minecraft;

public class class_370 implements class_368 {
    private final class_9037 type;
    private class_2561 title;
    private class_2561 description;
    private long shownAt = class_156.method_658();

    public class_370(class_9037 type, class_2561 title, class_2561 description) {
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /** Shows a toast of this type, or updates the text (and restarts the time) of the one of the same type already shown. */
    public static void method_1990(class_374 manager, class_9037 type, class_2561 title, class_2561 description) {
        for (class_368 toast : manager.toasts()) {
            if (toast instanceof class_370 system && system.type == type) {
                system.title = title;
                system.description = description;
                system.shownAt = class_156.method_658();
                return;
            }
        }
        manager.add(new class_370(type, title, description));
    }

    /** Plumbing: the toast's type and texts. */
    public class_9037 type() {
        return type;
    }

    public class_2561 title() {
        return title;
    }

    public class_2561 description() {
        return description;
    }

    /** When it was shown or last updated (Util.getMeasuringTimeMs). */
    public long shownAt() {
        return shownAt;
    }

    public static class class_9037 {
        public static final class_9037 field_47588 = new class_9037(10000L);

        /** How long a toast of this type stays on screen, in milliseconds. */
        public final long displayDuration;

        public class_9037(long displayDuration) {
            this.displayDuration = displayDuration;
        }
    }
}
