// Stand-in for the game's Text (intermediary class_2561): literal or translatable text with
// appended siblings, resolved against assets/dalvevex/lang/en_us.json.
package net.minecraft;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

public class class_2561 {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();

    private class_2561(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public static class_2561 method_43470(String text) {
        return new class_2561(text, null, new Object[0]);
    }

    public static class_2561 method_43471(String key) {
        return new class_2561(null, key, new Object[0]);
    }

    public static class_2561 method_43469(String key, Object... args) {
        return new class_2561(null, key, args);
    }

    public static class_2561 method_43473() {
        return method_43470("");
    }

    public class_2561 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public String getString() {
        StringBuilder text = new StringBuilder(literal != null ? literal : translate());
        for (class_2561 sibling : siblings) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    private String translate() {
        String template = standin.Language.get(key);
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            resolved[i] = args[i] instanceof class_2561 text ? text.getString() : args[i];
        }
        try {
            // Any Java format specifier works here; the game's translatable text only fills %s and
            // %1$s style slots.
            return String.format(Locale.ROOT, template, resolved);
        } catch (IllegalFormatException exception) {
            return template;
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}
