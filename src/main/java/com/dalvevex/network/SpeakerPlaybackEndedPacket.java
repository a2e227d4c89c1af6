/*
 * Lets a client report that a song finished playing on a speaker. The server drops the report if
 * the chunk is unloaded, the song path is empty once normalised, no speaker is at the position, or
 * the player is too far away. Otherwise it passes the normalised path and the client's playback
 * revision on to the speaker.
 */
package com.dalvevex.network;

import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.speaker.DalveVexMusicLibrary;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public record SpeakerPlaybackEndedPacket(BlockPos blockPos, String songPath, int playbackRevision) implements CustomPacketPayload {
    /**
     * This limit caps the song path in both writeUtf and readUtf. A longer string fails to encode
     * or decode instead of being truncated.
     */
    private static final int MAX_SONG_PATH_LENGTH = 1024;
    public static final Type<SpeakerPlaybackEndedPacket> TYPE = new Type<>(DalveVexNetwork.SPEAKER_PLAYBACK_ENDED_PACKET_ID);

    public static final StreamCodec<RegistryFriendlyByteBuf, SpeakerPlaybackEndedPacket> STREAM_CODEC = CustomPacketPayload.codec(
        SpeakerPlaybackEndedPacket::encode,
        SpeakerPlaybackEndedPacket::decode
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(SpeakerPlaybackEndedPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.blockPos);
        buffer.writeUtf(packet.songPath, MAX_SONG_PATH_LENGTH);
        buffer.writeVarInt(packet.playbackRevision);
    }

    private static SpeakerPlaybackEndedPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerPlaybackEndedPacket(
            buffer.readBlockPos(),
            buffer.readUtf(MAX_SONG_PATH_LENGTH),
            buffer.readVarInt()
        );
    }

    public static void handle(SpeakerPlaybackEndedPacket packet, ServerPlayer player) {
        // Positions in unloaded chunks are rejected before any block entity lookup.
        if (player == null || !player.level().hasChunkAt(packet.blockPos)) {
            return;
        }

        // Normalisation comes before the emptiness check, so a path that normalises to an empty
        // string is rejected.
        String normalizedSongPath = DalveVexMusicLibrary.normalizeSongPath(packet.songPath);
        if (normalizedSongPath.isEmpty()
            || !(player.level().getBlockEntity(packet.blockPos) instanceof DalveVexSpeakerBlockEntity speaker)) {
            return;
        }

        // The distance is compared squared. 144 × 144 = 20736, so a player 150 blocks from the
        // block centre (22500) is ignored.
        double maxReportDistance = 144.0D;
        if (player.distanceToSqr(Vec3.atCenterOf(packet.blockPos)) > maxReportDistance * maxReportDistance) {
            return;
        }

        // The revision number is passed through unchanged with the path. How it is used is up to
        // the speaker.
        speaker.handleNaturalPlaybackEnd(normalizedSongPath, packet.playbackRevision);
    }
}
