// Stand-in for Minecraft's net.minecraft.text.ClickEvent (yarn name), written from DLC Manager's callers.
package net.minecraft;

import java.util.Objects;

public class class_2558 {
    private final class_2559 action;
    private final String value;

    public class_2558(class_2559 action, String value) {
        this.action = action;
        this.value = value;
    }

    /** getAction */
    public class_2559 method_10845() {
        return action;
    }

    /** getValue */
    public String method_10844() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2558 other && action == other.action && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    /** ClickEvent.Action */
    public enum class_2559 implements class_3542 {
        field_11749, // OPEN_URL
        field_11746, // OPEN_FILE
        field_11750, // RUN_COMMAND
        field_11745, // SUGGEST_COMMAND
        field_11748, // CHANGE_PAGE
        field_21462; // COPY_TO_CLIPBOARD

        private static final String[] NAMES = {"open_url", "open_file", "run_command", "suggest_command",
            "change_page", "copy_to_clipboard"};

        @Override
        public String method_15434() {
            return NAMES[ordinal()];
        }
    }
}
