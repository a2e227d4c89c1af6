// Stand-in for the game's AudioStream (intermediary class_4234): a closeable source of decoded PCM.
package net.minecraft;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public interface class_4234 extends Closeable {
    /** The format of the PCM bytes this stream returns. */
    AudioFormat method_19719();

    /** Reads up to about size bytes of PCM; an empty buffer means the end of the stream. */
    ByteBuffer method_19720(int size) throws IOException;
}
