// Stand-in for the game's TextFieldWidget (intermediary class_342): one line of editable text with a
// maximum length; typing, at the end of the text, needs it visible, focused and editable, and every
// change is passed to its change listener.
package net.minecraft;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private boolean editable = true;
    @Nullable
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.textRenderer = textRenderer;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            change(text.substring(0, maxLength));
        }
    }

    public void method_1852(String text) {
        change(text.length() > maxLength ? text.substring(0, maxLength) : text);
    }

    public String method_1882() {
        return text;
    }

    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    public void method_1888(boolean editable) {
        this.editable = editable;
    }

    public boolean editable() {
        return editable;
    }

    private void change(String newText) {
        // An unchanged text skips the listener here, whereas the game's field calls it on every
        // set.
        if (newText.equals(text)) {
            return;
        }
        text = newText;
        if (changedListener != null) {
            changedListener.accept(text);
        }
    }

    public boolean method_20315() {
        return field_22764 && editable && method_25370();
    }

    @Override
    public boolean charTyped(char chr) {
        if (!method_20315() || Character.isISOControl(chr)) {
            return false;
        }
        if (text.length() < maxLength) {
            change(text + chr);
        }
        return true;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426();
        int y = method_46427();
        context.method_25294(x, y, x + method_25368(), y + method_25364(), method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(x + 1, y + 1, x + method_25368() - 1, y + method_25364() - 1, 0xFF000000);
        context.method_51433(textRenderer, textRenderer.method_27523(text, method_25368() - 8), x + 4, y + (method_25364() - 8) / 2, editable ? 0xFFE0E0E0 : 0xFF707070, true);
    }
}
