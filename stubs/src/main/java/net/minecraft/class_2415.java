// Stand-in for the game's BlockMirror (intermediary class_2415): LEFT_RIGHT swaps north and
// south, FRONT_BACK swaps east and west.
package net.minecraft;

public enum class_2415 {
    NONE,
    LEFT_RIGHT,
    FRONT_BACK;

    public class_2350 method_10343(class_2350 direction) {
        boolean flipped = this == LEFT_RIGHT && direction.method_10165() != 0 || this == FRONT_BACK && direction.method_10148() != 0;
        return flipped ? direction.method_10153() : direction;
    }

    public class_2470 method_10345(class_2350 direction) {
        return method_10343(direction) == direction ? class_2470.NONE : class_2470.CLOCKWISE_180;
    }
}
