// Stand-in for the game's TextRenderer (intermediary class_327): a fixed-width font, 6 pixels per
// character and 9 high, that records what it draws in the vertex consumer provider it is given.
package net.minecraft;

import org.joml.Matrix4f;

public class class_327 {
    public static final int CHARACTER_WIDTH = 6;
    public final int field_2000 = 9;

    public int method_1727(String text) {
        return text.length() * CHARACTER_WIDTH;
    }

    /** Cuts the text to the characters that fit in maxWidth pixels. */
    public String method_27523(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth) / CHARACTER_WIDTH));
    }

    /** Records the text in the provider and returns the x just past it. */
    public int method_27521(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            class_4597 vertexConsumers, class_6415 layerType, int backgroundColor, int light) {
        int width = method_1727(text);
        vertexConsumers.addText(text, x, y, width, color);
        return (int) x + width;
    }

    public enum class_6415 {
        field_33995
    }
}
