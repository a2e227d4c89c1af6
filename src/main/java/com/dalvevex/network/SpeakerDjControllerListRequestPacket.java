/*
 * Answers a client's request for the DJ controllers wired to a speaker. The position is the only
 * payload. The handler runs on the server and only replies when the player is viewing that same
 * speaker's menu. The reply is a SpeakerDjControllerListPacket holding one snapshot per connected
 * controller: its position, whether it is network connected, and whether it is network playing.
 */
package com.dalvevex.network;

import com.dalvevex.block.entity.DjControllerBlockEntity;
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

public record SpeakerDjControllerListRequestPacket(BlockPos speakerPos) implements CustomPacketPayload {
    public static final Type<SpeakerDjControllerListRequestPacket> TYPE = new Type<>(DalveVexNetwork.SPEAKER_DJ_CONTROLLER_LIST_REQUEST_PACKET_ID);

    public static final StreamCodec<RegistryFriendlyByteBuf, SpeakerDjControllerListRequestPacket> STREAM_CODEC = CustomPacketPayload.codec(
        SpeakerDjControllerListRequestPacket::encode,
        SpeakerDjControllerListRequestPacket::decode
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(SpeakerDjControllerListRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
    }

    public static SpeakerDjControllerListRequestPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerDjControllerListRequestPacket(buffer.readBlockPos());
    }

    public static void handle(SpeakerDjControllerListRequestPacket packet, ServerPlayer player) {
        // All four conditions must pass or nothing is sent. The player needs an open speaker menu,
        // the menu must be bound to exactly this position, and a speaker block entity must still
        // exist there, so a request naming some other speaker gets no reply.
        if (player == null
            || !(player.containerMenu instanceof DalveVexSpeakerMenu speakerMenu)
            || !speakerMenu.getBlockPos().equals(packet.speakerPos)
            || !(player.level().getBlockEntity(packet.speakerPos) instanceof DalveVexSpeakerBlockEntity speaker)) {
            return;
        }

        // Snapshots keep the order the wire network search returns. If no controllers are found, a
        // list packet is still sent, just with no entries.
        List<SpeakerDjControllerListPacket.DjControllerSnapshot> controllers = new ArrayList<>();
        for (DjControllerBlockEntity controller : DalveVexSpeakerWireNetwork.findConnectedDjControllers(speaker)) {
            controllers.add(new SpeakerDjControllerListPacket.DjControllerSnapshot(
                controller.getBlockPos(),
                controller.isNetworkConnected(),
                controller.isNetworkPlaying()
            ));
        }
        // The reply goes only to the requesting player.
        DalveVexNetwork.sendToPlayer(player, new SpeakerDjControllerListPacket(packet.speakerPos, controllers));
    }
}
