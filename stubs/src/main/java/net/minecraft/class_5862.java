// Stand-in for the game's constant float provider (intermediary class_5862): always the same value.
package net.minecraft;

public record class_5862(float value) {
    public static class_5862 method_33908(float value) {
        return new class_5862(value);
    }
}
