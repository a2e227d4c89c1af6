// Stand-in for the game's SoundCategory (intermediary class_3419): the volume slider a sound plays under.
package net.minecraft;

public enum class_3419 {
    field_15247
}
