// Stand-in for the game's MinecraftClient (intermediary class_310): the client world, player,
// open screen, sound manager and camera.
package net.minecraft;

import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public class class_310 {
    /** The scaled size of the game window that screens are laid out in. */
    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 270;
    private static final class_310 INSTANCE = new class_310();

    @Nullable
    public class_638 field_1687;
    @Nullable
    public class_746 field_1724;
    @Nullable
    public class_437 field_1755;
    @Nullable
    public class_1297 field_1719;
    @Nullable
    private class_634 networkHandler;
    private final class_1144 soundManager = new class_1144();
    private final class_327 textRenderer = new class_327();

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_327 textRenderer() {
        return textRenderer;
    }

    @Nullable
    public class_634 method_1562() {
        return networkHandler;
    }

    public void setNetworkHandler(@Nullable class_634 networkHandler) {
        this.networkHandler = networkHandler;
    }

    public Function<class_2960, class_1058> method_1549(class_2960 atlas) {
        return class_1058::new;
    }

    /** Opens a screen, or closes the open one with null; the old screen is told it was removed. */
    public void method_1507(@Nullable class_437 screen) {
        class_437 old = field_1755;
        field_1755 = screen;
        if (old != null && old != screen) {
            old.removed();
        }
        if (screen != null) {
            screen.open(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    /** Runs a task on the client thread; the stand-in has only that thread, so it runs now. */
    public void execute(Runnable task) {
        task.run();
    }
}
