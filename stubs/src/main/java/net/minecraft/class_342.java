// Stand-in for the game's TextFieldWidget (intermediary class_342): one line of editable text with a
// cursor and a maximum length; typing needs it visible, focused and editable, and every change is
// passed to its change listener.
package net.minecraft;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class class_342 extends class_339 {
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_HOME = 268;
    public static final int KEY_END = 269;

    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private int cursor;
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
        cursor = this.text.length();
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
        if (newText.equals(text)) {
            return;
        }
        text = newText;
        cursor = Math.min(cursor, text.length());
        if (changedListener != null) {
            changedListener.accept(text);
        }
    }

    private boolean canType() {
        return field_22764 && editable && method_25370();
    }

    /** A click puts the cursor at the end of the text. */
    @Override
    public void method_25348(double mouseX, double mouseY) {
        cursor = text.length();
    }

    @Override
    public boolean charTyped(char chr) {
        if (!canType() || Character.isISOControl(chr)) {
            return false;
        }
        if (text.length() < maxLength) {
            int at = cursor;
            change(text.substring(0, at) + chr + text.substring(at));
            cursor = at + 1;
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode) {
        if (!canType()) {
            return false;
        }
        switch (keyCode) {
            case KEY_BACKSPACE -> {
                if (cursor > 0) {
                    int at = cursor - 1;
                    change(text.substring(0, at) + text.substring(cursor));
                    cursor = at;
                }
            }
            case KEY_DELETE -> {
                if (cursor < text.length()) {
                    change(text.substring(0, cursor) + text.substring(cursor + 1));
                }
            }
            case KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case KEY_RIGHT -> cursor = Math.min(text.length(), cursor + 1);
            case KEY_HOME -> cursor = 0;
            case KEY_END -> cursor = text.length();
            default -> {
                return false;
            }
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
