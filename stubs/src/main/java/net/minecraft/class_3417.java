// Stand-in for the game's SoundEvents (intermediary class_3417): the music discs the mod names.
package net.minecraft;

public final class class_3417 {
    public static final class_6880<class_3414> field_14592 = disc("music_disc.13");
    public static final class_6880<class_3414> field_14744 = disc("music_disc.cat");
    public static final class_6880<class_3414> field_14829 = disc("music_disc.blocks");
    public static final class_6880<class_3414> field_15039 = disc("music_disc.chirp");

    private class_3417() {
    }

    private static class_6880<class_3414> disc(String path) {
        return new class_6880<>(class_3414.method_47908(class_2960.method_60656(path)));
    }
}
