// Stand-in for the running game: one server world with its player, one client world with its
// player, the connection between them, and the game's tick: server tickers, block updates sent to
// the client world, menu properties sent to the client menu, then the client tick.
package standin;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.minecraft.class_1269;
import net.minecraft.class_156;
import net.minecraft.class_1703;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1750;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_3929;
import net.minecraft.class_3965;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_7225;
import net.minecraft.class_746;
import net.minecraft.class_9129;

public final class Game {
    private static Game instance;

    private final class_3218 serverWorld = new class_3218();
    private final class_638 clientWorld = new class_638();
    private final class_3222 serverPlayer = new class_3222();
    private final class_746 clientPlayer = new class_746();
    private final Connection connection = new Connection(this);
    private final Set<class_2338> pendingUpdates = new LinkedHashSet<>();
    private final Set<class_2338> changed = new LinkedHashSet<>();
    private int nextSyncId;
    private int[] sentProperties;

    private Game() {
    }

    public static Game get() {
        if (instance == null) {
            throw new IllegalStateException("The game has not started");
        }
        return instance;
    }

    /** Creates the two worlds and the player, and connects the client. */
    public static Game start() {
        instance = new Game();
        instance.serverWorld.addPlayer(instance.serverPlayer);
        instance.clientWorld.addPlayer(instance.clientPlayer);
        class_310 client = class_310.method_1551();
        client.field_1687 = instance.clientWorld;
        client.field_1724 = instance.clientPlayer;
        client.field_1719 = instance.clientPlayer;
        client.setNetworkHandler(new class_634());
        instance.standAt(new class_243(0.5, 64.0, 0.5));
        return instance;
    }

    public class_3218 serverWorld() {
        return serverWorld;
    }

    public class_638 clientWorld() {
        return clientWorld;
    }

    public class_3222 serverPlayer() {
        return serverPlayer;
    }

    public class_746 clientPlayer() {
        return clientPlayer;
    }

    public Connection connection() {
        return connection;
    }

    public void standAt(class_243 position) {
        serverPlayer.setPosition(position);
        clientPlayer.setPosition(position);
    }

    /** Uses a block item on a position: the block goes there, facing as the player looks. */
    public class_1269 place(class_1792 item, class_2338 pos, class_2350 playerFacing, class_2350 side) {
        class_1799 stack = new class_1799(item);
        class_1269 result = item.useOnBlock(new class_1750(serverWorld, serverPlayer, stack, pos, playerFacing, side));
        pump();
        return result;
    }

    /** A player breaking a block: the block's break hook, then its removal. */
    public boolean breakBlock(class_2338 pos) {
        class_2680 state = serverWorld.method_8320(pos);
        if (state.method_26215()) {
            return false;
        }
        state.method_26204().method_9576(serverWorld, pos, state, serverPlayer);
        boolean removed = serverWorld.method_8650(pos, false);
        pump();
        return removed;
    }

    /** A right click on a block with an empty hand, on the client and then on the server. */
    public class_1269 use(class_2338 pos, class_2350 side) {
        class_3965 hit = new class_3965(pos, side);
        class_2680 clientState = clientWorld.method_8320(pos);
        clientState.method_26204().use(class_1799.field_8037, clientState, clientWorld, pos, clientPlayer, hit);
        class_2680 state = serverWorld.method_8320(pos);
        class_1269 result = state.method_26204().use(class_1799.field_8037, state, serverWorld, pos, serverPlayer, hit);
        pump();
        return result;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            serverWorld.setTime(serverWorld.method_8510() + 1);
            serverWorld.tickBlockEntities();
            if (serverPlayer.field_7512 != null && !serverPlayer.field_7512.method_7597(serverPlayer)) {
                closeMenu();
            }
            pump();
            clientTick();
            pump();
        }
    }

    private void clientTick() {
        class_310 client = class_310.method_1551();
        clientWorld.setTime(serverWorld.method_8510());
        if (client.field_1755 != null) {
            client.field_1755.tickScreen();
        }
        class_156.runWorkerTasks();
        client.method_1483().tick();
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            listener.onEndTick(client);
        }
    }

    /** Delivers payloads, sends block updates and menu properties, until nothing is left to send. */
    public void pump() {
        boolean busy = true;
        while (busy) {
            busy = connection.deliver();
            busy |= flushBlockUpdates();
            syncMenuProperties();
        }
    }

    public void markForClientUpdate(class_2338 pos) {
        pendingUpdates.add(pos);
        changed.add(pos);
    }

    /** Positions whose blocks changed since the last call. */
    public List<class_2338> takeChanged() {
        List<class_2338> positions = new ArrayList<>(changed);
        changed.clear();
        return positions;
    }

    private boolean flushBlockUpdates() {
        if (pendingUpdates.isEmpty()) {
            return false;
        }
        List<class_2338> positions = new ArrayList<>(pendingUpdates);
        pendingUpdates.clear();
        for (class_2338 pos : positions) {
            clientWorld.method_8652(pos, serverWorld.method_8320(pos), 3);
            class_2586 blockEntity = serverWorld.method_8321(pos);
            if (blockEntity != null && blockEntity.method_38235() instanceof class_2622 packet) {
                class_2586 clientBlockEntity = clientWorld.method_8321(packet.pos());
                if (clientBlockEntity != null) {
                    clientBlockEntity.method_58690(packet.method_11290().copy(), class_7225.class_7874.STANDIN);
                }
            }
        }
        return true;
    }

    /** Opens a menu: made on the server, its opening data sent through the menu type's codec. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public OptionalInt openMenu(class_3222 player, class_3908 factory) {
        if (serverPlayer.field_7512 != null) {
            closeMenu();
        }
        nextSyncId = nextSyncId % 100 + 1;
        class_1703 menu = factory.createMenu(nextSyncId, serverPlayer.getInventory(), serverPlayer);
        if (menu == null) {
            return OptionalInt.empty();
        }
        if (!(menu.getType() instanceof ExtendedScreenHandlerType type) || !(factory instanceof ExtendedScreenHandlerFactory extendedFactory)) {
            throw new IllegalStateException("The stand-in opens only extended menus, not " + menu.getType());
        }
        serverPlayer.field_7512 = menu;
        class_9129 buf = new class_9129(Unpooled.buffer());
        type.getPacketCodec().encode(buf, extendedFactory.getScreenOpeningData(serverPlayer));
        class_1703 clientMenu = type.create(nextSyncId, clientPlayer.getInventory(), type.getPacketCodec().decode(buf));
        clientPlayer.field_7512 = clientMenu;
        sentProperties = null;
        syncMenuProperties();
        class_310.method_1551().method_1507(class_3929.create(clientMenu, clientPlayer.getInventory(), factory.method_5476()));
        return OptionalInt.of(nextSyncId);
    }

    /** Closes the open menu on both sides and the screen showing it. */
    public void closeMenu() {
        serverPlayer.field_7512 = null;
        clientPlayer.field_7512 = null;
        sentProperties = null;
        class_310.method_1551().method_1507(null);
    }

    /** Sends the menu properties that changed, 16 bits each as the game sends them. */
    private void syncMenuProperties() {
        if (serverPlayer.field_7512 == null || clientPlayer.field_7512 == null) {
            return;
        }
        int[] values = serverPlayer.field_7512.properties();
        for (int i = 0; i < values.length; i++) {
            if (sentProperties == null || sentProperties[i] != values[i]) {
                clientPlayer.field_7512.setProperty(i, (short) values[i]);
            }
        }
        sentProperties = values;
    }

    /** The client leaves the game: the disconnect listeners run, then the client drops its world and player. */
    public void disconnect() {
        class_310 client = class_310.method_1551();
        class_634 handler = client.method_1562();
        closeMenu();
        for (ClientPlayConnectionEvents.Disconnect listener : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
            listener.onPlayDisconnect(handler, client);
        }
        client.setNetworkHandler(null);
        client.field_1687 = null;
        client.field_1724 = null;
        client.field_1719 = null;
    }
}
