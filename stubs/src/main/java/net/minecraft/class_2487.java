// Stand-in for the game's NbtCompound (intermediary class_2487): named strings, numbers and flags.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_2487 {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void method_10582(String key, String value) {
        values.put(key, value);
    }

    public void method_10569(String key, int value) {
        values.put(key, value);
    }

    public void method_10544(String key, long value) {
        values.put(key, value);
    }

    public void method_10556(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public boolean method_10545(String key) {
        return values.containsKey(key);
    }

    public String method_10558(String key) {
        return values.get(key) instanceof String value ? value : "";
    }

    public int method_10550(String key) {
        return values.get(key) instanceof Number value ? value.intValue() : 0;
    }

    public long method_10537(String key) {
        return values.get(key) instanceof Number value ? value.longValue() : 0L;
    }

    /**
     * Tests the value as an int, so a stored 256 gives true; the game tests a byte, where 256
     * gives false.
     */
    public boolean method_10577(String key) {
        return method_10550(key) != 0;
    }

    public class_2487 copy() {
        class_2487 copy = new class_2487();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
