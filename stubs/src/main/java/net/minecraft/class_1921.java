// Stand-in for the game's RenderLayer (intermediary class_1921): a named layer for a texture; two
// layers with the same name are equal.
package net.minecraft;

public record class_1921(String name) {
    public static class_1921 method_23578(class_2960 texture) {
        return new class_1921("method_23578 " + texture);
    }

    public static class_1921 method_23580(class_2960 texture) {
        return new class_1921("method_23580 " + texture);
    }

    @Override
    public String toString() {
        return name;
    }
}
