// Stand-in for Fabric API's ServerPlayNetworking: receivers for client payloads, and sending to a
// player's client through the stand-in connection.
package net.fabricmc.fabric.api.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playC2S().codecs().containsKey(type.id())) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name " + type.id());
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static Map<class_2960, PlayPayloadHandler<?>> receivers() {
        return RECEIVERS;
    }

    public static void send(class_3222 player, class_8710 payload) {
        // The player argument is ignored here, while Fabric sends the payload to that player's own
        // connection.
        standin.Game.get().connection().sendToClient(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_3222 player();
    }
}
