/*
 * Holds the settings of one stage light block: on/off, speaker sync, speed, brightness, beam size
 * and range, color, effect mode and disco spread. It also keeps the position of the controller
 * that last changed those settings. Each setter clamps its input and records the controller
 * position, but runs syncState only when the stored value really changes. syncState flags the
 * entity, tells DalveVexSpeakerWireNetwork that a light changed and calls method_8413 on the
 * level. Every instance joins a shared weak set when it is built and leaves it in method_11012, so
 * handleNetworkChanged can walk one level's lights and make speaker-synced ones follow their
 * speaker or go dark.
 */
package com.dalvevex.block.entity;

import com.dalvevex.DalveVex;
import com.dalvevex.block.StageLightBlock;
import com.dalvevex.light.StageLightType;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_3532;
import net.minecraft.class_7225;

import org.jetbrains.annotations.Nullable;

public class StageLightBlockEntity extends class_2586 {
    public static final int MIN_SPEED = 1;
    public static final int MAX_SPEED = 100;
    public static final int DEFAULT_SPEED = 50;
    public static final int DEFAULT_BRIGHTNESS = 100;
    public static final int DEFAULT_BEAM_SIZE = 65;
    public static final int MIN_BEAM_RANGE_BLOCKS = 32;
    public static final int DEFAULT_BEAM_RANGE_BLOCKS = 128;
    public static final int MAX_BEAM_RANGE_BLOCKS = 256;
    public static final int DEFAULT_LASER_COLOR = 0x32F6FF;
    public static final int DEFAULT_DISCO_COLOR = 0xFFFFFF;
    /**
     * RAINBOW_COLOR and CYCLE_COLOR sit just above the 24-bit RGB range, so no real color can
     * equal them; clampColor passes these two through and masks every other value.
     */
    public static final int RAINBOW_COLOR = 0x1000000;
    public static final int CYCLE_COLOR = 0x1000001;
    public static final int EFFECT_MODE_COUNT = 3;

    /**
     * Weak keys let the set drop entities that are no longer referenced, even if method_11012
     * never ran for them; Collections.synchronizedSet only guards single calls, so iteration must
     * lock the set itself, as getLoadedLights does.
     */
    private static final Set<StageLightBlockEntity> LOADED_LIGHTS =
        Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private boolean active;
    private boolean syncWithSpeaker;
    private int speedPercent = DEFAULT_SPEED;
    private int brightnessPercent = DEFAULT_BRIGHTNESS;
    private int beamSizePercent = DEFAULT_BEAM_SIZE;
    private int beamRangeBlocks = DEFAULT_BEAM_RANGE_BLOCKS;
    private int colorRgb;
    private int effectMode;
    private boolean discoWideSpread;
    @Nullable
    private class_2338 syncControllerPos;

    public StageLightBlockEntity(class_2338 pos, class_2680 state) {
        super(DalveVex.STAGE_LIGHT_BLOCK_ENTITY, pos, state);
        // The property is checked with method_28498 before it is read, so a state without ACTIVE
        // starts the light inactive instead of failing on the read.
        this.active = state.method_28498(StageLightBlock.ACTIVE) && state.method_11654(StageLightBlock.ACTIVE);
        // The starting color depends on the block type: white for a disco ball and 0x32F6FF for
        // anything else.
        this.colorRgb = getDefaultColor(getLightTypeFromState(state));
        LOADED_LIGHTS.add(this);
    }

    public class_238 getRenderBoundingBox() {
        // Grows the box around this block's position by 384.0 on every side.
        return new class_238(this.field_11867).method_1014(384.0);
    }

    @Override
    public void method_11012() {
        LOADED_LIGHTS.remove(this);
        super.method_11012();
    }

    @Override
    protected void method_11007(class_2487 tag, class_7225.class_7874 registries) {
        super.method_11007(tag, registries);
        tag.method_10556("Active", this.active);
        tag.method_10556("SyncWithSpeaker", this.syncWithSpeaker);
        tag.method_10569("SpeedPercent", this.speedPercent);
        tag.method_10569("BrightnessPercent", this.brightnessPercent);
        tag.method_10569("BeamSizePercent", this.beamSizePercent);
        tag.method_10569("BeamRangeBlocks", this.beamRangeBlocks);
        tag.method_10569("ColorRgb", this.colorRgb);
        tag.method_10569("EffectMode", this.effectMode);
        tag.method_10556("DiscoWideSpread", this.discoWideSpread);
        // The controller position is written as a packed long and only when one exists;
        // method_11014 restores null when the key is absent.
        if (this.syncControllerPos != null) {
            tag.method_10544("SyncControllerPos", this.syncControllerPos.method_10063());
        }
    }

    @Override
    protected void method_11014(class_2487 tag, class_7225.class_7874 registries) {
        super.method_11014(tag, registries);
        this.active = tag.method_10577("Active");
        this.syncWithSpeaker = tag.method_10577("SyncWithSpeaker");
        // Each numeric value is clamped on load, and a missing key falls back to the default, e.g.
        // a stored SpeedPercent of 0 loads as 1 and a missing one loads as 50.
        this.speedPercent = tag.method_10545("SpeedPercent") ? clampSpeed(tag.method_10550("SpeedPercent")) : DEFAULT_SPEED;
        this.brightnessPercent =
            tag.method_10545("BrightnessPercent") ? clampBrightness(tag.method_10550("BrightnessPercent")) : DEFAULT_BRIGHTNESS;
        this.beamSizePercent =
            tag.method_10545("BeamSizePercent") ? clampBeamSize(tag.method_10550("BeamSizePercent")) : DEFAULT_BEAM_SIZE;
        this.beamRangeBlocks =
            tag.method_10545("BeamRangeBlocks") ? clampBeamRange(tag.method_10550("BeamRangeBlocks")) : DEFAULT_BEAM_RANGE_BLOCKS;
        // The fallback color comes from the current block state through getLightType, matching
        // what the constructor picks.
        this.colorRgb = tag.method_10545("ColorRgb")
            ? clampColor(tag.method_10550("ColorRgb"))
            : getDefaultColor(getLightType());
        // EffectMode has no presence check and is only clamped into 0..2.
        this.effectMode = clampEffectMode(tag.method_10550("EffectMode"));
        this.discoWideSpread = tag.method_10577("DiscoWideSpread");
        this.syncControllerPos =
            tag.method_10545("SyncControllerPos") ? class_2338.method_10092(tag.method_10537("SyncControllerPos")) : null;
    }

    @Override
    public class_2487 method_16887(class_7225.class_7874 registries) {
        return this.method_38244(registries);
    }

    @Nullable
    @Override
    public class_2596<class_2602> method_38235() {
        return class_2622.method_38585(this);
    }

    public StageLightType getLightType() {
        return getLightTypeFromState(this.method_11010());
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isSyncWithSpeaker() {
        return this.syncWithSpeaker;
    }

    public int getSpeedPercent() {
        return this.speedPercent;
    }

    public int getBrightnessPercent() {
        return this.brightnessPercent;
    }

    public int getBeamSizePercent() {
        return this.beamSizePercent;
    }

    public int getBeamRangeBlocks() {
        return this.beamRangeBlocks;
    }

    public int getColorRgb() {
        return this.colorRgb;
    }

    public int getEffectMode() {
        return this.effectMode;
    }

    public boolean isDiscoWideSpread() {
        return this.discoWideSpread;
    }

    @Nullable
    public class_2338 getSyncControllerPos() {
        return this.syncControllerPos;
    }

    /**
     * While the light follows a speaker, the requested state is ignored; only syncState runs, so
     * the newly recorded controller position is still saved and sent.
     */
    public void setManualActive(boolean active, class_2338 controllerPos) {
        this.syncControllerPos = controllerPos.method_10062();
        if (!this.syncWithSpeaker) {
            this.setActiveInternal(active);
        } else {
            this.syncState();
        }
    }

    /**
     * Turning sync on adopts the speaker's current state at once; turning it off leaves the light
     * as it is and only pushes the changed flag.
     */
    public void setSyncWithSpeaker(boolean syncWithSpeaker, class_2338 controllerPos, boolean speakerActive) {
        this.syncControllerPos = controllerPos.method_10062();
        this.syncWithSpeaker = syncWithSpeaker;
        if (syncWithSpeaker) {
            this.setActiveInternal(speakerActive);
        } else {
            this.syncState();
        }
    }

    /**
     * The controller position is recorded even when nothing changes; e.g. a request of 150 while
     * speed is already 100 clamps to 100, so no sync follows.
     */
    public void setSpeedPercent(int speedPercent, class_2338 controllerPos) {
        int clampedSpeed = clampSpeed(speedPercent);
        this.syncControllerPos = controllerPos.method_10062();
        if (this.speedPercent != clampedSpeed) {
            this.speedPercent = clampedSpeed;
            this.syncState();
        }
    }

    public void setBrightnessPercent(int brightnessPercent, class_2338 controllerPos) {
        int clampedBrightness = clampBrightness(brightnessPercent);
        this.syncControllerPos = controllerPos.method_10062();
        if (this.brightnessPercent != clampedBrightness) {
            this.brightnessPercent = clampedBrightness;
            this.syncState();
        }
    }

    public void setBeamSizePercent(int beamSizePercent, class_2338 controllerPos) {
        int clampedBeamSize = clampBeamSize(beamSizePercent);
        this.syncControllerPos = controllerPos.method_10062();
        if (this.beamSizePercent != clampedBeamSize) {
            this.beamSizePercent = clampedBeamSize;
            this.syncState();
        }
    }

    public void setBeamRangeBlocks(int beamRangeBlocks, class_2338 controllerPos) {
        int clampedBeamRange = clampBeamRange(beamRangeBlocks);
        this.syncControllerPos = controllerPos.method_10062();
        if (this.beamRangeBlocks != clampedBeamRange) {
            this.beamRangeBlocks = clampedBeamRange;
            this.syncState();
        }
    }

    public void setColorRgb(int colorRgb, class_2338 controllerPos) {
        int clampedColor = clampColor(colorRgb);
        this.syncControllerPos = controllerPos.method_10062();
        if (this.colorRgb != clampedColor) {
            this.colorRgb = clampedColor;
            this.syncState();
        }
    }

    public void setEffectMode(int effectMode, class_2338 controllerPos) {
        int clampedMode = clampEffectMode(effectMode);
        this.syncControllerPos = controllerPos.method_10062();
        if (this.effectMode != clampedMode) {
            this.effectMode = clampedMode;
            this.syncState();
        }
    }

    public void setDiscoWideSpread(boolean discoWideSpread, class_2338 controllerPos) {
        this.syncControllerPos = controllerPos.method_10062();
        if (this.discoWideSpread != discoWideSpread) {
            this.discoWideSpread = discoWideSpread;
            this.syncState();
        }
    }

    /**
     * Only the controller recorded in syncControllerPos can drive this light, so a speaker
     * elsewhere on the network cannot switch it.
     */
    public void applySpeakerSync(class_2338 controllerPos, boolean speakerActive) {
        if (!this.syncWithSpeaker || this.syncControllerPos == null || !this.syncControllerPos.equals(controllerPos)) {
            return;
        }
        this.setActiveInternal(speakerActive);
    }

    /**
     * Lights under manual control keep their state when the wire link is lost; only speaker-synced
     * lights are switched off.
     */
    public void turnOffAfterLinkLost() {
        if (!this.syncWithSpeaker) {
            return;
        }
        this.setActiveInternal(false);
    }

    /**
     * The level is compared by identity, so passing null returns only lights whose method_10997 is
     * null; the copy lets callers act on lights without holding the set's lock.
     */
    public static List<StageLightBlockEntity> getLoadedLights(@Nullable class_1937 level) {
        List<StageLightBlockEntity> lights = new ArrayList<>();
        synchronized (LOADED_LIGHTS) {
            for (StageLightBlockEntity light : LOADED_LIGHTS) {
                if (light == null || light.method_11015() || light.method_10997() != level) {
                    continue;
                }
                lights.add(light);
            }
        }
        return lights;
    }

    /**
     * Does nothing when the level's field_9236 is set. Each synced light with a controller mirrors
     * speaker.isActive() only when the wire network still links it to controllerPos and the block
     * entity there is a DalveVexSpeakerBlockEntity; otherwise it is turned off.
     */
    public static void handleNetworkChanged(class_1937 level) {
        if (level.field_9236) {
            return;
        }

        for (StageLightBlockEntity light : getLoadedLights(level)) {
            class_2338 controllerPos = light.getSyncControllerPos();
            if (!light.isSyncWithSpeaker() || controllerPos == null) {
                continue;
            }

            if (DalveVexSpeakerWireNetwork.isLightConnectedToSpeaker(light, controllerPos)
                    && level.method_8321(controllerPos) instanceof DalveVexSpeakerBlockEntity speaker) {
                light.applySpeakerSync(controllerPos, speaker.isActive());
            } else {
                light.turnOffAfterLinkLost();
            }
        }
    }

    /**
     * The ACTIVE block state property is corrected whenever it disagrees with the requested value,
     * even if the field itself did not change, but syncState runs only on a real change of the
     * field.
     */
    private void setActiveInternal(boolean active) {
        boolean changed = this.active != active;
        this.active = active;
        // Block state updates happen only on a level without field_9236 set, and only for states
        // that carry the ACTIVE property.
        if (this.field_11863 != null && !this.field_11863.field_9236) {
            class_2680 state = this.method_11010();
            if (state.method_28498(StageLightBlock.ACTIVE) && state.method_11654(StageLightBlock.ACTIVE) != active) {
                this.field_11863.method_8652(this.field_11867, state.method_11657(StageLightBlock.ACTIVE, active), 3);
            }
        }
        if (changed) {
            this.syncState();
        }
    }

    /**
     * Every settings change goes through here, so the wire network hears about each light change
     * and method_8413 is called with the unchanged state and flag 3.
     */
    private void syncState() {
        this.method_5431();
        DalveVexSpeakerWireNetwork.markStageLightStateChanged();
        if (this.field_11863 != null) {
            this.field_11863.method_8413(this.field_11867, this.method_11010(), this.method_11010(), 3);
        }
    }

    /**
     * Falls back to LASER when the state's block is not a StageLightBlock, which also decides the
     * laser-style default color.
     */
    private static StageLightType getLightTypeFromState(class_2680 state) {
        if (state.method_26204() instanceof StageLightBlock stageLightBlock) {
            return stageLightBlock.getLightType();
        }
        return StageLightType.LASER;
    }

    private static int getDefaultColor(StageLightType type) {
        return type == StageLightType.DISCO_BALL ? DEFAULT_DISCO_COLOR : DEFAULT_LASER_COLOR;
    }

    private static int clampSpeed(int speedPercent) {
        return class_3532.method_15340(speedPercent, MIN_SPEED, MAX_SPEED);
    }

    private static int clampBrightness(int brightnessPercent) {
        return class_3532.method_15340(brightnessPercent, 0, 100);
    }

    private static int clampBeamSize(int beamSizePercent) {
        return class_3532.method_15340(beamSizePercent, 0, 100);
    }

    /**
     * Keeps the range within 32..256 blocks, e.g. 10 becomes 32 and 300 becomes 256.
     */
    private static int clampBeamRange(int beamRangeBlocks) {
        return class_3532.method_15340(beamRangeBlocks, MIN_BEAM_RANGE_BLOCKS, MAX_BEAM_RANGE_BLOCKS);
    }

    /**
     * Any other value keeps only its low 24 bits, e.g. 0x1ABCDEF becomes 0xABCDEF and 0x1000002
     * becomes 0x000002.
     */
    private static int clampColor(int colorRgb) {
        if (colorRgb == RAINBOW_COLOR || colorRgb == CYCLE_COLOR) {
            return colorRgb;
        }
        return colorRgb & 0xFFFFFF;
    }

    /**
     * Limits the mode to 0..EFFECT_MODE_COUNT-1, which is 0..2; e.g. 5 becomes 2 and -1 becomes 0.
     */
    private static int clampEffectMode(int effectMode) {
        return class_3532.method_15340(effectMode, 0, EFFECT_MODE_COUNT - 1);
    }
}
