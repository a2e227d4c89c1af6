/*
 * Places, keeps and removes a two-block speaker. The main block holds the facing, an active flag
 * and a block entity, and a separate part block fills the neighbouring position chosen by
 * getPartDirection. Placement first checks that the part position can be used; the placed callback
 * then writes the part block and, on the server, tells the wire network. Replacing the main block
 * with another block type removes the matching part and notifies the network again. While active,
 * the block spawns coloured particles in front of itself, more when the block entity reports a
 * volume above 80 percent, and interactions open the block entity's menu on the server.
 */
package com.dalvevex.block;

import com.mojang.serialization.MapCodec;
import com.dalvevex.DalveVex;
import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_2390;
import net.minecraft.class_2415;
import net.minecraft.class_243;
import net.minecraft.class_2470;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2746;
import net.minecraft.class_2753;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;
import net.minecraft.class_5819;
import net.minecraft.class_9062;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class DalveVexSpeakerBlock extends class_2383 implements class_2343 {
    public static final MapCodec<DalveVexSpeakerBlock> CODEC = method_54094(DalveVexSpeakerBlock::new);
    public static final class_2753 FACING = class_2383.field_11177;
    public static final class_2746 ACTIVE = class_2746.method_11825("active");

    /**
     * Four RGB colours with components from 0 to 1; each particle picks one uniformly at random.
     */
    private static final Vector3f[] LED_COLORS = new Vector3f[] {
            new Vector3f(0.95F, 0.25F, 0.25F),
            new Vector3f(0.20F, 0.80F, 1.0F),
            new Vector3f(0.30F, 1.0F, 0.45F),
            new Vector3f(1.0F, 0.85F, 0.25F),
    };

    /**
     * Two blocks high (0 to 2 on y), one wide and deep. It is used for four of the shape queries,
     * and the part block uses it too.
     */
    static final class_265 FOOTPRINT_SHAPE = class_259.method_1081(0.0, 0.0, 0.0, 1.0, 2.0, 1.0);

    public DalveVexSpeakerBlock(class_4970.class_2251 properties) {
        super(properties);
        this.method_9590(this.field_10647.method_11664()
                .method_11657(FACING, class_2350.field_11043)
                .method_11657(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends class_2383> method_53969() {
        return CODEC;
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new DalveVexSpeakerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> blockEntityType) {
        // Only the server gets a ticker, and only for the speaker entity type; the client gets
        // null, so serverTick never runs there.
        if (!level.field_9236 && blockEntityType == DalveVex.DALVEVEX_SPEAKER_BLOCK_ENTITY) {
            return (tickerLevel, pos, tickerState, blockEntity) -> {
                if (blockEntity instanceof DalveVexSpeakerBlockEntity speakerBlockEntity) {
                    speakerBlockEntity.serverTick();
                }
            };
        }
        return null;
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        // The speaker faces the reverse of the context's horizontal direction, i.e. back toward
        // the placing player.
        class_2350 facing = context.method_8042().method_10153();
        class_2338 partPos = getPartPos(context.method_8037(), facing);
        class_1937 level = context.method_8045();
        class_2680 partState = DalveVex.DALVEVEX_SPEAKER_PART.method_9564()
                .method_11657(DalveVexSpeakerPartBlock.FACING, facing);

        // Returning null refuses placement, so the main block is placed only when its part
        // position passes both the level's bounds check and the replaceability check for this
        // placement context.
        if (!level.method_8621().method_11952(partPos) || !level.method_8320(partPos).method_26166(context)) {
            return null;
        }

        // Placement is also refused when the part state cannot be placed at its position.
        if (!level.method_8628(partState, partPos, class_3726.method_16194())) {
            return null;
        }

        return this.method_9564()
                .method_11657(FACING, facing)
                .method_11657(ACTIVE, false);
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
        class_2350 facing = state.method_11654(FACING);
        class_2338 partPos = getPartPos(pos, facing);
        class_2680 partState = DalveVex.DALVEVEX_SPEAKER_PART.method_9564()
                .method_11657(DalveVexSpeakerPartBlock.FACING, facing);

        // Flag 3 both notifies neighbours and sends the change to clients; the part copies the
        // main block's facing so removePart can later recognise it as this speaker's half.
        level.method_8652(partPos, partState, 3);
        // Network changes are tracked on the server only.
        if (!level.field_9236) {
            DalveVexSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
    }

    @Override
    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        // Only FACING turns; ACTIVE is kept.
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    @Override
    public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        // The mirror is turned into a rotation that depends on the current facing and applied to
        // the whole state.
        return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
    }

    /**
     * Returns degrees for the three listed directions and 0 for every other one, including the
     * constructor's default facing.
     */
    public static float getYRotation(class_2350 direction) {
        return switch (direction) {
            case field_11034 -> 90.0F;
            case field_11035 -> 180.0F;
            case field_11039 -> 270.0F;
            default -> 0.0F;
        };
    }

    // The speaker spans two blocks; the second half sits beside the main block.
    public static class_2350 getPartDirection(class_2350 facing) {
        return facing.method_10170();
    }

    /**
     * For example, if getPartDirection gives the unit step along x, a main block at (10, 64, 20)
     * has its part at (11, 64, 20).
     */
    public static class_2338 getPartPos(class_2338 mainPos, class_2350 facing) {
        return mainPos.method_10093(getPartDirection(facing));
    }

    /**
     * Steps back against the part direction, so getMainPos(getPartPos(p, f), f) gives p again.
     */
    public static class_2338 getMainPos(class_2338 partPos, class_2350 facing) {
        return partPos.method_10093(getPartDirection(facing).method_10153());
    }

    /**
     * For a main block at (10, 64, 20) and a part direction of +x, this gives (11.0, 65.0, 20.5):
     * the edge shared by the two halves, one block above the base.
     */
    public static class_243 getSpeakerCenter(class_2338 mainPos, class_2350 facing) {
        class_2350 partDirection = getPartDirection(facing);
        return new class_243(
                mainPos.method_10263() + 0.5 + partDirection.method_10148() * 0.5,
                mainPos.method_10264() + 1.0,
                mainPos.method_10260() + 0.5 + partDirection.method_10165() * 0.5
        );
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING, ACTIVE);
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        // Outline, collision and two further shape queries all return the same footprint, whatever
        // the facing.
        return FOOTPRINT_SHAPE;
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return FOOTPRINT_SHAPE;
    }

    @Override
    public class_265 method_9584(class_2680 state, class_1922 level, class_2338 pos) {
        return FOOTPRINT_SHAPE;
    }

    @Override
    public class_265 method_26159(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return FOOTPRINT_SHAPE;
    }

    @Override
    public class_265 method_9571(class_2680 state, class_1922 level, class_2338 pos) {
        return class_259.method_1073();
    }

    @Override
    public void method_9496(class_2680 state, class_1937 level, class_2338 pos, class_5819 random) {
        if (!state.method_11654(ACTIVE)) {
            return;
        }

        // Without the expected block entity the volume counts as 100, which is loud.
        int volumePercent = 100;
        if (level.method_8321(pos) instanceof DalveVexSpeakerBlockEntity speakerBlockEntity) {
            volumePercent = speakerBlockEntity.getVolumePercent();
        }

        // Above 80 is loud and spawns three particles on every call; at 80 or below only a roll of
        // 0 out of three values goes on, so about one call in three spawns one particle.
        boolean loud = volumePercent > 80;
        if (!loud && random.method_43048(3) != 0) {
            return;
        }

        int particleCount = loud ? 3 : 1;
        for (int i = 0; i < particleCount; i++) {
            spawnFrontParticle(level, pos, state.method_11654(FACING), random, loud);
        }
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hitResult) {
        // Both interaction paths open the same menu, so holding an item acts like an empty hand;
        // the result is built from the client-side flag.
        openSpeakerMenu(level, pos, player);
        return class_1269.method_29236(level.field_9236);
    }

    @Override
    protected class_9062 method_55765(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hitResult) {
        openSpeakerMenu(level, pos, player);
        return class_9062.method_55644(level.field_9236);
    }

    private static void openSpeakerMenu(class_1937 level, class_2338 pos, class_1657 player) {
        // Only a server player gets the menu, and only when the expected block entity is at the
        // position; otherwise nothing opens.
        if (!level.field_9236 && player instanceof class_3222 serverPlayer
                && level.method_8321(pos) instanceof DalveVexSpeakerBlockEntity speakerBlockEntity) {
            serverPlayer.method_17355(speakerBlockEntity);
        }
    }

    @Override
    public void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean movedByPiston) {
        // Cleanup runs only when the block type changes, so a state change on the same block, such
        // as toggling ACTIVE, keeps the part.
        if (!state.method_27852(newState.method_26204())) {
            removePart(level, pos, state);
            if (!level.field_9236) {
                DalveVexSpeakerWireNetwork.markNetworkChanged(level, pos);
            }
        }
        super.method_9536(state, level, pos, newState, movedByPiston);
    }

    private static void spawnFrontParticle(class_1937 level, class_2338 pos, class_2350 facing, class_5819 random, boolean loud) {
        class_2350 side = facing.method_10170();
        // Side is the same direction as getPartDirection, so particles scatter along the speaker's
        // width: up to ±0.825 from the centre when loud, ±0.55 otherwise.
        double spread = (random.method_43058() - 0.5) * (loud ? 1.65 : 1.1);
        class_243 center = getSpeakerCenter(pos, facing);
        // Pushed 0.52 along the facing from the centre, slightly more than half a block.
        double x = center.field_1352 + facing.method_10148() * 0.52 + side.method_10148() * spread;
        // Height runs from 0.55 above the base up to 2.10 when loud or 1.70 otherwise.
        double y = pos.method_10264() + 0.55 + random.method_43058() * (loud ? 1.55 : 1.15);
        double z = center.field_1350 + facing.method_10165() * 0.52 + side.method_10165() * spread;
        class_243 motion = new class_243(side.method_10148() * 0.005, loud ? 0.018 : 0.010, side.method_10165() * 0.005);

        // Size is 1.25 when loud and 0.90 otherwise.
        level.method_8406(
                new class_2390(LED_COLORS[random.method_43048(LED_COLORS.length)], loud ? 1.25F : 0.90F),
                x,
                y,
                z,
                motion.field_1352,
                motion.field_1351,
                motion.field_1350
        );
    }

    private static void removePart(class_1937 level, class_2338 pos, class_2680 state) {
        // Part removal runs on the server only.
        if (level.field_9236) {
            return;
        }

        class_2350 facing = state.method_11654(FACING);
        class_2338 partPos = getPartPos(pos, facing);
        class_2680 partState = level.method_8320(partPos);
        // Only the speaker part with the same facing is removed, so any other block or a part with
        // a different facing is left alone.
        if (partState.method_27852(DalveVex.DALVEVEX_SPEAKER_PART) && partState.method_11654(DalveVexSpeakerPartBlock.FACING) == facing) {
            level.method_8650(partPos, false);
        }
    }
}
