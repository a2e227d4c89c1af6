// Stand-in for the game's SoundInstance (intermediary class_1113): a sound the sound manager plays,
// with the sound it chose, its volume and its position.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public interface class_1113 {
    /** Picks the sound to play (read back with sound()) and returns its set. */
    class_1146 method_4783(class_1144 soundManager);

    /** Whether the sound plays even while silent; the stand-in plays every sound regardless. */
    default boolean method_4785() {
        return false;
    }

    @Nullable
    class_1111 sound();

    float volume();

    double x();

    double y();

    double z();

    /** How the volume falls with distance. */
    enum class_1114 {
        /** Linear fall-off. */
        field_5478
    }
}
