// Stand-in for the game's DrawContext (intermediary class_332): keeps what it is asked to draw,
// every text with its position and colour and the colour of each fill, so a run can print a screen.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    /** One drawn text, at its position on the screen. */
    public record DrawnText(String text, int x, int y, int color) {
    }

    private final List<DrawnText> texts = new ArrayList<>();
    private final List<Integer> fillColors = new ArrayList<>();
    private int offsetX;
    private int offsetY;

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        fillColors.add(color);
    }

    public void method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        texts.add(new DrawnText(text, x + offsetX, y + offsetY, color));
    }

    public void method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        method_51433(textRenderer, text.getString(), x, y, color, shadow);
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        String string = text.getString();
        method_51433(textRenderer, string, centerX - textRenderer.method_1727(string) / 2, y, color, true);
    }

    /** Draws text broken into lines at word boundaries so that each line fits the width. */
    public void method_51440(class_327 textRenderer, class_2561 text, int x, int y, int width, int color) {
        int lineY = y;
        for (String line : wrap(textRenderer, text.getString(), width)) {
            method_51433(textRenderer, line, x, lineY, color, false);
            lineY += textRenderer.field_2000;
        }
    }

    private static List<String> wrap(class_327 textRenderer, String text, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && textRenderer.method_1727(candidate) > width) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        lines.add(line.toString());
        return lines;
    }

    /** Moves later drawing by this much, as a screen does for its foreground. */
    public void translate(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }

    public List<DrawnText> texts() {
        return List.copyOf(texts);
    }

    public int fills() {
        return fillColors.size();
    }

    /** How many fills had this colour. */
    public int fills(int color) {
        return (int) fillColors.stream().filter(fill -> fill == color).count();
    }
}
