// Stand-in for the game's ButtonWidget (intermediary class_4185): a click on it runs its press action.
package net.minecraft;

public class class_4185 extends class_339 {
    public static final NarrationSupplier field_40754 = message -> message;
    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, NarrationSupplier narrationSupplier) {
        super(x, y, width, height, message);
        // The narration supplier is ignored here, while the game's button keeps it for narration.
        this.onPress = onPress;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        onPress.onPress(this);
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(method_46426(), method_46427(), method_46426() + method_25368(), method_46427() + method_25364(), 0xFF404040);
        context.method_27534(class_310.method_1551().textRenderer(), method_25369(), method_46426() + method_25368() / 2, method_46427() + (method_25364() - 8) / 2, 0xFFFFFFFF);
    }

    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** What a screen reader says for the button. */
    @FunctionalInterface
    public interface NarrationSupplier {
        class_2561 narrate(class_2561 message);
    }
}
