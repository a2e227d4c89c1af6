/*
 * Server-to-client reply for the tracking spotlight tab. It lists each spotlight on the speaker's
 * network with its settings and resolved target, plus the players that can be picked as targets.
 * The compact constructor copies both lists with List.copyOf. The nested records make positions
 * immutable and pass names through TrackingSpotlightSettings.sanitizeTargetName, so sanitizing
 * happens both when the server builds the packet and when the client decodes it. Both lists are
 * capped on write and read, and strings are limited to 64 characters.
 */
package com.dalvevex.network;

import com.dalvevex.spotlight.TrackingSpotlightSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SpeakerTrackingSpotlightListPacket(
        BlockPos speakerPos,
        List<SpotlightSnapshot> spotlights,
        List<PlayerChoice> players
) implements CustomPacketPayload {
    public static final Type<SpeakerTrackingSpotlightListPacket> TYPE = new Type<>(DalveVexNetwork.SPEAKER_TRACKING_SPOTLIGHT_LIST_PACKET_ID);
    public static final StreamCodec<RegistryFriendlyByteBuf, SpeakerTrackingSpotlightListPacket> STREAM_CODEC =
            CustomPacketPayload.codec(SpeakerTrackingSpotlightListPacket::encode, SpeakerTrackingSpotlightListPacket::decode);
    /**
     * Caps on entries per list. For example, 300 connected spotlights send only the first 256, and
     * 200 eligible players send only the first 128 in sorted order.
     */
    private static final int MAX_SPOTLIGHTS = 256;
    private static final int MAX_PLAYERS = 128;

    public SpeakerTrackingSpotlightListPacket {
        spotlights = List.copyOf(spotlights);
        players = List.copyOf(players);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Writes the speaker position, then a clamped count and that many spotlight entries, then a
     * clamped count and that many player entries. Decode reads in exactly this order.
     */
    public static void encode(SpeakerTrackingSpotlightListPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
        int spotlightCount = Math.min(packet.spotlights.size(), MAX_SPOTLIGHTS);
        buffer.writeVarInt(spotlightCount);
        for (int index = 0; index < spotlightCount; index++) {
            SpotlightSnapshot spotlight = packet.spotlights.get(index);
            buffer.writeBlockPos(spotlight.pos());
            TrackingSpotlightPacketCodec.writeSettings(buffer, spotlight.settings());
            // The resolved target UUID may be null, so it goes through the nullable helper rather
            // than writeUUID.
            TrackingSpotlightPacketCodec.writeNullableUuid(buffer, spotlight.resolvedTargetUuid());
            // The 64-character limit here matches the readUtf(64) in decode.
            buffer.writeUtf(spotlight.resolvedTargetName(), 64);
        }

        int playerCount = Math.min(packet.players.size(), MAX_PLAYERS);
        buffer.writeVarInt(playerCount);
        for (int index = 0; index < playerCount; index++) {
            PlayerChoice player = packet.players.get(index);
            buffer.writeUUID(player.uuid());
            buffer.writeUtf(player.name(), 64);
        }
    }

    public static SpeakerTrackingSpotlightListPacket decode(FriendlyByteBuf buffer) {
        BlockPos speakerPos = buffer.readBlockPos();
        // Clamping the counts keeps a large received varint from sizing a list or loop past the
        // caps.
        int spotlightCount = Math.min(buffer.readVarInt(), MAX_SPOTLIGHTS);
        List<SpotlightSnapshot> spotlights = new ArrayList<>(spotlightCount);
        for (int index = 0; index < spotlightCount; index++) {
            spotlights.add(new SpotlightSnapshot(
                    buffer.readBlockPos(),
                    TrackingSpotlightPacketCodec.readSettings(buffer),
                    TrackingSpotlightPacketCodec.readNullableUuid(buffer),
                    buffer.readUtf(64)
            ));
        }

        int playerCount = Math.min(buffer.readVarInt(), MAX_PLAYERS);
        List<PlayerChoice> players = new ArrayList<>(playerCount);
        for (int index = 0; index < playerCount; index++) {
            players.add(new PlayerChoice(buffer.readUUID(), buffer.readUtf(64)));
        }
        return new SpeakerTrackingSpotlightListPacket(speakerPos, spotlights, players);
    }

    /**
     * One spotlight's state for the menu. The resolved target is stored apart from the settings'
     * selected target, and its name is sanitized on construction.
     */
    public record SpotlightSnapshot(
            BlockPos pos,
            TrackingSpotlightSettings settings,
            UUID resolvedTargetUuid,
            String resolvedTargetName
    ) {
        public SpotlightSnapshot {
            pos = pos.immutable();
            resolvedTargetName = TrackingSpotlightSettings.sanitizeTargetName(resolvedTargetName);
        }
    }

    /**
     * One selectable target player; the name is sanitized on construction, including when decoded
     * on the client.
     */
    public record PlayerChoice(UUID uuid, String name) {
        public PlayerChoice {
            name = TrackingSpotlightSettings.sanitizeTargetName(name);
        }
    }
}
