// Stand-in for the game's ItemActionResult (intermediary class_9062).
package net.minecraft;

/**
 * Lacks the game's CONSUME_PARTIAL and SKIP_DEFAULT_BLOCK_INTERACTION values.
 */
public enum class_9062 {
    SUCCESS,
    CONSUME,
    PASS_TO_DEFAULT_BLOCK_INTERACTION,
    FAIL;

    public static class_9062 method_55644(boolean client) {
        return client ? SUCCESS : CONSUME;
    }

    public class_1269 toActionResult() {
        return switch (this) {
            case SUCCESS -> class_1269.SUCCESS;
            case CONSUME -> class_1269.CONSUME;
            case PASS_TO_DEFAULT_BLOCK_INTERACTION -> class_1269.PASS;
            case FAIL -> class_1269.FAIL;
        };
    }
}
