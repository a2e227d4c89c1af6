/*
 * Applies smoke machine settings chosen in a speaker menu to one machine wired to that speaker.
 * Settings are serialised through SmokeMachinePacketCodec, the same helper the smoke machine list
 * packet uses. After a successful apply, the handler resends the machine list to the player and
 * refreshes open device menus in the level.
 */
package com.dalvevex.network;

import com.dalvevex.block.entity.SmokeMachineBlockEntity;
import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.menu.DalveVexSpeakerMenu;
import com.dalvevex.smoke.SmokeMachineSettings;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public record SpeakerSmokeMachineControlPacket(BlockPos speakerPos, BlockPos machinePos, SmokeMachineSettings settings) implements CustomPacketPayload {
    public static final Type<SpeakerSmokeMachineControlPacket> TYPE = new Type<>(DalveVexNetwork.SPEAKER_SMOKE_MACHINE_CONTROL_PACKET_ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, SpeakerSmokeMachineControlPacket> STREAM_CODEC = CustomPacketPayload.codec(
        SpeakerSmokeMachineControlPacket::encode,
        SpeakerSmokeMachineControlPacket::decode
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(SpeakerSmokeMachineControlPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
        buffer.writeBlockPos(packet.machinePos);
        // Settings go through the shared codec, so this packet and the list packet keep the same
        // settings layout.
        SmokeMachinePacketCodec.writeSettings(buffer, packet.settings);
    }

    public static SpeakerSmokeMachineControlPacket decode(FriendlyByteBuf buffer) {
        // Arguments evaluate left to right, which matches encode: speaker position, then machine
        // position, then settings.
        return new SpeakerSmokeMachineControlPacket(
            buffer.readBlockPos(),
            buffer.readBlockPos(),
            SmokeMachinePacketCodec.readSettings(buffer)
        );
    }

    public static void handle(SpeakerSmokeMachineControlPacket packet, ServerPlayer player) {
        // Every condition must hold. The menu must match the speaker, both block entities must
        // exist, and the machine's position must appear among the machines reachable through the
        // speaker's wires. A machine that exists but is not connected is left unchanged.
        if (player == null
            || !(player.containerMenu instanceof DalveVexSpeakerMenu speakerMenu)
            || !speakerMenu.getBlockPos().equals(packet.speakerPos)
            || !(player.level().getBlockEntity(packet.speakerPos) instanceof DalveVexSpeakerBlockEntity speaker)
            || !(player.level().getBlockEntity(packet.machinePos) instanceof SmokeMachineBlockEntity machine)
            || DalveVexSpeakerWireNetwork.findConnectedSmokeMachines(speaker).stream()
                .noneMatch(connected -> connected.getBlockPos().equals(packet.machinePos))) {
            return;
        }

        // The machine receives the speaker position and the speaker's current active state along
        // with the settings. The list is resent afterwards so the player sees what was applied.
        machine.applySettings(packet.settings, packet.speakerPos, speaker.isActive());
        SpeakerSmokeMachineListRequestPacket.sendCurrentList(player, packet.speakerPos, speaker);
        DalveVexDevicePackets.broadcastOpenMenus(player.level());
    }
}
