// Stand-in for the game's World (intermediary class_1937): block states and block entities by
// position, game time and players. Changing a block runs the old block's replaced hook and the new
// block's added hook on the server side, then creates or updates the block entity.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public abstract class class_1937 implements class_4538 {
    public final boolean field_9236;
    private final Map<class_2338, class_2680> states = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new LinkedHashMap<>();
    private final List<class_1657> players = new ArrayList<>();
    private final class_2784 worldBorder = new class_2784();
    private long time;

    protected class_1937(boolean client) {
        this.field_9236 = client;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return states.getOrDefault(pos, class_2246.field_10124.method_9564());
    }

    @Nullable
    @Override
    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    @Override
    public boolean method_22340(class_2338 pos) {
        // Every position counts as loaded here, where the game answers false for an unloaded
        // chunk.
        return true;
    }

    /**
     * Flag 1 is ignored here; in the game it makes the server update the neighbouring blocks.
     */
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        class_2680 oldState = method_8320(pos);
        if (oldState == state) {
            return false;
        }
        if (state.method_26215()) {
            states.remove(pos);
        } else {
            states.put(pos, state);
        }
        if (!field_9236) {
            oldState.method_26204().method_9536(oldState, this, pos, state, false);
            state.method_26204().method_9615(state, this, pos, oldState, false);
        } else if (!oldState.method_27852(state.method_26204())) {
            removeBlockEntity(pos);
        }
        if (state.method_26204() instanceof class_2343 provider && method_8320(pos) == state) {
            class_2586 blockEntity = blockEntities.get(pos);
            if (blockEntity == null) {
                blockEntity = provider.method_10123(pos, state);
                if (blockEntity != null) {
                    blockEntity.setWorld(this);
                    blockEntities.put(pos, blockEntity);
                }
            } else {
                blockEntity.setCachedState(state);
            }
        }
        if ((flags & 2) != 0) {
            method_8413(pos, oldState, state, flags);
        }
        return true;
    }

    public boolean method_8650(class_2338 pos, boolean move) {
        // Ignores move and always sets air, where the game places the fluid state's block.
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    public boolean method_22352(class_2338 pos, boolean drop) {
        if (method_8320(pos).method_26215()) {
            return false;
        }
        // No drops or break effect, even when drop is true, unlike the game.
        return method_8650(pos, false);
    }

    public void removeBlockEntity(class_2338 pos) {
        class_2586 blockEntity = blockEntities.remove(pos);
        if (blockEntity != null) {
            blockEntity.method_11012();
        }
    }

    /** Tells the players' clients that this position changed; the client world does nothing. */
    public abstract void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags);

    public void method_8406(class_2394 particle, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
    }

    public boolean method_8628(class_2680 state, class_2338 pos, class_3726 context) {
        // Always true; the game refuses a place an entity's collision box blocks.
        return true;
    }

    public class_2784 method_8621() {
        return worldBorder;
    }

    public long method_8510() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public List<? extends class_1657> method_18456() {
        return players;
    }

    public void addPlayer(class_1657 player) {
        players.add(player);
        player.setWorld(this);
    }

    public List<class_2586> blockEntities() {
        return List.copyOf(blockEntities.values());
    }

    /** Runs the ticker each block gives its block entity in this world, as the game does every tick. */
    public void tickBlockEntities() {
        for (class_2586 blockEntity : blockEntities()) {
            if (!blockEntity.method_11015() && blockEntity.method_11010().method_26204() instanceof class_2343 provider) {
                tick(provider, blockEntity);
            }
        }
    }

    private <T extends class_2586> void tick(class_2343 provider, T blockEntity) {
        @SuppressWarnings("unchecked")
        class_2591<T> type = (class_2591<T>) blockEntity.getType();
        class_5558<T> ticker = provider.method_31645(this, blockEntity.method_11010(), type);
        if (ticker != null) {
            ticker.tick(this, blockEntity.method_11016(), blockEntity.method_11010(), blockEntity);
        }
    }
}
