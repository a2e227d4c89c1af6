// Stand-in for the game's HandledScreens (intermediary class_3929): the screen factory of each menu type.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_3929 {
    private static final Map<class_3917<?>, class_3930<?, ?>> FACTORIES = new LinkedHashMap<>();

    private class_3929() {
    }

    public static <M extends class_1703, U extends class_437> void method_17542(class_3917<? extends M> type, class_3930<M, U> factory) {
        if (FACTORIES.putIfAbsent(type, factory) != null) {
            throw new IllegalStateException("Duplicate attempt to register a screen for " + type);
        }
    }

    public static Map<class_3917<?>, class_3930<?, ?>> factories() {
        return FACTORIES;
    }

    /** Builds the registered screen for a menu the client has just created. */
    @SuppressWarnings("unchecked")
    public static <M extends class_1703> class_437 create(M menu, class_1661 inventory, class_2561 title) {
        class_3930<M, ?> factory = (class_3930<M, ?>) FACTORIES.get(menu.getType());
        if (factory == null) {
            throw new IllegalStateException("No screen registered for " + menu.getType());
        }
        return factory.create(menu, inventory, title);
    }

    @FunctionalInterface
    public interface class_3930<M extends class_1703, U extends class_437> {
        U create(M menu, class_1661 inventory, class_2561 title);
    }
}
