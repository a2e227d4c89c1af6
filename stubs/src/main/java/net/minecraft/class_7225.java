// Stand-in for the game's RegistryWrapper (intermediary class_7225) and its WrapperLookup (class_7874).
package net.minecraft;

public interface class_7225 {
    final class class_7874 {
        public static final class_7874 STANDIN = new class_7874();

        private class_7874() {
        }
    }
}
