// Stand-in for the game's block state Property (intermediary class_2769).
package net.minecraft;

import java.util.List;

/**
 * Compared by identity, unlike the game's equality by name.
 */
public abstract class class_2769<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected class_2769(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public List<T> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return name;
    }
}
