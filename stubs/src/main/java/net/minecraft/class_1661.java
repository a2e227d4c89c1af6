// Stand-in for the game's PlayerInventory (intermediary class_1661): only its player.
package net.minecraft;

public final class class_1661 {
    public final class_1657 field_7546;

    public class_1661(class_1657 player) {
        this.field_7546 = player;
    }
}
