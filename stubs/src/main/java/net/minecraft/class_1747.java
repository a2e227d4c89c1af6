// Stand-in for the game's BlockItem (intermediary class_1747): places its block through the
// block's placement state and placed hook.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1747 extends class_1792 {
    private static final Map<class_2248, class_1792> BLOCK_ITEMS = new HashMap<>();
    private final class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 settings) {
        super(settings);
        this.block = block;
        BLOCK_ITEMS.put(block, this);
    }

    static class_1792 itemOf(class_2248 block) {
        return BLOCK_ITEMS.get(block);
    }

    public class_2248 method_7711() {
        return block;
    }

    @Override
    public class_1269 useOnBlock(class_1750 context) {
        class_1937 world = context.method_8045();
        class_2338 pos = context.method_8037();
        if (!world.method_8320(pos).method_26166(context)) {
            return class_1269.FAIL;
        }
        class_2680 state = block.method_9605(context);
        if (state == null || !world.method_8628(state, pos, class_3726.method_16194())) {
            return class_1269.FAIL;
        }
        if (!world.method_8652(pos, state, 11)) {
            return class_1269.FAIL;
        }
        block.method_9567(world, pos, world.method_8320(pos), context.player(), context.stack());
        // Unlike the game's BlockItem, the stack is not shrunk and no placement sound plays before
        // the result returns.
        return class_1269.method_29236(world.field_9236);
    }
}
