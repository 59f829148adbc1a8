/*
 * Drives MainActivity end to end under Robolectric: a loopback DatagramSocket plays the relay, a
 * shadowed AudioRecord source feeds a 440 Hz tone whose loudness the test sets through amplitude,
 * and the PlayedAudio shadow counts non-silent writes to AudioTrack. Each test starts the activity
 * with extras pointing at that socket, then reads what the app sends with receive and frames, or
 * injects sealed frames with send, which replies to the address the last received packet came
 * from. Session callbacks are posted to the main looper, so await idles that looper while it
 * polls, and view finds controls by their text.
 */
package com.talberio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Runs the app in Robolectric against a DatagramSocket on 127.0.0.1 in the relay's place. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PlayedAudio.class)
public final class MainActivityTest {
    /** Counts the frames the app plays that are not silence. */
    @Implements(AudioTrack.class)
    public static final class PlayedAudio extends ShadowAudioTrack {
        /**
         * Static, so setUp resets it to zero before each test; assertPlayed polls it while the app
         * plays.
         */
        static final AtomicInteger PLAYED = new AtomicInteger();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // A write counts once if any sample in its range is nonzero, so a frame of silence
            // adds nothing; returning size reports every sample as written.
            for (int i = offset; i < offset + size; i++) {
                if (data[i] != 0) {
                    PLAYED.incrementAndGet();
                    break;
                }
            }
            return size;
        }
    }

    /**
     * A fresh channel and two participants per test: participant is this app's identity, and other
     * is the second speaker whose frames send injects.
     */
    private final UUID channel = UUID.randomUUID();
    private final UUID participant = UUID.randomUUID();
    private final UUID other = UUID.randomUUID();
    private final CryptoProtocol crypto = new CryptoProtocol();
    /**
     * The channel key given to the app in its extras; send seals with it unless a test passes
     * another key.
     */
    private final byte[] key = crypto.random(32);
    /**
     * Encodes the audio that send injects and decodes the app's frames; closed in tearDown.
     */
    private final OpusCodec codec = new OpusCodec();
    /** The microphone's amplitude; the source gives a 20 ms frame of a 440 Hz tone per read. */
    private volatile int amplitude;
    private DatagramSocket relay;
    /**
     * Learned from the last packet receive got, so send can only reply after at least one packet,
     * the BIND from join, has arrived.
     */
    private SocketAddress app;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        PlayedAudio.PLAYED.set(0);
        // Port 0 lets the system pick a free loopback port, which start passes in the extras; the
        // 50 ms timeout keeps receive checking its deadline.
        relay = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        relay.setSoTimeout(50);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // The sleep paces reads like a live microphone; amplitude is read afresh on each
                // call, so a test can change loudness while the call runs, and 0 gives pure
                // silence.
                sleep(20);
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / 48_000.0));
                }
                return size;
            }
        });
        // With the permission already granted, onCreate calls startSession directly instead of
        // requesting it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Destroying runs onDestroy, which closes the session before the relay socket is
            // closed.
            controller.destroy();
        }
        relay.close();
        codec.close();
    }

    private void start(byte[] token) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_RELAY_HOST, "127.0.0.1")
                .putExtra(MainActivity.EXTRA_RELAY_PORT, relay.getLocalPort())
                .putExtra(MainActivity.EXTRA_PARTICIPANT_ID, participant.toString())
                .putExtra(MainActivity.EXTRA_CHANNEL_ID, channel.toString())
                .putExtra(MainActivity.EXTRA_UDP_TOKEN, Base64.encodeToString(token, Base64.NO_WRAP))
                .putExtra(MainActivity.EXTRA_CHANNEL_KEY, Base64.encodeToString(key, Base64.NO_WRAP));
        // setup() drives the activity through create, start and resume, so onCreate launches the
        // session's start thread.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Starts with good extras, returns the BIND packet and waits until the controls reach the session. */
    private byte[] join() throws Exception {
        byte[] token = crypto.random(32);
        start(token);
        byte[] bind = receive(2000);
        // The session field is set by a runnable posted to the main looper, which only runs while
        // await idles it.
        await(() -> activity.session != null);
        // Bytes 25 to 56 of the BIND packet carry the token from the extras.
        assertArrayEquals(token, Arrays.copyOfRange(bind, 25, 57));
        return bind;
    }

    /** The next packet from the app within the time, or null. */
    private byte[] receive(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // A zero or negative time returns null at once, which is how frames ends its loop.
        while (System.currentTimeMillis() < end) {
            DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
            try {
                // A timeout only means nothing arrived within 50 ms; the loop retries until the
                // deadline.
                relay.receive(packet);
            } catch (SocketTimeoutException timeout) {
                continue;
            }
            app = packet.getSocketAddress();
            return Arrays.copyOf(packet.getData(), packet.getLength());
        }
        return null;
    }

    /** The voice frames the app sends within the time, BIND packets left out. */
    private List<byte[]> frames(long millis) throws Exception {
        List<byte[]> frames = new ArrayList<>();
        long end = System.currentTimeMillis() + millis;
        // The remaining time shrinks on each pass, so the whole call lasts about millis however
        // many packets arrive; 57 bytes is the BIND length, and every other packet counts as a
        // voice frame.
        for (byte[] packet; (packet = receive(end - System.currentTimeMillis())) != null; ) {
            if (packet.length != 57) {
                frames.add(packet);
            }
        }
        return frames;
    }

    /** Seals a 20 ms loud tone as a frame from sender, as another participant's app would. */
    private void send(UUID frameChannel, UUID sender, long counter, byte[] frameKey) throws Exception {
        short[] pcm = new short[OpusCodec.SAMPLES_PER_FRAME];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 48_000.0));
        }
        byte[] nonce = crypto.random(24);
        // Header layout: 4 magic bytes, version 1, channel UUID at 5, sender UUID at 21, counter
        // at 37 and the 24-byte nonce at 45, 69 bytes in all; the whole header is the associated
        // data.
        byte[] header = ByteBuffer.allocate(69).put(new byte[]{'T', 'S', 'C', 'L', 1})
                .putLong(frameChannel.getMostSignificantBits()).putLong(frameChannel.getLeastSignificantBits())
                .putLong(sender.getMostSignificantBits()).putLong(sender.getLeastSignificantBits())
                .putLong(counter).put(nonce).array();
        byte[] ciphertext = crypto.encrypt(codec.encode(pcm), header, nonce, frameKey);
        // The datagram is the header followed by the ciphertext with its 16-byte tag.
        byte[] frame = ByteBuffer.allocate(header.length + ciphertext.length).put(header).put(ciphertext).array();
        relay.send(new DatagramPacket(frame, frame.length, app));
    }

    /** Waits until the app has played at least this many frames, then checks no more follow. */
    private void assertPlayed(int expected) {
        long end = System.currentTimeMillis() + 2000;
        while (PlayedAudio.PLAYED.get() < expected && System.currentTimeMillis() < end) {
            sleep(10);
        }
        // The extra 300 ms after the count is reached lets any frame that should have been dropped
        // show up, so the exact assertion catches it; with expected 0 the loop ends at once and
        // only this wait applies.
        sleep(300);
        assertEquals(expected, PlayedAudio.PLAYED.get());
    }

    private void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper runs the callbacks the session posted with runOnUiThread,
            // which update the views and the session field.
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /** The sockets this process holds open. */
    private static Set<Path> sockets() throws IOException {
        Set<Path> sockets = new HashSet<>();
        // Each entry under /proc/self/fd is one of this process's descriptors and a socket's link
        // target begins with socket:, so comparing two snapshots shows sockets left open.
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    Path target = Files.readSymbolicLink(fd);
                    if (target.toString().startsWith("socket:")) {
                        sockets.add(target);
                    }
                } catch (NoSuchFileException closed) {
                    // Closed while listed, such as the listing's own descriptor.
                }
            }
        }
        return sockets;
    }

    /** The view on screen whose text holds the given words, or null. */
    private TextView view(String text) {
        // Breadth-first walk from the content root: children are appended to the list being
        // iterated, and the first TextView whose text contains the words is returned, which covers
        // Button and Switch too since both extend TextView.
        List<View> views = new ArrayList<>(List.of(activity.findViewById(android.R.id.content)));
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // contains is case-sensitive, so Speaking does not match Not speaking.
            if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
                return (TextView) view;
            }
            if (view instanceof ViewGroup) {
                for (int child = 0; child < ((ViewGroup) view).getChildCount(); child++) {
                    views.add(((ViewGroup) view).getChildAt(child));
                }
            }
        }
        return null;
    }

    @Test
    public void startingBindsThisParticipantToTheRelay() throws Exception {
        ByteBuffer bind = ByteBuffer.wrap(join());
        // Checks the BIND layout: magic, version 1, the word BIND at 5, then the participant UUID
        // at 9 and 17; join has already checked the token.
        assertEquals(57, bind.capacity());
        assertEquals("TSCL", new String(bind.array(), 0, 4, "US-ASCII"));
        assertEquals(1, bind.get(4));
        assertEquals("BIND", new String(bind.array(), 5, 4, "US-ASCII"));
        assertEquals(participant, new UUID(bind.getLong(9), bind.getLong(17)));
    }

    @Test
    public void wrongTokenShowsTheConstructorsMessage() {
        // A 16-byte token is refused by the session constructor; the text shown is the exception's
        // toString, which includes its message.
        start(new byte[16]);
        await(() -> view("Invalid UDP relay token") != null);
    }

    @Test
    public void failingAudioOutputShowsItsMessageAndLeavesNoSocketOpen() throws Exception {
        Set<Path> before = sockets();
        // A minimum buffer size of 0 makes audio output setup fail, and the socket snapshot
        // afterwards shows whether the failed start left any socket it opened.
        ShadowAudioTrack.setMinBufferSize(0);
        try {
            start(crypto.random(32));
            await(() -> view("does not support 48 kHz mono output") != null);
        } finally {
            // Robolectric's own minimum, which it doesn't reset between tests.
            ShadowAudioTrack.setMinBufferSize(1024);
        }
        Set<Path> opened = sockets();
        opened.removeAll(before);
        assertEquals(Set.of(), opened);
    }

    @Test
    public void talkingSendsSealedFramesAndSilenceSendsNothing() throws Exception {
        join();
        // At amplitude 0 the source gives silence, and for 400 ms no frame may be sent.
        assertTrue(frames(400).isEmpty());
        amplitude = 8000;
        List<byte[]> frames = frames(300);
        // 300 ms at 20 ms per frame allows about 15 frames; requiring 3 leaves room for start-up
        // and scheduling delay.
        assertTrue(frames.size() >= 3);
        long previous = -1;
        for (byte[] frame : frames) {
            ByteBuffer header = ByteBuffer.wrap(frame);
            assertEquals("TSCL", new String(frame, 0, 4, "US-ASCII"));
            assertEquals(1, frame[4]);
            assertEquals(channel, new UUID(header.getLong(5), header.getLong(13)));
            assertEquals(participant, new UUID(header.getLong(21), header.getLong(29)));
            // Counters at byte 37 must rise strictly from frame to frame.
            assertTrue(header.getLong(37) > previous);
            previous = header.getLong(37);
            // Opens each frame as a receiver would: ciphertext from byte 69, the 69-byte header as
            // associated data and the nonce from bytes 45 to 68.
            byte[] opus = crypto.decrypt(Arrays.copyOfRange(frame, 69, frame.length),
                    Arrays.copyOf(frame, 69), Arrays.copyOfRange(frame, 45, 69), key);
            assertEquals(OpusCodec.SAMPLES_PER_FRAME, codec.decode(opus).length);
        }
    }

    @Test
    public void restartedProcessNumbersItsFramesAboveItsEarlierOnes() throws Exception {
        join();
        amplitude = 8000;
        List<byte[]> earlier = frames(300);
        amplitude = 0;
        // Destroying closes the session, and frames(100) drains packets still in flight so they
        // are not read after the rejoin.
        controller.destroy();
        frames(100);
        // A new process holds no counters yet.
        Field counters = VoiceSession.class.getDeclaredField("COUNTERS");
        counters.setAccessible(true);
        ((Map<?, ?>) counters.get(null)).clear();
        join();
        amplitude = 8000;
        // The last counter sent before the restart, read from byte 37.
        long last = ByteBuffer.wrap(earlier.get(earlier.size() - 1)).getLong(37);
        assertTrue(ByteBuffer.wrap(frames(300).get(0)).getLong(37) > last);
    }

    @Test
    public void listeningPlaysOnlyFreshFramesOfThisChannel() throws Exception {
        join();
        // Counter 0 from other on this channel with the right key plays once.
        send(channel, other, 0, key);
        assertPlayed(1);
        // None of these four may play: a repeated counter, another channel, this participant as
        // sender and a wrong key.
        send(channel, other, 0, key);
        send(UUID.randomUUID(), other, 1, key);
        send(channel, participant, 1, key);
        send(channel, other, 1, crypto.random(32));
        assertPlayed(1);
        // Counter 1 still plays, so the three rejected frames carrying counter 1 did not mark it
        // as seen.
        send(channel, other, 1, key);
        assertPlayed(2);
    }

    @Test
    public void muteSendsNothingAndEndsSpeaking() throws Exception {
        join();
        amplitude = 8000;
        // Waits until loud input has made the app report speaking, so the mute lands mid-speech.
        await(() -> view("Speaking") != null);
        view("Mute").performClick();
        await(() -> view("Not speaking (muted)") != null);
        // Frames sent before the mute took effect are drained; then 400 ms must bring none.
        frames(100);
        assertTrue(frames(400).isEmpty());
    }

    @Test
    public void deafenPlaysNothing() throws Exception {
        join();
        // Deafen is switched on before the frame arrives; assertPlayed(0) waits out its 300 ms and
        // expects no non-silent write.
        view("Deafen").performClick();
        send(channel, other, 0, key);
        assertPlayed(0);
    }

    @Test
    public void pushToTalkSendsOnlyWhileTalkIsHeld() throws Exception {
        join();
        view("Push-to-talk").performClick();
        // A quiet tone, and with push-to-talk on and Talk not held, 400 ms must send nothing.
        amplitude = 100;
        assertTrue(frames(400).isEmpty());
        // Only ACTION_DOWN is sent, so Talk stays held for the rest of the test; the listener
        // returns false, so the button still handles the touch itself.
        view("Talk").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(frames(300).size() >= 3);
    }

    @Test
    public void statusShowsLevelAndSpeaking() throws Exception {
        join();
        // Found before any sound, while the texts are still Level 0 and Not speaking; the same
        // views are then polled.
        TextView level = view("Level");
        TextView speaking = view("Not speaking");
        assertEquals("Level 0", level.getText().toString());
        amplitude = 8000;
        // The level callback appends , voice and the speaking callback shows plain Speaking when
        // not muted.
        await(() -> level.getText().toString().endsWith(", voice") && speaking.getText().toString().equals("Speaking"));
    }

    @Test
    public void leaveStopsTheCallAndFinishes() throws Exception {
        join();
        amplitude = 8000;
        view("Leave").performClick();
        // finish() runs at once in the click handler, so isFinishing is true without idling the
        // looper.
        assertTrue(activity.isFinishing());
        frames(100);
        // After the 100 ms drain, no packet at all, frame or BIND, may reach the relay for 1.3 s.
        assertNull(receive(1300));
    }

    @Test
    public void replayWindowDropsSeenAndTooOldCounters() throws Exception {
        join();
        // 100 plays, a repeat of 100 is dropped, and 30, which is 70 below the highest counter
        // seen, is dropped as too old.
        send(channel, other, 100, key);
        assertPlayed(1);
        send(channel, other, 100, key);
        send(channel, other, 30, key);
        assertPlayed(1);
        send(channel, other, 101, key);
        assertPlayed(2);
        // 38 is 63 below the new highest, 101, yet plays because it was never seen; sending it
        // again is dropped.
        send(channel, other, 38, key);
        assertPlayed(3);
        send(channel, other, 38, key);
        assertPlayed(3);
    }
}
