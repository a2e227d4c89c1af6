// Stand-in for the game's WorldBorder (intermediary class_2784): a fixed square around the origin.
package net.minecraft;

public final class class_2784 {
    private static final int RADIUS = 29_999_984;

    public boolean method_11952(class_2338 pos) {
        return Math.abs(pos.method_10263()) < RADIUS && Math.abs(pos.method_10260()) < RADIUS;
    }
}
