// Stand-in for the game's HandledScreen (intermediary class_465): a screen for a menu, with a
// background box centred on the screen; the inventory key (E) or closing it closes the menu on both
// sides.
package net.minecraft;

public abstract class class_465<T extends class_1703> extends class_437 {
    /** The key the game binds to the inventory by default. */
    public static final int KEY_INVENTORY = 69;

    protected final T field_2797;
    protected int field_2792;
    protected int field_2779;
    protected int field_2776;
    protected int field_2800;
    /** Where the player inventory label sits; the mod moves it out of sight. */
    protected int field_25270;

    protected class_465(T menu, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = menu;
    }

    public T menu() {
        return field_2797;
    }

    @Override
    protected void method_25426() {
        field_2776 = (width - field_2792) / 2;
        field_2800 = (height - field_2779) / 2;
    }

    /** The screen's background, then the box, the widgets and the foreground drawn relative to the box. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.translate(field_2776, field_2800);
        method_2388(context, mouseX, mouseY);
        context.translate(-field_2776, -field_2800);
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25420(context, mouseX, mouseY, delta);
        method_2389(context, delta, mouseX, mouseY);
    }

    /** Keys the screen and its focused widget leave go to the menu: the inventory key closes it. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (super.method_25404(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (keyCode == KEY_INVENTORY) {
            method_25419();
            return true;
        }
        return false;
    }

    protected abstract void method_2389(class_332 context, float delta, int mouseX, int mouseY);

    protected void method_2388(class_332 context, int mouseX, int mouseY) {
    }

    /** The tooltip of the item under the mouse; these menus have no item slots. */
    protected void method_2380(class_332 context, int mouseX, int mouseY) {
    }

    @Override
    public void method_25419() {
        standin.Game.get().closeMenu();
    }
}
