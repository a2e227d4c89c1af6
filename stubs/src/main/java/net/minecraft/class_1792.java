// Stand-in for the game's Item (intermediary class_1792) and its Settings (class_1793).
package net.minecraft;

public class class_1792 implements class_1935 {
    public class_1792(class_1793 settings) {
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    public class_1799 method_7854() {
        return new class_1799(this);
    }

    /** What using this item on a block does; a plain item does nothing. */
    public class_1269 useOnBlock(class_1750 context) {
        return class_1269.PASS;
    }

    @Override
    public String toString() {
        return String.valueOf(class_7923.field_41178.getId(this));
    }

    public static class class_1793 {
    }
}
