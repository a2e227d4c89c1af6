/*
 * Server-to-client reply that lists the spark fountains on a speaker's wire network, each as a
 * position plus its settings. The compact constructor and the snapshot record copy positions with
 * immutable(), and List.copyOf makes an unmodifiable list copy. Later changes to the caller's list
 * therefore do not reach the packet. Encoding and decoding both cap the entry count at
 * MAX_FOUNTAINS.
 */
package com.dalvevex.network;

import com.dalvevex.spark.SparkFountainSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SpeakerSparkFountainListPacket(BlockPos speakerPos, List<SparkFountainSnapshot> fountains) implements CustomPacketPayload {
    public static final Type<SpeakerSparkFountainListPacket> TYPE = new Type<>(DalveVexNetwork.SPEAKER_SPARK_FOUNTAIN_LIST_PACKET_ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, SpeakerSparkFountainListPacket> STREAM_CODEC =
            CustomPacketPayload.codec(SpeakerSparkFountainListPacket::encode, SpeakerSparkFountainListPacket::decode);
    /**
     * Upper bound on entries on both sides. For example, a network of 300 fountains sends only the
     * first 256 in list order.
     */
    private static final int MAX_FOUNTAINS = 256;

    public SpeakerSparkFountainListPacket {
        speakerPos = speakerPos.immutable();
        fountains = List.copyOf(fountains);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(SpeakerSparkFountainListPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
        // The clamped count is the one written, so the reader finds exactly that many entries
        // after it.
        int count = Math.min(packet.fountains.size(), MAX_FOUNTAINS);
        buffer.writeVarInt(count);
        for (int index = 0; index < count; index++) {
            SparkFountainSnapshot fountain = packet.fountains.get(index);
            buffer.writeBlockPos(fountain.pos());
            SparkFountainPacketCodec.writeSettings(buffer, fountain.settings());
        }
    }

    public static SpeakerSparkFountainListPacket decode(FriendlyByteBuf buffer) {
        BlockPos speakerPos = buffer.readBlockPos();
        // Clamps the received count before sizing the list, so a large varint cannot make decode
        // allocate or loop beyond 256 entries.
        int count = Math.min(buffer.readVarInt(), MAX_FOUNTAINS);
        List<SparkFountainSnapshot> fountains = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            fountains.add(new SparkFountainSnapshot(buffer.readBlockPos(), SparkFountainPacketCodec.readSettings(buffer)));
        }
        return new SpeakerSparkFountainListPacket(speakerPos, fountains);
    }

    /**
     * One fountain's state as seen by the menu; the position is made immutable so the stored value
     * cannot change afterwards.
     */
    public record SparkFountainSnapshot(BlockPos pos, SparkFountainSettings settings) {
        public SparkFountainSnapshot {
            pos = pos.immutable();
        }
    }
}
