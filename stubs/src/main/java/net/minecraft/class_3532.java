// Stand-in for the game's MathHelper (intermediary class_3532): the helpers the mod calls.
package net.minecraft;

public final class class_3532 {
    private class_3532() {
    }

    public static int method_15340(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float method_15363(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double method_15350(double value, double min, double max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float method_15374(float radians) {
        // Exact here, unlike the game's table-based sine, so results can differ slightly.
        return (float) Math.sin(radians);
    }

    public static float method_15362(float radians) {
        // Same table difference as the sine.
        return (float) Math.cos(radians);
    }

    public static int method_15375(double value) {
        return (int) Math.floor(value);
    }

    public static int method_15384(double value) {
        return (int) Math.ceil(value);
    }

    public static float method_16439(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static int method_48781(float delta, int start, int end) {
        return start + (int) Math.floor(delta * (end - start));
    }

    /** Hue, saturation and value, each 0 to 1, to 0xRRGGBB. */
    public static int method_15369(float hue, float saturation, float value) {
        return java.awt.Color.HSBtoRGB(hue, saturation, value) & 0xFFFFFF;
    }
}
