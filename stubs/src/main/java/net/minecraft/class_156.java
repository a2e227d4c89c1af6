// Stand-in for the game's Util (intermediary class_156): the worker executor.
package net.minecraft;

import java.util.concurrent.Executor;

public final class class_156 {
    private class_156() {
    }

    /** The main worker executor; the stand-in runs each task at once on the calling thread. */
    public static Executor method_18349() {
        return Runnable::run;
    }
}
