package fr.sollafen.blackmagic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * One end of a session of the switcher's UDP protocol: reliable packets sent are kept until acked;
 * those received are acked, and their commands handled once and in order.
 */
abstract class BMDSession {

    // Packet flags, the top 5 bits of the first u16.
    static final int RELIABLE = 0x01;
    static final int SYN = 0x02;
    static final int RETRANSMISSION = 0x04;
    static final int ACK = 0x10;

    /** A reliable packet kept until its ack, and when it was last sent. */
    record Sent(byte[] packet, long time) { }

    final DatagramSocket socket;
    final Map<Integer, Sent> unacked = new ConcurrentSkipListMap<>();
    SocketAddress peer;
    volatile int sessionId;
    int lastPacketId = 0;
    int expectedPacketId = 1;

    BMDSession(DatagramSocket socket, SocketAddress peer) {
        this.socket = socket;
        this.peer = peer;
    }

    abstract void handleCommand(String name, ByteBuffer body) throws Exception;

    /** A packet: flags and length, session id, acked id, 4 bytes 0, packet id, then the payload. */
    static byte[] packet(int flags, int session, int ackedId, int packetId, byte[] payload) {
        return ByteBuffer.allocate(12 + payload.length).putShort((short) (flags << 11 | 12 + payload.length)).putShort((short) session)
                .putShort((short) ackedId).putInt(0).putShort((short) packetId).put(payload).array();
    }

    static int flags(ByteBuffer packet) {
        return (packet.getShort(0) & 0xFFFF) >> 11;
    }

    /** A command: u16 length, 2 bytes 0, the 4-letter name, then the body. */
    static byte[] command(String name, byte[] body) {
        return ByteBuffer.allocate(8 + body.length).putShort((short) (8 + body.length)).putShort((short) 0)
                .put(name.getBytes(StandardCharsets.US_ASCII)).put(body).array();
    }

    /** The 4-byte body of LOCK, LKST, LKOB, FTDC and FTDE: a u16, a u8, a pad byte. */
    static byte[] body4(int u16, int u8) {
        return ByteBuffer.allocate(4).putShort((short) u16).put((byte) u8).array();
    }

    void receive() {
        DatagramPacket datagram = new DatagramPacket(new byte[2048], 2048);
        while (!socket.isClosed()) {
            try {
                socket.receive(datagram);
                handlePacket(datagram, ByteBuffer.wrap(datagram.getData(), 0, datagram.getLength()));
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    void handlePacket(DatagramPacket datagram, ByteBuffer p) throws Exception {
        if ((flags(p) & ACK) != 0) {
            unacked.remove(p.getShort(4) & 0xFFFF);
        }
        if ((flags(p) & RELIABLE) != 0) {
            // One that comes early is left unacked: it comes again.
            int id = p.getShort(10) & 0x7FFF;
            if (id == expectedPacketId) {
                expectedPacketId = (id + 1) & 0x7FFF;
                for (int at = 12, size; at + 8 <= p.limit() && (size = p.getShort(at) & 0xFFFF) >= 8; at += size) {
                    handleCommand(new String(p.array(), at + 4, 4, StandardCharsets.US_ASCII), ByteBuffer.wrap(p.array(), at + 8, size - 8).slice());
                }
            }
            if (((expectedPacketId - 1 - id) & 0x7FFF) < 0x4000) {
                send(packet(ACK, sessionId, id, 0, new byte[0]));
            }
        }
    }

    /** The commands together in one reliable packet. */
    synchronized void sendReliable(byte[]... commands) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (byte[] c : commands) {
            payload.writeBytes(c);
        }
        lastPacketId = (lastPacketId + 1) & 0x7FFF;
        byte[] packet = packet(RELIABLE, sessionId, 0, lastPacketId, payload.toByteArray());
        unacked.put(lastPacketId, new Sent(packet, System.currentTimeMillis()));
        send(packet);
    }

    void resend(int id, Sent sent) throws IOException {
        byte[] again = sent.packet().clone();
        again[0] |= RETRANSMISSION << 3;
        unacked.replace(id, new Sent(again, System.currentTimeMillis()));
        send(again);
    }

    void send(byte[] packet) throws IOException {
        socket.send(new DatagramPacket(packet, packet.length, peer));
    }
}
