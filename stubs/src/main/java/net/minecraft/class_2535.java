// Stand-in for the game's ClientConnection (intermediary class_2535).
package net.minecraft;

public final class class_2535 {
}
