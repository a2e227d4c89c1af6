/*
 * Holds the yaw, pitch, roll and block offset applied to a line-array speaker's model and
 * collision. Values are clamped on construction and saved to or loaded from NBT under six keys.
 */
package com.dalvevex.linearray;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

public record LineArrayTransform(
        float yaw, float pitch, float roll, float x, float y, float z) {
    public static final LineArrayTransform ZERO =
            new LineArrayTransform(0, 0, 0, 0, 0, 0);

    public LineArrayTransform {
        // A non-finite input becomes 0, and other values are clamped: yaw and roll to ±180, pitch
        // to ±90, offsets to ±1 block. For example, pitch 120 becomes 90.
        yaw = bounded(yaw, 180);
        pitch = bounded(pitch, 90);
        roll = bounded(roll, 180);
        x = bounded(x, 1);
        y = bounded(y, 1);
        z = bounded(z, 1);
    }

    private static float bounded(float value, float limit) {
        return Float.isFinite(value) ? Mth.clamp(value, -limit, limit) : 0;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putFloat("Yaw", yaw);
        tag.putFloat("Pitch", pitch);
        tag.putFloat("Roll", roll);
        tag.putFloat("X", x);
        tag.putFloat("Y", y);
        tag.putFloat("Z", z);
        return tag;
    }

    public static LineArrayTransform load(CompoundTag tag) {
        // A missing key reads as 0, and loaded values pass through the constructor, so
        // out-of-range stored values are clamped.
        return new LineArrayTransform(
                tag.getFloatOr("Yaw", 0),
                tag.getFloatOr("Pitch", 0),
                tag.getFloatOr("Roll", 0),
                tag.getFloatOr("X", 0),
                tag.getFloatOr("Y", 0),
                tag.getFloatOr("Z", 0));
    }
}
