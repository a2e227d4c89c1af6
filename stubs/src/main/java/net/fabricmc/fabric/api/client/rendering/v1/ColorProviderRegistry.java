// Stand-in for Fabric API's ColorProviderRegistry: the tint provider of each block and item.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_1792;
import net.minecraft.class_1922;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;

public final class ColorProviderRegistry<T, P> {
    public static final ColorProviderRegistry<class_2248, BlockColorProvider> BLOCK = new ColorProviderRegistry<>();
    public static final ColorProviderRegistry<class_1792, ItemColorProvider> ITEM = new ColorProviderRegistry<>();
    private final Map<T, P> providers = new LinkedHashMap<>();

    private ColorProviderRegistry() {
    }

    @SafeVarargs
    public final void register(P provider, T... objects) {
        for (T object : objects) {
            providers.put(object, provider);
        }
    }

    /**
     * Fabric offers get for one provider instead; this stub returns its own map, a later
     * registration replacing an earlier one.
     */
    public Map<T, P> providers() {
        return providers;
    }

    @FunctionalInterface
    public interface BlockColorProvider {
        int getColor(class_2680 state, class_1922 world, class_2338 pos, int tintIndex);
    }

    @FunctionalInterface
    public interface ItemColorProvider {
        int getColor(class_1799 stack, int tintIndex);
    }
}
