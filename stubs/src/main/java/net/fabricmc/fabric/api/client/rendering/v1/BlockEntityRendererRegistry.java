// Stand-in for Fabric API's BlockEntityRendererRegistry: the renderer factory of each block entity type.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_5614;

public final class BlockEntityRendererRegistry {
    private static final Map<class_2591<?>, class_5614<?>> RENDERERS = new LinkedHashMap<>();

    private BlockEntityRendererRegistry() {
    }

    public static <E extends class_2586> void register(class_2591<E> type, class_5614<E> factory) {
        RENDERERS.put(type, factory);
    }

    /**
     * Not in Fabric: a read-only view of the registered factories, in registration order.
     */
    public static Map<class_2591<?>, class_5614<?>> renderers() {
        return Collections.unmodifiableMap(RENDERERS);
    }
}
