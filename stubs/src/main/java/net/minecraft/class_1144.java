// Stand-in for the game's SoundManager (intermediary class_1144): plays sound instances, opening a
// streamed sound through the sound loader and decoding one tick of its PCM each client tick.
package net.minecraft;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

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
        CompletableFuture<class_4234> stream = sound.streamed() ? loader.method_19744(sound.location(), false) : null;
        method_4870(instance);
        playing.put(instance, new Playing(sound, stream));
    }

    public void method_4870(class_1113 instance) {
        Playing entry = playing.remove(instance);
        if (entry != null) {
            entry.close();
        }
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
            if (entry.future != null && entry.future.isCompletedExceptionally()) {
                failures.add(entry.sound.location() + ": " + entry.future.exceptionNow());
                method_4870(instance);
                continue;
            }
            if (entry.future != null && entry.stream == null && entry.future.isDone()) {
                entry.stream = entry.future.join();
                entry.bytesPerSecond = bytesPerSecond(entry.stream.method_19719());
            }
            if (entry.stream != null && !entry.pull()) {
                method_4870(instance);
            }
        }
    }

    /**
     * One line per playing sound (location, seconds played, volume and position), or "no sounds";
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

    private static long bytesPerSecond(AudioFormat format) {
        return Math.max(1L, Math.round(format.getFrameSize() * format.getFrameRate()));
    }

    private static final class Playing {
        private final class_1111 sound;
        /** The stream being opened by a worker task; the sound starts once it is there. */
        @Nullable
        private final CompletableFuture<class_4234> future;
        @Nullable
        private class_4234 stream;
        private long bytesPerSecond = 1L;
        /** Decoded but not yet played: the decoder may return more than asked for. */
        private long buffered;
        private long played;

        private Playing(class_1111 sound, @Nullable CompletableFuture<class_4234> future) {
            this.sound = sound;
            this.future = future;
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

        /** Closes the stream, or the one still being opened once it arrives. */
        private void close() {
            if (stream == null && future != null) {
                future.thenAccept(Playing::closeQuietly);
            }
            closeQuietly(stream);
        }

        private static void closeQuietly(@Nullable class_4234 stream) {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
