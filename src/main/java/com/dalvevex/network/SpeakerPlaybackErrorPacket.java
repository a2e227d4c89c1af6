/*
 * Lets a client report that a song failed to play on a speaker, and stops that speaker's connected
 * network when the report still matches what is playing. handle filters the report in order: the
 * player must be non-null, the position must pass method_22340, the normalized path must be
 * non-empty and a DalveVexSpeakerBlockEntity must stand at the position. The player must also be
 * within the distance limit, and the song path and playback revision must equal the speaker's
 * current ones.
 */
package com.dalvevex.network;

import com.dalvevex.block.entity.DalveVexSpeakerBlockEntity;
import com.dalvevex.speaker.DalveVexMusicLibrary;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record SpeakerPlaybackErrorPacket(class_2338 blockPos, String songPath, int playbackRevision)
        implements class_8710 {
    /**
     * The same cap is used on write and read; if the two drifted apart, paths the client accepts
     * could fail to decode on the server.
     */
    private static final int MAX_SONG_PATH_LENGTH = 1024;

    public static final class_8710.class_9154<SpeakerPlaybackErrorPacket> TYPE =
            new class_8710.class_9154<>(DalveVexNetwork.SPEAKER_PLAYBACK_ERROR_PACKET_ID);
    public static final class_9139<class_9129, SpeakerPlaybackErrorPacket> STREAM_CODEC =
            class_8710.method_56484(SpeakerPlaybackErrorPacket::encode, SpeakerPlaybackErrorPacket::decode);

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }

    public static void encode(SpeakerPlaybackErrorPacket packet, class_2540 buffer) {
        buffer.method_10807(packet.blockPos);
        buffer.method_10788(packet.songPath, MAX_SONG_PATH_LENGTH);
        buffer.method_10804(packet.playbackRevision);
    }

    public static SpeakerPlaybackErrorPacket decode(class_2540 buffer) {
        return new SpeakerPlaybackErrorPacket(
                buffer.method_10811(),
                buffer.method_10800(MAX_SONG_PATH_LENGTH),
                buffer.method_10816()
        );
    }

    public static void handle(SpeakerPlaybackErrorPacket packet, class_3222 player) {
        if (player == null || !player.method_37908().method_22340(packet.blockPos)) {
            return;
        }

        // The comparison below uses this normalized form, so any spelling that normalizeSongPath
        // maps to the playing path matches. A path that normalizes to empty is dropped.
        String normalizedSongPath = DalveVexMusicLibrary.normalizeSongPath(packet.songPath);
        if (normalizedSongPath.isEmpty()) {
            return;
        }

        if (!(player.method_37908().method_8321(packet.blockPos) instanceof DalveVexSpeakerBlockEntity speakerBlockEntity)) {
            return;
        }

        // Ignore reports from players too far away from the speaker.
        double maxReportDistance = 144.0;
        if (player.method_5707(class_243.method_24953(packet.blockPos))
                > maxReportDistance * maxReportDistance) {
            return;
        }

        // Only stop playback if the report matches the song and revision currently playing.
        if (!speakerBlockEntity.getPlayingSongPath().equals(normalizedSongPath)
                || speakerBlockEntity.getPlaybackRevision() != packet.playbackRevision) {
            return;
        }

        // Example: if the speaker is on revision 7 and a report for the same path carries revision
        // 6, handle returned early above, so a late error from an earlier play never stops the
        // current one. The stop applies to the whole connected network, not just this speaker.
        speakerBlockEntity.stopPlaybackForConnectedNetwork();
    }
}
