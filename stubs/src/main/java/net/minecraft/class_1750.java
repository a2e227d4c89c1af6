// Stand-in for the game's ItemPlacementContext (intermediary class_1750): the block goes at the
// clicked position; the player faces a horizontal direction and clicked one face of it.
package net.minecraft;

public record class_1750(class_1937 world, class_1657 player, class_1799 stack, class_2338 pos, class_2350 playerFacing, class_2350 side) {
    public class_1937 method_8045() {
        return world;
    }

    public class_2338 method_8037() {
        return pos;
    }

    public class_2350 method_8042() {
        return playerFacing;
    }

    public class_2350 method_8038() {
        return side;
    }
}
