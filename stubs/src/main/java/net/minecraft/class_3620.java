// Stand-in for the game's MapColor (intermediary class_3620): the colours the mod names.
package net.minecraft;

public final class class_3620 {
    public static final class_3620 field_16009 = new class_3620();
    public static final class_3620 field_16005 = new class_3620();

    private class_3620() {
    }
}
