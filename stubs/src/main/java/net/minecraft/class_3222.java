// Stand-in for the game's ServerPlayerEntity (intermediary class_3222): opening a menu goes to the
// host, which creates it here and opens it on the client.
package net.minecraft;

import java.util.OptionalInt;

public class class_3222 extends class_1657 {
    public OptionalInt method_17355(class_3908 factory) {
        return standin.Game.get().openMenu(this, factory);
    }
}
