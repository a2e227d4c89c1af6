// Stand-in for the game's BlockRotation (intermediary class_2470): quarter turns clockwise.
package net.minecraft;

public enum class_2470 {
    NONE(0),
    CLOCKWISE_90(1),
    CLOCKWISE_180(2),
    COUNTERCLOCKWISE_90(3);

    private final int quarterTurns;

    class_2470(int quarterTurns) {
        this.quarterTurns = quarterTurns;
    }

    public class_2350 method_10503(class_2350 direction) {
        if (direction.method_10164() != 0) {
            return direction;
        }
        class_2350 rotated = direction;
        for (int i = 0; i < quarterTurns; i++) {
            rotated = rotated.method_10170();
        }
        return rotated;
    }
}
