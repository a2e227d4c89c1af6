// Stand-in for the game's Blocks (intermediary class_2246): only the air that empty places hold.
package net.minecraft;

import com.mojang.serialization.MapCodec;

public final class class_2246 {
    public static final class_2248 field_10124 = class_2378.method_10230(class_7923.field_41175, class_2960.method_60656("air"),
            new class_2248(class_4970.class_2251.method_9637().method_22488()) {
                @Override
                protected MapCodec<? extends class_2248> method_53969() {
                    return MapCodec.of(settings -> this);
                }
            });

    private class_2246() {
    }
}
