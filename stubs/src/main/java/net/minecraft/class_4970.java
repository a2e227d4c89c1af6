// Stand-in for the game's AbstractBlock (intermediary class_4970): the block hooks the mod
// overrides, with plain defaults, and the block Settings (class_2251).
package net.minecraft;

import com.mojang.serialization.MapCodec;

import java.util.function.ToIntFunction;

import org.jetbrains.annotations.Nullable;

public abstract class class_4970 {
    protected final class_2251 settings;

    protected class_4970(class_2251 settings) {
        this.settings = settings;
    }

    protected abstract MapCodec<? extends class_2248> method_53969();

    public boolean opaque() {
        return !settings.nonOpaque;
    }

    public int luminance(class_2680 state) {
        return settings.luminance.applyAsInt(state);
    }

    @Nullable
    public class_2680 method_9605(class_1750 context) {
        return ((class_2248) this).method_9564();
    }

    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
    }

    public void method_9615(class_2680 state, class_1937 world, class_2338 pos, class_2680 oldState, boolean moved) {
    }

    /** Removes the block entity when the block itself changes. */
    public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        if (state.method_26204() instanceof class_2343 && !state.method_27852(newState.method_26204())) {
            world.removeBlockEntity(pos);
        }
    }

    public class_2680 method_9576(class_1937 world, class_2338 pos, class_2680 state, class_1657 player) {
        return state;
    }

    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        return class_1269.PASS;
    }

    protected class_9062 method_55765(class_1799 stack, class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        return class_9062.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /** The host's right click: the item hook first, then the plain use hook when the item passes. */
    public class_1269 use(class_1799 stack, class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_3965 hit) {
        // Always passes the main hand, so the off hand is never tried, whereas the game tries the
        // off hand when the main hand's use passes.
        class_9062 result = method_55765(stack, state, world, pos, player, class_1268.field_5808, hit);
        return result == class_9062.PASS_TO_DEFAULT_BLOCK_INTERACTION ? method_55766(state, world, pos, player, hit) : result.toActionResult();
    }

    public class_1799 method_9574(class_4538 world, class_2338 pos, class_2680 state) {
        return new class_1799((class_2248) this);
    }

    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        return state;
    }

    public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        return state;
    }

    public class_2464 method_9604(class_2680 state) {
        return class_2464.MODEL;
    }

    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return class_259.method_1077();
    }

    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return method_9530(state, world, pos, context);
    }

    public class_265 method_9584(class_2680 state, class_1922 world, class_2338 pos) {
        return method_9530(state, world, pos, class_3726.method_16194());
    }

    public class_265 method_26159(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return method_9549(state, world, pos, context);
    }

    public class_265 method_9571(class_2680 state, class_1922 world, class_2338 pos) {
        return class_259.method_1073();
    }

    public void method_9496(class_2680 state, class_1937 world, class_2338 pos, class_5819 random) {
    }

    public static class class_2251 {
        private boolean nonOpaque;
        private ToIntFunction<class_2680> luminance = state -> 0;

        private class_2251() {
        }

        public static class_2251 method_9637() {
            return new class_2251();
        }

        /**
         * Ignores the map colour, which the game's Settings keeps for the block.
         */
        public class_2251 method_31710(class_3620 mapColor) {
            return this;
        }

        /**
         * Ignores hardness and resistance, which set breaking time and explosion resistance in the
         * game.
         */
        public class_2251 method_9629(float hardness, float resistance) {
            return this;
        }

        public class_2251 method_22488() {
            this.nonOpaque = true;
            return this;
        }

        public class_2251 method_9631(ToIntFunction<class_2680> luminance) {
            this.luminance = luminance;
            return this;
        }

        /**
         * Ignores the sound group, which in the game picks the block's step, break and place
         * sounds.
         */
        public class_2251 method_9626(class_2498 soundGroup) {
            return this;
        }
    }
}
