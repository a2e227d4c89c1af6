// Stand-in for a person at the open screen: clicks, scrolls, types and presses Escape through the
// screen's own input methods, and describes what the screen shows.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

public final class ScreenDriver {
    private ScreenDriver() {
    }

    public static class_437 screen() {
        class_437 screen = class_310.method_1551().field_1755;
        if (screen == null) {
            throw new IllegalStateException("No screen is open");
        }
        return screen;
    }

    /**
     * Clicks the visible, active widget with this label (or the only one whose label starts with it);
     * a label ending in " #n" picks the nth visible widget so labelled, in screen order.
     */
    public static void press(String label) {
        class_437 screen = screen();
        List<class_339> visible = screen.widgets().stream().filter(widget -> widget.field_22764).toList();
        List<class_339> matches = nth(matching(visible, withoutNumber(label)), label);
        if (matches.isEmpty()) {
            throw new IllegalArgumentException("No visible widget labelled '" + label + "' on " + name(screen) + "; visible: " + labels(visible));
        }
        if (matches.size() > 1) {
            List<class_339> active = matches.stream().filter(widget -> widget.field_22763).toList();
            if (active.size() != 1) {
                throw new IllegalArgumentException("Label '" + label + "' is ambiguous on " + name(screen) + ": " + labels(matches));
            }
            matches = active;
        }
        class_339 widget = matches.get(0);
        if (!widget.field_22763) {
            throw new IllegalStateException("Widget '" + label(widget) + "' is inactive");
        }
        click(screen, widget, widget.method_46426() + widget.method_25368() / 2.0, centerY(widget));
    }

    /** Types into the focused text field, else into the only visible one after clicking it. */
    public static void type(String text) {
        class_437 screen = screen();
        class_342 field = screen.method_25399() instanceof class_342 focused && focused.field_22764 ? focused : null;
        if (field == null) {
            List<class_342> fields = new ArrayList<>();
            for (class_339 widget : screen.widgets()) {
                if (widget.field_22764 && widget instanceof class_342 textField) {
                    fields.add(textField);
                }
            }
            if (fields.size() != 1) {
                throw new IllegalStateException("No focused text field, and " + fields.size() + " visible text fields on " + name(screen));
            }
            field = fields.get(0);
            click(screen, field, field.method_46426() + field.method_25368() / 2.0, centerY(field));
        }
        if (!field.editable()) {
            throw new IllegalStateException("Text field '" + label(field) + "' is not editable");
        }
        // As on a keyboard, each character is a key press (letters and digits have their ASCII
        // upper case as key code) and then the typed character; a key that closed the screen ends it.
        for (char chr : text.toCharArray()) {
            screen.method_25404(Character.toUpperCase(chr), 0, 0);
            if (class_310.method_1551().field_1755 != screen) {
                return;
            }
            screen.charTyped(chr);
        }
    }

    /** Clicks the slider whose label starts with this (" #n" as for press) at the place that gives the value 0..1. */
    public static void slider(String label, double value) {
        if (value < 0.0 || value > 1.0) {
            throw new IllegalArgumentException("Slider value must be in 0..1, not " + value);
        }
        class_437 screen = screen();
        List<class_339> sliders = screen.widgets().stream().filter(widget -> widget.field_22764 && widget instanceof class_357).toList();
        String start = withoutNumber(label).toLowerCase(Locale.ROOT);
        List<class_339> matches = nth(sliders.stream().filter(widget -> label(widget).toLowerCase(Locale.ROOT).startsWith(start)).toList(), label);
        if (matches.size() != 1) {
            throw new IllegalArgumentException((matches.isEmpty() ? "No visible slider" : "More than one slider") + " labelled '" + label + "' on " + name(screen) + "; sliders: " + labels(sliders));
        }
        class_357 slider = (class_357) matches.get(0);
        if (!slider.field_22763) {
            throw new IllegalStateException("Slider '" + label(slider) + "' is inactive");
        }
        click(screen, slider, slider.xForValue(value), centerY(slider));
    }

    /** Turns the mouse wheel at a screen position; a positive amount scrolls up. */
    public static boolean scroll(double x, double y, double amount) {
        return screen().method_25401(x, y, 0.0, amount);
    }

    /** Escape, which closes the screen the game's way. */
    public static void close() {
        screen().method_25404(class_437.KEY_ESCAPE, 0, 0);
    }

    /** The screen's name and title, every non-blank text one render draws, then its widgets in order. */
    public static String describe() {
        class_437 screen = screen();
        class_332 context = new class_332();
        screen.method_25394(context, -1, -1, 0.0F);
        StringBuilder out = new StringBuilder();
        out.append(screen.getClass().getSimpleName()).append(" \"").append(screen.field_22785.getString()).append("\"\n");
        out.append("texts (").append(context.fills()).append(" fills):\n");
        for (class_332.DrawnText text : context.texts()) {
            if (text.text().isBlank()) {
                continue;
            }
            out.append(String.format(Locale.ROOT, "  (%d,%d) #%08X %s%n", text.x(), text.y(), text.color(), text.text()));
        }
        out.append("widgets:\n");
        for (class_339 widget : screen.widgets()) {
            out.append("  ").append(kind(widget)).append(" \"").append(widget.method_25369().getString()).append('"');
            out.append(widget.field_22764 ? " visible" : " hidden").append(widget.field_22763 ? " active" : " inactive");
            if (widget instanceof class_357 slider) {
                out.append(String.format(Locale.ROOT, " value=%.4f", slider.value()));
            }
            if (widget instanceof class_342 field) {
                out.append(" text=\"").append(field.method_1882()).append('"').append(field.editable() ? "" : " not-editable");
            }
            if (widget.method_25370()) {
                out.append(" focused");
            }
            out.append('\n');
        }
        return out.toString();
    }

    /** A press and release at one point, as a person clicks; fails if another widget covers the point. */
    private static void click(class_437 screen, class_339 widget, double x, double y) {
        for (class_339 other : screen.widgets()) {
            if (other == widget) {
                break;
            }
            if (other.field_22763 && other.field_22764 && other.contains(x, y)) {
                throw new IllegalStateException("Widget '" + label(widget) + "' is covered at (" + x + "," + y + ") by '" + label(other) + "', which would take the click");
            }
        }
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
    }

    private static List<class_339> matching(List<class_339> widgets, String label) {
        String wanted = label.trim().toLowerCase(Locale.ROOT);
        List<class_339> exact = widgets.stream().filter(widget -> label(widget).toLowerCase(Locale.ROOT).equals(wanted)).toList();
        if (!exact.isEmpty()) {
            return exact;
        }
        return widgets.stream().filter(widget -> label(widget).toLowerCase(Locale.ROOT).startsWith(wanted)).toList();
    }

    /** The label without a trailing " #n". */
    private static String withoutNumber(String label) {
        return label.trim().replaceFirst("\\s+#\\d+$", "");
    }

    /** Only the nth of the matches when the label ends in " #n" (1 is the first), else all of them. */
    private static List<class_339> nth(List<class_339> matches, String label) {
        java.util.regex.Matcher number = java.util.regex.Pattern.compile("\\s#(\\d+)$").matcher(label.trim());
        if (!number.find()) {
            return matches;
        }
        int n = Integer.parseInt(number.group(1));
        return n >= 1 && n <= matches.size() ? List.of(matches.get(n - 1)) : List.of();
    }

    /** The message as a person reads it: trimmed, without the "> " that marks a selected row. */
    private static String label(class_339 widget) {
        String text = widget.method_25369().getString().trim();
        return text.startsWith("> ") ? text.substring(2).trim() : text;
    }

    private static double centerY(class_339 widget) {
        return widget.method_46427() + widget.method_25364() / 2.0;
    }

    private static String kind(class_339 widget) {
        if (widget instanceof class_357) {
            return "slider";
        }
        if (widget instanceof class_342) {
            return "field";
        }
        return widget instanceof class_4185 ? "button" : widget.getClass().getSimpleName();
    }

    private static String labels(List<class_339> widgets) {
        List<String> labels = new ArrayList<>();
        for (class_339 widget : widgets) {
            labels.add("'" + label(widget) + "'" + (widget.field_22763 ? "" : " (inactive)"));
        }
        return labels.toString();
    }

    private static String name(class_437 screen) {
        return screen.getClass().getSimpleName();
    }
}
