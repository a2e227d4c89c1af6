/*
 * Immutable floodlight settings whose compact constructor clamps yaw to ±180 and pitch to ±80
 * degrees and turns non-finite angles into zero, so every instance holds usable aiming angles.
 */
package com.dalvevex.floodlight;

import net.minecraft.util.Mth;

public record StageFloodlightSettings(
        boolean active,
        boolean syncWithSpeaker,
        int colorRgb,
        float yawDegrees,
        float pitchDegrees
) {
    public StageFloodlightSettings {
        colorRgb = 0xFFFFFF;
        yawDegrees = Float.isFinite(yawDegrees) ? Mth.clamp(yawDegrees, -180.0F, 180.0F) : 0.0F;
        pitchDegrees = Float.isFinite(pitchDegrees)
                ? Mth.clamp(pitchDegrees, -80.0F, 80.0F)
                : 0.0F;
    }

    /**
     * New floodlights start inactive, facing straight ahead and tilted 15 degrees upward.
     */
    public static StageFloodlightSettings defaults() {
        return new StageFloodlightSettings(false, false, 0xFFFFFF, 0.0F, 15.0F);
    }

    public StageFloodlightSettings withActive(boolean active) {
        return new StageFloodlightSettings(active, syncWithSpeaker, colorRgb, yawDegrees, pitchDegrees);
    }
}
