/*
 * Answers a client's request for the tracking spotlights wired to a speaker, together with the
 * players that can be chosen as targets. After the player, menu and block entity checks,
 * sendCurrentList snapshots each connected spotlight and collects eligible players from the
 * requester's level. Players are sorted by name and both lists go back to the requester in one
 * SpeakerTrackingSpotlightListPacket. SpeakerTrackingSpotlightControlPacket also calls
 * sendCurrentList after applying a change.
 */
package com.dalvevex.network;

import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.block.entity.TrackingSpotlightBlockEntity;
import com.dalvevex.menu.DalveVexSpeakerMenu;
import com.dalvevex.speaker.DalveVexSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public record SpeakerTrackingSpotlightListRequestPacket(BlockPos speakerPos) implements CustomPacketPayload {
    public static final Type<SpeakerTrackingSpotlightListRequestPacket> TYPE = new Type<>(DalveVexNetwork.SPEAKER_TRACKING_SPOTLIGHT_LIST_REQUEST_PACKET_ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, SpeakerTrackingSpotlightListRequestPacket> STREAM_CODEC =
            CustomPacketPayload.codec(SpeakerTrackingSpotlightListRequestPacket::encode, SpeakerTrackingSpotlightListRequestPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(SpeakerTrackingSpotlightListRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
    }

    public static SpeakerTrackingSpotlightListRequestPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerTrackingSpotlightListRequestPacket(buffer.readBlockPos());
    }

    public static void handle(SpeakerTrackingSpotlightListRequestPacket packet, ServerPlayer player) {
        // The request is ignored unless the player has this speaker's menu open and a speaker
        // block entity is at that position.
        if (player == null
                || !(player.containerMenu instanceof DalveVexSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.speakerPos)
                || !(player.level().getBlockEntity(packet.speakerPos) instanceof DalveVexSpeakerBlockEntity speaker)) {
            return;
        }

        sendCurrentList(player, packet.speakerPos, speaker);
    }

    /**
     * Each snapshot carries both the stored settings and the spotlight's currently resolved target
     * UUID and name.
     */
    static void sendCurrentList(ServerPlayer player, BlockPos speakerPos, DalveVexSpeakerBlockEntity speaker) {
        List<SpeakerTrackingSpotlightListPacket.SpotlightSnapshot> spotlights = new ArrayList<>();
        for (TrackingSpotlightBlockEntity spotlight : DalveVexSpeakerWireNetwork.findConnectedTrackingSpotlights(speaker)) {
            spotlights.add(new SpeakerTrackingSpotlightListPacket.SpotlightSnapshot(
                    spotlight.getBlockPos(),
                    spotlight.getSettings(),
                    spotlight.getResolvedTargetUuid(),
                    spotlight.getResolvedTargetName()
            ));
        }

        // Only living, non-spectating players in the requester's level are offered. These are the
        // same conditions the control handler checks before accepting a new target.
        List<SpeakerTrackingSpotlightListPacket.PlayerChoice> players = new ArrayList<>();
        for (ServerPlayer online : player.level().players()) {
            if (online.isAlive() && !online.isSpectator()) {
                players.add(new SpeakerTrackingSpotlightListPacket.PlayerChoice(online.getUUID(), online.getGameProfile().name()));
            }
        }
        // Sorted case-insensitively by name, so "alex", "Bob" and "carl" appear in that order
        // rather than "Bob" first. Names that compare equal keep their level order, since
        // List.sort is stable.
        players.sort(Comparator.comparing(SpeakerTrackingSpotlightListPacket.PlayerChoice::name, String.CASE_INSENSITIVE_ORDER));

        DalveVexNetwork.sendToPlayer(player, new SpeakerTrackingSpotlightListPacket(speakerPos, spotlights, players));
    }
}
