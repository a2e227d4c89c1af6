package com.dalvevex.block;

import com.mojang.serialization.MapCodec;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3726;
import net.minecraft.class_4970;
import net.minecraft.class_1767;

/**
 * A coloured speaker wire. Every wire joins the same network whatever its colour; the colour only
 * tints it.
 */
public class SpeakerWireBlock extends class_2248 {
    /**
     * A thin strip lying on the floor, 4/16 wide and 2/16 high.
     */
    private static final class_265 SHAPE = class_259.method_1081(0.375D, 0.0D, 0.375D, 0.625D, 0.125D, 0.625D);

    private final class_1767 color;
    private final MapCodec<SpeakerWireBlock> codec;

    public SpeakerWireBlock(class_4970.class_2251 properties, class_1767 color) {
        super(properties);
        this.color = color;
        // The codec reuses this wire's colour, as StageLightBlock does with its light type.
        this.codec = method_54094(codecProperties -> new SpeakerWireBlock(codecProperties, color));
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return this.codec;
    }

    public class_1767 getColor() {
        return this.color;
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return SHAPE;
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return SHAPE;
    }

    @Override
    public void method_9615(class_2680 state, class_1937 level, class_2338 pos, class_2680 oldState, boolean isMoving) {
        super.method_9615(state, level, pos, oldState, isMoving);
        // Only placing a wire where there was none changes the network, as for the lights.
        if (!level.field_9236 && !state.method_27852(oldState.method_26204())) {
            DalveVexSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
    }

    @Override
    public void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean isMoving) {
        if (!level.field_9236 && !state.method_27852(newState.method_26204())) {
            DalveVexSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
        super.method_9536(state, level, pos, newState, isMoving);
    }
}
