// Stand-in for the game's Screen (intermediary class_437): a title, the client, the text renderer,
// the screen size and its widgets; clicks, keys and typed text go to the widgets, Escape closes it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class class_437 {
    public static final int KEY_ESCAPE = 256;
    /** The colour that darkens the world behind a screen. */
    public static final int DARKENING = 0xC0101010;

    public final class_2561 field_22785;
    @Nullable
    public class_310 field_22787;
    public class_327 field_22793;
    public int width;
    public int height;
    private final List<class_339> widgets = new ArrayList<>();
    @Nullable
    private class_339 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Shows the screen in a client window of this size: it is laid out again from scratch. */
    public void open(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.width = width;
        this.height = height;
        this.field_22793 = client.textRenderer();
        widgets.clear();
        focused = null;
        dragging = false;
        method_25426();
    }

    /** Called when another screen replaces this one or it is closed. */
    public void removed() {
    }

    /** The client tick while this screen is open. */
    public void tickScreen() {
        method_37432();
    }

    protected void method_25426() {
    }

    public void method_37432() {
    }

    protected <T extends class_339> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }

    protected void method_48265(class_339 widget) {
        setFocused(widget);
    }

    public List<class_339> widgets() {
        return List.copyOf(widgets);
    }

    @Nullable
    public class_339 method_25399() {
        return focused;
    }

    public void setFocused(@Nullable class_339 widget) {
        if (focused != null) {
            focused.setFocused(false);
        }
        focused = widget;
        if (widget != null) {
            widget.setFocused(true);
        }
    }

    /** The background first, then the widgets. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_339 widget : widgets) {
            widget.method_25394(context, mouseX, mouseY, delta);
        }
    }

    /** Darkens the world behind the screen. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, width, height, DARKENING);
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** The first widget that takes the click gets the focus, and a left click starts a drag. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (class_339 widget : widgets) {
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                setFocused(widget);
                dragging = button == 0;
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        boolean wasDragging = dragging;
        dragging = false;
        return wasDragging && focused != null && focused.mouseReleased(mouseX, mouseY, button);
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    /** Escape closes the screen; any other key goes to the focused widget. */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == KEY_ESCAPE) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char chr) {
        return focused != null && focused.charTyped(chr);
    }
}
