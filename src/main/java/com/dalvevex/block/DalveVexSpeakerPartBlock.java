/*
 * Acts as the passive second half of the two-block speaker: it stores only a horizontal facing and
 * finds the main block at DalveVexSpeakerBlock.getMainPos(pos, facing). Its outline and collision
 * shapes are the main block's footprint shape. Using it on the server opens the main block
 * entity's menu, and picking it gives the speaker item. When it is replaced by a different block,
 * it breaks the main block as well, but only if that block is still a speaker with the same
 * facing. Its facing must therefore always match the main block's, which is why rotate and mirror
 * turn it the same way.
 */
package com.dalvevex.block;

import com.mojang.serialization.MapCodec;
import com.dalvevex.DalveVex;
import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;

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
import net.minecraft.class_2470;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2753;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4538;
import net.minecraft.class_4970;

/**
 * The second half of the speaker, beside the main block. It has no item and no block entity; it
 * finds its main block through DalveVexSpeakerBlock.getMainPos.
 */
public class DalveVexSpeakerPartBlock extends class_2383 {
    /**
     * The constructor takes only the properties, so the codec can be built straight from it and
     * returned by method_53969.
     */
    public static final MapCodec<DalveVexSpeakerPartBlock> CODEC = method_54094(DalveVexSpeakerPartBlock::new);
    /**
     * Reuses the parent class's horizontal facing property instead of declaring a new one.
     */
    public static final class_2753 FACING = class_2383.field_11177;

    public DalveVexSpeakerPartBlock(class_4970.class_2251 properties) {
        super(properties);
        // The default state faces north. Whatever places the part must give it the main block's
        // facing, or getMainPos will point at the wrong block.
        method_9590(field_10647.method_11664().method_11657(FACING, class_2350.field_11043));
    }

    @Override
    protected MapCodec<? extends class_2383> method_53969() {
        return CODEC;
    }

    @Override
    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        // Turns the stored facing with the rotation, so east rotated clockwise by 90 degrees
        // becomes south, matching the main block.
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    @Override
    public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        // The mirror is turned into a rotation of the current facing: front-back turns east into
        // west, while left-right leaves east as it is.
        return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // Without this registration, the facing set in the constructor and read elsewhere would
        // not be a property of this block's states.
        builder.method_11667(FACING);
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        // Uses the same footprint as the main block, so the two halves are targeted as one object.
        return DalveVexSpeakerBlock.FOOTPRINT_SHAPE;
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        // Collision uses the same footprint as the outline, so the player is blocked exactly where
        // the part is drawn.
        return DalveVexSpeakerBlock.FOOTPRINT_SHAPE;
    }

    @Override
    public class_265 method_9571(class_2680 state, class_1922 level, class_2338 pos) {
        // This three-argument shape query gives an empty shape rather than the footprint.
        return class_259.method_1073();
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hitResult) {
        // Opens the main speaker's menu, so either half shows the same speaker.
        class_2338 mainPos = DalveVexSpeakerBlock.getMainPos(pos, state.method_11654(FACING));
        // A menu opens only on the server, for a server player, and only if the main position
        // still holds the speaker block entity. If the main block is gone, using the part does
        // nothing.
        if (!level.field_9236 && player instanceof class_3222 serverPlayer
                && level.method_8321(mainPos) instanceof DalveVexSpeakerBlockEntity speakerBlockEntity) {
            serverPlayer.method_17355(speakerBlockEntity);
        }
        // Returns a success on the client side and a consumed result on the server side, whether
        // or not a menu opened.
        return class_1269.method_29236(level.field_9236);
    }

    @Override
    public class_1799 method_9574(class_4538 level, class_2338 pos, class_2680 state) {
        // A part yields the speaker's item.
        return new class_1799(DalveVex.DALVEVEX_SPEAKER_ITEM);
    }

    @Override
    public void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean moving) {
        // A change to a state of this same block, such as a new facing, does not count as removal.
        // Only a different block (air after breaking, for example) takes the main block with it.
        if (!state.method_27852(newState.method_26204())) {
            removeMain(level, pos, state);
        }
        // The parent's removal handling runs after the main block is broken.
        super.method_9536(state, level, pos, newState, moving);
    }

    private static void removeMain(class_1937 level, class_2338 pos, class_2680 state) {
        // The client does nothing here and only receives the world changes the server makes.
        if (level.field_9236) {
            return;
        }
        class_2350 facing = state.method_11654(FACING);
        // For a part at -1 64 0 facing south, this is 0 64 0, where the main block was placed.
        class_2338 mainPos = DalveVexSpeakerBlock.getMainPos(pos, facing);
        class_2680 mainState = level.method_8320(mainPos);
        // Only the speaker this part belongs to, with the same facing, is taken with it.
        if (mainState.method_27852(DalveVex.DALVEVEX_SPEAKER) && mainState.method_11654(DalveVexSpeakerBlock.FACING) == facing) {
            // The true flag makes the main block drop its loot, so breaking either half still
            // returns the speaker item.
            level.method_22352(mainPos, true);
        }
    }
}
