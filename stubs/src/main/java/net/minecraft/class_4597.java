// Stand-in for the game's VertexConsumerProvider (intermediary class_4597): one recording vertex
// consumer per render layer, and the texts the text renderer drew into it.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_4597 {
    private final Map<class_1921, class_4588> buffers = new LinkedHashMap<>();
    private final List<DrawnText> texts = new ArrayList<>();

    public class_4588 getBuffer(class_1921 layer) {
        return buffers.computeIfAbsent(layer, key -> new class_4588());
    }

    public void addText(String text, float x, float y, int width, int argb) {
        texts.add(new DrawnText(text, x, y, width, argb));
    }

    public Map<class_1921, class_4588> buffers() {
        return buffers;
    }

    public List<DrawnText> texts() {
        return texts;
    }

    /** A text drawn at x, y in font pixels, width pixels wide, in an ARGB colour. */
    public record DrawnText(String text, float x, float y, int width, int argb) {
        public String colour() {
            return String.format("#%06X", argb & 0xFFFFFF);
        }
    }
}
