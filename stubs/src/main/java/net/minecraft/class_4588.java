// Stand-in for the game's VertexConsumer (intermediary class_4588): counts the vertices it gets, keeps
// the colours they carry and how far the farthest one lies from the block's corner.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_4588 {
    private int vertices;
    private float reach;
    private final Set<String> colours = new LinkedHashSet<>();

    public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        vertices++;
        reach = Math.max(reach, matrix.transformPosition(new Vector3f(x, y, z)).length());
        return this;
    }

    public class_4588 method_1336(int red, int green, int blue, int alpha) {
        colours.add(String.format("#%02X%02X%02X", red & 0xFF, green & 0xFF, blue & 0xFF));
        return this;
    }

    public class_4588 method_22913(float u, float v) {
        return this;
    }

    public class_4588 method_22922(int overlay) {
        return this;
    }

    public class_4588 method_60803(int light) {
        return this;
    }

    public class_4588 method_22914(float x, float y, float z) {
        return this;
    }

    public int vertices() {
        return vertices;
    }

    /** The distance in blocks from the block's corner to the farthest vertex. */
    public float reach() {
        return reach;
    }

    /** The distinct colours as #RRGGBB, in the order first seen. */
    public Set<String> colours() {
        return colours;
    }
}
