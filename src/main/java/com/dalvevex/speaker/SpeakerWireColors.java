/*
 * Maps each of the sixteen class_1767 constants to a fixed 24-bit RGB value; the switch expression
 * has no default branch, so every constant needs its own case.
 */
package com.dalvevex.speaker;

import net.minecraft.class_1767;

public final class SpeakerWireColors {
    /**
     * A separate colour that no class_1767 constant maps to.
     */
    public static final int COPPER_CORE_RGB = 0xB87333;

    private SpeakerWireColors() {
    }

    public static int getRgb(class_1767 color) {
        return switch (color) {
            case field_7952 -> 0xF9FFFE;
            case field_7946 -> 0xF9801D;
            case field_7958 -> 0xC74EBD;
            case field_7951 -> 0x3AB3DA;
            case field_7947 -> 0xFED83D;
            case field_7961 -> 0x80C71F;
            case field_7954 -> 0xF38BAA;
            case field_7944 -> 0x474F52;
            case field_7967 -> 0x9D9D97;
            case field_7955 -> 0x169C9C;
            case field_7945 -> 0x8932B8;
            case field_7966 -> 0x3C44AA;
            case field_7957 -> 0x835432;
            case field_7942 -> 0x5E7C16;
            case field_7964 -> 0xB02E26;
            case field_7963 -> 0x1D1D21;
        };
    }
}
