// Stand-in for the game's Sprite (intermediary class_1058): a texture in an atlas whose u and v run
// plainly from 0 to 1.
package net.minecraft;

public class class_1058 {
    private final class_2960 id;

    public class_1058(class_2960 id) {
        this.id = id;
    }

    public class_2960 id() {
        return id;
    }

    public float method_4594() {
        return 0.0F;
    }

    public float method_4577() {
        return 1.0F;
    }

    public float method_4593() {
        return 0.0F;
    }

    public float method_4575() {
        return 1.0F;
    }

    public float method_4580(float u) {
        return u;
    }

    public float method_4570(float v) {
        return v;
    }
}
