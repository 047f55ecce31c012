// Stand-in for Minecraft's net.minecraft.text.TranslatableTextContent (yarn name), written from DLC Manager's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public class class_2588 implements class_7417 {
    private final String key;
    private final Object[] args;

    public class_2588(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    /** getKey */
    public String method_11022() {
        return key;
    }

    /** getArgs */
    public Object[] method_11023() {
        return args;
    }

    @Override
    public <T> Optional<T> visit(class_5348.StyledVisitor<T> visitor, class_2583 style) {
        String template = class_2477.method_10517().method_48307(key);
        List<Object> parts = split(template);
        if (parts == null) {
            return visitor.accept(style, template);
        }
        for (Object part : parts) {
            Optional<T> result = part instanceof class_2561 text
                ? text.visit(visitor, style)
                : visitor.accept(style, (String) part);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    /**
     * Cuts the translated template at its {@code %s} / {@code %N$s} / {@code %%} markers into literal strings and
     * arguments (Texts kept as Texts, anything else as its string); null when the template does not fit the arguments.
     */
    private List<Object> split(String template) {
        List<Object> parts = new ArrayList<>();
        StringBuilder literal = new StringBuilder();
        int next = 0;
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c != '%') {
                literal.append(c);
                continue;
            }
            int end = i + 1;
            while (end < template.length() && Character.isDigit(template.charAt(end))) {
                end++;
            }
            if (end == i + 1 && end < template.length() && template.charAt(end) == '%') {
                literal.append('%');
                i = end;
                continue;
            }
            int index;
            if (end > i + 1) {
                if (end + 1 >= template.length() || template.charAt(end) != '$' || template.charAt(end + 1) != 's') {
                    return null;
                }
                index = Integer.parseInt(template.substring(i + 1, end)) - 1;
                end++;
            } else if (end < template.length() && template.charAt(end) == 's') {
                index = next++;
            } else {
                return null;
            }
            if (index < 0 || index >= args.length) {
                return null;
            }
            if (literal.length() > 0) {
                parts.add(literal.toString());
                literal.setLength(0);
            }
            parts.add(args[index] instanceof class_2561 ? args[index] : String.valueOf(args[index]));
            i = end;
        }
        if (literal.length() > 0) {
            parts.add(literal.toString());
        }
        return parts;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2588 other && key.equals(other.key) && Arrays.equals(args, other.args);
    }

    @Override
    public int hashCode() {
        return 31 * key.hashCode() + Arrays.hashCode(args);
    }
}
