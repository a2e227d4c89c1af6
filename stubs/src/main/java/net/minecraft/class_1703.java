// Stand-in for the game's ScreenHandler (intermediary class_1703): a menu with its type, sync id
// and the integer properties the host sends to the client menu.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_1703 {
    private final class_3917<?> type;
    public final int syncId;
    private final List<class_3913> propertyDelegates = new ArrayList<>();

    protected class_1703(class_3917<?> type, int syncId) {
        this.type = type;
        this.syncId = syncId;
    }

    public class_3917<?> getType() {
        return type;
    }

    protected static void method_17361(class_3913 data, int expectedSize) {
        if (data.method_17389() < expectedSize) {
            throw new IllegalArgumentException("Container data count " + data.method_17389() + " is smaller than expected " + expectedSize);
        }
    }

    protected void method_17360(class_3913 data) {
        propertyDelegates.add(data);
    }

    /** Every tracked property, in the order the menu added them. */
    public int[] properties() {
        List<Integer> values = new ArrayList<>();
        for (class_3913 data : propertyDelegates) {
            for (int i = 0; i < data.method_17389(); i++) {
                values.add(data.method_17390(i));
            }
        }
        return values.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * An index past the last property is silently ignored here, while the game's ScreenHandler
     * looks it up in its property list, which throws.
     */
    public void setProperty(int index, int value) {
        for (class_3913 data : propertyDelegates) {
            if (index < data.method_17389()) {
                data.method_17391(index, value);
                return;
            }
            index -= data.method_17389();
        }
    }

    protected static boolean method_17695(class_3914 context, class_1657 player, class_2248 block) {
        class_2338 pos = context.pos();
        return context.world().method_8320(pos).method_27852(block)
                && player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) <= 64.0;
    }

    public abstract boolean method_7597(class_1657 player);

    public abstract class_1799 method_7601(class_1657 player, int index);
}
