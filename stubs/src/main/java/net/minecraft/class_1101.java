// Stand-in for the game's MovingSoundInstance (intermediary class_1101): a sound instance the sound
// manager ticks while it plays, until it says it is done.
package net.minecraft;

public abstract class class_1101 implements class_1113 {
    protected class_1111 field_5444;
    protected float field_5442 = 1.0F;
    protected float field_5441 = 1.0F;
    protected double field_5439;
    protected double field_5450;
    protected double field_5449;
    protected boolean field_5446;
    protected int field_5451;
    protected class_1113.class_1114 field_5440 = class_1113.class_1114.field_5478;
    private boolean done;

    protected class_1101(class_3414 event, class_3419 category, class_5819 random) {
    }

    /** Called by the sound manager once a tick while the sound plays. */
    public abstract void method_16896();

    public boolean method_4793() {
        return done;
    }

    protected final void method_24876() {
        done = true;
    }

    @Override
    public class_1111 sound() {
        return field_5444;
    }

    @Override
    public float volume() {
        return field_5442;
    }

    @Override
    public double x() {
        return field_5439;
    }

    @Override
    public double y() {
        return field_5450;
    }

    @Override
    public double z() {
        return field_5449;
    }
}
