// Stand-in for the game's Registries (intermediary class_7923).
package net.minecraft;

/**
 * Five registries only; the game's Registries holds many more.
 */
public final class class_7923 {
    public static final class_2378<class_2248> field_41175 = new class_2378<>("block");
    public static final class_2378<class_1792> field_41178 = new class_2378<>("item");
    public static final class_2378<class_2591<?>> field_41181 = new class_2378<>("block_entity_type");
    public static final class_2378<class_3917<?>> field_41187 = new class_2378<>("menu");
    public static final class_2378<class_1761> field_44687 = new class_2378<>("item_group");

    private class_7923() {
    }
}
