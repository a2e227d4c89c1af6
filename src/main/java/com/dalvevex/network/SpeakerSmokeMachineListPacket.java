/*
 * Carries the smoke machines connected to a speaker as position and settings pairs. Encode and
 * decode mirror each other, and both cap the list at 256 entries. Settings bytes come from
 * SmokeMachinePacketCodec, so the layout follows that helper.
 */
package com.dalvevex.network;

import com.dalvevex.smoke.SmokeMachineSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SpeakerSmokeMachineListPacket(BlockPos speakerPos, List<SpeakerSmokeMachineListPacket.SmokeMachineSnapshot> machines) implements CustomPacketPayload {
    public static final Type<SpeakerSmokeMachineListPacket> TYPE = new Type<>(DalveVexNetwork.SPEAKER_SMOKE_MACHINE_LIST_PACKET_ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, SpeakerSmokeMachineListPacket> STREAM_CODEC = CustomPacketPayload.codec(
        SpeakerSmokeMachineListPacket::encode,
        SpeakerSmokeMachineListPacket::decode
    );
    /**
     * At most 256 machines are written or read. Extra entries in a longer list are not sent.
     */
    private static final int MAX_MACHINES = 256;

    public SpeakerSmokeMachineListPacket {
        // The speaker position and the list are both stored as immutable copies, so changes made
        // by the caller afterwards do not reach the packet.
        speakerPos = speakerPos.immutable();
        machines = List.copyOf(machines);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(SpeakerSmokeMachineListPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
        // The capped count is written, so the receiver reads exactly that many entries.
        int count = Math.min(packet.machines.size(), MAX_MACHINES);
        buffer.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            SmokeMachineSnapshot machine = packet.machines.get(i);
            buffer.writeBlockPos(machine.pos());
            SmokeMachinePacketCodec.writeSettings(buffer, machine.settings());
        }
    }

    public static SpeakerSmokeMachineListPacket decode(FriendlyByteBuf buffer) {
        BlockPos speakerPos = buffer.readBlockPos();
        int count = Math.min(buffer.readVarInt(), MAX_MACHINES);
        List<SmokeMachineSnapshot> machines = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // The position is read before the settings, matching the write order in encode.
            machines.add(new SmokeMachineSnapshot(buffer.readBlockPos(), SmokeMachinePacketCodec.readSettings(buffer)));
        }
        return new SpeakerSmokeMachineListPacket(speakerPos, machines);
    }

    public record SmokeMachineSnapshot(BlockPos pos, SmokeMachineSettings settings) {
        /**
         * Each snapshot stores an immutable position, even when it is built from a mutable one.
         */
        public SmokeMachineSnapshot {
            pos = pos.immutable();
        }
    }
}
