/*
 * Wraps the native Opus library through JNA as one mono 48 kHz encoder and decoder pair that lives
 * until close. The constructor loads the library, creates both native states and configures the
 * encoder. After that, encode and decode look up their native function by name on each call and
 * pass the matching handle. Frames are 960 samples, which is 20 ms at 48 kHz. After close, both
 * handles and the library are released, so the object must not be used again.
 */
package com.talberio.app;

import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.util.Arrays;

final class OpusCodec implements AutoCloseable {
    static final int SAMPLE_RATE = 48_000;
    static final int SAMPLES_PER_FRAME = 960;

    private static final int OPUS_APPLICATION_VOIP = 2048;
    private static final int OPUS_SET_BITRATE = 4002;
    private static final int OPUS_SET_INBAND_FEC = 4012;
    private static final int OPUS_SET_DTX = 4016;

    private final NativeLibrary opus;
    private final Pointer encoder;
    private final Pointer decoder;

    OpusCodec() {
        System.loadLibrary("opus");
        opus = NativeLibrary.getInstance("opus");

        // A single native int that both create calls write their status into; zero means success.
        Memory error = new Memory(Integer.BYTES);
        encoder = opus.getFunction("opus_encoder_create").invokePointer(new Object[]{
                SAMPLE_RATE,
                1,
                OPUS_APPLICATION_VOIP,
                error
        });
        if (encoder == null || error.getInt(0) != 0) {
            throw new IllegalStateException("Could not create the Opus encoder");
        }

        // Reset so that a status left by the encoder call cannot be read as the decoder's result.
        error.setInt(0, 0);
        decoder = opus.getFunction("opus_decoder_create").invokePointer(new Object[]{
                SAMPLE_RATE,
                1,
                error
        });
        if (decoder == null || error.getInt(0) != 0) {
            // The encoder already exists here, so it is destroyed before throwing; otherwise its
            // native memory would be held by a codec that is never returned.
            opus.getFunction("opus_encoder_destroy").invokeVoid(new Object[]{encoder});
            throw new IllegalStateException("Could not create the Opus decoder");
        }

        // Applied in order: a 32 kbit/s bitrate, in-band forward error correction on, and
        // discontinuous transmission on; any nonzero status aborts construction.
        setEncoderControl(OPUS_SET_BITRATE, 32_000);
        setEncoderControl(OPUS_SET_INBAND_FEC, 1);
        setEncoderControl(OPUS_SET_DTX, 1);
    }

    /**
     * pcm.length is passed as the frame size, so callers must pass a length Opus accepts; the
     * session always passes 960 samples. A negative return is an Opus error code, and a success is
     * trimmed to the encoded byte count.
     */
    byte[] encode(short[] pcm) {
        byte[] output = new byte[1200];
        int length = opus.getFunction("opus_encode").invokeInt(new Object[]{
                encoder,
                pcm,
                pcm.length,
                output,
                output.length
        });
        if (length < 0) {
            throw new IllegalStateException("Opus encoding failed: " + length);
        }
        return Arrays.copyOf(output, length);
    }

    /**
     * Decodes into at most 960 samples with the FEC flag set to 0. A failure throws
     * IllegalArgumentException, which the session's frame parser catches to drop that frame.
     */
    short[] decode(byte[] opusFrame) {
        short[] pcm = new short[SAMPLES_PER_FRAME];
        int samples = opus.getFunction("opus_decode").invokeInt(new Object[]{
                decoder,
                opusFrame,
                opusFrame.length,
                pcm,
                pcm.length,
                0
        });
        if (samples < 0) {
            throw new IllegalArgumentException("Opus decoding failed: " + samples);
        }
        return samples == pcm.length ? pcm : Arrays.copyOf(pcm, samples);
    }

    private void setEncoderControl(int command, int value) {
        int status = opus.getFunction("opus_encoder_ctl").invokeInt(new Object[]{encoder, command, value});
        if (status != 0) {
            throw new IllegalStateException("Could not configure the Opus encoder: " + status);
        }
    }

    @Override
    public void close() {
        opus.getFunction("opus_encoder_destroy").invokeVoid(new Object[]{encoder});
        opus.getFunction("opus_decoder_destroy").invokeVoid(new Object[]{decoder});
        opus.dispose();
    }
}
