// Stand-in for the game's OggAudioStream (intermediary class_4228): decodes Ogg Vorbis with JOrbis.
package net.minecraft;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

/**
 * Decodes page by page with JOrbis, where the game's OggAudioStream feeds the bytes to stb_vorbis
 * through LWJGL, and returns 16-bit signed little-endian PCM at the stream's rate and channel
 * count.
 */
public class class_4228 implements class_4234 {
    private static final int READ_BYTES = 4096;

    private final InputStream input;
    private final SyncState sync = new SyncState();
    private final StreamState stream = new StreamState();
    private final Page page = new Page();
    private final Packet packet = new Packet();
    private final Info info = new Info();
    private final Comment comment = new Comment();
    private final DspState dsp = new DspState();
    private final Block block;
    private final AudioFormat format;
    private final float[][][] pcm = new float[1][][];
    private final int[] pcmIndex;
    private boolean inputEnded;
    private long samplesOut;
    private long endSample = -1L;

    public class_4228(InputStream in) throws IOException {
        this.input = in;
        this.sync.init();
        this.info.init();
        this.comment.init();

        // The first page must start at the first byte and hold the Vorbis identification header.
        if (!this.nextPage(true)) {
            throw new IOException("Not an Ogg stream");
        }
        this.stream.init(this.page.serialno());
        if (this.stream.pagein(this.page) < 0 || this.stream.packetout(this.packet) != 1
                || this.info.synthesis_headerin(this.comment, this.packet) < 0) {
            throw new IOException("Not an Ogg Vorbis stream");
        }

        // The comment and setup headers follow, possibly spread over several pages.
        int headers = 1;
        while (headers < 3) {
            int result = this.stream.packetout(this.packet);
            if (result == 1) {
                if (this.info.synthesis_headerin(this.comment, this.packet) < 0) {
                    throw new IOException("Bad Vorbis header");
                }
                headers++;
            } else if (result < 0 || !this.nextPage(false) || this.stream.pagein(this.page) < 0) {
                throw new IOException("Bad or truncated Vorbis headers");
            }
        }

        this.dsp.synthesis_init(this.info);
        this.block = new Block(this.dsp);
        this.pcmIndex = new int[this.info.channels];
        this.format = new AudioFormat(this.info.rate, 16, this.info.channels, true, false);
    }

    @Override
    public AudioFormat method_19719() {
        return this.format;
    }

    @Override
    public ByteBuffer method_19720(int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
        int channels = this.info.channels;
        while (out.size() < Math.max(1, size)) {
            int samples = this.dsp.synthesis_pcmout(this.pcm, this.pcmIndex);
            // The last page's granule position is the song's exact length; JOrbis decodes the
            // final block whole, so the padding past it is dropped here.
            if (this.endSample >= 0L && samples > this.endSample - this.samplesOut) {
                samples = (int) Math.max(0L, this.endSample - this.samplesOut);
                if (samples == 0) {
                    break;
                }
            }
            if (samples > 0) {
                // Floats in -1..1 become 16-bit signed little-endian samples, channels interleaved.
                byte[] bytes = new byte[samples * channels * 2];
                for (int channel = 0; channel < channels; channel++) {
                    float[] source = this.pcm[0][channel];
                    int offset = this.pcmIndex[channel];
                    for (int i = 0; i < samples; i++) {
                        int value = Math.max(-32768, Math.min(32767, (int) (source[offset + i] * 32767.0F)));
                        int at = (i * channels + channel) * 2;
                        bytes[at] = (byte) value;
                        bytes[at + 1] = (byte) (value >> 8);
                    }
                }
                out.write(bytes, 0, bytes.length);
                this.dsp.synthesis_read(samples);
                this.samplesOut += samples;
            } else if (this.stream.packetout(this.packet) == 1) {
                if (this.block.synthesis(this.packet) == 0) {
                    this.dsp.synthesis_blockin(this.block);
                }
            } else if (this.nextPage(false)) {
                // Pages of another logical stream (a chained file) are ignored.
                if (this.stream.pagein(this.page) == 0 && this.page.eos() != 0) {
                    this.endSample = this.page.granulepos();
                }
            } else {
                break;
            }
        }

        byte[] bytes = out.toByteArray();
        return ByteBuffer.allocateDirect(bytes.length).put(bytes).flip();
    }

    @Override
    public void close() throws IOException {
        this.input.close();
    }

    /**
     * Fills page with the next complete page, reading more input as needed; false at the end of
     * the input. With strict set, bytes before the page (not an Ogg stream) throw instead.
     */
    private boolean nextPage(boolean strict) throws IOException {
        while (true) {
            int result = this.sync.pageout(this.page);
            if (result == 1) {
                return true;
            }
            if (result < 0 && strict) {
                throw new IOException("Not an Ogg stream");
            }
            if (result == 0) {
                if (this.inputEnded) {
                    return false;
                }
                int offset = this.sync.buffer(READ_BYTES);
                int read = this.input.read(this.sync.data, offset, READ_BYTES);
                if (read <= 0) {
                    this.inputEnded = true;
                } else {
                    this.sync.wrote(read);
                }
            }
        }
    }
}
