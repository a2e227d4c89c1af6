/*
 * Carries the pixel light groups connected to a speaker, so they can be sent to a player. Each
 * snapshot holds a group's root position, its block count and its settings. Encode and decode
 * write and read fields in the same order and both cap the entry count.
 */
package com.dalvevex.network;

import com.dalvevex.pixel.PixelLightSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SpeakerPixelLightListPacket(BlockPos speakerPos, List<SpeakerPixelLightListPacket.PixelLightSnapshot> groups) implements CustomPacketPayload {
    public static final Type<SpeakerPixelLightListPacket> TYPE = new Type<>(DalveVexNetwork.SPEAKER_PIXEL_LIGHT_LIST_PACKET_ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, SpeakerPixelLightListPacket> STREAM_CODEC = CustomPacketPayload.codec(
        SpeakerPixelLightListPacket::encode,
        SpeakerPixelLightListPacket::decode
    );
    /**
     * The cap applies on both sides. Encode writes at most 128 entries, so a 200-group list sends
     * only the first 128. Decode also never reads or allocates more than 128.
     */
    private static final int MAX_GROUPS = 128;

    public SpeakerPixelLightListPacket {
        // List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
        // alter the packet. It also rejects null entries.
        groups = List.copyOf(groups);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(SpeakerPixelLightListPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
        // The capped count is what gets written, so decode reads exactly as many entries as
        // follow.
        int count = Math.min(packet.groups.size(), MAX_GROUPS);
        buffer.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            PixelLightSnapshot group = packet.groups.get(i);
            buffer.writeBlockPos(group.rootPos());
            buffer.writeVarInt(group.blockCount());
            buffer.writeBoolean(group.settings().active());
            buffer.writeBoolean(group.settings().syncWithSpeaker());
            buffer.writeVarInt(group.settings().mode());
            buffer.writeVarInt(group.settings().mainColorRgb());
            buffer.writeVarInt(group.settings().secondaryColorRgb());
            buffer.writeVarInt(group.settings().speedPercent());
            buffer.writeVarInt(group.settings().brightnessPercent());
            buffer.writeBoolean(group.settings().reverse());
            buffer.writeVarInt(group.settings().tailLength());
        }
    }

    public static SpeakerPixelLightListPacket decode(FriendlyByteBuf buffer) {
        BlockPos speakerPos = buffer.readBlockPos();
        int count = Math.min(buffer.readVarInt(), MAX_GROUPS);
        List<PixelLightSnapshot> groups = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            BlockPos rootPos = buffer.readBlockPos();
            // A block count of zero or less becomes 1. The snapshot constructor applies the same
            // floor.
            int blockCount = Math.max(1, buffer.readVarInt());
            PixelLightSettings settings = new PixelLightSettings(
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readVarInt()
            );
            groups.add(new PixelLightSnapshot(rootPos, blockCount, settings));
        }
        return new SpeakerPixelLightListPacket(speakerPos, groups);
    }

    public record PixelLightSnapshot(BlockPos rootPos, int blockCount, PixelLightSettings settings) {
        /**
         * An immutable copy of the position is stored, and the block count is kept at 1 or more
         * for every snapshot, however it is built.
         */
        public PixelLightSnapshot {
            rootPos = rootPos.immutable();
            blockCount = Math.max(1, blockCount);
        }
    }
}
