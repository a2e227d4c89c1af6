// Stand-in for the game's Entity (intermediary class_1297): a world and a position.
package net.minecraft;

public abstract class class_1297 {
    /**
     * Null until setWorld is called, while the game's Entity receives its world in its
     * constructor.
     */
    private class_1937 world;
    private class_243 position = new class_243(0.0, 0.0, 0.0);

    public class_1937 method_37908() {
        return world;
    }

    public void setWorld(class_1937 world) {
        this.world = world;
    }

    public class_243 method_19538() {
        return position;
    }

    public void setPosition(class_243 position) {
        this.position = position;
    }

    public double method_5707(class_243 target) {
        return position.squaredDistanceTo(target);
    }

    public double method_5649(double x, double y, double z) {
        return method_5707(new class_243(x, y, z));
    }
}
