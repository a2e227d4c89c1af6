// Stand-in for the game's PlayerEntity (intermediary class_1657): the open menu, the inventory
// and the messages the player was shown.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_1657 extends class_1309 {
    public class_1703 field_7512;
    private final class_1661 inventory = new class_1661(this);
    private final List<String> messages = new ArrayList<>();

    public class_1661 getInventory() {
        return inventory;
    }

    /** The stand-in player plays in survival. */
    public boolean method_7337() {
        return false;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        messages.add(message.getString());
    }

    public List<String> messages() {
        return messages;
    }
}
