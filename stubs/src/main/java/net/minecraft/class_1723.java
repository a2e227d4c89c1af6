// Stand-in for the game's PlayerScreenHandler (intermediary class_1723): only the block atlas id.
package net.minecraft;

public final class class_1723 {
    public static final class_2960 field_21668 = class_2960.method_60656("textures/atlas/blocks.png");

    private class_1723() {
    }
}
