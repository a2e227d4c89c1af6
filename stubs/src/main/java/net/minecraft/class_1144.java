// Stand-in for the game's SoundManager (intermediary class_1144): plays sound instances, opening a
// streamed sound through the sound loader and decoding one tick of its PCM each client tick.
package net.minecraft;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletionException;

import javax.sound.sampled.AudioFormat;

import org.jetbrains.annotations.Nullable;

public class class_1144 {
    private final class_4237 loader = new class_4237();
    private final Map<class_1113, Playing> playing = new LinkedHashMap<>();
    private final List<String> failures = new ArrayList<>();

    /** Plays an instance; a streamed sound whose stream cannot be opened does not play. */
    public void method_4873(class_1113 instance) {
        instance.method_4783(this);
        class_1111 sound = instance.sound();
        if (sound == null) {
            failures.add("no sound chosen");
            return;
        }
        class_4234 stream = null;
        if (sound.streamed()) {
            try {
                stream = loader.method_19744(sound.location(), false).join();
            } catch (CompletionException e) {
                failures.add(sound.location() + ": " + e.getCause());
                return;
            }
        }
        method_4870(instance);
        playing.put(instance, new Playing(sound, stream));
    }

    public void method_4870(class_1113 instance) {
        Playing entry = playing.remove(instance);
        if (entry != null) {
            entry.close();
        }
    }

    public void stopAll() {
        for (Playing entry : playing.values()) {
            entry.close();
        }
        playing.clear();
    }

    /**
     * One client tick: ticks each moving instance, drops the done ones, and plays a twentieth of a
     * second from each stream; a stream that has no bytes left has ended and its sound stops.
     */
    public void tick() {
        for (class_1113 instance : List.copyOf(playing.keySet())) {
            if (instance instanceof class_1101 moving) {
                moving.method_16896();
                if (moving.method_4793()) {
                    method_4870(instance);
                    continue;
                }
            }
            Playing entry = playing.get(instance);
            if (entry.stream != null && !entry.pull()) {
                method_4870(instance);
            }
        }
    }

    /**
     * One line per playing sound (location, seconds decoded, volume and position), or "no sounds";
     * then a line for each sound that failed to start.
     */
    public String describe() {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<class_1113, Playing> e : playing.entrySet()) {
            class_1113 instance = e.getKey();
            lines.add(String.format(Locale.ROOT, "%s %.1fs volume %.2f at %.1f %.1f %.1f",
                    e.getValue().sound.location(), e.getValue().seconds(), instance.volume(),
                    instance.x(), instance.y(), instance.z()));
        }
        if (lines.isEmpty()) {
            lines.add("no sounds");
        }
        for (String failure : failures) {
            lines.add("failed to start: " + failure);
        }
        return String.join("\n", lines);
    }

    private static final class Playing {
        private final class_1111 sound;
        @Nullable
        private final class_4234 stream;
        private final long bytesPerSecond;
        /** Decoded but not yet played: the decoder may return more than asked for. */
        private long buffered;
        private long played;

        private Playing(class_1111 sound, @Nullable class_4234 stream) {
            this.sound = sound;
            this.stream = stream;
            this.bytesPerSecond = stream == null ? 1L : bytesPerSecond(stream.method_19719());
        }

        private static long bytesPerSecond(AudioFormat format) {
            return Math.max(1L, Math.round(format.getFrameSize() * format.getFrameRate()));
        }

        /** Plays one tick of PCM, decoding more as needed; false once the stream has nothing left. */
        private boolean pull() {
            long tickBytes = Math.max(1L, bytesPerSecond / 20);
            if (buffered < tickBytes) {
                try {
                    buffered += stream.method_19720((int) (tickBytes - buffered)).remaining();
                } catch (IOException e) {
                    buffered = 0L;
                }
            }
            long now = Math.min(tickBytes, buffered);
            buffered -= now;
            played += now;
            return now > 0;
        }

        private double seconds() {
            return (double) played / bytesPerSecond;
        }

        private void close() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
