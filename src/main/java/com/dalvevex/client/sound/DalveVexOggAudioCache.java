package com.dalvevex.client.sound;

import com.dalvevex.speaker.DalveVexMusicLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Song lengths for the speaker screens, measured by decoding each library song once.
 */
@Environment(EnvType.CLIENT)
public final class DalveVexOggAudioCache {
    /**
     * Keyed by the resolved file. Only successful lengths are kept, so a song that is added or
     * fixed later is measured on the next lookup.
     */
    private static final Map<Path, Integer> DURATION_TICKS = new ConcurrentHashMap<>();

    private DalveVexOggAudioCache() {
    }

    /**
     * Returns 0 when the length is unknown: a null or rejected path, a missing file, or a file
     * that does not decode as Ogg Vorbis. Never throws.
     */
    public static int getDurationTicks(String songPath) {
        Path songFile = DalveVexMusicLibrary.resolveSongFile(songPath);
        if (songFile == null) {
            return 0;
        }

        Integer cached = DURATION_TICKS.get(songFile);
        if (cached != null) {
            return cached;
        }

        if (!Files.isRegularFile(songFile)) {
            return 0;
        }

        try (InputStream inputStream = Files.newInputStream(songFile);
             DalveVexOggAudioStream audioStream = new DalveVexOggAudioStream(inputStream, 0)) {
            long totalBytes = 0L;
            while (true) {
                ByteBuffer buffer = audioStream.method_19720(65536);
                if (buffer.remaining() <= 0) {
                    break;
                }

                totalBytes += buffer.remaining();
            }

            // The inverse of DalveVexOggAudioStream.ticksToBytes: 88,200 bytes at 44,100 bytes per
            // second give 40 ticks.
            long bytesPerSecond = DalveVexOggAudioStream.bytesPerSecond(audioStream.method_19719());
            int ticks = (int) Math.min(Integer.MAX_VALUE, Math.round(totalBytes * 20.0D / bytesPerSecond));
            if (ticks > 0) {
                DURATION_TICKS.put(songFile, ticks);
            }
            return ticks;
        } catch (IOException | RuntimeException ignored) {
            return 0;
        }
    }

    /**
     * Formats as m:ss, for example 1300 ticks as "1:05"; zero or less gives "0:00".
     */
    public static String formatTicks(int ticks) {
        int totalSeconds = Math.max(0, ticks) / 20;
        return String.format(Locale.ROOT, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
