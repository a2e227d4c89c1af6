// Stand-in for the game's SliderWidget (intermediary class_357): a value 0..1 set by clicking along
// it; a changed value is applied, and the message is updated.
package net.minecraft;

public abstract class class_357 extends class_339 {
    /** Half the width of the handle: the value runs from this far inside the left edge to as far inside the right. */
    private static final int HANDLE_HALF_WIDTH = 4;

    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    @Override
    public void method_25348(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    private void setValueFromMouse(double mouseX) {
        double value = (mouseX - (method_46426() + HANDLE_HALF_WIDTH)) / (method_25368() - 2 * HANDLE_HALF_WIDTH);
        double old = field_22753;
        field_22753 = class_3532.method_15350(value, 0.0, 1.0);
        if (old != field_22753) {
            method_25344();
        }
        method_25346();
    }

    /** The x on the slider where a click sets this value. */
    public double xForValue(double value) {
        return method_46426() + HANDLE_HALF_WIDTH + value * (method_25368() - 2 * HANDLE_HALF_WIDTH);
    }

    public double value() {
        return field_22753;
    }
}
