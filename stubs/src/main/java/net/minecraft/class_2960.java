// Stand-in for the game's Identifier (intermediary class_2960): a namespaced id.
package net.minecraft;

public record class_2960(String namespace, String path) {
    public static class_2960 method_60655(String namespace, String path) {
        // Unlike the game, invalid characters are not rejected here.
        return new class_2960(namespace, path);
    }

    public static class_2960 method_60656(String path) {
        return new class_2960("minecraft", path);
    }

    public static class_2960 parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? method_60656(id) : new class_2960(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
