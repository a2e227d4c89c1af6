// Stand-in for the game's ActionResult (intermediary class_1269).
package net.minecraft;

public enum class_1269 {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    public static class_1269 method_29236(boolean client) {
        return client ? SUCCESS : CONSUME;
    }
}
