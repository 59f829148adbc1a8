/*
 * Runs one encrypted voice call over UDP through a relay, using three threads that the constructor
 * starts last. The capture thread reads 20 ms microphone frames, decides whether to send, then
 * encodes, encrypts and sends them. The receive thread keeps the relay binding alive, then checks,
 * decrypts and decodes incoming frames into a bounded queue, which the playback thread drains to
 * the speaker. All three threads stop when the shared running flag is cleared by close or by the
 * first failure. Send counters and replay windows are static maps keyed by channel and sender, so
 * they outlive a single session within the process.
 */
package com.talberio.app;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class VoiceSession implements AutoCloseable {
    private static final int MAX_DATAGRAM = 1200;
    /**
     * 69 bytes: magic, version byte 1, channel UUID, sender UUID, 64-bit counter and 24-byte
     * nonce. The whole header is passed as associated data to encrypt and decrypt.
     */
    private static final int HEADER_SIZE = 4 + 1 + 16 + 16 + 8 + 24;
    private static final byte[] MAGIC = new byte[]{'T', 'S', 'C', 'L'};
    /**
     * Shared by every session in the process and keyed "channel:sender", so a sender's history of
     * accepted counters persists when a session is recreated.
     */
    private static final Map<String, ReplayWindow> REPLAY_WINDOWS = new ConcurrentHashMap<>();
    /**
     * Keyed the same way as the replay windows, so a new session for the same channel and
     * participant continues numbering where the previous one stopped instead of restarting. A
     * process starts each counter at the wall clock in microseconds, which one counter value per
     * 20 ms frame never catches up with, so after a restart the other participants' windows still
     * accept its frames.
     */
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    private final CryptoProtocol crypto;
    private final byte[] channelKey;
    private final UUID channelId;
    private final UUID senderId;
    private final AtomicLong counter;
    private final InetSocketAddress relay;
    private final byte[] bindPacket;
    private final DatagramSocket socket;
    private final OpusCodec codec;
    private final AudioRecord recorder;
    private final AudioTrack player;
    /**
     * Holds at most 24 decoded frames (480 ms). When the queue is full, the receive loop discards
     * the oldest frame to make room for the newest.
     */
    private final ArrayBlockingQueue<short[]> playbackQueue = new ArrayBlockingQueue<>(24);
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final AtomicBoolean closed = new AtomicBoolean();
    private final BiConsumer<Boolean, Boolean> speakingStatus;
    private final BiConsumer<Integer, Boolean> audioStatus;
    private final Consumer<String> errorStatus;

    private Thread receiveThread;
    private Thread captureThread;
    private Thread playbackThread;
    /**
     * The volatile flags are written by the caller's thread and read by the worker threads. The
     * plain fields below are touched only by a single worker: speaking and the timestamps by the
     * capture thread, lastBind by the receive thread.
     */
    private volatile boolean muted;
    private volatile boolean deafened;
    private volatile boolean pttMode;
    private volatile boolean pttPressed;
    private boolean speaking;
    private long lastSpeaking;
    private long lastAudioStatus;
    private long lastBind;

    VoiceSession(CryptoProtocol crypto, String relayHost, int relayPort, String participantId,
                 String channelId, byte[] udpToken, byte[] channelKey,
                 BiConsumer<Integer, Boolean> audioStatus,
                 BiConsumer<Boolean, Boolean> speakingStatus,
                 Consumer<String> errorStatus)
            throws Exception {
        this.crypto = crypto;
        // Copied so that close can zero this session's key without touching the caller's array.
        this.channelKey = channelKey.clone();
        this.channelId = UUID.fromString(channelId);
        this.senderId = UUID.fromString(participantId);
        this.audioStatus = audioStatus;
        this.speakingStatus = speakingStatus;
        this.errorStatus = errorStatus;
        String counterKey = this.channelId + ":" + this.senderId;
        // Reuses or atomically installs the shared counter; putIfAbsent makes two sessions created
        // at once get the same AtomicLong.
        AtomicLong existing = COUNTERS.get(counterKey);
        if (existing == null) {
            AtomicLong created = new AtomicLong(System.currentTimeMillis() * 1000);
            AtomicLong raced = COUNTERS.putIfAbsent(counterKey, created);
            this.counter = raced == null ? created : raced;
        } else {
            this.counter = existing;
        }
        if (udpToken.length != 32) {
            throw new IllegalArgumentException("Invalid UDP relay token");
        }
        // 57 bytes: 4 magic, 1 version, 4 "BIND", 16 sender UUID and the 32-byte token, which is
        // why the token length is checked first.
        this.bindPacket = ByteBuffer.allocate(57).order(ByteOrder.BIG_ENDIAN)
                .put(MAGIC).put((byte) 1).put(new byte[]{'B', 'I', 'N', 'D'})
                .put(uuidBytes(this.senderId)).put(udpToken).array();
        relay = new InetSocketAddress(InetAddress.getByName(relayHost), relayPort);

        socket = new DatagramSocket(null);
        socket.bind(new InetSocketAddress(0));
        // The 250 ms timeout lets the receive loop wake regularly to recheck running and to resend
        // the bind packet.
        socket.setSoTimeout(250);

        codec = new OpusCodec();

        int minIn = AudioRecord.getMinBufferSize(OpusCodec.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minIn <= 0) {
            codec.close();
            socket.close();
            throw new IllegalStateException("This device does not support 48 kHz mono input");
        }
        // The buffer is at least 960 × 2 bytes × 2 = 3840 bytes (two frames), or the device
        // minimum if that is larger.
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                OpusCodec.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minIn, OpusCodec.SAMPLES_PER_FRAME * Short.BYTES * 2));
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            codec.close();
            socket.close();
            throw new IllegalStateException("Could not open the microphone");
        }

        int minOut = AudioTrack.getMinBufferSize(OpusCodec.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minOut <= 0) {
            recorder.release();
            codec.close();
            socket.close();
            throw new IllegalStateException("This device does not support 48 kHz mono output");
        }
        // The output buffer is at least four frames (7680 bytes), giving playback more slack than
        // capture.
        player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, OpusCodec.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minOut, OpusCodec.SAMPLES_PER_FRAME * Short.BYTES * 4), AudioTrack.MODE_STREAM);
        if (player.getState() != AudioTrack.STATE_INITIALIZED) {
            player.release();
            recorder.release();
            codec.close();
            socket.close();
            throw new IllegalStateException("Could not open audio output");
        }

        // Both devices are started before the threads, so the first blocking read and write find
        // them running.
        recorder.startRecording();
        player.play();
        receiveThread = new Thread(this::receiveLoop, "TalbeRio-UDP");
        captureThread = new Thread(this::captureLoop, "TalbeRio-Mic");
        playbackThread = new Thread(this::playbackLoop, "TalbeRio-Playback");
        receiveThread.start();
        captureThread.start();
        playbackThread.start();
    }

    void setMuted(boolean value) {
        muted = value;
    }

    void setDeafened(boolean value) {
        // Clearing the queue drops audio that was buffered before deafening; the receive loop also
        // stops queuing while the flag is set.
        deafened = value;
        if (value) {
            playbackQueue.clear();
        }
    }

    void setPushToTalk(boolean enabled, boolean pressed) {
        pttMode = enabled;
        pttPressed = pressed;
    }

    private void captureLoop() {
        short[] pcm = new short[OpusCodec.SAMPLES_PER_FRAME];
        while (running.get()) {
            int status = recorder.read(pcm, 0, pcm.length, AudioRecord.READ_BLOCKING);
            // A read that returns after shutdown is discarded, and the loop condition then ends
            // the thread.
            if (!running.get()) {
                continue;
            }
            if (status < 0) {
                fail("Microphone capture failed: " + status);
                return;
            }
            // Only full 960-sample frames are processed, because the encoder is given the array
            // length as the frame size.
            if (status != pcm.length) {
                continue;
            }

            int peak = 0;
            long sum = 0;
            for (short sample : pcm) {
                int value = Math.abs(sample);
                peak = Math.max(peak, value);
                sum += (long) sample * sample;
            }
            int rms = (int) Math.sqrt((double) sum / pcm.length);
            // Maps RMS onto 0–100 on a log scale: RMS 0 gives 0, and RMS 32768 gives
            // log10(32769)/log10(32769) × 100 = 100.
            int level = Math.min(100,
                    (int) (Math.log10(rms + 1) * 100.0 / Math.log10(32769.0)));
            // Fixed voice threshold of 420 RMS. In push-to-talk mode the key alone decides
            // sending, and mute overrides both cases.
            boolean voiceDetected = rms >= 420;
            boolean allowSend = !muted && (pttMode ? pttPressed : voiceDetected);
            updateSpeaking(allowSend, voiceDetected);
            long now = System.nanoTime();
            // Level reports are throttled to one per 100 ms, even though frames arrive every 20
            // ms.
            if (audioStatus != null && now - lastAudioStatus >= 100_000_000L) {
                audioStatus.accept(level, voiceDetected);
                lastAudioStatus = now;
            }
            if (!allowSend) {
                continue;
            }

            try {
                byte[] opusFrame = codec.encode(pcm);
                byte[] frame = makeFrame(opusFrame);
                socket.send(new DatagramPacket(frame, frame.length, relay));
            } catch (IOException | RuntimeException exception) {
                if (running.get()) {
                    fail("Could not send encrypted voice: " + exception.getMessage());
                }
                return;
            }
            // A frame that was sent but is entirely zero, such as push-to-talk held on digital
            // silence, clears the speaking state after the send.
            if (peak == 0) {
                updateSpeaking(false, false);
            }
        }
    }

    /**
     * Speaking is true while frames are being sent. After sending stops, it stays true only while
     * voice is still detected and less than 250 ms have passed since the last sent frame. For
     * example, muting mid-sentence keeps it true for up to 250 ms. The callback fires only on
     * changes.
     */
    private void updateSpeaking(boolean allowSend, boolean voiceDetected) {
        long now = System.nanoTime();
        boolean nextSpeaking = allowSend
                || (speaking && voiceDetected && now - lastSpeaking < 250_000_000L);
        if (allowSend) {
            lastSpeaking = now;
        }
        if (nextSpeaking != speaking) {
            speaking = nextSpeaking;
            if (speakingStatus != null) {
                speakingStatus.accept(nextSpeaking, muted);
            }
        }
    }

    private void receiveLoop() {
        byte[] buffer = new byte[MAX_DATAGRAM];
        while (running.get()) {
            try {
                long now = System.nanoTime();
                // The bind packet is resent at most once per second, and the receive timeout
                // guarantees this check runs at least every 250 ms.
                if (now - lastBind >= 1_000_000_000L) {
                    socket.send(new DatagramPacket(bindPacket, bindPacket.length, relay));
                    lastBind = now;
                }
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                // Copied because the receive buffer is reused for the next packet.
                byte[] frame = Arrays.copyOf(packet.getData(), packet.getLength());
                short[] pcm = parseFrame(frame);
                if (pcm != null && !deafened) {
                    // If the queue is full, the oldest frame is dropped so that playback latency
                    // stays bounded instead of losing the newest audio.
                    if (!playbackQueue.offer(pcm)) {
                        playbackQueue.poll();
                        playbackQueue.offer(pcm);
                    }
                }
            } catch (SocketTimeoutException ignored) {
                // A short timeout prevents the receive loop from blocking shutdown indefinitely.
            } catch (IOException | RuntimeException exception) {
                if (running.get()) {
                    fail("Could not receive voice data: " + exception.getMessage());
                }
                return;
            }
        }
    }

    private void playbackLoop() {
        short[] silence = new short[OpusCodec.SAMPLES_PER_FRAME];
        while (running.get()) {
            try {
                short[] pcm = playbackQueue.poll(100, TimeUnit.MILLISECONDS);
                // While deafened, or when nothing arrives within 100 ms, silence is written so the
                // track keeps receiving data. The blocking write paces this loop to the playback
                // rate.
                if (deafened) {
                    pcm = silence;
                }
                if (pcm == null) {
                    pcm = silence;
                }
                int status = player.write(pcm, 0, pcm.length, AudioTrack.WRITE_BLOCKING);
                if (status < 0 && running.get()) {
                    fail("Audio playback failed: " + status);
                    return;
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private byte[] makeFrame(byte[] opusFrame) {
        // A fresh 24-byte random nonce and the next shared counter value go into each header.
        // getAndIncrement makes every frame from this channel and sender carry a distinct counter.
        byte[] nonce = crypto.random(24);
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.BIG_ENDIAN);
        header.put(MAGIC).put((byte) 1).put(uuidBytes(channelId)).put(uuidBytes(senderId))
                .putLong(counter.getAndIncrement()).put(nonce);
        byte[] aad = header.array();
        byte[] ciphertext = crypto.encrypt(opusFrame, aad, nonce, channelKey);
        ByteBuffer frame = ByteBuffer.allocate(aad.length + ciphertext.length);
        frame.put(aad).put(ciphertext);
        return frame.array();
    }

    private short[] parseFrame(byte[] frame) {
        // Rejects frames that are oversized or that carry fewer than 16 bytes after the 69-byte
        // header.
        if (frame.length < HEADER_SIZE + 16 || frame.length > MAX_DATAGRAM) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(frame).order(ByteOrder.BIG_ENDIAN);
        byte[] magic = new byte[4];
        buffer.get(magic);
        if (!Arrays.equals(magic, MAGIC) || buffer.get() != 1) {
            return null;
        }
        byte[] channelBytes = new byte[16];
        byte[] senderBytes = new byte[16];
        buffer.get(channelBytes).get(senderBytes);
        UUID frameChannel = uuidFromBytes(channelBytes);
        UUID frameSender = uuidFromBytes(senderBytes);
        long packetCounter = buffer.getLong();
        byte[] nonce = new byte[24];
        buffer.get(nonce);
        // Drops frames for other channels, frames whose sender is this participant, and negative
        // counters.
        if (!channelId.equals(frameChannel) || senderId.equals(frameSender) || packetCounter < 0) {
            return null;
        }

        byte[] aad = Arrays.copyOf(frame, HEADER_SIZE);
        byte[] ciphertext = Arrays.copyOfRange(frame, HEADER_SIZE, frame.length);
        try {
            // Decryption runs before the replay check, so only frames that decrypt can move a
            // sender's window. An IllegalArgumentException from decrypt or from decode turns the
            // frame into null.
            byte[] opusFrame = crypto.decrypt(ciphertext, aad, nonce, channelKey);
            String replayKey = frameChannel + ":" + frameSender;
            ReplayWindow window = REPLAY_WINDOWS.get(replayKey);
            if (window == null) {
                ReplayWindow created = new ReplayWindow();
                ReplayWindow raced = REPLAY_WINDOWS.putIfAbsent(replayKey, created);
                window = raced == null ? created : raced;
            }
            if (!window.accept(packetCounter)) {
                return null;
            }
            return codec.decode(opusFrame);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static byte[] uuidBytes(UUID uuid) {
        return ByteBuffer.allocate(16).order(ByteOrder.BIG_ENDIAN)
                .putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits())
                .array();
    }

    private static UUID uuidFromBytes(byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    /**
     * compareAndSet ensures only the first failure is reported; it stops the loops but releases
     * nothing, so close is still needed.
     */
    private void fail(String reason) {
        if (running.compareAndSet(true, false) && errorStatus != null) {
            errorStatus.accept(reason);
        }
    }

    @Override
    public void close() {
        // Makes close idempotent, so the cleanup below runs at most once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        running.set(false);
        // Closing the socket and stopping the recorder unblock the receive and read calls, so the
        // threads can see running is false.
        socket.close();
        if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            recorder.stop();
        }
        if (player.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            player.pause();
        }
        interrupt(receiveThread);
        interrupt(captureThread);
        interrupt(playbackThread);
        // Each join waits up to 500 ms, and join skips the calling thread, so close can run from a
        // callback on a worker thread without waiting on itself.
        join(receiveThread);
        join(captureThread);
        join(playbackThread);
        recorder.release();
        player.flush();
        player.release();
        codec.close();
        // The key copy is zeroed last, after the threads have been given time to stop using it.
        Arrays.fill(channelKey, (byte) 0);
    }

    private static void interrupt(Thread thread) {
        if (thread != null) {
            thread.interrupt();
        }
    }

    private static void join(Thread thread) {
        if (thread == null || thread == Thread.currentThread()) {
            return;
        }
        try {
            thread.join(500);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Tracks the highest accepted counter plus a 64-bit bitmap in which bit i marks counter
     * highest − i as seen.
     */
    private static final class ReplayWindow {
        private long highest = -1;
        private long bitmap;

        synchronized boolean accept(long packetCounter) {
            if (packetCounter < 0) {
                return false;
            }
            if (highest < 0) {
                highest = packetCounter;
                bitmap = 1;
                return true;
            }
            if (packetCounter > highest) {
                long shift = packetCounter - highest;
                // Example: highest 10, then packet 12 gives shift 2, so the bitmap moves two
                // places and bit 0 marks 12. A jump of 64 or more resets the bitmap to just the
                // new counter.
                bitmap = shift >= 64 ? 1 : (bitmap << shift) | 1;
                highest = packetCounter;
                return true;
            }
            long delta = highest - packetCounter;
            // Counters 64 or more below the highest are refused because they fall outside the
            // bitmap. For example, with highest 100, counter 36 is rejected.
            if (delta >= 64) {
                return false;
            }
            long mask = 1L << delta;
            if ((bitmap & mask) != 0) {
                return false;
            }
            bitmap |= mask;
            return true;
        }
    }
}
