/*
 * Wraps a class_4228 built from an input stream so that playback can begin part-way in and so that
 * read errors end the stream without propagating. The constructor discards bytes read from the
 * delegate up to the requested start tick, and closes the delegate if that step throws. Later
 * reads pass through to the delegate until one throws. That error reaches the failure handler
 * once, the delegate is closed, and every later read returns an empty buffer. empty() supplies a
 * stream with a fixed format that yields no data.
 */
package com.dalvevex.client.sound;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import javax.sound.sampled.AudioFormat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4228;
import net.minecraft.class_4234;

@Environment(EnvType.CLIENT)
public final class DalveVexOggAudioStream implements class_4234 {
    /**
     * Upper bound on a single read while skipping, so a long start offset is consumed in several
     * bounded requests.
     */
    private static final int SKIP_CHUNK_BYTES = 65536;
    private static final AudioFormat EMPTY_FORMAT = new AudioFormat(44_100.0F, 16, 2, true, false);

    private final class_4228 delegate;
    private final Consumer<Throwable> failureHandler;
    /**
     * Set on the first read error; from then on reads bypass the delegate.
     */
    private boolean failed;

    public DalveVexOggAudioStream(InputStream inputStream, int startTicks) throws IOException {
        this(inputStream, startTicks, throwable -> {
        });
    }

    public DalveVexOggAudioStream(InputStream inputStream, int startTicks, Consumer<Throwable> failureHandler)
            throws IOException {
        this(inputStream, () -> startTicks, failureHandler);
    }

    /**
     * The supplier is read again on each pass of the skip loop, so the target can move while
     * skipping is still running.
     */
    public DalveVexOggAudioStream(InputStream inputStream, IntSupplier startTicksSupplier, Consumer<Throwable> failureHandler)
            throws IOException {
        this.delegate = new class_4228(inputStream);
        this.failureHandler = failureHandler;
        try {
            this.skipToTick(startTicksSupplier);
        } catch (IOException | RuntimeException e) {
            // The caller gets no stream to close, so the opened delegate is closed here.
            this.delegate.close();
            throw e;
        }
    }

    public static class_4234 empty() {
        return new EmptyAudioStream();
    }

    @Override
    public AudioFormat method_19719() {
        return this.delegate.method_19719();
    }

    /**
     * Failures surface as an empty buffer rather than an exception, so the reader sees the data
     * simply stop.
     */
    @Override
    public ByteBuffer method_19720(int size) throws IOException {
        if (this.failed) {
            return ByteBuffer.allocate(0);
        }

        try {
            return this.delegate.method_19720(size);
        } catch (IOException | RuntimeException e) {
            this.handleFailure(e);
            return ByteBuffer.allocate(0);
        }
    }

    @Override
    public void close() throws IOException {
        this.delegate.close();
    }

    /**
     * Example: at 44100 Hz with 4-byte frames and a start of 40 ticks, the target is 352800 bytes,
     * consumed as five 65536-byte requests plus one of 25120. It stops early if the delegate
     * returns no bytes, and a negative tick count is treated as zero.
     */
    private void skipToTick(IntSupplier startTicksSupplier) throws IOException {
        long skippedBytes = 0L;
        while (true) {
            long targetBytes = ticksToBytes(this.delegate.method_19719(), Math.max(0, startTicksSupplier.getAsInt()));
            long bytesToSkip = targetBytes - skippedBytes;
            if (bytesToSkip <= 0L) {
                return;
            }

            int requestSize = (int) Math.min(SKIP_CHUNK_BYTES, bytesToSkip);
            ByteBuffer skippedBuffer = this.delegate.method_19720(requestSize);
            int bytesRead = skippedBuffer.remaining();
            if (bytesRead <= 0) {
                return;
            }

            skippedBytes += bytesRead;
        }
    }

    /**
     * Ticks are taken at 20 per second, so 40 ticks become 2 seconds; at 176400 bytes per second
     * that is 352800 bytes.
     */
    static long ticksToBytes(AudioFormat format, int ticks) {
        long bytesPerSecond = bytesPerSecond(format);
        return Math.max(0L, Math.round(bytesPerSecond * (ticks / 20.0D)));
    }

    static long bytesPerSecond(AudioFormat format) {
        // When the format reports no frame size, 2 bytes per channel are assumed; when it reports
        // no frame rate, the sample rate is used. The result is at least 1.
        int frameSize = format.getFrameSize() > 0 ? format.getFrameSize() : Math.max(1, format.getChannels()) * 2;
        float frameRate = format.getFrameRate() > 0.0F ? format.getFrameRate() : format.getSampleRate();
        return Math.max(1L, Math.round(frameRate * frameSize));
    }

    /**
     * The handler runs only for the first error, but the delegate close is attempted on every
     * call, and a close error is ignored.
     */
    private void handleFailure(Throwable throwable) {
        if (!this.failed) {
            this.failed = true;
            this.failureHandler.accept(throwable);
        }

        try {
            this.delegate.close();
        } catch (IOException ignored) {
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class EmptyAudioStream implements class_4234 {
        @Override
        public AudioFormat method_19719() {
            return EMPTY_FORMAT;
        }

        @Override
        public ByteBuffer method_19720(int size) {
            return ByteBuffer.allocate(0);
        }

        @Override
        public void close() {
        }
    }
}
