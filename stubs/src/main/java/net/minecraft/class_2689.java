// Stand-in for the game's StateManager (intermediary class_2689): a block's properties and its
// states, one shared state object per combination of values.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_2689<O, S> {
    private final class_2248 owner;
    private final List<class_2769<?>> properties;
    private final Map<Map<class_2769<?>, Comparable<?>>, class_2680> states = new HashMap<>();
    private final class_2680 firstState;

    private class_2689(class_2248 owner, List<class_2769<?>> properties) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
        Map<class_2769<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (class_2769<?> property : properties) {
            values.put(property, property.getValues().get(0));
        }
        this.firstState = state(values);
    }

    public S method_11664() {
        @SuppressWarnings("unchecked")
        S state = (S) firstState;
        return state;
    }

    public List<class_2769<?>> properties() {
        return properties;
    }

    class_2680 state(Map<class_2769<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Collections.unmodifiableMap(new LinkedHashMap<>(values)), key -> new class_2680(owner, key));
    }

    public static class class_2690<O, S> {
        private final class_2248 owner;
        private final List<class_2769<?>> properties = new ArrayList<>();

        public class_2690(class_2248 owner) {
            this.owner = owner;
        }

        public class_2690<O, S> method_11667(class_2769<?>... added) {
            // Nothing checks for a duplicate property here, while the game's builder throws on
            // one.
            Collections.addAll(properties, added);
            return this;
        }

        public class_2689<O, S> build() {
            return new class_2689<>(owner, properties);
        }
    }
}
