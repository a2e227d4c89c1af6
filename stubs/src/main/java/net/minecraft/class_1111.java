// Stand-in for the game's Sound (intermediary class_1111): one sound file of a sound set, streamed
// or loaded whole.
package net.minecraft;

public class class_1111 {
    private final class_2960 id;
    private final boolean stream;

    public class_1111(class_2960 id, class_5862 volume, class_5862 pitch, int weight, class_1112 type,
                      boolean stream, boolean preload, int attenuation) {
        this.id = id;
        this.stream = stream;
    }

    public class_2960 id() {
        return id;
    }

    /** The file the sound loader reads: sounds/PATH.ogg in the id's namespace. */
    public class_2960 location() {
        return new class_2960(id.namespace(), "sounds/" + id.path() + ".ogg");
    }

    public boolean streamed() {
        return stream;
    }

    /** What a sound entry names. */
    public enum class_1112 {
        /** A sound file. */
        field_5474
    }
}
