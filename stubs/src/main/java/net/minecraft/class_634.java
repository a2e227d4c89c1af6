// Stand-in for the game's ClientPlayNetworkHandler (intermediary class_634): present while the
// client is connected.
package net.minecraft;

public final class class_634 {
}
