// Stand-in for the game's Util (intermediary class_156): the worker executor. The game runs its
// tasks on worker threads; the stand-in keeps them and runs them at the next client tick, so a
// task's result arrives later than the call that started it, and every run is the same.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class class_156 {
    private static final ArrayDeque<Runnable> PENDING = new ArrayDeque<>();

    private class_156() {
    }

    public static Executor method_18349() {
        return PENDING::add;
    }

    /** Runs the worker tasks started so far. */
    public static void runWorkerTasks() {
        for (Runnable task = PENDING.poll(); task != null; task = PENDING.poll()) {
            task.run();
        }
    }
}
