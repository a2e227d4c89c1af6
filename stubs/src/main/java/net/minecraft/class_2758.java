// Stand-in for the game's IntProperty (intermediary class_2758).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2758 extends class_2769<Integer> {
    private class_2758(String name, List<Integer> values) {
        super(name, values);
    }

    public static class_2758 method_11867(String name, int min, int max) {
        List<Integer> values = new ArrayList<>();
        // Unlike the game, a bad range doesn't throw.
        for (int value = min; value <= max; value++) {
            values.add(value);
        }
        return new class_2758(name, values);
    }
}
