// Stand-in for the game's BlockState (intermediary class_2680): a block with one value per property.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public class_2248 method_26204() {
        return block;
    }

    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    public boolean method_28498(class_2769<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        }
        @SuppressWarnings("unchecked")
        T typed = (T) value;
        return typed;
    }

    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        if (!values.containsKey(property) || !property.getValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this);
        }
        Map<class_2769<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.field_10647.state(changed);
    }

    public class_2680 method_26186(class_2470 rotation) {
        return block.method_9598(this, rotation);
    }

    /** Only air is replaced by placement in the stand-in. */
    public boolean method_26166(class_1750 context) {
        return method_26215();
    }

    public boolean method_26215() {
        // Only this one air block counts as air here, while the game's state also counts cave air
        // and void air.
        return block == class_2246.field_10124;
    }

    public class_3610 method_26227() {
        // Always empty here, unlike the game, where a state such as water gives its own fluid
        // state.
        return class_3610.EMPTY;
    }

    public boolean method_26225() {
        return block.opaque();
    }

    public boolean method_26167(class_1922 world, class_2338 pos) {
        return !block.opaque();
    }

    @Override
    public String toString() {
        return class_7923.field_41175.getId(block) + (values.isEmpty() ? "" : values.toString());
    }
}
