// Stand-in for the game's ServerWorld (intermediary class_3218): block updates go to the host,
// which sends them to the client world.
package net.minecraft;

public class class_3218 extends class_1937 {
    public class_3218() {
        super(false);
    }

    @Override
    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
        standin.Game.get().markForClientUpdate(pos);
    }
}
