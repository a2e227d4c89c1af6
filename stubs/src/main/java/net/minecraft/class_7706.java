// Stand-in for the game's ItemGroups (intermediary class_7706): the vanilla tab keys the mod names.
package net.minecraft;

public final class class_7706 {
    public static final class_5321<class_1761> field_40195 = new class_5321<>(class_2960.method_60656("building_blocks"));

    private class_7706() {
    }
}
