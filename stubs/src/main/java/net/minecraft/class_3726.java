// Stand-in for the game's ShapeContext (intermediary class_3726).
package net.minecraft;

public final class class_3726 {
    private static final class_3726 ABSENT = new class_3726();

    private class_3726() {
    }

    public static class_3726 method_16194() {
        return ABSENT;
    }
}
