/*
 * Defines a directional stage light block that stores its light type, a horizontal facing, a
 * six-way attachment side and an active flag in its state. Placement, rotation and mirroring keep
 * FACING and ATTACHMENT in step. Every placed block gets a StageLightBlockEntity. On the server,
 * placing or removing the block marks the speaker wire network as changed at its position.
 */
package com.dalvevex.block;

import com.mojang.serialization.MapCodec;
import com.dalvevex.DalveVex;
import com.dalvevex.block.entity.StageLightBlockEntity;
import com.dalvevex.light.StageLightType;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_2415;
import net.minecraft.class_2464;
import net.minecraft.class_2470;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2746;
import net.minecraft.class_2753;
import net.minecraft.class_2769;
import net.minecraft.class_3726;
import net.minecraft.class_4538;
import net.minecraft.class_4970;

import org.jetbrains.annotations.Nullable;

public class StageLightBlock extends class_2383 implements class_2343 {
    public static final class_2753 FACING = class_2383.field_11177;
    /**
     * ATTACHMENT accepts all six directions, unlike the horizontal FACING inherited from the
     * parent, so it can hold a floor, wall or ceiling side.
     */
    public static final class_2753 ATTACHMENT = class_2753.method_11845("attachment", class_2350.values());
    public static final class_2746 ACTIVE = class_2746.method_11825("active");

    /**
     * Union of a 10x3x10-pixel base (3/16 to 13/16 across, 0 to 3/16 up) and an 8x9x8 body (4/16
     * to 12/16 across, 3/16 to 12/16 up); it is the same for every state.
     */
    private static final class_265 SHAPE = class_259.method_1084(
        class_259.method_1081(0.1875D, 0.0D, 0.1875D, 0.8125D, 0.1875D, 0.8125D),
        class_259.method_1081(0.25D, 0.1875D, 0.25D, 0.75D, 0.75D, 0.75D)
    );

    private final StageLightType lightType;
    /**
     * Built per instance so that decoding rebuilds a block carrying this same lightType.
     */
    private final MapCodec<StageLightBlock> codec;

    public StageLightBlock(class_4970.class_2251 properties, StageLightType lightType) {
        super(properties);
        this.lightType = lightType;
        this.codec = method_54094(codecProperties -> new StageLightBlock(codecProperties, lightType));
        // Default state faces north, is attached upward and is inactive.
        method_9590(this.field_10647.method_11664().method_11657(FACING, class_2350.field_11043).method_11657(ATTACHMENT, class_2350.field_11036).method_11657(ACTIVE, false));
    }

    protected MapCodec<? extends class_2383> method_53969() {
        return this.codec;
    }

    public StageLightType getLightType() {
        return this.lightType;
    }

    @Nullable
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new StageLightBlockEntity(pos, state);
    }

    @Nullable
    public class_2680 method_9605(class_1750 context) {
        // FACING is the opposite of the placer's horizontal direction, so a player looking north
        // places a light facing south. ATTACHMENT is the clicked side, and ACTIVE always starts
        // false.
        return this.method_9564().method_11657(FACING, context.method_8042().method_10153()).method_11657(ATTACHMENT, context.method_8038()).method_11657(ACTIVE, false);
    }

    /**
     * Both directional properties go through the same rotation so the light's aim and its mount
     * stay consistent.
     */
    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        return state
            .method_11657(FACING, rotation.method_10503(state.method_11654(FACING)))
            .method_11657(ATTACHMENT, rotation.method_10503(state.method_11654(ATTACHMENT)));
    }

    public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        return state
            .method_11657(FACING, mirror.method_10343(state.method_11654(FACING)))
            .method_11657(ATTACHMENT, mirror.method_10343(state.method_11654(ATTACHMENT)));
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING, ATTACHMENT, ACTIVE);
    }

    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11455;
    }

    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return SHAPE;
    }

    public class_265 method_9549(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return SHAPE;
    }

    /**
     * Returns an empty shape for every state, unlike the two SHAPE methods above.
     */
    public class_265 method_9571(class_2680 state, class_1922 level, class_2338 pos) {
        return class_259.method_1073();
    }

    public class_1799 method_9574(class_4538 level, class_2338 pos, class_2680 state) {
        return new class_1799(this);
    }

    public void method_9615(class_2680 state, class_1937 level, class_2338 pos, class_2680 oldState, boolean isMoving) {
        super.method_9615(state, level, pos, oldState, isMoving);
        // Only the server reacts, and only when the block type changes; a state-only change such
        // as toggling ACTIVE keeps the same block and is skipped.
        if (!level.field_9236 && !state.method_27852(oldState.method_26204())) {
            DalveVexSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
    }

    public void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean isMoving) {
        // Same guard as on placement, checked before the parent removal logic runs.
        if (!level.field_9236 && !state.method_27852(newState.method_26204())) {
            DalveVexSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
        super.method_9536(state, level, pos, newState, isMoving);
    }

    public static boolean isStageLight(class_2680 state) {
        // Compares only the block of the state against the two registered lights; properties such
        // as ACTIVE or FACING play no part.
        return state.method_27852(DalveVex.STAGE_LASER_LIGHT) || state.method_27852(DalveVex.DISCO_BALL_LIGHT);
    }
}
