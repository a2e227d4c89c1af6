// Stand-in for the game's connection between client and server: payloads cross only through the
// codecs registered for them (encoded to bytes, then decoded on the other side) and reach the
// registered receivers when the host pumps the connection.
package standin;

import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_746;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class Connection {
    private final ArrayDeque<Sent> toServer = new ArrayDeque<>();
    private final ArrayDeque<Sent> toClient = new ArrayDeque<>();
    private final Game game;

    Connection(Game game) {
        this.game = game;
    }

    public void sendToServer(class_8710 payload) {
        toServer.add(encode(PayloadTypeRegistry.playC2S().codecs(), payload));
    }

    public void sendToClient(class_8710 payload) {
        toClient.add(encode(PayloadTypeRegistry.playS2C().codecs(), payload));
    }

    /** Delivers what was sent; returns whether anything was. */
    boolean deliver() {
        boolean delivered = false;
        // Payloads arrive only when the host calls this, whereas the game's connection carries
        // them over the network as they are sent. A server receiver's reply to the client arrives
        // in this same call, but a client receiver's message to the server waits for the next one,
        // which the true result lets the host make.
        while (!toServer.isEmpty()) {
            Sent sent = toServer.removeFirst();
            class_8710 payload = decode(PayloadTypeRegistry.playC2S().codecs(), sent);
            @SuppressWarnings("unchecked")
            ServerPlayNetworking.PlayPayloadHandler<class_8710> handler =
                    (ServerPlayNetworking.PlayPayloadHandler<class_8710>) ServerPlayNetworking.receivers().get(sent.id());
            if (handler != null) {
                handler.receive(payload, () -> game.serverPlayer());
            }
            delivered = true;
        }
        while (!toClient.isEmpty()) {
            Sent sent = toClient.removeFirst();
            class_8710 payload = decode(PayloadTypeRegistry.playS2C().codecs(), sent);
            @SuppressWarnings("unchecked")
            ClientPlayNetworking.PlayPayloadHandler<class_8710> handler =
                    (ClientPlayNetworking.PlayPayloadHandler<class_8710>) ClientPlayNetworking.receivers().get(sent.id());
            if (handler != null) {
                handler.receive(payload, new ClientPlayNetworking.Context() {
                    @Override
                    public class_310 client() {
                        return class_310.method_1551();
                    }

                    @Override
                    public class_746 player() {
                        return game.clientPlayer();
                    }
                });
            }
            delivered = true;
        }
        return delivered;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Sent encode(Map<class_2960, class_9139<? super class_9129, ? extends class_8710>> codecs, class_8710 payload) {
        class_2960 id = payload.method_56479().id();
        class_9139 codec = codecs.get(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload " + id + " has no registered codec for this direction");
        }
        class_9129 buf = new class_9129(Unpooled.buffer());
        codec.encode(buf, payload);
        return new Sent(id, buf);
    }

    private static class_8710 decode(Map<class_2960, class_9139<? super class_9129, ? extends class_8710>> codecs, Sent sent) {
        class_8710 payload = codecs.get(sent.id()).decode(sent.buf());
        if (sent.buf().buf().isReadable()) {
            throw new IllegalStateException("Payload " + sent.id() + " was larger than its codec read (" + sent.buf().buf().readableBytes() + " bytes left)");
        }
        return payload;
    }

    private record Sent(class_2960 id, class_9129 buf) {
    }
}
