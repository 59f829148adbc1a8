/*
 * Stands in for the UDP relay server, which these machines don't have. It listens on 127.0.0.1 and
 * knows only the packet formats VoiceSession sends: a 57-byte BIND packet binds its sender to the
 * packet's source address, and a voice frame from the address its sender is bound to is forwarded
 * unchanged to every other bound participant. Anything else is dropped. It never decrypts: it has
 * no channel key. A sender's first token is kept, and a later BIND must carry the same token.
 *
 * Start: java stubs/Relay.java PORT
 */

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Relay {
    private static final byte[] MAGIC = {'T', 'S', 'C', 'L'};
    private static final byte[] BIND = {'B', 'I', 'N', 'D'};
    private static final int BIND_SIZE = 57;
    private static final int HEADER_SIZE = 69;
    private static final int MAX_DATAGRAM = 1200;

    public static void main(String[] args) throws Exception {
        Map<UUID, SocketAddress> addresses = new HashMap<>();
        Map<UUID, byte[]> tokens = new HashMap<>();
        try (DatagramSocket socket = new DatagramSocket(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])))) {
            System.out.println("Relay listening on " + socket.getLocalSocketAddress());
            byte[] buffer = new byte[MAX_DATAGRAM + 1];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                ByteBuffer in = ByteBuffer.wrap(data);
                if (data.length < BIND_SIZE || !Arrays.equals(Arrays.copyOf(data, 4), MAGIC) || data[4] != 1) {
                    continue;
                }
                if (data.length == BIND_SIZE && Arrays.equals(Arrays.copyOfRange(data, 5, 9), BIND)) {
                    UUID sender = new UUID(in.getLong(9), in.getLong(17));
                    byte[] token = Arrays.copyOfRange(data, 25, BIND_SIZE);
                    if (Arrays.equals(tokens.computeIfAbsent(sender, id -> token), token)) {
                        addresses.put(sender, packet.getSocketAddress());
                    }
                } else if (data.length >= HEADER_SIZE + 16 && data.length <= MAX_DATAGRAM) {
                    UUID sender = new UUID(in.getLong(21), in.getLong(29));
                    if (!packet.getSocketAddress().equals(addresses.get(sender))) {
                        continue;
                    }
                    for (Map.Entry<UUID, SocketAddress> entry : addresses.entrySet()) {
                        if (!entry.getKey().equals(sender)) {
                            socket.send(new DatagramPacket(data, data.length, entry.getValue()));
                        }
                    }
                }
            }
        }
    }
}
