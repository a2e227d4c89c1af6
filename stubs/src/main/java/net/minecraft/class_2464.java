// Stand-in for the game's BlockRenderType (intermediary class_2464).
package net.minecraft;

public enum class_2464 {
    MODEL,
    field_11455
}
