/*
 * Answers a client's request for the spark fountains wired to a speaker whose menu the player has
 * open. After the usual checks on player, menu and block entity, it gathers each connected
 * fountain's position and settings and sends a SpeakerSparkFountainListPacket back to that player.
 * SpeakerSparkFountainControlPacket also calls sendCurrentList after changing a fountain, so one
 * method produces both the requested list and the post-change refresh.
 */
package com.dalvevex.network;

import com.dalvevex.block.entity.SparkFountainBlockEntity;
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

public record SpeakerSparkFountainListRequestPacket(BlockPos speakerPos) implements CustomPacketPayload {
    public static final Type<SpeakerSparkFountainListRequestPacket> TYPE = new Type<>(DalveVexNetwork.SPEAKER_SPARK_FOUNTAIN_LIST_REQUEST_PACKET_ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, SpeakerSparkFountainListRequestPacket> STREAM_CODEC =
            CustomPacketPayload.codec(SpeakerSparkFountainListRequestPacket::encode, SpeakerSparkFountainListRequestPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(SpeakerSparkFountainListRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
    }

    public static SpeakerSparkFountainListRequestPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerSparkFountainListRequestPacket(buffer.readBlockPos());
    }

    public static void handle(SpeakerSparkFountainListRequestPacket packet, ServerPlayer player) {
        // The request is ignored unless the player's open speaker menu is at the requested
        // position and a speaker block entity exists there.
        if (player == null || !(player.containerMenu instanceof DalveVexSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.speakerPos)
                || !(player.level().getBlockEntity(packet.speakerPos) instanceof DalveVexSpeakerBlockEntity speaker)) {
            return;
        }

        sendCurrentList(player, packet.speakerPos, speaker);
    }

    /**
     * Reads the live wire network on each call, so the list matches current connections. Fountains
     * appear in the order findConnectedSparkFountains returns, and none connected yields an empty
     * list.
     */
    static void sendCurrentList(ServerPlayer player, BlockPos speakerPos, DalveVexSpeakerBlockEntity speaker) {
        List<SpeakerSparkFountainListPacket.SparkFountainSnapshot> fountains = new ArrayList<>();
        for (SparkFountainBlockEntity fountain : DalveVexSpeakerWireNetwork.findConnectedSparkFountains(speaker)) {
            fountains.add(new SpeakerSparkFountainListPacket.SparkFountainSnapshot(fountain.getBlockPos(), fountain.getSettings()));
        }

        DalveVexNetwork.sendToPlayer(player, new SpeakerSparkFountainListPacket(speakerPos, fountains));
    }
}
