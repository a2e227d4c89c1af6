/*
 * Holds a fixed table of four speaker tracks, each pairing a display name, a sound and a sound id,
 * and hands them out by index. Every getter passes the index through clampTrackIndex, so any int
 * is an accepted argument.
 */
package com.dalvevex.speaker;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_5819;

public final class DalveVexSpeakerTracks {
    /**
     * An index means a position in this array, so reordering entries changes which track each
     * index returns.
     */
    private static final SpeakerTrack[] TRACKS = new SpeakerTrack[]{
            new SpeakerTrack(
                    class_2561.method_43470("Disc 13"),
                    class_3417.field_14592.comp_349(),
                    class_2960.method_60656("music_disc.13")
            ),
            new SpeakerTrack(
                    class_2561.method_43470("Disc Cat"),
                    class_3417.field_14744.comp_349(),
                    class_2960.method_60656("music_disc.cat")
            ),
            new SpeakerTrack(
                    class_2561.method_43470("Disc Blocks"),
                    class_3417.field_14829.comp_349(),
                    class_2960.method_60656("music_disc.blocks")
            ),
            new SpeakerTrack(
                    class_2561.method_43470("Disc Chirp"),
                    class_3417.field_15039.comp_349(),
                    class_2960.method_60656("music_disc.chirp")
            )
    };

    private DalveVexSpeakerTracks() {
    }

    public static int getTrackCount() {
        return TRACKS.length;
    }

    /**
     * Bounds the index to 0..TRACKS.length - 1; with four entries, -2 becomes 0 and 9 becomes 3.
     */
    public static int clampTrackIndex(int index) {
        return class_3532.method_15340(index, 0, TRACKS.length - 1);
    }

    /**
     * The bound is the array length, so the result is always a usable index from 0 to 3.
     */
    public static int getRandomTrackIndex(class_5819 random) {
        return random.method_43048(TRACKS.length);
    }

    public static class_2561 getTrackName(int index) {
        return TRACKS[clampTrackIndex(index)].name();
    }

    public static class_3414 getTrackSound(int index) {
        return TRACKS[clampTrackIndex(index)].sound();
    }

    public static class_2960 getTrackSoundId(int index) {
        return TRACKS[clampTrackIndex(index)].soundId();
    }

    private record SpeakerTrack(class_2561 name, class_3414 sound, class_2960 soundId) {
    }
}
