/*
 * Answers a client's request for the smoke machines wired to a speaker. The packet carries only
 * the speaker position. The server handler first checks that the player has that speaker's menu
 * open and that a speaker block entity stands there. It then snapshots each connected machine's
 * position and settings into a SpeakerSmokeMachineListPacket sent back to that player alone.
 * sendCurrentList is package-visible and needs no request packet, so other handlers in this
 * package can also call it.
 */
package com.dalvevex.network;

import com.dalvevex.block.entity.SmokeMachineBlockEntity;
import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.menu.DalveVexSpeakerMenu;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public record SpeakerSmokeMachineListRequestPacket(BlockPos speakerPos) implements CustomPacketPayload {
    public static final Type<SpeakerSmokeMachineListRequestPacket> TYPE = new Type<>(DalveVexNetwork.SPEAKER_SMOKE_MACHINE_LIST_REQUEST_PACKET_ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, SpeakerSmokeMachineListRequestPacket> STREAM_CODEC =
            CustomPacketPayload.codec(SpeakerSmokeMachineListRequestPacket::encode, SpeakerSmokeMachineListRequestPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(SpeakerSmokeMachineListRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
    }

    public static SpeakerSmokeMachineListRequestPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerSmokeMachineListRequestPacket(buffer.readBlockPos());
    }

    public static void handle(SpeakerSmokeMachineListRequestPacket packet, ServerPlayer player) {
        // Any failed check drops the request with no reply. The menu check ties the request to the
        // speaker the player actually opened, so a client cannot list machines for another speaker
        // by sending a different position.
        if (player == null || !(player.containerMenu instanceof DalveVexSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.speakerPos)
                || !(player.level().getBlockEntity(packet.speakerPos) instanceof DalveVexSpeakerBlockEntity speaker)) {
            return;
        }

        sendCurrentList(player, packet.speakerPos, speaker);
    }

    /**
     * Builds the list fresh from the wire network on every call, so the reply shows the
     * connections as they are now. Entries keep the order that findConnectedSmokeMachines returns,
     * and a speaker with nothing wired gets an empty list.
     */
    static void sendCurrentList(ServerPlayer player, BlockPos speakerPos, DalveVexSpeakerBlockEntity speaker) {
        List<SpeakerSmokeMachineListPacket.SmokeMachineSnapshot> machines = new ArrayList<>();
        for (SmokeMachineBlockEntity machine : DalveVexSpeakerWireNetwork.findConnectedSmokeMachines(speaker)) {
            machines.add(new SpeakerSmokeMachineListPacket.SmokeMachineSnapshot(machine.getBlockPos(), machine.getSettings()));
        }

        DalveVexNetwork.sendToPlayer(player, new SpeakerSmokeMachineListPacket(speakerPos, machines));
    }
}
