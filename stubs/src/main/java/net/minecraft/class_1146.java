// Stand-in for the game's WeightedSoundSet (intermediary class_1146): the sounds registered under
// one sound id.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class class_1146 {
    private final class_2960 id;
    private final List<class_1111> sounds = new ArrayList<>();

    public class_1146(class_2960 id, @Nullable String subtitle) {
        this.id = id;
    }

    public void method_4885(class_1111 sound) {
        sounds.add(sound);
    }
}
