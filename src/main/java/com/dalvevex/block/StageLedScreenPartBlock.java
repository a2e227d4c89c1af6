/*
 * Defines a part block whose FACING, X_OFFSET and Y_OFFSET properties record where it sits
 * relative to a StageLedScreenBlock main block, so getMainPos can walk back to it. Using a part
 * opens the menu of the main block's group, and removing a part removes the main block it points
 * to. StageLedScreenBlock.removeLegacyParts covers the other direction, clearing matching parts
 * when the main block goes.
 */
package com.dalvevex.block;

import com.mojang.serialization.MapCodec;
import com.dalvevex.DalveVex;
import com.dalvevex.block.entity.StageLedScreenBlockEntity;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_2415;
import net.minecraft.class_2464;
import net.minecraft.class_2470;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2753;
import net.minecraft.class_2758;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4538;
import net.minecraft.class_4970;

/**
 * Legacy invisible part of a multi-block screen, pointing back to its main block by offset.
 */
public class StageLedScreenPartBlock extends class_2383 {
    public static final MapCodec<StageLedScreenPartBlock> CODEC = method_54094(StageLedScreenPartBlock::new);
    public static final class_2753 FACING = class_2383.field_11177;
    /**
     * Offset ranges follow the main block's footprint: x from 0 to 2 and y from 0 to 1.
     */
    public static final class_2758 X_OFFSET = class_2758.method_11867("x_offset", 0, StageLedScreenBlock.WIDTH_BLOCKS - 1);
    public static final class_2758 Y_OFFSET = class_2758.method_11867("y_offset", 0, StageLedScreenBlock.HEIGHT_BLOCKS - 1);

    public StageLedScreenPartBlock(class_4970.class_2251 properties) {
        super(properties);
        // The default Y_OFFSET is HEIGHT_BLOCKS - 1, which is 1.
        method_9590(field_10647.method_11664()
                .method_11657(FACING, class_2350.field_11043)
                .method_11657(X_OFFSET, 0)
                .method_11657(Y_OFFSET, StageLedScreenBlock.HEIGHT_BLOCKS - 1));
    }

    @Override
    protected MapCodec<? extends class_2383> method_53969() {
        return CODEC;
    }

    @Override
    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11455;
    }

    @Override
    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    @Override
    public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING, X_OFFSET, Y_OFFSET);
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return StageLedScreenBlock.getCellShape(state.method_11654(FACING));
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return StageLedScreenBlock.getCellShape(state.method_11654(FACING));
    }

    @Override
    public class_265 method_9584(class_2680 state, class_1922 level, class_2338 pos) {
        return StageLedScreenBlock.getCellShape(state.method_11654(FACING));
    }

    @Override
    public class_265 method_26159(class_2680 state, class_1922 level, class_2338 pos,
            class_3726 context) {
        return StageLedScreenBlock.getCellShape(state.method_11654(FACING));
    }

    @Override
    public class_265 method_9571(class_2680 state, class_1922 level, class_2338 pos) {
        // Same empty occlusion shape as StageLedScreenBlock.
        return class_259.method_1073();
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player,
            class_3965 hitResult) {
        if (!level.field_9236 && player instanceof class_3222 serverPlayer) {
            class_2350 facing = state.method_11654(FACING);
            class_2338 mainPos = getMainPos(pos, state);
            // If the main block is gone or faces another way, findGroupRoot returns mainPos
            // itself, and a menu opens only if the block entity there is a
            // StageLedScreenBlockEntity.
            class_2338 groupPos = StageLedScreenBlock.findGroupRoot(level, mainPos, facing);
            if (level.method_8321(groupPos) instanceof StageLedScreenBlockEntity screenBlockEntity) {
                // The clicked part's own position, not mainPos, is passed as the opened position.
                StageLedScreenBlock.openScreen(serverPlayer, screenBlockEntity, groupPos, pos.method_10062());
            }
        }
        return class_1269.method_29236(level.field_9236);
    }

    @Override
    public class_1799 method_9574(class_4538 level, class_2338 pos, class_2680 state) {
        // Yields the screen's item, not a part item.
        return new class_1799(DalveVex.STAGE_LED_SCREEN_ITEM);
    }

    @Override
    public class_2680 method_9576(class_1937 level, class_2338 pos, class_2680 state, class_1657 player) {
        // dropBlock is true only when level.field_9236 and player.method_7337 are both false; when
        // field_9236 is true removeMain returns at once, so the else branch matters only for the
        // method_7337 case.
        if (!level.field_9236 && !player.method_7337()) {
            removeMain(level, pos, state, true);
        } else {
            removeMain(level, pos, state, false);
        }
        return super.method_9576(level, pos, state, player);
    }

    @Override
    public void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean moving) {
        // If the main block has already been removed, the checks in removeMain find no matching
        // screen and nothing is removed again.
        if (!state.method_27852(newState.method_26204())) {
            removeMain(level, pos, state, true);
        }
        super.method_9536(state, level, pos, newState, moving);
    }

    /**
     * Inverse of StageLedScreenBlock.getCellPos: a part with offsets (2, 1) reaches its main block
     * two blocks back against the side direction and one block down.
     */
    public static class_2338 getMainPos(class_2338 partPos, class_2680 state) {
        class_2350 facing = state.method_11654(FACING);
        int xOffset = state.method_11654(X_OFFSET);
        int yOffset = state.method_11654(Y_OFFSET);
        return partPos.method_10079(StageLedScreenBlock.getSideDirection(facing).method_10153(), xOffset)
                .method_10087(yOffset);
    }

    private static void removeMain(class_1937 level, class_2338 pos, class_2680 state, boolean dropBlock) {
        if (level.field_9236) {
            return;
        }
        class_2350 facing = state.method_11654(FACING);
        class_2338 mainPos = getMainPos(pos, state);
        class_2680 mainState = level.method_8320(mainPos);
        // The main block is removed only if it is a screen with the same facing and getCellPos
        // from it with this part's offsets lands back on pos, so a leftover part cannot remove an
        // unrelated screen.
        if (mainState.method_27852(DalveVex.STAGE_LED_SCREEN)
                && mainState.method_11654(StageLedScreenBlock.FACING) == facing
                && StageLedScreenBlock.getCellPos(mainPos, facing,
                state.method_11654(X_OFFSET), state.method_11654(Y_OFFSET)).equals(pos)) {
            level.method_22352(mainPos, dropBlock);
        }
    }
}
