/*
 * Carries one change to the stage lights on a speaker's connected network, chosen by light type
 * and Action and given a single int value. handle requires the player's open DalveVexSpeakerMenu
 * to be for the same speaker position and a DalveVexSpeakerBlockEntity to stand there. A switch
 * then maps the Action to one of the speaker's ForConnectedNetwork setters. Flag actions read
 * value as false for zero and true for anything else.
 */
package com.dalvevex.network;

import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.light.StageLightType;
import com.dalvevex.menu.DalveVexSpeakerMenu;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/**
 * The meaning of value depends on the action: it is a flag for ACTIVE, SYNC and DISCO_SPREAD and a
 * raw number for the rest.
 */
public record StageLightControlPacket(
        class_2338 speakerPos,
        StageLightType lightType,
        Action action,
        int value
) implements class_8710 {
    public static final class_8710.class_9154<StageLightControlPacket> TYPE =
            new class_8710.class_9154<>(DalveVexNetwork.STAGE_LIGHT_CONTROL_PACKET_ID);
    public static final class_9139<class_9129, StageLightControlPacket> STREAM_CODEC =
            class_8710.method_56484(StageLightControlPacket::encode, StageLightControlPacket::decode);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    /**
     * lightType and action are written with method_10817 and read back with method_10818 using
     * each enum's class, so both ends must agree on the StageLightType and Action constants; value
     * goes last on both sides.
     */
    public static void encode(StageLightControlPacket packet, class_2540 buffer) {
        buffer.method_10807(packet.speakerPos);
        buffer.method_10817(packet.lightType);
        buffer.method_10817(packet.action);
        buffer.method_10804(packet.value);
    }

    public static StageLightControlPacket decode(class_2540 buffer) {
        return new StageLightControlPacket(
                buffer.method_10811(),
                buffer.method_10818(StageLightType.class),
                buffer.method_10818(Action.class),
                buffer.method_10816()
        );
    }

    public static void handle(StageLightControlPacket packet, class_3222 player) {
        if (player == null) {
            return;
        }

        // Only accept control from players that have this speaker's menu open.
        if (!(player.field_7512 instanceof DalveVexSpeakerMenu menu) || !menu.getBlockPos().equals(packet.speakerPos)) {
            return;
        }

        // An open menu does not guarantee the block remains, so the lookup is repeated and a
        // missing speaker ends handling.
        if (!(player.method_37908().method_8321(packet.speakerPos) instanceof DalveVexSpeakerBlockEntity speakerBlockEntity)) {
            return;
        }

        // handle applies no range limits to numeric actions. Example: SPEED with value 150 calls
        // setStageLightsSpeedForConnectedNetwork(lightType, 150), while ACTIVE with value 2
        // becomes true.
        switch (packet.action) {
            case ACTIVE -> speakerBlockEntity.setStageLightsActiveForConnectedNetwork(packet.lightType, packet.value != 0);
            case SYNC -> speakerBlockEntity.setStageLightsSyncForConnectedNetwork(packet.lightType, packet.value != 0);
            case SPEED -> speakerBlockEntity.setStageLightsSpeedForConnectedNetwork(packet.lightType, packet.value);
            case BRIGHTNESS -> speakerBlockEntity.setStageLightsBrightnessForConnectedNetwork(packet.lightType, packet.value);
            case BEAM_SIZE -> speakerBlockEntity.setStageLightsBeamSizeForConnectedNetwork(packet.lightType, packet.value);
            case BEAM_RANGE -> speakerBlockEntity.setStageLightsBeamRangeForConnectedNetwork(packet.lightType, packet.value);
            case COLOR -> speakerBlockEntity.setStageLightsColorForConnectedNetwork(packet.lightType, packet.value);
            case EFFECT -> speakerBlockEntity.setStageLightsEffectForConnectedNetwork(packet.lightType, packet.value);
            // DISCO_SPREAD only has an effect for DISCO_BALL; for any other light type it is
            // accepted and ignored. Its setter takes no light type.
            case DISCO_SPREAD -> {
                if (packet.lightType == StageLightType.DISCO_BALL) {
                    speakerBlockEntity.setDiscoBallWideSpreadForConnectedNetwork(packet.value != 0);
                }
            }
            // Every Action constant has its own case above, so this branch is reached only by a
            // constant added without a matching case.
            default -> {
            }
        }
    }

    /**
     * Adding an action needs a matching case in handle; otherwise it falls into the empty default
     * and does nothing.
     */
    public enum Action {
        ACTIVE,
        SYNC,
        SPEED,
        BRIGHTNESS,
        BEAM_SIZE,
        BEAM_RANGE,
        COLOR,
        EFFECT,
        DISCO_SPREAD
    }
}
