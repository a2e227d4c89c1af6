// Stand-in for the game's RegistryKey (intermediary class_5321).
package net.minecraft;

public record class_5321<T>(class_2960 id) {
}
