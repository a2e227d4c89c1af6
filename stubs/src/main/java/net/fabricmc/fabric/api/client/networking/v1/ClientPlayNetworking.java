// Stand-in for Fabric API's ClientPlayNetworking: receivers for server payloads, and sending to the
// server through the stand-in connection.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.playS2C().codecs().containsKey(type.id())) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name " + type.id());
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static Map<class_2960, PlayPayloadHandler<?>> receivers() {
        return RECEIVERS;
    }

    public static void send(class_8710 payload) {
        standin.Game.get().connection().sendToServer(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /**
     * Fabric's Context also offers a response sender; this stub gives only the client and the
     * player.
     */
    public interface Context {
        class_310 client();

        class_746 player();
    }
}
